/*
 * Robolectric tests for the entertainment areas: the areas screen with its cards, type spinner,
 * delivery button and map button, the per-area list with its filters, and a place's detail screen.
 * They also cover how these screens behave when paused, stacked, or opened before their data
 * arrives. Setup preloads the map layers into the capas preferences and clears
 * EntretenimientosActivity's static areas and entretenimientos, so no test sees data left by an
 * earlier test in the same process. openAreas and openList chain hub, areas and list, and most
 * tests start from them.
 */
package com.dordaren.msmconectado.descubrir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.hacer.SmConscienteTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EntertainmentScreensTest {

    /**
     * Lists every layer whose JSON must be stored before a test starts. The map check below counts
     * points across all of these layers.
     */
    private static final String[] LAYERS = {"alerta", "mascotas", "cultura", "puntosverdes", "transporte",
            "punto-wifi", "entretenimiento", "farmacia", "centro-de-salud"};

    /** Loads the map layers as the splash screen does at start, and starts from a new process's statics. */
    @Before
    public void setUp() throws Exception {
        PhoneRun.server();
        PhoneRun.grantPermissions();
        final SharedPreferences prefs = PhoneRun.app().getSharedPreferences("capas", 0);
        // loadLayer answers arrive asynchronously and in any order, so the wait below polls for
        // every json_capa_ key instead of relying on the order of requests.
        for (String layer : LAYERS) {
            MunicipalApi.loadLayer(PhoneRun.app(), layer);
        }
        PhoneRun.waitFor(() -> {
            for (String layer : LAYERS) {
                if (!prefs.contains("json_capa_" + layer)) {
                    return false;
                }
            }
            return true;
        }, 10000);
        // Static fields survive between tests in one process. Clearing them makes openAreas wait
        // for a real load and lets the last test begin with no areas at all.
        EntretenimientosActivity.areas = null;
        EntretenimientosActivity.entretenimientos = null;
    }

    /** Opens the areas from the Descubrir card once the hub has the areas. */
    static EntretenimientosActivity openAreas() throws Exception {
        final DescubrirActivity hub = PhoneRun.open(DescubrirActivity.class, new Intent());
        final Intent[] opened = new Intent[1];
        // The card is tapped again on every poll, and opened keeps only the latest intent. The one
        // returned therefore comes from the poll that first found areas set.
        PhoneRun.waitFor(() -> {
            opened[0] = DescubrirScreensTest.tapCard(hub, R.id.descubrirCards, 4);
            return EntretenimientosActivity.areas != null;
        }, 10000);
        return PhoneRun.open(EntretenimientosActivity.class, opened[0]);
    }

    static ListadoEntretenimientosActivity openList(EntretenimientosActivity areas, int card) {
        return PhoneRun.open(ListadoEntretenimientosActivity.class, DescubrirScreensTest.tapCard(areas, R.id.centrosCards, card));
    }

    static String rowTitle(ListView list, int position) {
        return AgendaScreensTest.text(list.getAdapter().getView(position, null, list), R.id.titulo);
    }

    @Test
    public void areasShowTheirCardsSpinnerDeliveryAndMap() throws Exception {
        EntretenimientosActivity areas = openAreas();
        assertEquals(3, ((ListView) areas.findViewById(R.id.centrosCards)).getAdapter().getCount());
        Spinner filter = areas.findViewById(R.id.filtroTexto);
        assertEquals(4, filter.getAdapter().getCount());
        assertEquals("Gastronomía", filter.getAdapter().getItem(1));

        areas.findViewById(R.id.show_list).performClick();
        // The map button opens the search screen with filtro-por-tipo set. The points it will show
        // are read back from the static BuscarActivity.cachedResults.
        Intent opened = shadowOf(areas).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("filtro-por-tipo", false));
        JSONArray points = new JSONArray(BuscarActivity.cachedResults);
        int shown = 0;
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            // Each point must be visible exactly when its layer is entretenimiento. A point
            // without a visible key counts as visible, so such a point must belong to that layer.
            assertEquals(point.getString("capa").equals("entretenimiento"), point.optBoolean("visible", true));
            shown += point.optBoolean("visible", true) ? 1 : 0;
        }
        // Four points stay visible, and the opened map draws a marker for each of them and no
        // more.
        assertEquals(4, shown);
        assertEquals(4, SmConscienteTest.shownMarkers(PhoneRun.open(BuscarActivity.class, opened)).size());

        areas.findViewById(R.id.veinticuatro).performClick();
        // On the areas screen, the delivery button starts the list screen, which then shows only
        // the one delivery place.
        ListadoEntretenimientosActivity delivery = (ListadoEntretenimientosActivity) PhoneRun.openNext(5000);
        ListView list = delivery.findViewById(R.id.resultados);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Parrilla Don Aurelio", rowTitle(list, 0));

        // A spinner's selection listener fires only once the looper runs, which is why idle is
        // called. The chosen type's label is then read from the static selectedType.
        filter.setSelection(3);
        PhoneRun.idle();
        opened = shadowOf(areas).getNextStartedActivity();
        assertEquals(ListadoEntretenimientosActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Deportes y recreación", ListadoEntretenimientosActivity.selectedType);
    }

    @Test
    public void listShowsTheAreasPointsAndOpensOne() throws Exception {
        ListadoEntretenimientosActivity listado = openList(openAreas(), 0);
        ListView list = listado.findViewById(R.id.resultados);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Parrilla Don Aurelio", rowTitle(list, 0));
        assertEquals("Café de la Estación", rowTitle(list, 1));

        // Tapping row 1 opens the detail screen with that place's id in id_lugar.
        DescubrirScreensTest.clickable(list.getAdapter().getView(1, null, list)).performClick();
        Intent opened = shadowOf(listado).getNextStartedActivity();
        assertEquals(EntretenimientoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("172", opened.getStringExtra("id_lugar"));

        // On the list screen, the delivery button filters in place instead of starting a screen,
        // cutting the two rows down to one.
        listado.findViewById(R.id.veinticuatro).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Parrilla Don Aurelio", rowTitle(list, 0));

        ((Spinner) listado.findViewById(R.id.filtroTexto)).setSelection(3);
        // Type 3 has no place in area 0, so after the looper runs the list is hidden and the
        // not-found view is shown.
        PhoneRun.idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, listado.findViewById(R.id.not_found).getVisibility());
    }

    @Test
    public void placeShowsItsDetailsAndButtons() throws Exception {
        ListadoEntretenimientosActivity listado = openList(openAreas(), 0);
        ListView list = listado.findViewById(R.id.resultados);
        DescubrirScreensTest.clickable(list.getAdapter().getView(0, null, list)).performClick();
        final EntretenimientoActivity place = (EntretenimientoActivity) PhoneRun.openNext(5000);
        // The title and the header picture arrive separately, so the wait needs both.
        PhoneRun.waitFor(() -> AgendaScreensTest.text(place, R.id.tituloLugar).length() > 0
                && AgendaScreensTest.showsAFetchedPicture(place.findViewById(R.id.imagenCabecera)), 10000);

        assertEquals("Parrilla Don Aurelio", AgendaScreensTest.text(place, R.id.tituloLugar));
        assertEquals("Belgrano 980", AgendaScreensTest.text(place, R.id.direccion));
        assertEquals("5555-0171", AgendaScreensTest.text(place, R.id.telefono));
        assertEquals("www.donaurelio.example", AgendaScreensTest.text(place, R.id.web));
        // Yes/no fields are shown as SI and NO.
        assertEquals("SI", AgendaScreensTest.text(place, R.id.delivery));
        assertEquals("NO", AgendaScreensTest.text(place, R.id.estacionamiento));
        // The description goes into a WebView through loadDataWithBaseURL and is checked only by
        // its leading tag.
        assertTrue(shadowOf((WebView) place.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.startsWith("<div>"));

        place.findViewById(R.id.btn_mapa).performClick();
        Intent opened = shadowOf(place).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("171", opened.getStringExtra("id"));
        place.findViewById(R.id.btn_tel).performClick();
        assertEquals("tel:5555-0171", shadowOf(place).getNextStartedActivity().getDataString());
        place.findViewById(R.id.btn_mail).performClick();
        assertEquals("mailto:reservas@donaurelio.example", shadowOf(place).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPlaceLeftBelowAnotherKeepsItsOwnDetailsAndButtons() throws Exception {
        ListadoEntretenimientosActivity listado = openList(openAreas(), 0);
        ListView list = listado.findViewById(R.id.resultados);
        DescubrirScreensTest.clickable(list.getAdapter().getView(0, null, list)).performClick();
        // The first detail screen gets its own controller so its lifecycle can be stepped by hand
        // below.
        final ActivityController<EntretenimientoActivity> first = Robolectric.buildActivity(EntretenimientoActivity.class,
                shadowOf(listado).getNextStartedActivity()).setup();
        PhoneRun.waitFor(() -> AgendaScreensTest.text(first.get(), R.id.tituloLugar).length() > 0, 10000);

        DescubrirScreensTest.clickable(list.getAdapter().getView(1, null, list)).performClick();
        // The first screen is paused and stopped before the second one opens, as happens when a
        // new screen is started on top.
        first.pause().stop();
        final EntretenimientoActivity second = PhoneRun.open(EntretenimientoActivity.class, shadowOf(listado).getNextStartedActivity());
        PhoneRun.waitFor(() -> AgendaScreensTest.text(second, R.id.tituloLugar).equals("Café de la Estación"), 10000);
        // Even though another place loaded in between, the restarted first screen must still show
        // and dial its own place.
        first.restart().start().resume();
        assertEquals("Parrilla Don Aurelio", AgendaScreensTest.text(first.get(), R.id.tituloLugar));
        first.get().findViewById(R.id.btn_tel).performClick();
        assertEquals("tel:5555-0171", shadowOf(first.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void areasOpenedBeforeTheyArriveShowThemWhenTheyArriveAfterTheUserCameBack() throws Exception {
        // the hub's card opens the areas before the hub's request for them has been answered
        ActivityController<EntretenimientosActivity> areas = Robolectric.buildActivity(EntretenimientosActivity.class,
                new Intent(PhoneRun.app(), EntretenimientosActivity.class)).setup();
        // A full stop and restart cycle runs before any areas exist, so the screen must still
        // receive them after coming back.
        areas.pause().stop().restart().start().resume();
        // Loads the areas index directly, acting as the hub's late answer. The three cards appear
        // only if the resumed screen picks up that result.
        MunicipalApi.loadTaxonomyIndex("areas-de-entretenimiento", PhoneRun.app());
        final ListView cards = areas.get().findViewById(R.id.centrosCards);
        PhoneRun.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 3, 10000);
    }
}
