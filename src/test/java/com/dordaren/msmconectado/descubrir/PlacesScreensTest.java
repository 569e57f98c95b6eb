/*
 * Robolectric tests for the cultural places screen, which is a ViewPager of five category tabs,
 * each a fragment listing cards loaded from the server. They also cover the detail screen a card
 * opens, with its upcoming events and buttons, and the failure path when the server cannot be
 * reached. showTab selects a page and polls the fragment manager until that page's list has an
 * adapter, and tapPlace then clicks a card by its title. Other tests check that reopening the
 * screen adds no Volley network threads and that the detail screen keeps only the first three
 * events.
 */
package com.dordaren.msmconectado.descubrir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkDispatcher;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PlacesScreensTest {

    /**
     * Each row holds the expected activity title for the tab, followed by the titles of its two
     * cards in list order.
     */
    private static final String[][] TABS = {
            {"Teatros", "Teatro Municipal Ejemplo", "Teatro del Bicentenario"},
            {"Centros Culturales", "Centro Cultural Las Rosas", "Centro Cultural Barrio Norte"},
            {"Bibliotecas", "Biblioteca Municipal Domingo F. Sarmiento", "Biblioteca Popular Las Rosas"},
            {"Escuelas de Arte", "Escuela Municipal de Artes Visuales", "Escuela de Música Municipal"},
            {"Exposiciones y Eventos", "Museo de la Ciudad", "Salón de Exposiciones Municipal"}};

    @Before
    public void setUp() {
        PhoneRun.server();
        PhoneRun.grantPermissions();
    }

    /** Shows the tab and returns its list of places once loaded. */
    static ListView showTab(final LugaresActivity places, final int tab) throws Exception {
        ((ViewPager) places.findViewById(R.id.pager)).setCurrentItem(tab);
        // A one-element array lets the lambda pass the found list back out.
        final ListView[] cards = new ListView[1];
        PhoneRun.waitFor(() -> {
            // Pages are told apart by their ARG_PAGE argument, not by fragment order, so every
            // fragment in the manager must carry arguments. A page whose view does not exist yet
            // is skipped and tried again on the next poll.
            for (Fragment page : places.getSupportFragmentManager().getFragments()) {
                if (page.getArguments().getInt("ARG_PAGE") == tab && page.getView() != null) {
                    cards[0] = page.getView().findViewById(R.id.cards);
                }
            }
            return cards[0] != null && cards[0].getAdapter() != null;
        }, 10000);
        return cards[0];
    }

    /** Taps the named place on the tab and returns the intent it sends. */
    static Intent tapPlace(LugaresActivity places, int tab, String title) throws Exception {
        ListView cards = showTab(places, tab);
        // Clicks every card with a matching title, not just the first, but returns only the first
        // intent that was recorded.
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            if (((Card) cards.getAdapter().getItem(i)).getTitle().equals(title)) {
                DescubrirScreensTest.clickable(cards.getAdapter().getView(i, null, cards)).performClick();
            }
        }
        return shadowOf(places).getNextStartedActivity();
    }

    @Test
    public void eachTabListsItsPlacesAndOpensOne() throws Exception {
        LugaresActivity places = PhoneRun.open(LugaresActivity.class, new Intent());
        for (int tab = 0; tab < TABS.length; tab++) {
            ListView cards = showTab(places, tab);
            // The activity title follows the tab being shown.
            assertEquals(TABS[tab][0], places.getTitle().toString());
            assertEquals(2, cards.getAdapter().getCount());
            assertEquals(TABS[tab][1], ((Card) cards.getAdapter().getItem(0)).getTitle());
            assertEquals(TABS[tab][2], ((Card) cards.getAdapter().getItem(1)).getTitle());
        }

        Intent opened = tapPlace(places, 3, "Escuela de Música Municipal");
        assertEquals(SingleLugarActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("149", opened.getStringExtra("id_lugar"));
        // id_icono_lugar carries the tab index, which is 3 here for the art schools tab.
        assertEquals(3, opened.getIntExtra("id_icono_lugar", -1));
        // The full place JSON is sent too, and its address is the first entry of
        // custom_fields._VenueAddress.
        assertEquals("Pardo 780", new JSONObject(opened.getStringExtra("lugar")).getJSONObject("custom_fields").getJSONArray("_VenueAddress").getString(0));
    }

    private static long networkThreads() {
        // Counts live Volley NetworkDispatcher threads; each RequestQueue that gets started adds
        // its own dispatchers to this count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void theTabsShareOneRequestQueueOnEveryVisit() throws Exception {
        showTab(PhoneRun.open(LugaresActivity.class, new Intent()), 0);
        long threads = networkThreads();
        showTab(PhoneRun.open(LugaresActivity.class, new Intent()), 4);
        // A second visit that loads another tab must not raise the count, so both visits share one
        // queue.
        assertEquals(threads, networkThreads());
    }

    @Test
    public void aTabThatCannotLoadClosesItsDialogAndSaysSo() throws Exception {
        String url = MunicipalApi.baseUrl;
        // Port 1 on loopback refuses connections, so every request fails quickly.
        MunicipalApi.baseUrl = "http://127.0.0.1:1/";
        // baseUrl is static, so the finally block restores it for later tests even when the wait
        // times out.
        try {
            PhoneRun.open(LugaresActivity.class, new Intent());
            PhoneRun.waitFor(() -> "En este momento no pudimos conectarnos con el servidor, intente más tarde."
                    .equals(ShadowToast.getTextOfLatestToast()), 10000);
            // After the failure, the loading dialog must have been dismissed rather than left
            // open.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            MunicipalApi.baseUrl = url;
        }
    }

    @Test
    public void placeShowsItsDetailsAndUpcomingEvents() throws Exception {
        Intent tab = tapPlace(PhoneRun.open(LugaresActivity.class, new Intent()), 0, "Teatro Municipal Ejemplo");
        final SingleLugarActivity place = PhoneRun.open(SingleLugarActivity.class, tab);

        assertEquals("Teatro Municipal Ejemplo", AgendaScreensTest.text(place, R.id.tituloLugar));
        assertEquals("Belgrano 1320", AgendaScreensTest.text(place, R.id.direccion));
        assertEquals("5555-0141", AgendaScreensTest.text(place, R.id.telefono));
        assertEquals("Coordinadora: Lucía Ferrante", AgendaScreensTest.text(place, R.id.web));
        assertEquals(4, ((LinearLayout) place.findViewById(R.id.innerLay)).getChildCount());
        // The description is placed after a style block that stretches tables to full width before
        // it goes into the WebView.
        assertTrue(shadowOf((WebView) place.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.startsWith("<style>table {width:100%;}</style>"));

        // Upcoming events and the header picture load after the details, so the test waits for
        // both together.
        PhoneRun.waitFor(() -> place.findViewById(R.id.evento_2).getVisibility() == View.VISIBLE
                && AgendaScreensTest.showsAFetchedPicture(place.findViewById(R.id.imagenCabecera)), 10000);
        // Event titles are cut short and end with an ellipsis, as the expected strings show.
        assertEquals("Concierto de la ...", AgendaScreensTest.text(place, R.id.titulo_1));
        assertEquals("Obra de teatro  ...", AgendaScreensTest.text(place, R.id.titulo_2));
        // This place has only two events, so the third slot stays hidden.
        assertEquals(View.GONE, place.findViewById(R.id.evento_3).getVisibility());
        place.findViewById(R.id.evento_2).performClick();
        Intent opened = shadowOf(place).getNextStartedActivity();
        assertEquals(SingleEventoActivity.class.getName(), opened.getComponent().getClassName());
        // The event screen receives the whole event JSON, including the full, uncut title.
        assertEquals("Obra de teatro familiar: El viaje de Pepa", new JSONObject(opened.getStringExtra("evento")).getString("post_title"));

        place.findViewById(R.id.btn_mapa).performClick();
        opened = shadowOf(place).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("141", opened.getStringExtra("id"));
        place.findViewById(R.id.btn_tel).performClick();
        assertEquals("tel:5555-0141", shadowOf(place).getNextStartedActivity().getDataString());
        place.findViewById(R.id.btn_mail).performClick();
        assertEquals("mailto:teatro@municipio.example", shadowOf(place).getNextStartedActivity().getDataString());
        place.findViewById(R.id.btn_mini_agenda).performClick();
        opened = shadowOf(place).getNextStartedActivity();
        assertEquals(AgendaCulturalActivity.class.getName(), opened.getComponent().getClassName());
        // The mini agenda button opens the agenda screen with the place as JSON in the lugar
        // extra.
        assertEquals("141", new JSONObject(opened.getStringExtra("lugar")).getString("id"));
    }

    @Test
    public void aPlaceWithMoreThanThreeEventsShowsTheFirstThree() throws Exception {
        Intent tab = tapPlace(PhoneRun.open(LugaresActivity.class, new Intent()), 0, "Teatro Municipal Ejemplo");
        final SingleLugarActivity place = PhoneRun.open(SingleLugarActivity.class, tab);
        PhoneRun.waitFor(() -> place.findViewById(R.id.evento_2).getVisibility() == View.VISIBLE, 10000);

        // a busy place's reply to eventos/all_events, which has no limit, as MunicipalApi hands it over
        JSONArray posts = new JSONArray();
        // i is appended to the day prefix, so event i falls on day 2i. For example, i = 3 gives
        // day 23, which is read back from dia_3.
        for (int i = 1; i <= 4; i++) {
            posts.put(new JSONObject().put("post_title", "Función " + i).put("post_content", "")
                    .put("custom_fields", new JSONObject().put("fecha_inicio_evento", "2026-12-2" + i + " 20:00:00")));
        }
        // Sends the reply as the broadcast the place screen listens for, with the action and extra
        // both named after place 141. It is limited to the app's own package.
        place.sendBroadcast(new Intent("proximos-eventos-141").setPackage(place.getPackageName())
                .putExtra("proximos-eventos-141", new JSONObject().put("count", 4).put("posts", posts).toString()));
        // Running the looper delivers the broadcast before the checks.
        PhoneRun.idle();

        // The fourth event is dropped, and the third slot shows event 3 with day of month 23.
        assertEquals(View.VISIBLE, place.findViewById(R.id.evento_3).getVisibility());
        assertEquals("Función 3", AgendaScreensTest.text(place, R.id.titulo_3));
        assertEquals("23", AgendaScreensTest.text(place, R.id.dia_3));
    }
}
