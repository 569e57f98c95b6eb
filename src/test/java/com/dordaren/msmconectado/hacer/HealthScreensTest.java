/*
 * Tests the health menu and the screens it opens. setUp loads nine map layers into the 'capas'
 * preferences and waits until they are saved, then registers a receiver that records into heard
 * the action of each 'especialidades' and 'tipos-de-centro-de-salud-ok' broadcast. openHealthMenu
 * waits for both actions, so the static data held by CentrosSaludActivity and FarmaciasActivity is
 * filled before any card is clicked. clickCard returns the intent a card started, and the tests
 * open the next screen with it. Several tests pause and resume a screen and then broadcast points
 * with broadcastPoints, to check the screen still receives after coming back. Static fields carry
 * data between screens, so some tests set them to null to start without it.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.NetworkDispatcher;
import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.gmariotti.cardslib.library.internal.Card;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The health menu and the screens it opens, on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class HealthScreensTest {

    /**
     * JUnit creates a new instance for each test, so this list starts empty every time; the
     * receiver registered in setUp fills it.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        PhoneRun.server();
        // Permissions are granted at the start; the phone test later denies CALL_PHONE to reach
        // the dialer path.
        PhoneRun.grantPermissions();
        // The splash loads the map layers the health screens read.
        final SharedPreferences layers = PhoneRun.app().getSharedPreferences("capas", 0);
        // There is one key per layer, such as json_capa_mascotas, which a later test removes. The
        // wait below compares the number of saved keys with the nine names rather than checking
        // each name.
        String[] names = {"alerta", "mascotas", "cultura", "puntosverdes", "transporte", "punto-wifi",
                "entretenimiento", "farmacia", "centro-de-salud"};
        for (String layer : names) {
            // loadLayer only starts loading; the wait below is what makes the layers present
            // before the test runs.
            MunicipalApi.loadLayer(PhoneRun.app(), layer);
        }
        PhoneRun.waitFor(() -> layers.getAll().size() >= names.length, 10000);
        // Only these two actions are recorded; they are the answers that openHealthMenu waits for.
        IntentFilter filter = new IntentFilter("especialidades");
        filter.addAction("tipos-de-centro-de-salud-ok");
        PhoneRun.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * A null convertView makes the adapter build a new row on every call, so the row is not the
     * one on screen, but clicking it still runs the adapter's listeners.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Matches cards by Card.getTitle with equals and clicks the first match. It returns the intent
     * recorded for that click, or null if the click started nothing, and throws an AssertionError
     * when no card has the title.
     */
    private static Intent clickCard(Activity screen, int listId, String title) {
        ListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Card) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                row(list, i).performClick();
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no card " + title);
    }

    private static int position(Spinner spinner, String item) {
        // getPosition returns -1 for an item the adapter does not hold; the cast assumes the
        // spinner's adapter is an ArrayAdapter of strings.
        return ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(item);
    }

    /** The 24-hour button shows its icon in the dark green. */
    private static void assertTinted(Activity screen) {
        // PorterDuffColorFilter compares by colour and mode, so a new filter built from hacer_dark
        // with SRC_IN equals the one the screen set.
        assertEquals(new PorterDuffColorFilter(screen.getColor(R.color.hacer_dark), PorterDuff.Mode.SRC_IN),
                ((ImageButton) screen.findViewById(R.id.veinticuatro)).getDrawable().getColorFilter());
    }

    /** Sends the saved map points whose key holds the value under the action, as the screens' receivers read it. */
    private static void broadcastPoints(String action, String key, String value) throws Exception {
        // The saved map points come from MunicipalApi.getMapPoints as one JSON array text; only
        // the points whose field under key equals value exactly are kept.
        JSONArray all = new JSONArray(MunicipalApi.getMapPoints(PhoneRun.app())), found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(key).equals(value)) {
                found.put(all.getJSONObject(i));
            }
        }
        // The action name is also the key of the extra that holds the array text; setPackage
        // limits the broadcast to this app, and idle delivers it before the caller asserts.
        PhoneRun.app().sendBroadcast(new Intent(action).setPackage(PhoneRun.app().getPackageName()).putExtra(action, found.toString()));
        PhoneRun.idle();
    }

    private SaludActivity openHealthMenu() throws Exception {
        SaludActivity menu = PhoneRun.open(SaludActivity.class, new Intent());
        // Both actions must be heard, because the hub reads both the centre types and the
        // specialties the menu loaded. Tests that open the menu a second time clear heard first,
        // so this wait cannot pass on old entries.
        PhoneRun.waitFor(() -> heard.contains("especialidades") && heard.contains("tipos-de-centro-de-salud-ok"), 10000);
        return menu;
    }

    private CentrosSaludActivity openCentresHub() throws Exception {
        // Goes through the menu rather than a bare intent, so the hub starts with the data the
        // menu loaded.
        return PhoneRun.open(CentrosSaludActivity.class, clickCard(openHealthMenu(), R.id.saludCards, "Centros de salud"));
    }

    @Test
    public void healthMenuOpensEachScreenWithTheDataItLoaded() throws Exception {
        SaludActivity menu = openHealthMenu();
        // The menu has six cards; clickCard reaches each one by title below.
        assertEquals(6, ((ListView) menu.findViewById(R.id.saludCards)).getAdapter().getCount());

        Intent next = clickCard(menu, R.id.saludCards, "Centros de salud");
        assertEquals(CentrosSaludActivity.class.getName(), next.getComponent().getClassName());
        // The menu's answers fill the hub's static fields before the hub is even created: four
        // centre types and more than five specialties.
        assertEquals(4, CentrosSaludActivity.centerTypes.length());
        assertTrue(CentrosSaludActivity.specialties.length() > 5);
        assertTrue(CentrosSaludActivity.healthCenters.toString().contains("CAPS Las Rosas"));

        next = clickCard(menu, R.id.saludCards, "Farmacias");
        assertEquals(FarmaciasActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(FarmaciasActivity.farmaciasData.toString().contains("Farmacia Central"));

        assertEquals(VacunasSaludActivity.class.getName(), clickCard(menu, R.id.saludCards, "Vacunación").getComponent().getClassName());
        assertEquals(CampanasPrevencionActivity.class.getName(), clickCard(menu, R.id.saludCards, "Campañas").getComponent().getClassName());
        assertEquals(EscuelaActivity.class.getName(), clickCard(menu, R.id.saludCards, "Escuela de enfermería").getComponent().getClassName());
        assertEquals(TurnosOnlineActivity.class.getName(), clickCard(menu, R.id.saludCards, "Turnos online").getComponent().getClassName());
    }

    @Test
    public void healthMenuStillLoadsWhenLeftBeforeTheAnswersCame() throws Exception {
        // The user leaves the menu (another screen comes on top) before the network answers, then
        // comes back to it.
        SaludActivity menu = Robolectric.buildActivity(SaludActivity.class, new Intent()).create().start().get();
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        // Resuming and then pausing before any answer comes leaves the requests in flight while
        // the menu is paused.
        phone.callActivityOnResume(menu);
        phone.callActivityOnPause(menu);
        // The first two answers must still arrive and be recorded; resuming again asks once more,
        // for four in all.
        PhoneRun.waitFor(() -> heard.size() >= 2, 10000);
        phone.callActivityOnResume(menu);
        PhoneRun.waitFor(() -> heard.size() >= 4, 10000);

        clickCard(menu, R.id.saludCards, "Centros de salud");
        assertEquals(4, CentrosSaludActivity.centerTypes.length());
        assertTrue(CentrosSaludActivity.specialties.length() > 5);
    }

    @Test
    public void healthCentresComeWhileAnotherLayerIsNotDownloaded() throws Exception {
        // Removing one layer's saved key and clearing MunicipalApi's cached points puts the
        // process in the state of a fresh start in which that layer has not been downloaded.
        PhoneRun.app().getSharedPreferences("capas", 0).edit().remove("json_capa_mascotas").commit();
        // No points read yet in this process.
        Field points = MunicipalApi.class.getDeclaredField("cachedLayers");
        points.setAccessible(true);
        // For a static field, set takes null as its object.
        points.set(null, null);

        clickCard(openHealthMenu(), R.id.saludCards, "Centros de salud");
        assertTrue(CentrosSaludActivity.healthCenters.toString().contains("CAPS Las Rosas"));
    }

    private static long networkThreads() {
        // Counts live threads of Volley's NetworkDispatcher type; each request queue starts its
        // own dispatchers, so a second queue would raise this count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void openingTheMenuAgainStartsNoMoreNetworkThreads() throws Exception {
        openHealthMenu();
        long threads = networkThreads();
        // heard is cleared so the second opening waits for fresh answers, which shows it sent its
        // own requests without adding dispatcher threads.
        heard.clear();
        openHealthMenu();
        assertEquals(threads, networkThreads());
    }

    @Test
    public void centresHubOpensTheListByTypeSpecialtyAnd24Hours() throws Exception {
        CentrosSaludActivity hub = openCentresHub();
        // Four cards, one for each centre type.
        assertEquals(4, ((ListView) hub.findViewById(R.id.centrosCards)).getAdapter().getCount());
        // The spinner's first entry is the "Especialidad" placeholder, which opens nothing.
        assertNull(shadowOf(hub).getNextStartedActivity());

        Intent next = clickCard(hub, R.id.centrosCards, "Hospitales");
        assertEquals(ListadoCentrosSaludActivity.class.getName(), next.getComponent().getClassName());
        // The card's choice is kept in the static selectedType, which the list screen then reads.
        assertEquals("hospitales", ListadoCentrosSaludActivity.selectedType);

        Spinner specialties = hub.findViewById(R.id.filtroTexto);
        assertEquals("Especialidad", specialties.getItemAtPosition(0));
        assertTrue(specialties.getCount() > 5);
        // Choosing a specialty sets selectedType to empty and opens the list filtered by that
        // specialty.
        specialties.setSelection(position(specialties, "Pediatría"));
        PhoneRun.idle();
        next = shadowOf(hub).getNextStartedActivity();
        assertEquals(ListadoCentrosSaludActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", ListadoCentrosSaludActivity.selectedType);
        assertEquals("Pediatría", ListadoCentrosSaludActivity.selectedSpecialty);

        // The 24-hour button opens the list with open24Hours set.
        hub.findViewById(R.id.veinticuatro).performClick();
        assertEquals(ListadoCentrosSaludActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ListadoCentrosSaludActivity.open24Hours);

        // show_list opens the map with filtro-por-tipo set and puts every point into
        // BuscarActivity.cachedResults with a visible flag.
        hub.findViewById(R.id.show_list).performClick();
        next = shadowOf(hub).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("filtro-por-tipo", false));
        JSONArray points = new JSONArray(BuscarActivity.cachedResults);
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            // The flag must equal whether the point is in the centro-de-salud layer, which checks
            // both directions in one assertion.
            assertEquals(point.getString("capa").equals("centro-de-salud"), point.getBoolean("visible"));
        }
    }

    @Test
    public void centresHubListsEachSpecialtyOnceWhenTheMenuAnswersAgain() throws Exception {
        CentrosSaludActivity hub = openCentresHub();
        heard.clear();
        // Back on the menu, which asks again; its answer comes while the hub is open once more
        MunicipalApi.loadSpecialties(PhoneRun.app());
        PhoneRun.waitFor(() -> heard.contains("especialidades"), 10000);
        // One more than the number of specialties, counting the placeholder, so the second answer
        // did not add the specialties again.
        assertEquals(CentrosSaludActivity.specialties.length() + 1, ((Spinner) hub.findViewById(R.id.filtroTexto)).getCount());
    }

    @Test
    public void centresHubWithoutSavedCentresOpensTheMap() throws Exception {
        // With no saved centres, show_list still opens the map.
        CentrosSaludActivity.healthCenters = null;
        CentrosSaludActivity hub = PhoneRun.open(CentrosSaludActivity.class, new Intent());
        hub.findViewById(R.id.show_list).performClick();
        assertEquals(BuscarActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void centresHubOpenedBeforeTheMenuAnsweredStillHearsItAfterComingBack() throws Exception {
        // Clearing specialties makes the hub start without them, so its spinner can fill only from
        // the broadcast that comes after the pause and resume.
        CentrosSaludActivity.specialties = null;
        ActivityController<CentrosSaludActivity> hub = Robolectric.buildActivity(CentrosSaludActivity.class, new Intent()).setup();
        // The user opens a list and comes back; then the menu's answer comes.
        hub.pause().resume();
        MunicipalApi.loadSpecialties(PhoneRun.app());
        PhoneRun.waitFor(() -> heard.contains("especialidades"), 10000);
        assertTrue(((Spinner) hub.get().findViewById(R.id.filtroTexto)).getCount() > 5);
    }

    @Test
    public void centresListFiltersByTypeAndSpecialtyAndOpensTheCentre() throws Exception {
        CentrosSaludActivity hub = openCentresHub();
        ListadoCentrosSaludActivity list = PhoneRun.open(ListadoCentrosSaludActivity.class,
                clickCard(hub, R.id.centrosCards, "Centros de Atención Primaria"));
        ListView rows = list.findViewById(R.id.resultados);
        // There are two primary-care centres; choosing Pediatría leaves one.
        assertEquals(2, rows.getAdapter().getCount());

        Spinner specialties = list.findViewById(R.id.filtroTexto);
        specialties.setSelection(position(specialties, "Pediatría"));
        PhoneRun.idle();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("CAPS Las Rosas", ((TextView) row(rows, 0).findViewById(R.id.titulo)).getText().toString());

        row(rows, 0).performClick();
        assertEquals(CentroSaludActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The click sets the static CentroSaludActivity.details from the row, and the test checks
        // its id.
        assertEquals("902", CentroSaludActivity.details.getString("id"));
    }

    @Test
    public void centresList24HoursKeepsTheTypeAndShowsNotFound() throws Exception {
        CentrosSaludActivity hub = openCentresHub();
        ListadoCentrosSaludActivity list = PhoneRun.open(ListadoCentrosSaludActivity.class,
                clickCard(hub, R.id.centrosCards, "Hospitales"));
        // The 24-hour filter keeps the chosen type: one of the hospitals is open 24 hours.
        list.findViewById(R.id.veinticuatro).performClick();
        assertEquals(1, ((ListView) list.findViewById(R.id.resultados)).getAdapter().getCount());

        list = PhoneRun.open(ListadoCentrosSaludActivity.class, clickCard(hub, R.id.centrosCards, "Salud Mental y Adicciones"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.resultados).getVisibility());
        list.findViewById(R.id.veinticuatro).performClick();
        // When no centre of the type is open 24 hours, the list is hidden and the not-found view
        // shows instead of an empty list.
        assertEquals(View.GONE, list.findViewById(R.id.resultados).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.not_found).getVisibility());
    }

    @Test
    public void centresListStillHearsTheCentresAfterComingBack() throws Exception {
        ActivityController<ListadoCentrosSaludActivity> list = Robolectric.buildActivity(ListadoCentrosSaludActivity.class,
                clickCard(openCentresHub(), R.id.centrosCards, "Centros de Atención Primaria")).setup();
        // The tint is checked right after setup, before any filter changes.
        assertTinted(list.get());
        Spinner specialties = list.get().findViewById(R.id.filtroTexto);
        specialties.setSelection(position(specialties, "Clínica médica"));
        // The broadcast comes after a pause and resume, so it reaches the list only if the list's
        // receiver is active again once the screen is back.
        list.pause().resume();
        broadcastPoints("centros-de-salud", "title", "CAPS Barrio Norte");
        // The broadcast holds just CAPS Barrio Norte, so one row is shown, and the spinner still
        // has the placeholder plus each specialty once.
        assertEquals(1, ((ListView) list.get().findViewById(R.id.resultados)).getAdapter().getCount());
        assertEquals(CentrosSaludActivity.specialties.length() + 1, specialties.getCount());
    }

    @Test
    public void oneCentreShowsItsDataMapAndPhones() throws Exception {
        ListadoCentrosSaludActivity list = PhoneRun.open(ListadoCentrosSaludActivity.class,
                clickCard(openCentresHub(), R.id.centrosCards, "Hospitales"));
        // The first hospital row is the centre whose data the rest of the test checks.
        row((ListView) list.findViewById(R.id.resultados), 0).performClick();
        CentroSaludActivity centre = PhoneRun.open(CentroSaludActivity.class, shadowOf(list).getNextStartedActivity());

        assertEquals("Hospital Municipal Dr. Ramón Ejemplo", ((TextView) centre.findViewById(R.id.titulo)).getText().toString());
        assertEquals("Pardo 1300", ((TextView) centre.findViewById(R.id.direccion)).getText().toString());
        assertEquals("Tel:5555-0901 / 5555-0902 Int. 210", ((TextView) centre.findViewById(R.id.telefono)).getText().toString());
        assertEquals("Horario : 24hs", ((TextView) centre.findViewById(R.id.cierre)).getText().toString());
        // The specialties are rendered as HTML list items into the WebView.
        String specialties = shadowOf((WebView) centre.findViewById(R.id.webView2)).getLastLoadDataWithBaseURL().data;
        assertTrue(specialties, specialties.contains("<li><span>Pediatría</span></li>"));
        ImageView icon = centre.findViewById(R.id.icono);
        // The icon appears later rather than at once, so the test waits for it before reading
        // pixels.
        PhoneRun.waitFor(() -> icon.getDrawable() != null, 5000);
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // The centre pixel of the shown bitmap must match pixel (24, 24) of the hospitals icon and
        // differ from the one in the specialised-centres icon, which shows the icon for the
        // centre's type was chosen.
        int colour = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertEquals(BitmapFactory.decodeResource(centre.getResources(), R.drawable.ic_hacer_salud_hospitales).getPixel(24, 24), colour);
        assertNotEquals(BitmapFactory.decodeResource(centre.getResources(), R.drawable.ic_hacer_salud_centros_especializados).getPixel(24, 24), colour);
        assertTinted(centre);

        centre.findViewById(R.id.btn_mapa).performClick();
        Intent map = shadowOf(centre).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), map.getComponent().getClassName());
        // The map receives this centre's id, 901; the primary-care centre checked earlier had 902.
        assertEquals("901", map.getStringExtra("id"));

        centre.findViewById(R.id.btn_tel).performClick();
        AlertDialog phones = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog offers the two numbers from the phone text; item 1 calls the second,
        // 5555-0902, and trim removes the spaces around it.
        assertEquals(2, phones.getListView().getAdapter().getCount());
        shadowOf(phones).clickOnItem(1);
        Intent call = shadowOf(centre).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("5555-0902", call.getData().getSchemeSpecificPart().trim());
        // Without the call permission the dialer opens with the number.
        shadowOf(PhoneRun.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        centre.findViewById(R.id.btn_tel).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(Intent.ACTION_DIAL, shadowOf(centre).getNextStartedActivity().getAction());

        Spinner others = centre.findViewById(R.id.filtroTexto);
        // The centre screen's own specialty spinner fills later, so the test waits for it before
        // choosing Cardiología, which opens the list with that specialty.
        PhoneRun.waitFor(() -> others.getCount() > 5, 5000);
        others.setSelection(position(others, "Cardiología"));
        PhoneRun.idle();
        assertEquals(ListadoCentrosSaludActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Cardiología", ListadoCentrosSaludActivity.selectedSpecialty);
    }

    @Test
    public void oneCentreStillHearsTheCentresAfterComingBack() throws Exception {
        ActivityController<ListadoCentrosSaludActivity> list = Robolectric.buildActivity(ListadoCentrosSaludActivity.class,
                clickCard(openCentresHub(), R.id.centrosCards, "Hospitales")).setup();
        row((ListView) list.get().findViewById(R.id.resultados), 0).performClick();
        // The list is paused while the centre opens on top of it, as happens when one screen
        // covers another.
        ActivityController<CentroSaludActivity> centre = Robolectric.buildActivity(CentroSaludActivity.class,
                shadowOf(list.pause().get()).getNextStartedActivity()).setup();
        centre.pause().resume();
        // The broadcast holds only CAPS Las Rosas, so afterwards show_list passes exactly one
        // point to the map.
        broadcastPoints("centros-de-salud", "title", "CAPS Las Rosas");
        centre.get().findViewById(R.id.show_list).performClick();
        assertEquals(1, new JSONArray(BuscarActivity.cachedResults).length());
    }

    @Test
    public void pharmaciesFilterByTabText24HoursAndOpenTheMap() throws Exception {
        FarmaciasActivity pharmacies = PhoneRun.open(FarmaciasActivity.class, clickCard(openHealthMenu(), R.id.saludCards, "Farmacias"));
        ListView rows = pharmacies.findViewById(R.id.resultados);
        // Four pharmacies; while the 24-hour button is on, two remain, and a second click brings
        // back all four.
        assertEquals(4, rows.getAdapter().getCount());
        assertTinted(pharmacies);

        pharmacies.findViewById(R.id.veinticuatro).performClick();
        assertEquals(2, rows.getAdapter().getCount());
        pharmacies.findViewById(R.id.veinticuatro).performClick();

        EditText text = pharmacies.findViewById(R.id.filtroTexto);
        text.setText("las ros");
        // The text filter runs on an Enter key event and matches part of a name regardless of
        // case, so 'las ros' finds Farmacia Las Rosas.
        pharmacies.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Farmacia Las Rosas", ((TextView) row(rows, 0).findViewById(R.id.titulo)).getText().toString());
        // An empty text followed by Enter clears the text filter before the on-duty check.
        text.setText("");
        pharmacies.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        // One pharmacy is on duty each day of the week.
        pharmacies.findViewById(R.id.turno).performClick();
        assertEquals(1, rows.getAdapter().getCount());

        text.setText("ninguna farmacia");
        pharmacies.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.VISIBLE, pharmacies.findViewById(R.id.not_found).getVisibility());
        assertEquals(View.GONE, rows.getVisibility());
        // Each search shows a "searching" dialog for 1.3 s.
        PhoneRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);

        pharmacies.findViewById(R.id.show_list).performClick();
        Intent map = shadowOf(pharmacies).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), map.getComponent().getClassName());
        // cachedResults still holds Farmacia Central although the last search matched nothing, so
        // the map does not receive only the filtered rows.
        assertTrue(BuscarActivity.cachedResults.contains("Farmacia Central"));
    }

    @Test
    public void pharmaciesWithoutSavedDataShowTheMapPointsAndHearLaterOnes() throws Exception {
        // With no saved pharmacy data, the screen falls back to the map points, which already hold
        // four pharmacies from the layers loaded in setUp.
        FarmaciasActivity.farmaciasData = null;
        ActivityController<FarmaciasActivity> pharmacies = Robolectric.buildActivity(FarmaciasActivity.class, new Intent()).setup();
        ListView rows = pharmacies.get().findViewById(R.id.resultados);
        assertEquals(4, rows.getAdapter().getCount());
        // The broadcast comes after a pause and resume, so the list changes only if its receiver
        // is active again.
        pharmacies.pause().resume();
        broadcastPoints("farmacias", "title", "Farmacia Las Rosas");
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void vaccinationCalendarShowsItsTable() throws Exception {
        VacunasSaludActivity calendar = PhoneRun.open(VacunasSaludActivity.class, clickCard(openHealthMenu(), R.id.saludCards, "Vacunación"));
        WebView content = calendar.findViewById(R.id.content);
        PhoneRun.waitFor(() -> shadowOf(content).getLastLoadDataWithBaseURL() != null, 10000);
        String table = shadowOf(content).getLastLoadDataWithBaseURL().data;
        // Splitting on '<tr>' into more than three pieces means at least three table rows.
        assertTrue(table, table.split("<tr>").length > 3);
    }

    @Test
    public void nursingSchoolShowsItsPage() throws Exception {
        EscuelaActivity school = PhoneRun.open(EscuelaActivity.class, clickCard(openHealthMenu(), R.id.saludCards, "Escuela de enfermería"));
        // The address container becomes visible once the page data arrives; the address and phone
        // must then hold text.
        PhoneRun.waitFor(() -> school.findViewById(R.id.containerDirec).getVisibility() == View.VISIBLE, 10000);
        assertFalse(((TextView) school.findViewById(R.id.direc)).getText().toString().isEmpty());
        assertFalse(((TextView) school.findViewById(R.id.tel)).getText().toString().isEmpty());
        assertNotNull(shadowOf((WebView) school.findViewById(R.id.content)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void aClosedNursingSchoolStopsListening() throws Exception {
        final ActivityController<EscuelaActivity> school = Robolectric.buildActivity(EscuelaActivity.class,
                clickCard(openHealthMenu(), R.id.saludCards, "Escuela de enfermería")).setup();
        PhoneRun.waitFor(() -> school.get().findViewById(R.id.containerDirec).getVisibility() == View.VISIBLE, 10000);
        // Destroying the screen must unregister its receiver; hasReceiverForIntent confirms that
        // nothing still listens for 'escuela-enfermeria'.
        school.pause().stop().destroy();
        assertFalse(shadowOf(PhoneRun.app()).hasReceiverForIntent(new Intent("escuela-enfermeria")));
    }

    @Test
    public void aCampaignWithoutADescriptionIsListedWithTheNextOne() throws Exception {
        CampanasPrevencionActivity campaigns = PhoneRun.open(CampanasPrevencionActivity.class,
                clickCard(openHealthMenu(), R.id.saludCards, "Campañas"));
        ListView cards = campaigns.findViewById(R.id.categoriaCards);
        // Waits for more than one card and then runs pending work, so before counts every card
        // already shown.
        PhoneRun.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > 1, 10000);
        PhoneRun.idle();
        int before = cards.getAdapter().getCount();

        // A post template with empty content; the first post has no custom fields and the second
        // has a descripcion_evento.
        String post = "{\"ID\":%d,\"post_title\":\"%s\",\"post_content\":\"\",\"custom_fields\":{%s}}";
        campaigns.sendBroadcast(new Intent("posts-campanas").setPackage(campaigns.getPackageName()).putExtra("posts-campanas",
                "{\"pages\":1,\"count\":2,\"posts\":[" + String.format(post, 901, "Donación de sangre", "") + ","
                        + String.format(post, 902, "Control de presión", "\"descripcion_evento\":\"Los martes.\"") + "]}"));
        PhoneRun.idle();
        // Two more cards: the campaign without a description is listed, and so is the one after
        // it.
        assertEquals(before + 2, cards.getAdapter().getCount());
    }

    @Test
    public void preventionCampaignsListAndOneCampaign() throws Exception {
        CampanasPrevencionActivity campaigns = PhoneRun.open(CampanasPrevencionActivity.class,
                clickCard(openHealthMenu(), R.id.saludCards, "Campañas"));
        ListView cards = campaigns.findViewById(R.id.categoriaCards);
        PhoneRun.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > 1, 10000);
        PhoneRun.idle();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            // Every card title must appear only once.
            String title = ((TextView) row(cards, i).findViewById(R.id.noticia)).getText().toString();
            assertFalse(title, titles.contains(title));
            titles.add(title);
        }

        row(cards, 0).performClick();
        CampanaPrevencionActivity campaign = PhoneRun.open(CampanaPrevencionActivity.class, shadowOf(campaigns).getNextStartedActivity());
        // The campaign screen shows the post_title from the nota extra it was opened with.
        assertEquals(new JSONObject(campaign.getIntent().getStringExtra("nota")).getString("post_title"),
                ((TextView) campaign.findViewById(R.id.textView2)).getText().toString());
        assertNotNull(shadowOf((WebView) campaign.findViewById(R.id.contentNoticia)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void aCampaignKeepsItsTextAfterAVideo() throws Exception {
        JSONObject post = new JSONObject().put("post_title", "Vacunación antigripal").put("thumbnail", "no tiene imagen")
                .put("post_content", "Mirá el video.[youtube]https://youtu.be/vacuna01[/youtube] Vacunate en tu centro de salud.");
        CampanaPrevencionActivity campaign = PhoneRun.open(CampanaPrevencionActivity.class,
                new Intent(PhoneRun.app(), CampanaPrevencionActivity.class).putExtra("nota", post.toString()));
        String shown = shadowOf((WebView) campaign.findViewById(R.id.contentNoticia)).getLastLoadDataWithBaseURL().data;
        // The youtube tag pair is cut out together with what it holds; the space that followed it
        // now joins the two sentences.
        assertTrue(shown, shown.startsWith("Mirá el video. Vacunate en tu centro de salud."));
    }
}
