/*
 * Robolectric tests of AlertasActivity. Each test opens the screen through PhoneRun and uses
 * alerts() to wait until the card list has an adapter before reading it. The tests check, in
 * order, the titles, icons and one subtitle of the day's cards; that only a road-closure card
 * starts the map screen with its id and marker; and that a broadcast carrying empty level lists
 * swaps the list for the not-found view. setUp calls PhoneRun.server() before every test, and the
 * expected titles depend on what the screen loads after that.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Before
    public void setUp() {
        PhoneRun.server();
    }

    /**
     * Polls for up to 10000 ms until the list has an adapter. Until then getAdapter() returns
     * null, and the count and getView calls in the tests would throw.
     */
    private static ListView alerts(AlertasActivity alertas) throws Exception {
        final ListView cards = alertas.findViewById(R.id.alertasCards);
        PhoneRun.waitFor(() -> cards.getAdapter() != null, 10000);
        return cards;
    }

    @Test
    public void todaysAlertsByLevelWithTheirIcons() throws Exception {
        ListView cards = alerts(PhoneRun.open(AlertasActivity.class, new Intent()));
        String[] titles = {"Corte total en Belgrano y Mitre", "Vacunación contra el sarampión",
                "Alerta amarilla por tormentas", "Desvío de micros por calle Pardo"};
        int[] icons = {R.drawable.ic_alerta_blue_vial_critico, R.drawable.ic_alerta_blue_salud,
                R.drawable.ic_alerta_blue_meteorologico, R.drawable.ic_alerta_blue_vial};

        assertEquals(titles.length, cards.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // Builds a fresh card view with no recycled view. The body is the card's first child,
            // and the icon is the body's first child.
            ViewGroup card = (ViewGroup) cards.getAdapter().getView(i, null, cards);
            ViewGroup body = (ViewGroup) card.getChildAt(0);
            assertEquals(titles[i], ((TextView) body.findViewById(R.id.titulo)).getText().toString());
            // The Robolectric shadow reports the resource id the drawable was inflated from, so
            // each position is checked against its expected icon.
            assertEquals(icons[i], shadowOf(((ImageView) body.getChildAt(0)).getDrawable()).getCreatedFromResId());
        }
        // Position 1 is the health card, whose subtitle is read from its bajada view.
        assertEquals("Controlá que chicos y chicas de 1 a 4 años tengan su dosis. Vacunatorios abiertos de 8 a 16 hs.",
                ((TextView) cards.getAdapter().getView(1, null, cards).findViewById(R.id.bajada)).getText().toString());
    }

    @Test
    public void aRoadAlertOpensTheMapOnItAndOthersOpenNothing() throws Exception {
        SmConscienteTest.loadLayers();
        AlertasActivity alertas = PhoneRun.open(AlertasActivity.class, new Intent());
        ListView cards = alerts(alertas);

        // Position 2, the storm card, must start no activity. Position 0, the road closure, must
        // start BuscarActivity within 5000 ms with id extra "181" and only that card's marker
        // shown.
        ServicesTest.tap(cards, 2);
        assertNull(shadowOf(alertas).getNextStartedActivity());
        ServicesTest.tap(cards, 0);
        Activity map = PhoneRun.openNext(5000);
        assertEquals(BuscarActivity.class, map.getClass());
        assertEquals("181", map.getIntent().getStringExtra("id"));
        assertEquals(Arrays.asList("Corte total en Belgrano y Mitre"), SmConscienteTest.shownMarkers(map));
    }

    @Test
    public void noAlertsShowsNotFound() throws Exception {
        AlertasActivity alertas = PhoneRun.open(AlertasActivity.class, new Intent());
        alerts(alertas);

        // the reply alertasDelDia.php gives on a day without alerts, as MunicipalApi hands it over
        alertas.sendBroadcast(new Intent("alertas-del-dia").setPackage(alertas.getPackageName())
                .putExtra("alertas-del-dia", "{\"Alto\":[],\"Medio\":[],\"Bajo\":[]}"));
        // Runs the pending receiver work so the visibility changes exist before they are asserted.
        PhoneRun.idle();

        assertEquals(View.VISIBLE, alertas.findViewById(R.id.not_found).getVisibility());
        assertEquals(View.GONE, alertas.findViewById(R.id.alertasCards).getVisibility());
    }
}
