/*
 * Exercises the search map, BuscarActivity, and its results list, BuscarListadoActivity, against
 * layer data from the local MunicipalServer. Before each test, loadLayers() requests every layer
 * and waits until each one's JSON is saved in the "capas" preferences, which the map reads. After
 * each test, closeDialogs() dismisses leftover progress dialogs. Tests open a map through
 * openMap() or from a started intent, get its GoogleMap with mapOf(), and act through the drawer,
 * the search box, map taps or list rows. They then compare the titles of visible markers, in the
 * map's own marker order, and the number of visible routes.
 */
package com.dordaren.msmconectado.buscar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.conectar.NoticiaActivity;
import com.dordaren.msmconectado.descubrir.SingleLugarActivity;
import com.dordaren.msmconectado.hacer.TransporteActivity;
import com.dordaren.msmconectado.model.Option;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuscarScreensTest {

    /** The layers the splash loads before any map opens. */
    private static final String[] LAYERS = {"alerta", "mascotas", "cultura", "puntosverdes", "transporte", "punto-wifi",
            "entretenimiento", "farmacia", "centro-de-salud"};

    @Before
    public void loadLayers() throws Exception {
        PhoneRun.server();
        PhoneRun.grantPermissions();
        for (String layer : LAYERS) {
            MunicipalApi.loadLayer(PhoneRun.app(), layer);
        }
        // The wait polls the same preferences file the load writes to, under "json_capa_" plus the
        // layer name, for example "json_capa_farmacia". All nine keys must exist within 10 s or
        // every test fails in setup.
        final SharedPreferences prefs = PhoneRun.app().getSharedPreferences("capas", 0);
        PhoneRun.waitFor(() -> {
            for (String layer : LAYERS) {
                if (!prefs.contains("json_capa_" + layer)) {
                    return false;
                }
            }
            return true;
        }, 10000);
    }

    private static BuscarActivity openMap(Intent intent) {
        // Every map opened here asks for layer "todas". The caller's intent supplies only the
        // extras that narrow it, such as "id", "tipo" or "filtro-por-tipo".
        return PhoneRun.open(BuscarActivity.class, intent.setClass(PhoneRun.app(), BuscarActivity.class).putExtra("capa", "todas"));
    }

    /**
     * The screens close their progress dialogs from a thread after a fixed time; closing the ones
     * still open here keeps that from reaching the next test's main looper.
     */
    @After
    public void closeDialogs() {
        // Dismissing and then idling runs the dismissal work inside this test instead of leaving
        // it queued.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        PhoneRun.idle();
    }

    /** The points of one layer, as the map reads them. */
    private static JSONArray layer(String capa) throws Exception {
        // Reads the same combined point list the map builds from the stored layers. It keeps the
        // points whose "capa" equals the argument, in list order; a point without "capa" makes
        // getString throw.
        JSONArray points = new JSONArray(MunicipalApi.getMapPoints(PhoneRun.app())), found = new JSONArray();
        for (int i = 0; i < points.length(); i++) {
            if (points.getJSONObject(i).getString("capa").equals(capa)) {
                found.put(points.getJSONObject(i));
            }
        }
        return found;
    }

    private static GoogleMap mapOf(Activity activity) {
        // The one-slot array carries the map out of the callback. If the callback has not run by
        // the time idle() returns, null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapa)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        PhoneRun.idle();
        return map[0];
    }

    /**
     * Titles are kept in the map's marker order, so tests that compare whole lists also check the
     * order in which markers were added.
     */
    private static List<String> shownMarkers(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            if (marker.isVisible()) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    private static int shownRoutes(GoogleMap map) {
        int shown = 0;
        for (Polyline line : map.getPolylines()) {
            shown += line.isVisible() ? 1 : 0;
        }
        return shown;
    }

    /**
     * Returns the first marker with that title, visible or not, and fails the test when there is
     * none.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the drawer row whose label is the given one. */
    private static void tapDrawer(BuscarActivity activity, String label) {
        // The drawer is the ListView with the platform list id, and its rows are Option items.
        // performItemClick with the row's own view runs the activity's item listener as a tap
        // would.
        ListView drawer = activity.findViewById(android.R.id.list);
        ListAdapter rows = drawer.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((Option) rows.getItem(i)).getLabel().equals(label)) {
                drawer.performItemClick(rows.getView(i, null, drawer), i, i);
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    private static void pressEnter(Activity activity) {
        // Both halves of the key press are sent, so the search runs whether the screen acts on the
        // down event or the up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The results list's row position with this title, or with this header text. */
    private static int row(ListView list, String title) throws Exception {
        // Result rows are JSONObjects. A point or post matches on "title"; a header row without a
        // title matches on its "capa", so row(list, "transporte") finds that layer's header.
        // Returns -1 when nothing matches, and tapRow needs the title to be present.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            JSONObject item = (JSONObject) list.getAdapter().getItem(i);
            if (title.equals(item.optString("title", item.optString("capa")))) {
                return i;
            }
        }
        return -1;
    }

    private static void tapRow(ListView list, String title) throws Exception {
        int position = row(list, title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Only server posts carry "excerpt", so this counts posts and skips headers and map points. A
     * list with no adapter yet counts 0, which lets waitFor poll before the list is filled.
     */
    private static int postRows(ListView list) {
        int posts = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            posts += ((JSONObject) list.getAdapter().getItem(i)).has("excerpt") ? 1 : 0;
        }
        return posts;
    }

    @Test
    public void searchItemOpensTheMapWithEveryLayerAndTheDrawerShowsOrHidesThem() throws Exception {
        TransporteActivity transporte = PhoneRun.open(TransporteActivity.class, new Intent(PhoneRun.app(), TransporteActivity.class));
        // The search item of another screen starts BuscarActivity with no narrowing extra, so
        // every layer is drawn.
        shadowOf(transporte).clickMenuItem(R.id.action_search);
        BuscarActivity activity = (BuscarActivity) PhoneRun.openNext(5000);
        GoogleMap map = mapOf(activity);

        List<String> shown = shownMarkers(map);
        assertTrue(shown.containsAll(Arrays.asList("Corte total en Belgrano y Mitre", "Teatro Municipal Ejemplo",
                "Centro Cultural Las Rosas", "Punto Verde Plaza Central", "Contenedor de pilas - Biblioteca", "Estación Centro",
                "Remises del Centro", "Parada de taxis Estación Centro", "Wifi libre Biblioteca", "Farmacia Central",
                "Farmacia Las Rosas", "CAPS Las Rosas", "Hospital Municipal Dr. Ramón Ejemplo")));
        // Four routes are drawn, and the first polyline keeps its layer's colour and all five of
        // its points.
        assertEquals(4, shownRoutes(map));
        assertEquals(Color.parseColor("#1565C0"), map.getPolylines().get(0).getColor());
        assertEquals(5, map.getPolylines().get(0).getPoints().size());

        // Drawer rows are labelled with their item count. Tapping "Teatros (2)" hides both
        // theatres but leaves the other culture point shown.
        tapDrawer(activity, "Teatros (2)");
        assertFalse(shownMarkers(map).contains("Teatro Municipal Ejemplo"));
        assertFalse(shownMarkers(map).contains("Teatro del Bicentenario"));
        assertTrue(shownMarkers(map).contains("Centro Cultural Las Rosas"));
        // Hiding the two bus lines leaves 2 of the 4 routes.
        tapDrawer(activity, "Colectivos (2)");
        assertEquals(2, shownRoutes(map));
        tapDrawer(activity, "Farmacias (4)");
        assertTrue(shownMarkers(map).contains("Farmacia Central"));

        // every point of a drawer row is hidden; entertainment and lost pets have no row
        tapDrawer(activity, "Limpiar Mapa");
        List<String> rowless = new ArrayList<String>();
        for (String capa : new String[] {"entretenimiento", "animales-perdidos"}) {
            JSONArray points = layer(capa);
            for (int i = 0; i < points.length(); i++) {
                rowless.add(points.getJSONObject(i).getString("title"));
            }
        }
        // Comparing with the list built from layer() also checks order: the entertainment points
        // must come before the lost pets on the map, as they do in that list.
        assertEquals(rowless, shownMarkers(map));
        assertEquals(0, shownRoutes(map));
        tapDrawer(activity, "Trenes (1)");
        List<String> stations = new ArrayList<String>(Arrays.asList("Estación Las Rosas", "Estación Centro", "Estación Norte"));
        stations.addAll(rowless);
        // The three stations come ahead of the still-shown rowless points because markers are
        // listed in the order the map added them. The train row brings back its one route.
        assertEquals(stations, shownMarkers(map));
        assertEquals(1, shownRoutes(map));
    }

    @Test
    public void enterFiltersTheMarkersAndRoutesByTitle() {
        BuscarActivity activity = openMap(new Intent());
        GoogleMap map = mapOf(activity);

        ((EditText) activity.findViewById(R.id.search_box)).setText("Farmacia");
        pressEnter(activity);
        // A query hides every marker and route whose title does not contain it, and exactly one
        // dialog is showing afterwards.
        assertEquals(Arrays.asList("Farmacia Central", "Farmacia Las Rosas", "Farmacia del Pueblo", "Farmacia Estación"), shownMarkers(map));
        assertEquals(0, shownRoutes(map));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        ((EditText) activity.findViewById(R.id.search_box)).setText("línea");
        pressEnter(activity);
        assertEquals(new ArrayList<String>(), shownMarkers(map));
        // "línea" matches only route titles, so every marker is hidden and the three matching
        // routes stay. The earlier "Farmacia" filter leaves no trace.
        assertEquals(3, shownRoutes(map));

        ((EditText) activity.findViewById(R.id.search_box)).setText("zzz");
        pressEnter(activity);
        assertEquals(0, shownMarkers(map).size() + shownRoutes(map));
    }

    @Test
    public void tappingARouteListsTheRoutesPassingThere() {
        BuscarActivity activity = openMap(new Intent());
        GoogleMap map = mapOf(activity);
        // The markers already on the map are counted, so the marker a tap adds can be found at
        // that index.
        int markers = map.getMarkers().size();

        // This point lies on two bus routes, so the added marker lists both lines and the camera
        // zooms to 15.
        map.getOnMapClickListener().onMapClick(new LatLng(-34.5410, -58.7060));
        Marker tapped = map.getMarkers().get(markers);
        assertEquals("Múltiples Recorridos", tapped.getTitle());
        View window = tapped.getInfoWindowView();
        assertEquals("Múltiples Recorridos", text(window, R.id.title));
        assertTrue(text(window, R.id.tel).contains("Línea Municipal 1 - Centro / Las Rosas"));
        assertTrue(text(window, R.id.tel).contains("Línea Municipal 2 - Centro / Barrio Norte"));
        assertEquals(15f, map.getCameraPosition().zoom, 0);

        map.getOnMapClickListener().onMapClick(new LatLng(-34.5480, -58.7210));
        // The second tap replaces the previous listing marker instead of adding another, so the
        // count stays at markers + 1.
        assertEquals(markers + 1, map.getMarkers().size());
        assertEquals("Tren Línea Ejemplo - Ramal Centro", text(map.getMarkers().get(markers).getInfoWindowView(), R.id.tel));

        // A tap off every route removes the last listing and adds none.
        map.getOnMapClickListener().onMapClick(new LatLng(-34.6000, -58.8000));
        assertEquals(markers, map.getMarkers().size());
    }

    @Test
    public void mapOnOnePointCentresOnItAndOpensItsInfoWindow() throws Exception {
        // as a health centre, a place or an alert opens it
        GoogleMap map = mapOf(openMap(new Intent().putExtra("id", "902")));
        assertEquals(Arrays.asList("CAPS Las Rosas"), shownMarkers(map));
        assertEquals(0, shownRoutes(map));
        // The camera is centred exactly on the point's coordinates, at zoom 18.
        assertEquals(-34.547, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-58.719, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(18f, map.getCameraPosition().zoom, 0);
        View window = marker(map, "CAPS Las Rosas").getInfoWindowView();
        assertEquals("CAPS Las Rosas", text(window, R.id.title));
        // In this window layout, the R.id.tel view shows the address and the R.id.direc view shows
        // the phone number.
        assertEquals("Sarmiento 2060", text(window, R.id.tel));
        assertEquals("5555-0903", text(window, R.id.direc));

        // as a lost pet's "ver en mapa" opens it
        JSONObject pet = layer("animales-perdidos").getJSONObject(0);
        // The pet's id comes from the layer data, so the check follows whichever lost pet the
        // server lists first.
        map = mapOf(openMap(new Intent().putExtra("id", pet.getString("id"))));
        assertEquals(Arrays.asList(pet.getString("title")), shownMarkers(map));
        assertEquals(pet.getDouble("lat"), map.getCameraPosition().target.latitude, 1e-9);

        // an id that is on no layer shows nothing, around the city centre
        map = mapOf(openMap(new Intent().putExtra("id", "99999")));
        assertEquals(0, shownMarkers(map).size() + shownRoutes(map));
        // Zoom 14 is what the map uses when the id matched no point.
        assertEquals(14f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void infoWindowOfAPointWithoutAPhoneShowsNoPhone() throws Exception {
        // the map asks for a marker's window when the marker is tapped
        GoogleMap map = mapOf(openMap(new Intent().putExtra("tipo", "puntosverdes")));
        // The window view is built when the marker asks for it, so showInfoWindow is called before
        // it is read.
        marker(map, "Punto Verde Plaza Central").showInfoWindow();
        assertEquals("5555-0501", text(marker(map, "Punto Verde Plaza Central").getInfoWindowView(), R.id.direc));
        marker(map, "Contenedor de vidrio - Estación").showInfoWindow();
        View window = marker(map, "Contenedor de vidrio - Estación").getInfoWindowView();
        assertEquals("Av. de la Estación 30", text(window, R.id.tel));
        // A point without a phone gets an empty phone view.
        assertEquals("", text(window, R.id.direc));
    }

    @Test
    public void transportCardsOpenTheMapOnTheirType() throws Exception {
        TransporteActivity transporte = PhoneRun.open(TransporteActivity.class, new Intent(PhoneRun.app(), TransporteActivity.class));
        ListView cards = transporte.findViewById(R.id.transportesCards);
        // Nine cards are expected. getChildAt counts laid-out children, so positions 1 and 4 rely
        // on those cards being on screen.
        assertEquals(9, cards.getAdapter().getCount());

        cards.getChildAt(1).performClick();
        BuscarActivity activity = (BuscarActivity) PhoneRun.openNext(5000);
        // Card 1 starts the map with tipo "tren", which shows the three stations and the single
        // train route.
        assertEquals("tren", activity.getIntent().getStringExtra("tipo"));
        GoogleMap map = mapOf(activity);
        assertEquals(Arrays.asList("Estación Las Rosas", "Estación Centro", "Estación Norte"), shownMarkers(map));
        assertEquals(1, shownRoutes(map));

        cards.getChildAt(4).performClick();
        map = mapOf(PhoneRun.openNext(5000));
        // Card 4 shows only the taxi stop and no routes.
        assertEquals(Arrays.asList("Parada de taxis Estación Centro"), shownMarkers(map));
        assertEquals(0, shownRoutes(map));
    }

    @Test
    public void mapByTypeShowsOnlyThatLayerOrThePointsTheCallerMarked() throws Exception {
        // SM Consciente's Puntos verdes: both kinds of recycling point
        GoogleMap map = mapOf(openMap(new Intent().putExtra("tipo", "puntosverdes")));
        assertEquals(Arrays.asList("Punto Verde Plaza Central", "Ecopunto Las Rosas", "Contenedor de vidrio - Estación",
                "Contenedor de pilas - Biblioteca"), shownMarkers(map));

        // a list screen's map button (health centres): its points, the ones it lists marked visible
        JSONArray centres = layer("centro-de-salud");
        for (int i = 0; i < centres.length(); i++) {
            // Each centre is marked visible only when its "tipo" is
            // "centros-de-atencion-primaria", the way a list screen marks the entries it lists.
            centres.getJSONObject(i).put("visible", centres.getJSONObject(i).getString("tipo").equals("centros-de-atencion-primaria"));
        }
        // cachedResults is static and is read by the map when "filtro-por-tipo" is true. It must
        // be set before the map opens, and it stays set for later screens in the same JVM.
        BuscarActivity.cachedResults = centres.toString();
        BuscarActivity activity = openMap(new Intent().putExtra("filtro-por-tipo", true));
        assertEquals(Arrays.asList("CAPS Las Rosas", "CAPS Barrio Norte"), shownMarkers(mapOf(activity)));

        // the search item of that map then shows every layer again
        shadowOf(activity).clickMenuItem(R.id.action_search);
        map = mapOf(PhoneRun.openNext(5000));
        assertTrue(shownMarkers(map).containsAll(Arrays.asList("Farmacia Las Rosas", "Remises del Centro", "CAPS Las Rosas")));
    }

    @Test
    public void resultsListShowsTheMapPointsThenTheServerPostsAndOpensEachRow() throws Exception {
        BuscarActivity map = openMap(new Intent());
        ((EditText) map.findViewById(R.id.search_box)).setText("centro");
        pressEnter(map);
        // The list button passes the box text as "busqueda". Enter was pressed first, so the map's
        // points are already filtered by "centro".
        map.findViewById(R.id.show_list).performClick();
        final BuscarListadoActivity activity = (BuscarListadoActivity) PhoneRun.openNext(5000);
        assertEquals("centro", activity.getIntent().getStringExtra("busqueda"));
        final ListView list = activity.findViewById(R.id.resultados);
        PhoneRun.waitFor(() -> postRows(list) > 0, 10000);

        // the map's points by layer, with a header each, then the matching posts by type
        assertTrue(row(list, "Lugares") >= 0);
        // Header rows come before their points, and map points come before the server's posts.
        assertTrue(row(list, "Lugares") < row(list, "Centro Cultural Las Rosas"));
        assertTrue(row(list, "Centro Cultural Barrio Norte") >= 0);
        assertTrue(row(list, "transporte") < row(list, "Remises del Centro"));
        // "Farmacia Central" must be absent: its title holds "Central", not "centro".
        assertEquals(-1, row(list, "Farmacia Central"));
        assertTrue(row(list, "prensa") < row(list, "Se amplía el centro de monitoreo urbano"));
        assertTrue(row(list, "Remises del Centro") < row(list, "Se amplía el centro de monitoreo urbano"));
        assertTrue(postRows(list) > 1);

        // a culture place opens the place
        tapRow(list, "Centro Cultural Las Rosas");
        SingleLugarActivity place = (SingleLugarActivity) PhoneRun.openNext(10000);
        assertEquals("142", place.getIntent().getStringExtra("id_lugar"));
        assertEquals("Centro Cultural Las Rosas", new JSONObject(place.getIntent().getStringExtra("lugar")).getString("title"));
        // Finding no further started activity proves that one tap starts one screen, not two.
        assertNull(shadowOf(PhoneRun.app()).getNextStartedActivity());

        // a news post opens the news, once
        tapRow(list, "Se amplía el centro de monitoreo urbano");
        NoticiaActivity news = (NoticiaActivity) PhoneRun.openNext(10000);
        assertEquals("Se amplía el centro de monitoreo urbano", news.getIntent().getStringExtra("titulo"));
        PhoneRun.idle();
        assertNull(shadowOf(PhoneRun.app()).getNextStartedActivity());

        // a point opens the map on it
        tapRow(list, "Remises del Centro");
        // The map intent is read from the list activity's own shadow; "606" is that point's id.
        Intent point = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), point.getComponent().getClassName());
        assertEquals("606", point.getStringExtra("id"));

        // Enter searches again, once, among the same points
        ((EditText) activity.findViewById(R.id.search_box)).setText("plaza");
        pressEnter(activity);
        BuscarListadoActivity again = (BuscarListadoActivity) PhoneRun.openNext(5000);
        // Only one new results screen may start for the Enter press.
        assertNull(shadowOf(PhoneRun.app()).getNextStartedActivity());
        assertEquals("plaza", again.getIntent().getStringExtra("busqueda"));
        final ListView plaza = again.findViewById(R.id.resultados);
        PhoneRun.waitFor(() -> postRows(plaza) > 0, 10000);
        assertTrue(row(plaza, "Punto Verde Plaza Central") >= 0);
        // The new query replaces the old one: "plaza" rows appear and the "centro" rows are gone.
        assertEquals(-1, row(plaza, "Centro Cultural Las Rosas"));

        // and its map button shows the map filtered by the query
        again.findViewById(R.id.show_list).performClick();
        assertEquals(Arrays.asList("Punto Verde Plaza Central", "Feria Artesanal de la Plaza"), shownMarkers(mapOf(PhoneRun.openNext(5000))));
    }

    @Test
    public void resultsListAsksForTheNextPageWhenScrolledThere() throws Exception {
        BuscarActivity map = openMap(new Intent());
        ((EditText) map.findViewById(R.id.search_box)).setText("en");
        // Without Enter, show_list still passes the box text "en" as the query.
        map.findViewById(R.id.show_list).performClick();
        BuscarListadoActivity activity = (BuscarListadoActivity) PhoneRun.openNext(5000);
        final ListView list = activity.findViewById(R.id.resultados);
        PhoneRun.waitFor(() -> postRows(list) > 0, 10000);
        // The first page holds exactly 20 posts.
        assertEquals(20, postRows(list));

        // a fling that passes the threshold row (18) without stopping on it
        list.setSelection(21);
        // the second page's posts follow the first's
        PhoneRun.waitFor(() -> postRows(list) > 20, 10000);
    }

    @Test
    public void resultsListWithNothingFoundOrAnEmptyQuery() throws Exception {
        BuscarActivity map = openMap(new Intent());
        ((EditText) map.findViewById(R.id.search_box)).setText("zzz");
        pressEnter(map);
        map.findViewById(R.id.show_list).performClick();
        BuscarListadoActivity activity = (BuscarListadoActivity) PhoneRun.openNext(5000);
        final ListView found = activity.findViewById(R.id.resultados);
        // the search finds no post and the map showed no point
        PhoneRun.waitFor(() -> found.getAdapter() != null, 10000);
        // Zero rows also means no header is added for a layer with no matching point.
        assertEquals(0, found.getAdapter().getCount());

        // with an empty query the list shows the map's points only, and its map button goes back
        map = openMap(new Intent());
        map.findViewById(R.id.show_list).performClick();
        activity = (BuscarListadoActivity) PhoneRun.openNext(5000);
        ListView list = activity.findViewById(R.id.resultados);
        assertTrue(row(list, "Farmacia Central") >= 0);
        // Checked right away, the list holds map points and no posts.
        assertEquals(0, postRows(list));
        activity.findViewById(R.id.show_list).performClick();
        // Here show_list finishes the list instead of starting another map.
        assertTrue(activity.isFinishing());
    }
}
