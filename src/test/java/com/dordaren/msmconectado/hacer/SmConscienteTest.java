/*
 * Robolectric tests for the SMConsciente menu and the screens it leads to: the info page, the
 * search screen for recycling points, the tips list and the videos list. Each test opens an
 * activity through PhoneRun and polls with PhoneRun.waitFor until the asynchronous load has filled
 * its views. It then checks the texts shown and the intents started, as Robolectric's shadows
 * record them. Some tests send the screen a broadcast reply themselves to drive a case. loadLayers
 * and shownMarkers are shared helpers: the first fills the map layers in preferences and the
 * second reads back the markers a map screen shows.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmConscienteTest {

    @Before
    public void setUp() {
        // Runs before every test, ahead of opening any screen.
        PhoneRun.server();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if no view has the id.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void menuCardsOpenTheirScreens() {
        SMConscienteActivity menu = PhoneRun.open(SMConscienteActivity.class, new Intent());
        ListView cards = menu.findViewById(R.id.cards);
        // The screens expected in card order: 0 is the info page, 1 is BuscarActivity, 2 is the
        // tips list and 3 is the videos list. Reordering the menu's cards breaks this test.
        Class<?>[] screens = {SMConscienteInfoActivity.class, BuscarActivity.class, ListadoTipsActivity.class,
                VideosSmConscienteActivity.class};

        // The count is checked first, so the loop cannot pass while cards are missing or extra.
        assertEquals(screens.length, cards.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            ServicesTest.tap(cards, i);
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // launch caused by its own tap.
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Only the second card, which opens BuscarActivity, is checked for the tipo extra.
            if (i == 1) {
                assertEquals("puntosverdes", next.getStringExtra("tipo"));
            }
        }
    }

    @Test
    public void infoPageShowsTheProgramme() throws Exception {
        SMConscienteInfoActivity info = PhoneRun.open(SMConscienteInfoActivity.class, new Intent());
        final ShadowWebView page = shadowOf((WebView) info.findViewById(R.id.content));
        // The page loads asynchronously, so the test polls for up to 10000 until
        // loadDataWithBaseURL has been called.
        PhoneRun.waitFor(() -> page.getLastLoadDataWithBaseURL() != null, 10000);

        String html = page.getLastLoadDataWithBaseURL().data;
        // The HTML must begin with a style block. The schedule row must appear as adjacent td
        // cells with nothing between them.
        assertTrue(html.startsWith("<style>"));
        assertTrue(html.contains("El programa promueve la separación en origen y el reciclado."));
        assertTrue(html.contains("<td>Martes y viernes</td><td>Secos reciclables</td>"));
    }

    /** Loads the map layers as the splash does before any map opens. */
    static void loadLayers() throws Exception {
        // These are the preference keys whose presence shows that every layer has been stored.
        final List<String> keys = new ArrayList<String>();
        for (String layer : new String[] {"alerta", "mascotas", "cultura", "puntosverdes", "transporte", "punto-wifi",
                "entretenimiento", "farmacia", "centro-de-salud"}) {
            MunicipalApi.loadLayer(PhoneRun.app(), layer);
            // Each layer's reply is expected in the "capas" preferences under json_capa_ followed
            // by the layer name, for example json_capa_farmacia.
            keys.add("json_capa_" + layer);
        }
        final SharedPreferences prefs = PhoneRun.app().getSharedPreferences("capas", 0);
        // containsAll checks only the nine expected keys, so other entries in "capas" do not
        // affect the wait.
        PhoneRun.waitFor(() -> prefs.getAll().keySet().containsAll(keys), 10000);
        // Permissions are granted only after every layer is stored and before any map screen
        // opens.
        PhoneRun.grantPermissions();
    }

    /** The titles of the markers a map screen shows. */
    public static List<String> shownMarkers(Activity map) {
        // A one-element array lets the lambda hand the map out, since a lambda can capture only
        // effectively final locals.
        final GoogleMap[] google = new GoogleMap[1];
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.mapa)).getMapAsync(m -> google[0] = m);
        // getMapAsync posts its callback, so the looper must run before google[0] is set; without
        // this step the next line sees null.
        PhoneRun.idle();
        List<String> shown = new ArrayList<String>();
        // Only visible markers are counted, in the order the map holds them, so hidden markers
        // never appear in the result.
        for (Marker marker : google[0].getMarkers()) {
            if (marker.isVisible()) {
                shown.add(marker.getTitle());
            }
        }
        return shown;
    }

    @Test
    public void puntosVerdesCardShowsTheRecyclingPointsOnTheMap() throws Exception {
        // The layers must be stored before the map opens, or it has no points to show.
        loadLayers();
        SMConscienteActivity menu = PhoneRun.open(SMConscienteActivity.class, new Intent());
        // Card 1 starts BuscarActivity with tipo set to puntosverdes, as the first test checks;
        // openNext waits up to 5000 for it.
        ServicesTest.tap((ListView) menu.findViewById(R.id.cards), 1);

        // Exactly these four titles must be visible, in this order.
        assertEquals(Arrays.asList("Punto Verde Plaza Central", "Ecopunto Las Rosas", "Contenedor de vidrio - Estación",
                "Contenedor de pilas - Biblioteca"), shownMarkers(PhoneRun.openNext(5000)));
    }

    @Test
    public void videosOpenInYouTube() throws Exception {
        VideosSmConscienteActivity videos = PhoneRun.open(VideosSmConscienteActivity.class, new Intent());
        final ListView cards = videos.findViewById(R.id.videosCards);
        PhoneRun.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0, 10000);

        assertEquals(2, cards.getAdapter().getCount());
        // Builds the second card's view directly from the adapter, without the list laying it out.
        View card = cards.getAdapter().getView(1, null, cards);
        assertEquals("Conocé los puntos verdes", text(card, R.id.titulo));
        // The summary is cut short and ends in " ...". The assertion pins this exact truncated
        // form, so changing the cut length or the suffix breaks it.
        assertEquals("Qué materiales recibe cada punto verde del distr ...", text(card, R.id.bajada));
        card.performClick();
        Intent youtube = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        // The video opens as a vnd.youtube URI carrying the id puntosVerde2.
        assertEquals("vnd.youtube://puntosVerde2", youtube.getDataString());
    }

    @Test
    public void aVideoWithAShortLinkDoesNotStopTheList() throws Exception {
        VideosSmConscienteActivity videos = PhoneRun.open(VideosSmConscienteActivity.class, new Intent());
        final ListView cards = videos.findViewById(R.id.videosCards);
        // The test waits for the first load to finish, so the broadcast below replaces a list that
        // is already there.
        PhoneRun.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0, 10000);

        // The answer as the server would send it, with one video linked as youtu.be.
        JSONArray posts = new JSONArray().put(new JSONObject().put("title", "Compost en casa").put("excerpt", "Paso a paso.")
                .put("content", "<p>https://youtu.be/compost01</p>"));
        // The reply is sent only to the app's own package, with the JSON in an extra named the
        // same as the action.
        videos.sendBroadcast(new Intent("videos-sm-consciente-ok").setPackage(videos.getPackageName())
                .putExtra("videos-sm-consciente-ok", new JSONObject().put("posts", posts).toString()));
        PhoneRun.idle();
        // Position 0 must now be the broadcast's video. This shows the list was rebuilt from that
        // reply and that the youtu.be link did not stop it.
        assertEquals("Compost en casa", text(cards.getAdapter().getView(0, null, cards), R.id.titulo));
    }

    @Test
    public void tipsListOpensOneTip() throws Exception {
        ListadoTipsActivity tips = PhoneRun.open(ListadoTipsActivity.class, new Intent());
        final ListView list = tips.findViewById(android.R.id.list);
        PhoneRun.waitFor(() -> list.getAdapter() != null, 10000);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("El aceite usado no va a la pileta", text(list.getAdapter().getView(1, null, list), R.id.title));
        // Clicks position 1 with id 1 and a null view, so the click handler must not depend on the
        // view argument.
        list.performItemClick(null, 1, 1);
        // Waits up to 1000 for the tip's screen to start.
        Activity tip = PhoneRun.openNext(1000);
        assertEquals("El aceite usado no va a la pileta", text(tip.getWindow().getDecorView(), R.id.title));
        // The tip's body must reach the WebView exactly as this HTML, with nothing wrapped around
        // it.
        assertEquals("<p>Guardá el aceite de cocina usado en una botella y llevalo a un punto verde.</p>",
                shadowOf((WebView) tip.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void noTipsShowsTheToast() throws Exception {
        ListadoTipsActivity tips = PhoneRun.open(ListadoTipsActivity.class, new Intent());
        final ListView list = tips.findViewById(android.R.id.list);
        PhoneRun.waitFor(() -> list.getAdapter() != null, 10000);

        // the reply the site gives when the tips area is empty, as MunicipalApi hands it over
        tips.sendBroadcast(new Intent("tips-ok").setPackage(tips.getPackageName())
                .putExtra("tips-ok", "{\"status\":\"ok\",\"count\":0,\"count_total\":0,\"pages\":0,\"posts\":[]}"));
        // Runs the looper so the receiver handles the broadcast before the asserts.
        PhoneRun.idle();

        // An empty posts array shows this toast.
        assertEquals("No se han encontrado tips", ShadowToast.getTextOfLatestToast());
        // The three tips already shown stay in place; the empty reply does not clear the list.
        assertEquals(3, list.getAdapter().getCount());
    }
}
