package com.dordaren.msmconectado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.dordaren.msmconectado.api2.RegistrationStore;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.conectar.ConectarActivity;
import com.dordaren.msmconectado.descubrir.DescubrirActivity;
import com.dordaren.msmconectado.hacer.HacerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/** The home screen: its menu and logo, the permission gate, push registration and the emergency call. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The stand-in's answers to gcmRegisterID.php, as the app broadcasts them. */
    private final List<JSONObject> registrations = new ArrayList<JSONObject>();

    @Before
    public void setUp() {
        PhoneRun.server();
        PhoneRun.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    registrations.add(new JSONObject(intent.getStringExtra("registrarMiGCM")));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new IntentFilter("registrarMiGCM"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** Opens the home screen as the splash does. */
    private static MainActivity openHome() {
        return PhoneRun.open(MainActivity.class, new Intent(PhoneRun.app(), MainActivity.class));
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Waits for the stand-in's answer to the next registration of this install's stored id (answers
     * to an earlier test's registrations may still arrive and are passed over).
     */
    private JSONObject nextRegistration() throws Exception {
        final JSONObject[] found = new JSONObject[1];
        PhoneRun.waitFor(() -> {
            String id = RegistrationStore.getRegistrationId(PhoneRun.app());
            while (found[0] == null && !registrations.isEmpty()) {
                JSONObject answer = registrations.remove(0);
                found[0] = !id.isEmpty() && answer.getString("regID").equals(id) ? answer : null;
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    private static void tapTitle(Activity home) {
        home.findViewById(home.getResources().getIdentifier("action_bar_title", "id", "android")).performClick();
    }

    @Test
    public void menuAndLogoOpenTheHubsTheMapAndAbout() throws Exception {
        PhoneRun.grantPermissions();
        MainActivity home = openHome();

        int[] items = {R.id.action_hacer, R.id.action_conectar, R.id.action_descubrir};
        Class<?>[] hubs = {HacerActivity.class, ConectarActivity.class, DescubrirActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            assertEquals(hubs[i].getName(), next(home).getComponent().getClassName());
        }
        shadowOf(home).clickMenuItem(R.id.action_search);
        Intent map = next(home);
        assertEquals(BuscarActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("todas", map.getStringExtra("capa"));
        shadowOf(home).clickMenuItem(R.id.action_acerca_de);
        assertEquals(AcercaDeActivity.class.getName(), next(home).getComponent().getClassName());

        home.findViewById(R.id.header_logo).performClick();
        Activity about = PhoneRun.openNext(1000);
        assertEquals(AcercaDeActivity.class, about.getClass());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version_number)).getText().toString());
    }

    @Test
    public void refusingThePermissionsAsksAgainThroughSettingsAndGrantingThemBuildsTheScreen() {
        MainActivity home = openHome();
        assertNull(home.findViewById(R.id.hacer));
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(400, asked.requestCode);

        home.onRequestPermissionsResult(400, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permisos requeridos", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        shadowOf(home).getNextStartedActivityForResult();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneRun.idle();
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + home.getPackageName(), settings.getDataString());

        PhoneRun.grantPermissions();
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNotNull(home.findViewById(R.id.hacer));
    }

    @Test
    public void firstStartStoresThePushIdAndSendsItLaterStartsSendTheStoredId() throws Exception {
        PhoneRun.grantPermissions();
        openHome();
        String id = nextRegistration().getString("regID");

        openHome();
        assertEquals(id, nextRegistration().getString("regID"));
        assertEquals(id, RegistrationStore.getRegistrationId(PhoneRun.app()));
    }

    @Test
    public void tappingTheTitleSendsTheLastPositionAndCallsTheCom() throws Exception {
        PhoneRun.grantPermissions();
        MainActivity home = openHome();
        nextRegistration();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.5391);
        fix.setLongitude(-58.7052);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        PhoneRun.idle();

        tapTitle(home);
        Intent call = next(home);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0800-555-0100", call.getDataString());
        assertEquals("-34.5391,-58.7052", nextRegistration().getJSONObject("dispositivo").getString("coordinates"));

        shadowOf(PhoneRun.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        tapTitle(home);
        call = next(home);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0800-555-0100", call.getDataString());
    }

    @Test
    public void closingTheHomeScreenStopsItsLocationUpdates() {
        PhoneRun.grantPermissions();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(PhoneRun.app(), MainActivity.class)).setup();
        ShadowLocationManager gps = shadowOf((LocationManager) home.get().getSystemService(Context.LOCATION_SERVICE));
        assertTrue(gps.getLocationUpdateListeners().contains(home.get()));

        home.pause().stop().destroy();
        assertFalse(gps.getLocationUpdateListeners().contains(home.get()));
    }
}
