package com.dordaren.msmconectado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dordaren.msmconectado.conectar.ConectarActivity;
import com.dordaren.msmconectado.descubrir.DescubrirActivity;
import com.dordaren.msmconectado.hacer.HacerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start as README's start command runs it (with -Dmsm.print=true it prints each screen).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashLoadsTheLayersAndOpensTheHomeScreen() throws Exception {
        PhoneRun.server();
        PhoneRun.grantPermissions();
        Intent launch = PhoneRun.app().getPackageManager().getLaunchIntentForPackage(PhoneRun.app().getPackageName());
        PhoneRun.open(SplashScreenActivity.class, launch);

        Activity home = PhoneRun.openNext(10000);
        assertEquals(MainActivity.class, home.getClass());

        final SharedPreferences layers = PhoneRun.app().getSharedPreferences("capas", 0);
        for (String layer : new String[] {"alerta", "mascotas", "cultura", "puntosverdes", "transporte",
                "punto-wifi", "entretenimiento", "farmacia", "centro-de-salud"}) {
            final String key = "json_capa_" + layer;
            PhoneRun.waitFor(() -> layers.contains(key), 10000);
            assertTrue(key, new JSONArray(layers.getString(key, "")).length() > 1);
        }

        assertOpens(home, R.id.hacer, HacerActivity.class);
        assertOpens(home, R.id.conectar, ConectarActivity.class);
        assertOpens(home, R.id.descubrir, DescubrirActivity.class);
    }

    private static void assertOpens(Activity home, int button, Class<?> screen) {
        home.findViewById(button).performClick();
        assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
