/*
 * Shows municipal points of interest and transport routes on a Google Map, with a side drawer of
 * categories and their counts, a text search, and a button that hands the results to a list
 * screen. onCreate reads the selection extras, picks the map center and requests the map.
 * onMapReady then runs setupMap and readIntentExtras, whose loadData passes a JSON array of points
 * to countItems, which tallies counts, draws each point as a marker or polyline and builds the
 * drawer. markers and placeItems grow together, one entry each per drawn point, as do
 * routePolylines, routeOptions and routeItems per route. Every filter or toggle walks these lists
 * by shared index, writing map visibility and the item's "visible" flag together, and a "todas"
 * broadcast feeds a new JSON array through the same countItems path while the activity is resumed.
 */
package com.dordaren.msmconectado.buscar;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.DrawerMenuAdapter;
import com.dordaren.msmconectado.api2.LocationTracker;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.conectar.ConectarActivity;
import com.dordaren.msmconectado.descubrir.DescubrirActivity;
import com.dordaren.msmconectado.hacer.HacerActivity;
import com.dordaren.msmconectado.hacer.SMConscienteActivity;
import com.dordaren.msmconectado.hacer.TransporteActivity;
import com.dordaren.msmconectado.model.Option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ListActivity so that the drawer's android.R.id.list receives the category adapter through
 * setListAdapter; the map itself arrives through the OnMapReadyCallback.
 */
public class BuscarActivity extends ListActivity implements OnMapReadyCallback {

	/**
	 * Map center used by setupMap; onCreate replaces both values with the device position when GPS
	 * is on and the device is less than 5000 m from this point.
	 */
	private Double defaultLatitude = -34.53909577492302;
	private Double defaultLongitude = -58.705162906298824;
	private EditText searchBox;
	/**
	 * Keys are drawer positions of header rows, values the position of the last item row in that
	 * header's group; filled by setupDrawer and used on click to tell headers from items.
	 */
	private HashMap<Integer, Integer> groupEnds = new HashMap<Integer, Integer>();
	private GoogleMap map = null;
	/**
	 * Point and stop markers, one per entry of placeItems at the same index; route polylines are
	 * kept in the lists below instead.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	/**
	 * Markers added by map taps on routes, kept apart from markers so the index pairing with
	 * placeItems is not disturbed; removed from the map on the next tap.
	 */
	private ArrayList<Marker> tappedMarkers = new ArrayList<Marker>();
	/**
	 * Route polylines split by tipo: tren and charter have their own lists and every other route
	 * tipo lands here; these lists drive the per-transport show/hide calls and the hasHidden
	 * checks.
	 */
	private ArrayList<Polyline> busPolylines = new ArrayList<Polyline>();
	private ArrayList<Polyline> trainPolylines = new ArrayList<Polyline>();
	private ArrayList<Polyline> charterPolylines = new ArrayList<Polyline>();
	/**
	 * JSON of each drawn point or stop; its "visible" flag is kept in step with its marker and is
	 * what the list screen receives.
	 */
	private ArrayList<JSONObject> placeItems = new ArrayList<JSONObject>();
	/**
	 * routeItems, routePolylines and routeOptions share indexes, so entry i of each describes the
	 * same route; applyTextFilter and the map tap handler rely on this.
	 */
	private ArrayList<JSONObject> routeItems = new ArrayList<JSONObject>();
	private ArrayList<Polyline> routePolylines = new ArrayList<Polyline>();
	private ArrayList<PolylineOptions> routeOptions = new ArrayList<PolylineOptions>();
	/**
	 * Set from the "tipo" extra in readIntentExtras; while it is empty, matchesSelectedId returns
	 * true for every id.
	 */
	private String filterType = "";
	/**
	 * Category tallies keyed by capa or by capa-tipo, filled by countItems and shown inside the
	 * drawer labels.
	 */
	private Map<String, Integer> counts = new HashMap<String, Integer>();
	/**
	 * Lower-cased, trimmed search box text; it is re-read from the box before each filter pass, so
	 * it follows what the user typed.
	 */
	private String searchText = "";
	/**
	 * "-1" means nothing is selected; otherwise it holds the "id" extra, which limits visibility
	 * to that item or route and zooms to it.
	 */
	private String selectedId = "-1";
	/**
	 * When set and the intent has "filtro-por-tipo", loadData counts and draws from this JSON
	 * instead of calling MunicipalApi.
	 */
	public static String cachedResults;
	/**
	 * Set from the "tipo" extra in onCreate; empty means no layer restriction, as
	 * matchesLayerFilter shows.
	 */
	private String layerFilter = "";
	private DrawerLayout drawerLayout;
	private ListView listView;
	private ImageView drawerIcon;
	private ActionBarDrawerToggle drawerToggle;
	private CharSequence closedTitle;
	private CharSequence openedTitle;
	private ArrayList<JSONObject> listItems;
	private LocationTracker locationProvider;

	/**
	 * Registered in onResume for four actions, but only "todas" leads to work here, and only once
	 * the map is set, because countItems draws on it.
	 */
	private BroadcastReceiver filterReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			if (pIntent.getAction().equals("todas") && map != null){
				// The extra carries a JSON array string of points, handled like a fresh load; the
				// text filter runs again afterwards because countItems sets visibility from layer
				// and selection rules alone.
				countItems(pIntent.getExtras().getString("todas"));
				if (!searchText.equals("")) applyTextFilter();
			}
		}
	};
	/**
	 * Guards unregisterReceiver in onPause and onDestroy so the receiver is unregistered only
	 * while it is registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Draws one stop of a route as a marker and records it in placeItems, copying the route's
	 * tipo, capa and visible flag onto the stop so drawer toggles and the list screen treat it
	 * like a place.
	 */
	private void addStop(JSONObject stop, JSONObject route){
		try {
			BitmapDescriptor icon = markerIcon("parada", "", "");
			searchText = searchBox.getText().toString().toLowerCase().trim();
			String type;
			// The trailing space after xxx leaves a non-empty second segment; String.split drops
			// trailing empty strings, so without it MarkerInfoWindow would find no element at
			// index 1.
			if (route.getString("tipo").equals("tren"))	type = "Parada de tren" + "xxx ";
			else if (route.getString("tipo").equals("charter"))	type = "Parada de charter" + "xxx ";
			else type = "Parada de colectivo" + "xxx ";
			stop.put("tipo", route.getString("tipo"));
			stop.put("capa", route.getString("capa"));
			stop.put("visible", route.getBoolean("visible"));
			// A stop can show only if its route is visible, its type passes the layer filter and
			// either the selection or the layer rule accepts its route; every branch still adds a
			// marker, hidden where needed, so markers and placeItems stay paired.
			if (route.getBoolean("visible") && isTypeVisible(route.getString("tipo"))){
				if (matchesSelectedId(route.getString("id")) || matchesLayerFilter(route.getString("tipo"))){
					// matchesSearchAddress is false for empty search text, so this branch hides
					// the stop only when there is a search and the stop's address does not contain
					// it.
					if (!matchesSearchAddress(stop) && !searchText.equals("")) {
						addMarker(stop.getDouble("lat"), stop.getDouble("lng"), stop.getString("address"), type, false, icon);
						stop.put("visible", false);
					} else {
						// Visible when nothing is selected or this route is the selected one; with
						// selectedId "-1" every stop of an accepted route shows, while with
						// selectedId "12" only stops of route "12" show.
						addMarker(stop.getDouble("lat"), stop.getDouble("lng"), stop.getString("address"), type, route.getString("id").equals(selectedId) || selectedId.equals("-1"), icon);
						// Otherwise the stop keeps the visible flag copied from its route above.
						if (route.getString("id").equals(selectedId) || selectedId.equals("-1")) stop.put("visible", true);
					}
				}
				else {
					addMarker(stop.getDouble("lat"), stop.getDouble("lng"), stop.getString("address"), type, false, icon);
					stop.put("visible", false);
				}
			} else {
				addMarker(stop.getDouble("lat"), stop.getDouble("lng"), stop.getString("address"), type, false, icon);
				stop.put("visible", false);
			}
			placeItems.add(stop);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A stop entry that is not a JSON object throws here and ends the loop; errors inside a single
	 * stop are caught by addStop itself.
	 */
	private void addStops(JSONArray stops, JSONObject route) {
		try {
			for(int i = 0; i < stops.length(); i++)	addStop(stops.getJSONObject(i), route);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws a non-route point as a marker and appends it to placeItems. Every key it uses is read
	 * before the marker is added, so a missing key throws, is caught, and drops the point without
	 * unbalancing markers and placeItems.
	 */
	private void addPlaceItem(JSONObject placeItem, Double lat, Double lng) {
		try {
			BitmapDescriptor icon = markerIcon(placeItem.getString("tipo"), placeItem.getString("marca_slug"), placeItem.getString("capa"));
			searchText = searchBox.getText().toString().toLowerCase().trim();
			String tel = placeItem.getString("tel").trim(), direc = placeItem.getString("direc").trim(), snippet;
			// Blank address or phone becomes "-" so both snippet segments are non-empty;
			// MarkerInfoWindow shows a "-" second segment as blank.
			if (direc.equals("")) direc = "-";
			if (tel.equals("")) tel = "-";
			// Lost-pet points get an extra leading segment, giving "Mascotas
			// <Tipo>xxx<direc>xxx<tel>", so the info window shows the pet label first and the
			// address second, and the phone is not shown.
			if (placeItem.getString("capa").equals("animales-perdidos")) snippet = "Mascotas " + StringUtils.capitalizeWords(placeItem.getString("tipo")) + "xxx" + direc + "xxx" + tel;
			else snippet = direc + "xxx" + tel;
			if (placeItem.getBoolean("visible") && isTypeVisible(placeItem.getString("tipo"))){
				if (matchesSelectedId(placeItem.getString("id")) || matchesLayerFilter(placeItem.getString("tipo"))){
					// && binds tighter than ||, so this is true when nothing is selected or this
					// id is the selected one.
					Boolean visible = !selectedId.equals("-1") && placeItem.getString("id").equals(selectedId) || selectedId.equals("-1");
					addMarkerWithSnippet(lat, lng, placeItem.getString("title"), visible, icon, snippet);
					placeItem.put("visible", visible);
				}
				else {
					addMarkerWithSnippet(lat, lng, placeItem.getString("title"), false, icon, snippet);
					placeItem.put("visible", false);
				}
				// The selected point zooms only when it passed the checks above; zoom 18 overrides
				// the zoom 14 start from setupMap, and the info window opens on the marker just
				// added, which is the last one in markers.
				if (selectedId.equals(placeItem.getString("id"))){
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18.0F));
					markers.get(markers.size() - 1).showInfoWindow();
				}
			} else {
				addMarkerWithSnippet(lat, lng, placeItem.getString("title"), false, icon, snippet);
				placeItem.put("visible", false);
			}
			placeItems.add(placeItem);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one polyline from the route's path of lat/lng objects in the route's color and files
	 * it under tren, charter or bus. It appends to routePolylines, routeOptions and routeItems
	 * together; the PolylineOptions are kept because the tap handler tests tapped points against
	 * their point lists.
	 */
	private void addRoute(JSONArray path, JSONObject route){
		try {
			PolylineOptions polyOptions = new PolylineOptions();
			for(int i = 0; i < path.length(); i++){
				JSONObject pathItem = path.getJSONObject(i);
				polyOptions.add(new LatLng(pathItem.getDouble("lat"), pathItem.getDouble("lng")));
				polyOptions.color(Color.parseColor(route.getString("color")));
			}
			Polyline polyline = map.addPolyline(polyOptions);
			// Every branch below sets the polyline's visibility again, and the flag written to the
			// route matches the polyline's final state.
			polyline.setVisible(isTypeVisible(route.getString("tipo")));
			if (route.getBoolean("visible") && isTypeVisible(route.getString("tipo"))){
				// With a selection only the selected route is shown, whatever the layer rules say.
				if (!selectedId.equals("-1")) {
					polyline.setVisible(route.getString("id").equals(selectedId));
					if (route.getString("id").equals(selectedId)) route.put("visible", true);
					else route.put("visible", false);
				} else {
					polyline.setVisible(matchesSelectedId(route.getString("id")) || matchesLayerFilter(route.getString("tipo")));
					if (matchesSelectedId(route.getString("id")) || matchesLayerFilter(route.getString("tipo"))) route.put("visible", true);
					else route.put("visible", false);
				}
			}
			else {
				polyline.setVisible(false);
				route.put("visible", false);
			}
			// Any tipo other than tren and charter, micro-municipal included, goes to
			// busPolylines.
			if (route.getString("tipo").equals("tren")) trainPolylines.add(polyline);
			else if (route.getString("tipo").equals("charter")) charterPolylines.add(polyline);
			else busPolylines.add(polyline);
			routePolylines.add(polyline);
			routeOptions.add(polyOptions);
			routeItems.add(route);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when at least one charter polyline is hidden, false for an empty list since 0 equals 0;
	 * toggleListItem uses it to show every line when any is hidden and hide every line when none
	 * is.
	 */
	private Boolean hasHiddenCharter(){
		int i, visibles = 0, total = charterPolylines.size();
		for(i=0; i < charterPolylines.size(); i++) if (charterPolylines.get(i).isVisible()) visibles++;
		return total != visibles;
	}

	/**
	 * Same rule for bus polylines: with three lines and one hidden, 3 != 2 gives true.
	 */
	private Boolean hasHiddenBus(){
		int i, visibles = 0, total = busPolylines.size();
		for(i=0; i < busPolylines.size(); i++) if (busPolylines.get(i).isVisible()) visibles++;
		return total != visibles;
	}

	/**
	 * Same rule for train polylines.
	 */
	private Boolean hasHiddenTrain(){
		int i, visibles = 0, total = trainPolylines.size();
		for(i=0; i < trainPolylines.size(); i++) if (trainPolylines.get(i).isVisible()) visibles++;
		return total != visibles;
	}

	/**
	 * Picks a marker drawable. A non-empty brand always wins, mapping to a brand station icon or
	 * the generic station icon; otherwise tipo is tested top to bottom, with some capa tests
	 * between, and the first match is used. Order matters: a tipo containing "-wifi" that is not
	 * named earlier gets the salud wifi icon, and capa "entretenimiento" is reached only by tipos
	 * not matched before it. Anything unmatched falls back to ic_point.
	 */
	private BitmapDescriptor markerIcon(String tipo, String marca, String capa) {
		int el_id = R.drawable.ic_point;
		if (!marca.equals("")){
			if (marca.equals("aca"))	el_id = R.drawable.ic_mapa_estaciones_aca;
			else if (marca.contains("esso"))	el_id = R.drawable.ic_mapa_estaciones_esso;
			else if (marca.contains("shell"))	el_id = R.drawable.ic_mapa_estaciones_shell;
			else if (marca.equals("aspro"))	el_id = R.drawable.ic_mapa_estaciones_astro;
			else if (marca.contains("sol"))	el_id = R.drawable.ic_mapa_estaciones_sol;
			else if (marca.contains("ypf"))	el_id = R.drawable.ic_mapa_estaciones_ypf;
			else if (marca.contains("petro"))	el_id = R.drawable.ic_mapa_estaciones_petrobras;
			else return BitmapDescriptorFactory.fromResource(R.drawable.ic_mapa_estaciones);
		}
		else if (tipo.equals("Lugar de Reciclaje")) el_id = R.drawable.punto_verde;
		else if (tipo.equals("Contenedor")) el_id = R.drawable.centro_reciclado;
		else if (tipo.equals("biblioteca-municipal")) el_id = R.drawable.biblioteca;
		else if (tipo.equals("centros-culturales")) el_id = R.drawable.centros_culturales;
		else if (tipo.equals("escuelas-de-arte")) el_id = R.drawable.escuelas_arte;
		else if (tipo.equals("exposiciones-y-eventos")) el_id = R.drawable.centro_expo;
		else if (tipo.equals("teatros")) el_id = R.drawable.teatro;
		else if (tipo.equals("escuelas-deportivas")) el_id = R.drawable.ic_deportivo;
		else if (tipo.equals("otros")) el_id = R.drawable.ic_otros;
		else if (tipo.equals("tren")) el_id = R.drawable.ic_mapas_trenes;
		else if (tipo.equals("micro-municipal")) el_id = R.drawable.ic_mapa_micros;
		else if (tipo.equals("remis")) el_id = R.drawable.ic_mapa_remis;
		else if (tipo.equals("taxi")) el_id = R.drawable.ic_mapa_taxis;
		else if (tipo.equals("charter")) el_id = R.drawable.ic_mapa_charter;
		else if (tipo.equals("estacion-de-servicio")) return BitmapDescriptorFactory.fromResource(R.drawable.ic_mapa_estaciones);
		else if (tipo.equals("transporte-escolar")) el_id = R.drawable.ic_mapa_bus;
		else if (tipo.equals("parada")) el_id = R.drawable.circulo;
		else if (tipo.equals("cultura-wifi")) el_id = R.drawable.ic_hacer_wifi_cultura;
		else if (tipo.equals("desarrollo-social-wifi")) el_id = R.drawable.ic_hacer_wifi_desarrollo_social;
		else if (tipo.equals("gestion-publica-wifi")) el_id = R.drawable.ic_hacer_wifi_gestion_publica;
		else if (tipo.equals("palacio-municipal-wifi")) el_id = R.drawable.ic_hacer_wifi_palacio_municipal;
		else if (tipo.equals("salud-wifi")) return BitmapDescriptorFactory.fromResource(R.drawable.ic_hacer_wifi_salud);
		else if (tipo.equals("punto-wifi")) return BitmapDescriptorFactory.fromResource(R.drawable.ic_hacer_wifi_salud);
		else if (tipo.contains("-wifi")) return BitmapDescriptorFactory.fromResource(R.drawable.ic_hacer_wifi_salud);
		else if (tipo.equals("estacionamiento")) el_id = R.drawable.ic_mapa_estacionamiento;
		else if (capa.equals("entretenimiento")) el_id = R.drawable.ic_entretenimientos;
		else if (tipo.equals("centros-de-atencion-especializada")) el_id = R.drawable.ic_salud_centros;
		else if (tipo.equals("centros-de-atencion-primaria")) el_id = R.drawable.ic_salud_centros_atencion_primaria;
		else if (tipo.equals("hospitales")) el_id = R.drawable.ic_salud_hospitales;
		else if (tipo.equals("salud-mental-y-adicciones")) el_id = R.drawable.ic_salud_centros_de_salud_mental;
		else if (tipo.equals("cdif")) el_id = R.drawable.maker_salud_centro_infantil;
		else if (tipo.equals("perdidas")) el_id = R.drawable.ic_hacer_servicios_animales_perdidos_perdidos_map;
		else if (tipo.equals("encontradas")) el_id = R.drawable.ic_hacer_servicios_animales_perdidos_encontrados_map;
		else if (capa.equals("farmacia")) el_id = R.drawable.ic_farmacias;
		else if (tipo.equals("gomeria")) el_id = R.drawable.ic_mapa_gomerias;
		else if (tipo.equals("Alto") && capa.equals("alerta")) el_id = R.drawable.ic_alerta_vial_critico;
		else if (capa.equals("alerta")) el_id = R.drawable.ic_alerta_vial;
		return BitmapDescriptorFactory.fromResource(el_id);
	}

	/**
	 * Rejects a blank tipo and the text "null"; a missing tipo key throws JSONException, which
	 * countItems catches outside its loop.
	 */
	private boolean hasType(JSONObject pointItem) throws JSONException{
		return pointItem.getString("tipo") != null && !pointItem.getString("tipo").isEmpty() && !pointItem.getString("tipo").equals("null");
	}

	/**
	 * Shows a cancelable, indeterminate dialog for a fixed 1.3 s, not tied to any work; in
	 * readIntentExtras the load has already finished before this is called. The background thread
	 * only sleeps, then dismisses the dialog.
	 */
	private void showSearchProgress(String msg){
		final ProgressDialog dialog = ProgressDialog.show(BuscarActivity.this, "Esperá ...", msg, true);
		dialog.setCancelable(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1300);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		}).start();
	}

	/**
	 * Sets each marker and route visible exactly when its title contains the search text,
	 * replacing whatever layer, selection or drawer state was set before. Empty text matches every
	 * title, so an empty box shows everything; for stops the title is their address.
	 */
	private void applyTextFilter(){
		searchText = searchBox.getText().toString().toLowerCase().trim();
		int i;
		for(i = 0; i < markers.size(); i++){
			Marker markerItem = markers.get(i);
			try {
				// Pairs marker i with placeItems entry i; a JSON error hides the marker in the
				// catch below without changing its flag.
				Boolean visible = placeItems.get(i).getString("title").toLowerCase().trim().contains(searchText);
				markerItem.setVisible(visible);
				placeItems.get(i).put("visible", visible);
			} catch (JSONException e) {
				markerItem.setVisible(false);
			}
		}
		for(i = 0; i < routePolylines.size(); i++){
			try {
				Boolean visible = routeItems.get(i).getString("title").toLowerCase().trim().contains(searchText);
				routePolylines.get(i).setVisible(visible);
				routeItems.get(i).put("visible", visible);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Evaluates as (layer filter set and id equals selectedId) or filterType empty. Both
	 * layerFilter and filterType come from the "tipo" extra, so without it every id matches, and
	 * with tipo "tren" and id "12" only id "12" matches.
	 */
	private Boolean matchesSelectedId(String id){
		return !layerFilter.equals("") && id.equals(selectedId) || filterType.equals("");
	}

	/**
	 * Reads the type and search extras and starts the data load. A non-blank "busqueda" fills the
	 * search box first and then loads; a present but blank one loads nothing here; without the
	 * extra the load runs with no search text.
	 */
	private void readIntentExtras(){
		if (getIntent().hasExtra("tipo")) filterType = getIntent().getExtras().getString("tipo");
		if (getIntent().hasExtra("busqueda")){
			if (!getIntent().getExtras().getString("busqueda").trim().equals("")) {
				searchText = getIntent().getExtras().getString("busqueda");
				// The box is filled before loadData because addStop, addPlaceItem and
				// applyTextFilter read the box rather than this field.
				searchBox.setText(searchText);
				loadData();
				showSearchProgress("Buscando coincidencias con ... \"" + searchText + "\"");
			}
		} else {
			loadData();
		}
	}

	/**
	 * Applies a drawer item to the map: markers whose capa or capa-tipo equals the option code are
	 * hidden when fromGroup is false, the clear-map pass, or inverted when it is true. Transport
	 * codes also switch whole polyline groups. For example "cultura-teatros" matches points with
	 * capa "cultura" and tipo "teatros", while "cultura" alone matches every cultura point.
	 */
	private void toggleListItem(int i, View v, boolean fromGroup){
		Object item = listView.getItemAtPosition(i);
		listView.setItemChecked(i, true);
		toggleGroupItems(i, listView, fromGroup);
		TextView titulo = (TextView) v.findViewById(R.id.titulo);
		titulo.setText(titulo.getText().toString().trim());
		Option option = (Option) item;
		for(int x = 0; x < markers.size(); x++){
			Marker markerItem = markers.get(x);
			try {
				if (option.getCode().equals(placeItems.get(x).getString("capa")) ||
						option.getCode().equals(placeItems.get(x).getString("capa") + "-" + placeItems.get(x).getString("tipo"))) {
					if (!fromGroup) {
						markerItem.setVisible(false);
						placeItems.get(x).put("visible", false);
					} else {
						// The marker and its flag are each inverted, so a category in mixed state
						// stays mixed, just inverted.
						markerItem.setVisible(!markerItem.isVisible());
						placeItems.get(x).put("visible", !placeItems.get(x).getBoolean("visible"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (option.getCode().equals("transporte-tren")) {
			// The clear pass hides the lines; otherwise hasHiddenTrain decides, so a tap on a
			// partly hidden set first shows every train line.
			setTrainVisible(fromGroup == false ? false : hasHiddenTrain());
		} else if (option.getCode().equals("transporte-micro")) {
			setBusVisible(fromGroup == false ? false : hasHiddenBus());
		} else if (option.getCode().equals("transporte-charter")) {
			setCharterVisible(fromGroup == false ? false : hasHiddenCharter());
		} else if (option.getCode().equals("transporte")) {
			if (fromGroup == false) {
				setTrainVisible(false);
				setBusVisible(false);
				setCharterVisible(false);
			} else {
				setTrainVisible(hasHiddenTrain());
				setBusVisible(hasHiddenBus());
				setCharterVisible(hasHiddenCharter());
			}
		}
	}

	/**
	 * Parses a JSON array of points, resets the fixed counter keys to zero, then for each typed
	 * point bumps its counters and draws it: tren, micro-municipal and charter as a route with
	 * optional stops, everything else as a place marker. Header totals for cultura, transporte,
	 * centro-de-salud and animales-perdidos are summed from their sub-keys after the loop, and the
	 * drawer is rebuilt with the new numbers.
	 */
	private void countItems(String pointsJSON){
		try {
			JSONArray pointsArray = new JSONArray(pointsJSON);
			// Reset on every call so a reload does not add to old totals; these are the keys that
			// the loop increments with counts.get and that setupDrawer reads directly.
			counts.put("cultura", 0);
			counts.put("cultura-teatros", 0);
			counts.put("cultura-centros-culturales", 0);
			counts.put("cultura-biblioteca-municipal", 0);
			counts.put("cultura-escuelas-de-arte", 0);
			counts.put("cultura-exposiciones-y-eventos", 0);
			counts.put("cultura-escuelas-deportivas", 0);
			counts.put("cultura-otros", 0);
			counts.put("transporte", 0);
			counts.put("transporte-tren", 0);
			counts.put("transporte-micro-municipal", 0);
			counts.put("transporte-charter", 0);
			counts.put("transporte-taxi", 0);
			counts.put("transporte-remis", 0);
			counts.put("transporte-estacion-de-servicio", 0);
			counts.put("transporte-transporte-escolar", 0);
			counts.put("transporte-gomeria", 0);
			counts.put("alerta", 0);
			counts.put("transporte-estacionamiento", 0);
			counts.put("puntosverdes", 0);
			counts.put("puntosverdes-Contenedor", 0);
			counts.put("puntosverdes-Lugar de Reciclaje", 0);
			counts.put("centro-de-salud", 0);
			counts.put("centro-de-salud-centros-de-atencion-especializada", 0);
			counts.put("centro-de-salud-centros-de-atencion-primaria", 0);
			counts.put("centro-de-salud-hospitales", 0);
			counts.put("centro-de-salud-salud-mental-y-adicciones", 0);
			counts.put("centro-de-salud-cdif", 0);
			counts.put("animales-perdidos", 0);
			counts.put("animales-perdidos-perdidas", 0);
			counts.put("animales-perdidos-encontradas", 0);
            counts.put("farmacia", 0);
            counts.put("farmacia-farmacia", 0);
            counts.put("farmacia-turno", 0);
            counts.put("farmacia-24", 0);
            counts.put("punto-wifi", 0);
			for(int i = 0; i < pointsArray.length(); i++){
				JSONObject pointItem = pointsArray.getJSONObject(i);
				// Without "filtro-por-tipo" every point starts visible; with it each point keeps
				// its own "visible" flag, as carried in cachedResults.
				if(!getIntent().hasExtra("filtro-por-tipo")) pointItem.put("visible", true);
				// Points without a usable tipo are neither counted nor drawn.
				if (hasType(pointItem)){
					// Entertainment sub-keys are created on first sight, as the wifi ones below.
					if (pointItem.getString("capa").equals("entretenimiento")) {
						String key = "entretenimiento-" + pointItem.getString("tipo");
						counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
					}
					else if (pointItem.getString("capa").equals("punto-wifi")){
                        counts.put("punto-wifi", counts.get("punto-wifi") + 1);
                        if (!counts.containsKey(pointItem.getString("capa") + "-" + pointItem.getString("tipo"))) counts.put(pointItem.getString("capa") + "-" + pointItem.getString("tipo"), 1);
                        else counts.put(pointItem.getString("capa") + "-" + pointItem.getString("tipo"), counts.get(pointItem.getString("capa") + "-" + pointItem.getString("tipo")) + 1);
                    }
					else if (pointItem.getString("capa").equals("puntosverdes")){
						counts.put("puntosverdes", counts.get("puntosverdes") + 1);
						counts.put("puntosverdes-" + pointItem.getString("tipo"), counts.get("puntosverdes-" + pointItem.getString("tipo")) + 1);
					} else if (pointItem.getString("capa").equals("farmacia")){
						counts.put("farmacia", counts.get("farmacia") + 1);
						counts.put("farmacia-farmacia", counts.get("farmacia-farmacia") + 1);
						// A farmacia point without turno or at24 makes getBoolean throw; the catch
						// below sits outside the loop, so later points are left undrawn while the
						// totals and the drawer still update.
						if (pointItem.getBoolean("turno")) counts.put("farmacia-turno", counts.get("farmacia-turno") + 1);
						if (pointItem.getBoolean("at24")) counts.put("farmacia-24", counts.get("farmacia-24") + 1);
					} else if (pointItem.getString("capa").equals("alerta")){
                        counts.put("alerta", counts.get("alerta") + 1);
                    } else {
						// Other layers count under "capa-tipo"; capa "transporte" with tipo "taxi"
						// adds one to "transporte-taxi".
						Log.e("capa", pointItem.getString("capa") + "-" + pointItem.getString("tipo"));
						counts.put(pointItem.getString("capa") + "-" + pointItem.getString("tipo"), counts.get(pointItem.getString("capa") + "-" + pointItem.getString("tipo")) + 1);
					}
				} else continue;
				// Routes need a "recorridos" array of lat/lng objects; "paradas" is optional.
				if (isRouteType(pointItem.getString("tipo"))){
					addRoute(pointItem.getJSONArray("recorridos"), pointItem);
					if (pointItem.has("paradas")) addStops(pointItem.getJSONArray("paradas"), pointItem);
				} else addPlaceItem(pointItem, Double.parseDouble(pointItem.getString("lat")), Double.parseDouble(pointItem.getString("lng")));
				// A charter is drawn twice, as the route above and as a place marker at its own
				// lat and lng, both read as strings and parsed.
				if (pointItem.getString("tipo").equals("charter")) addPlaceItem(pointItem, Double.parseDouble(pointItem.getString("lat")), Double.parseDouble(pointItem.getString("lng")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Header totals are recomputed from their sub-keys; with 2 teatros, 3 bibliotecas and the
		// other cultura keys at 0, cultura becomes 5.
		counts.put("cultura", counts.get("cultura-teatros") + counts.get("cultura-centros-culturales") + counts.get("cultura-biblioteca-municipal") + counts.get("cultura-escuelas-de-arte") + counts.get("cultura-escuelas-deportivas") + counts.get("cultura-otros") + counts.get("cultura-exposiciones-y-eventos"));
		counts.put("transporte", counts.get("transporte-tren") + counts.get("transporte-micro-municipal") + counts.get("transporte-charter") + counts.get("transporte-taxi") + counts.get("transporte-remis") + counts.get("transporte-estacion-de-servicio") + counts.get("transporte-estacionamiento") + counts.get("transporte-transporte-escolar") + counts.get("transporte-gomeria"));
		counts.put("centro-de-salud", counts.get("centro-de-salud-centros-de-atencion-especializada") + counts.get("centro-de-salud-centros-de-atencion-primaria") + counts.get("centro-de-salud-hospitales") + counts.get("centro-de-salud-cdif") + counts.get("centro-de-salud-salud-mental-y-adicciones"));
		counts.put("animales-perdidos", counts.get("animales-perdidos-perdidas") + counts.get("animales-perdidos-encontradas"));
		// Rebuilding the drawer here keeps its labels in step with counts after every load or
		// broadcast.
		setupDrawer();
	}

	/**
	 * cachedResults is used only when the intent carries "filtro-por-tipo"; otherwise the points
	 * come from MunicipalApi, and only this path applies the text filter afterwards.
	 */
	private void loadData() {
		if (cachedResults != null && getIntent().hasExtra("filtro-por-tipo")){
			countItems(cachedResults);
		} else {
			countItems(MunicipalApi.getMapPoints(getApplicationContext()));
            if (!searchText.equals("")) applyTextFilter();
		}
	}

	/**
	 * Shows or hides every charter polyline, sets the flag of charter routes, and does the same
	 * for markers whose lower-cased snippet contains "charter", which includes each "Parada de
	 * charter" stop.
	 */
	private void setCharterVisible(Boolean visible){
		int i;
		for(i = 0; i < charterPolylines.size(); i++) charterPolylines.get(i).setVisible(visible);
		for(i = 0; i < routeItems.size(); i++) {
			try {
				if (routeItems.get(i).getString("tipo").equals("charter")) routeItems.get(i).put("visible", visible);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for(i = 0; i < markers.size(); i++){
			Marker markerItem = markers.get(i);
			try {
				if (markerItem.getSnippet().toLowerCase().contains("charter")) {
					markerItem.setVisible(visible);
					placeItems.get(i).put("visible", visible);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same for busPolylines, micro-municipal route flags and markers whose snippet contains
	 * "colectivo", such as "Parada de colectivo" stops.
	 */
	private void setBusVisible(Boolean visible){
		int i;
		for(i = 0; i < busPolylines.size(); i++) busPolylines.get(i).setVisible(visible);
		for(i = 0; i < routeItems.size(); i++) {
			try {
				if (routeItems.get(i).getString("tipo").equals("micro-municipal")) routeItems.get(i).put("visible", visible);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for(i = 0; i < markers.size(); i++){
			Marker markerItem = markers.get(i);
			try {
				if (markerItem.getSnippet().toLowerCase().contains("colectivo")) {
					markerItem.setVisible(visible);
					placeItems.get(i).put("visible", visible);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same for train polylines, tren route flags and markers whose snippet contains "tren", such
	 * as "Parada de tren" stops.
	 */
	private void setTrainVisible(Boolean visible){
		int i;
		for(i = 0; i < trainPolylines.size(); i++) trainPolylines.get(i).setVisible(visible);
		for(i = 0; i < routeItems.size(); i++){
			try {
				if (routeItems.get(i).getString("tipo").equals("tren")) routeItems.get(i).put("visible", visible);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for(i = 0; i < markers.size(); i++){
			Marker markerItem = markers.get(i);
			try {
				if (markerItem.getSnippet().toLowerCase().contains("tren")){
					markerItem.setVisible(visible);
					placeItems.get(i).put("visible", visible);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void setupListButton(){
		ImageButton showListBtn = (ImageButton) findViewById(R.id.show_list);
		int density = getResources().getDisplayMetrics().densityDpi;
		// On low and medium density screens the search box and list button are resized with raw
		// pixel values, because LayoutParams width and margins are in pixels.
		if (density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_MEDIUM){
			RelativeLayout.LayoutParams searchBoxParams = (RelativeLayout.LayoutParams) searchBox.getLayoutParams();
			searchBoxParams.width = 170;
			searchBoxParams.setMargins(20, 0, 10, 50);
			searchBox.setLayoutParams(searchBoxParams);
			RelativeLayout.LayoutParams listButtonParams = (RelativeLayout.LayoutParams) showListBtn.getLayoutParams();
			listButtonParams.setMargins(0, 0, 0, 50);
			showListBtn.setLayoutParams(listButtonParams);
		}
		showListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list screen gets a new list holding the same JSONObject instances, places
				// first and routes after, through a static field, together with the current search
				// text as an extra.
				listItems = new ArrayList<JSONObject>(placeItems);
				listItems.addAll(routeItems);
				BuscarListadoActivity.resultados = listItems;
				Intent i = new Intent(getApplicationContext(), BuscarListadoActivity.class);
				i.putExtra("busqueda", searchBox.getText().toString().toLowerCase().trim());
				startActivity(i);
			}
		});
	}

	private void setupActionBar() {
		Drawable newBackground = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		// Alpha 255 makes the header drawable fully opaque.
		newBackground.setAlpha(255);
		getActionBar().setBackgroundDrawable(newBackground);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_launcher));
	}

	/**
	 * Builds the category drawer from counts and wires its clicks; countItems calls it at its end,
	 * so it runs again on every reload.
	 */
	private void setupDrawer() {
		drawerIcon = (ImageView) findViewById(R.id.icon_drawer);
		openedTitle = closedTitle = getTitle();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		listView = (ListView) findViewById(android.R.id.list);
		DrawerMenuAdapter drawerAdapter = new DrawerMenuAdapter(this);
		// Start index of each menu group mapped to the index where the group ends
		int menuItemCount = 0, groupStart;
		drawerAdapter.addHeader(new Option("Limpiar Mapa", R.drawable.ic_hacer_servicios_animales_perdidos_encontrados, ""));
		// If each addHeader and addItem call takes one list position, the map ends up as 0→0 for
		// "Limpiar Mapa", 1→2 for Alertas, 3→10 for Lugares, 11→20 for Transporte and 21→23 for
		// Puntos Verdes; with n wifi rows the wifi group is 24→24+n, Farmacias 25+n→28+n and
		// Centros de Salud 29+n→34+n.
		groupEnds.put(menuItemCount, menuItemCount);
		menuItemCount++;
		groupStart = menuItemCount;
		// The Alertas header and its only row both show the alerta count and use the same code
		// "alerta".
		drawerAdapter.addHeader(new Option("Alertas (" + String.valueOf(counts.get("alerta")) + ")", R.drawable.ic_alertas_viales, "alerta"));
		drawerAdapter.addItem(new Option("Alertas Viales (" + String.valueOf(counts.get("alerta")) + ")", R.drawable.ic_alertas_viales, "alerta"));
		menuItemCount++;
		groupEnds.put(groupStart, menuItemCount);
		menuItemCount++;
		groupStart = menuItemCount;
		drawerAdapter.addHeader(new Option("Lugares (" + String.valueOf(counts.get("cultura")) + ")", R.drawable.ic_descubrir_cultura, "cultura"));
		drawerAdapter.addItem(new Option("Teatros (" + String.valueOf(counts.get("cultura-teatros")) + ")", R.drawable.ic_descubrir_cultura_tab_teatros_light, "cultura-teatros"));
		drawerAdapter.addItem(new Option("Centros Culturales (" + String.valueOf(counts.get("cultura-centros-culturales")) + ")", R.drawable.ic_descubrir_cultura_tab_centros_culturales_light, "cultura-centros-culturales"));
		drawerAdapter.addItem(new Option("Bibliotecas (" + String.valueOf(counts.get("cultura-biblioteca-municipal")) + ")", R.drawable.ic_descubrir_cultura_tab_bibliotecas_light, "cultura-biblioteca-municipal"));
		drawerAdapter.addItem(new Option("Escuelas de arte (" + String.valueOf(counts.get("cultura-escuelas-de-arte")) + ")", R.drawable.ic_descubrir_cultura_tab_escuelas_light, "cultura-escuelas-de-arte"));
		drawerAdapter.addItem(new Option("Exposiciones y Eventos (" + String.valueOf(counts.get("cultura-exposiciones-y-eventos")) + ")", R.drawable.ic_descubrir_cultura_tab_salon, "cultura-exposiciones-y-eventos"));
		drawerAdapter.addItem(new Option("Escuelas Deportivas (" + String.valueOf(counts.get("cultura-escuelas-deportivas")) + ")", R.drawable.ic_deportivo_light, "cultura-escuelas-deportivas"));
		drawerAdapter.addItem(new Option("Otros (" + String.valueOf(counts.get("cultura-otros")) + ")", R.drawable.ic_otros_light, "cultura-otros"));
		menuItemCount += 7;
		groupEnds.put(groupStart, menuItemCount);
		drawerAdapter.addHeader(new Option("Transporte (" + String.valueOf(counts.get("transporte")) + ")", R.drawable.ic_hacer_sm_consciente_punto_verde, "transporte"));
		menuItemCount++;
		groupStart = menuItemCount;
		// This row's code is "transporte-micro", which toggleListItem maps to the bus polylines,
		// while its count comes from "transporte-micro-municipal".
		drawerAdapter.addItem(new Option("Colectivos (" + String.valueOf(counts.get("transporte-micro-municipal")) + ")", R.drawable.ic_micros, "transporte-micro"));
		drawerAdapter.addItem(new Option("Trenes (" + String.valueOf(counts.get("transporte-tren")) + ")", R.drawable.ic_tren, "transporte-tren"));
		drawerAdapter.addItem(new Option("Estaciones de servicio (" + String.valueOf(counts.get("transporte-estacion-de-servicio")) + ")", R.drawable.ic_estaciones, "transporte-estacion-de-servicio"));
		drawerAdapter.addItem(new Option("Remises (" + String.valueOf(counts.get("transporte-remis")) + ")", R.drawable.ic_remis, "transporte-remis"));
		drawerAdapter.addItem(new Option("Taxis (" + String.valueOf(counts.get("transporte-taxi")) + ")", R.drawable.ic_taxi, "transporte-taxi"));
		drawerAdapter.addItem(new Option("Charters (" + String.valueOf(counts.get("transporte-charter")) + ")", R.drawable.ic_charters, "transporte-charter"));
		drawerAdapter.addItem(new Option("Transportes Escolares (" + String.valueOf(counts.get("transporte-transporte-escolar")) + ")", R.drawable.ic_bus, "transporte-transporte-escolar"));
		drawerAdapter.addItem(new Option("Estacionamientos (" + String.valueOf(counts.get("transporte-estacionamiento")) + ")", R.drawable.ic_hacer_estacionamientos_white, "transporte-estacionamiento"));
		drawerAdapter.addItem(new Option("Gomerias (" + String.valueOf(counts.get("transporte-gomeria")) + ")", R.drawable.ic_hacer_gomerias_white, "transporte-gomeria"));
		menuItemCount += 9;
		groupEnds.put(groupStart, menuItemCount);
		drawerAdapter.addHeader(new Option("Puntos Verdes (" + String.valueOf(counts.get("puntosverdes")) + ")", R.drawable.ic_hacer_sm_consciente_punto_blanco, "puntosverdes"));
		menuItemCount++;
		groupStart = menuItemCount;
		drawerAdapter.addItem(new Option("Contenedor (" + String.valueOf(counts.get("puntosverdes-Contenedor")) + ")", R.drawable.ic_smconsciente_contenedor, "puntosverdes-Contenedor"));
		drawerAdapter.addItem(new Option("Lugar de reciclaje (" + String.valueOf(counts.get("puntosverdes-Lugar de Reciclaje")) + ")", R.drawable.ic_smconsciente_puntos_verdes, "puntosverdes-Lugar de Reciclaje"));
		menuItemCount += 2;
		groupEnds.put(groupStart, menuItemCount);


        drawerAdapter.addHeader(new Option("Puntos Wifi (" + String.valueOf(counts.get("punto-wifi")) + ")", R.drawable.ic_hacer_wifi_white, "punto-wifi"));
        menuItemCount++;
        groupStart = menuItemCount;

        // Wifi rows come from the counts keys containing "punto-wifi", one per tipo seen in
        // countItems, in HashMap iteration order, which is not fixed. Labels remove "Punto Wifi "
        // and "Wifi" from the capitalized key.
        Iterator puntosWifi = counts.entrySet().iterator();
        while (puntosWifi.hasNext()) {
            Map.Entry pair = (Map.Entry)puntosWifi.next();
            if (pair.getKey().toString().contains("punto-wifi")){
                if (!pair.getKey().toString().equals("punto-wifi")){
                    drawerAdapter.addItem(new Option(StringUtils.capitalizeWords(pair.getKey().toString().replace("-", " ")).replace("Punto Wifi ", "").replace("Wifi", "") + " (" + pair.getValue() + ")", R.drawable.ic_hacer_wifi_white, pair.getKey().toString()));
                    menuItemCount++;
                }
            }
        }

        groupEnds.put(groupStart, menuItemCount);

		drawerAdapter.addHeader(new Option("Farmacias (" + String.valueOf(counts.get("farmacia")) + ")", R.drawable.ic_farmacias_light, "farmacia"));
		menuItemCount++;
		groupStart = menuItemCount;
		drawerAdapter.addItem(new Option("Todas (" + String.valueOf(counts.get("farmacia-farmacia")) + ")", R.drawable.ic_farmacias_light, "farmacia-farmacia"));
		drawerAdapter.addItem(new Option("De Turno (" + String.valueOf(counts.get("farmacia-turno")) + ")", R.drawable.ic_farmacias_light, "farmacia-turno"));
		drawerAdapter.addItem(new Option("24HS (" + String.valueOf(counts.get("farmacia-24")) + ")", R.drawable.ic_farmacias_light, "farmacia-24"));
		menuItemCount += 3;
		groupEnds.put(groupStart, menuItemCount);
		drawerAdapter.addHeader(new Option("Centros de Salud (" + String.valueOf(counts.get("centro-de-salud")) + ")", R.drawable.ic_salud_centros_light, "centro-de-salud"));
		menuItemCount++;
		groupStart = menuItemCount;
		drawerAdapter.addItem(new Option("Centros de Atención Especializada (" + String.valueOf(counts.get("centro-de-salud-centros-de-atencion-especializada")) + ")", R.drawable.ic_salud_centros_light, "centro-de-salud-centros-de-atencion-especializada"));
		drawerAdapter.addItem(new Option("Centros de Atención Primaria (" + String.valueOf(counts.get("centro-de-salud-centros-de-atencion-primaria")) + ")", R.drawable.ic_salud_centros_atencion_primaria_light, "centro-de-salud-centros-de-atencion-primaria"));
		drawerAdapter.addItem(new Option("Hospitales (" + String.valueOf(counts.get("centro-de-salud-hospitales")) + ")", R.drawable.ic_salud_hospitales_light, "centro-de-salud-hospitales"));
		drawerAdapter.addItem(new Option("Salud Mental y Adicciones (" + String.valueOf(counts.get("centro-de-salud-salud-mental-y-adicciones")) + ")", R.drawable.ic_salud_centros_de_salud_mental_light, "centro-de-salud-salud-mental-y-adicciones"));
		drawerAdapter.addItem(new Option("CDIF (" + String.valueOf(counts.get("centro-de-salud-cdif")) + ")", R.drawable.ic_centro_infantil_light, "centro-de-salud-cdif"));
		menuItemCount += 5;
		groupEnds.put(groupStart, menuItemCount);
		setListAdapter(drawerAdapter);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// On close the toggle's own indicator is turned off and the separate drawerIcon image is
		// shown; any slide or open hides that image.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				getActionBar().setTitle(openedTitle);
				drawerIcon.setVisibility(View.GONE);
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) { drawerIcon.setVisibility(View.GONE); }

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				getActionBar().setTitle(closedTitle);
				setDrawerIndicatorEnabled(false);
				drawerIcon.setVisibility(View.VISIBLE);
				invalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		// Row 0 clears the map by passing every item row through toggleListItem with fromGroup
		// false, hiding its markers and transport lines. Header rows, the keys of groupEnds, do
		// nothing when tapped; item rows toggle their category.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
				if (i == 0){
					for(int x = 0; x < listView.getAdapter().getCount(); x++) if (!groupEnds.containsKey(x)) toggleListItem(x, v, false);
				}
				if (!groupEnds.containsKey(i)) toggleListItem(i, v, true);
			}
		});
	}

	/**
	 * Places the camera at the chosen center with zoom 14, installs the info window adapter and
	 * listens for taps that label routes near the tapped point; it does nothing while map is null.
	 */
	private void setupMap() {
		final LatLng loc = new LatLng(defaultLatitude, defaultLongitude);
		if (map != null) {
			CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
			cameraBuilder.target(loc);
			cameraBuilder.zoom(14f);
			CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraBuilder.build());
			map.moveCamera(update);
			map.setInfoWindowAdapter(new MarkerInfoWindow());
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng arg0) {
					LatLng polyPoint = null;
					ArrayList<String> routeTitles = new ArrayList<String>();
					String routeSnippet, markerTitle = "";
					// Earlier tap markers are removed before a new lookup, so only the newest tap
					// marker stays on the map.
					if (tappedMarkers.size() > 0){
						for (Marker _m : tappedMarkers) _m.remove();
					}
					int i = 0;
					for (PolylineOptions polyOptions : routeOptions){
						// Tests the tap against each route with geodesic segments and a 30 m
						// tolerance; i walks routeOptions in step with routeItems to pick each
						// matching title, hidden routes included.
						if (PolyUtil.isLocationOnPath(arg0, polyOptions.getPoints(), true, 30.0)){
							polyPoint = arg0;
							try {
								routeTitles.add(routeItems.get(i).getString("title"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						i++;
					}
					if (!routeTitles.isEmpty()) {
						// One route puts its full title in the snippet and a word-truncated title
						// on the marker; two or more give a heading line plus one title per line,
						// under the title "Múltiples Recorridos".
						if (routeTitles.size() == 1){
							routeSnippet = routeTitles.get(0);
							markerTitle = StringUtils.truncateWords(routeTitles.get(0), 30);
						} else {
							routeSnippet = "Por este punto pasan los siguientes recorridos: \n";
							markerTitle = "Múltiples Recorridos";
							for (i = 0; i < routeTitles.size(); i++) routeSnippet += routeTitles.get(i) + " \n";
						}
						// The separator is appended so MarkerInfoWindow can split the snippet, and
						// the trailing space keeps a non-empty second segment.
						routeSnippet += "xxx ";
						MarkerOptions addedMarker = new MarkerOptions();
						addedMarker.position(polyPoint);
						addedMarker.title(markerTitle);
						addedMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.circulo));
						addedMarker.snippet(routeSnippet);
						addedMarker.draggable(true);
						addedMarker.visible(true);
						Marker marker = map.addMarker(addedMarker);
						marker.showInfoWindow();
						// Kept in tappedMarkers rather than markers, so filters and toggles leave
						// it alone and markers stays aligned with placeItems.
						tappedMarkers.add(marker);
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(polyPoint, 15.0F));
					}
				}
			});
		}
	}

	/**
	 * Sets the option's active flag: cleared when shouldToggle is false, inverted when it is true.
	 */
	private void toggleGroupItems(int i, ListView listView, boolean shouldToggle) {
		Option option = (Option) listView.getItemAtPosition(i);
		option.setActive(shouldToggle && !option.getActive());
		// Only header positions are keys in groupEnds, and toggleListItem is only ever called with
		// item positions, so those calls end here.
		if (!groupEnds.containsKey(i)) return;
		for (int b = i + 1; b <= groupEnds.get(i); b++){
			Option op = (Option) listView.getItemAtPosition(i);
			op.setActive(shouldToggle && !op.getActive());
		}
	}

	/**
	 * False for empty search text, so callers can tell "no search" apart from "address matches".
	 */
	private boolean matchesSearchAddress(JSONObject item) throws JSONException{
		return !searchText.equals("") && item.getString("address").trim().toLowerCase().contains(searchText);
	}

	private Boolean isRouteType(String type){
		return type.equals("tren") || type.equals("micro-municipal") || type.equals("charter");
	}

	private Boolean isRecyclingLayer(String type){
		return layerFilter.equals("puntosverdes") && (type.equals("Lugar de Reciclaje") || type.equals("Contenedor"));
	}

	/**
	 * True with no layer filter, when the type equals the filter, or when the filter is
	 * "puntosverdes" and the type is one of its two recycling types; filter "tren" accepts "tren"
	 * but not "taxi".
	 */
	private Boolean matchesLayerFilter(String type){
		return !layerFilter.equals("") && layerFilter.equals(type) || layerFilter.equals("") || isRecyclingLayer(type);
	}

	/**
	 * Accepts the same types as matchesLayerFilter, which already includes the recycling case.
	 */
	private Boolean isTypeVisible(String type){
		return matchesLayerFilter(type) || isRecyclingLayer(type);
	}

	private void registerFilterReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("capa-puntos-verdes");
		intentFilter.addAction("capa-cultura");
		intentFilter.addAction("capa-transporte");
		intentFilter.addAction("todas");
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it; earlier versions use the plain call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(filterReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(filterReceiver, intentFilter);
		receiverRegistered = true;
	}

	/**
	 * Adds a draggable marker and appends it to markers; callers append the matching placeItems
	 * entry afterwards to keep the pairing.
	 */
	private void addMarkerWithSnippet(Double latitud, Double longitud, String titulo, Boolean visible, BitmapDescriptor icon, String _snippet){
		MarkerOptions addedMarker = new MarkerOptions();
		addedMarker.position(new LatLng(latitud, longitud));
		addedMarker.title(titulo);
		addedMarker.icon(icon);
		addedMarker.snippet(_snippet);
		addedMarker.draggable(true);
		addedMarker.visible(visible);
		Marker marker = map.addMarker(addedMarker);
		markers.add(marker);
	}

	/**
	 * Same as addMarkerWithSnippet, with the snippet and visibility in a different parameter
	 * order; used for stops.
	 */
	private void addMarker(Double latitud, Double longitud, String titulo, String _snippet, Boolean visible, BitmapDescriptor icon){
		MarkerOptions addedMarker = new MarkerOptions();
		addedMarker.position(new LatLng(latitud, longitud));
		addedMarker.title(titulo);
		addedMarker.icon(icon);
		addedMarker.snippet(_snippet);
		addedMarker.draggable(true);
		addedMarker.visible(visible);
		Marker marker = map.addMarker(addedMarker);
		markers.add(marker);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			final ProgressDialog dialog = ProgressDialog.show(BuscarActivity.this, "Esperá ...", "Buscando coincidencias con ... \"" + searchBox.getText().toString() + "\"", true);
			dialog.setCancelable(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1300);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			}).start();
			applyTextFilter();
			EditText searchView = (EditText) findViewById(R.id.search_box);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		Log.e( "onMapReady" , "pasa x aca 1" );
		// The map is stored before setupMap and readIntentExtras because both draw on it; the data
		// load itself happens inside readIntentExtras.
		this.map = map;
		Log.e( "onMapReady" , "pasa x aca 2" );
		setupMap();
		readIntentExtras();
		ListView lv = getListView();
		Drawable transparent = getResources().getDrawable(R.drawable.transperent_color);
		lv.setDivider(transparent);
		lv.setDividerHeight(20);
		setupListButton();
		setupActionBar();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        MunicipalApi.loadLayer(getApplicationContext(), "alerta");
		// selectedId and layerFilter are read before any drawing, so the first countItems already
		// applies them.
		if (getIntent().hasExtra("id")) selectedId = getIntent().getExtras().getString("id");
		if (getIntent().hasExtra("tipo")) layerFilter = getIntent().getExtras().getString("tipo");
		super.onCreate(savedInstanceState);
		// 0 is ConnectionResult.SUCCESS; without Play services the activity shows a toast and
		// finishes, and no map is ever requested.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == 0) {
			MapsInitializer.initialize(getApplicationContext());
			locationProvider = new LocationTracker(getApplicationContext());
			if(locationProvider.isGpsEnabled()) {
				locationProvider.updateLocation();
				Location oldLocation = new Location("");
				oldLocation.setLatitude(defaultLatitude);
				oldLocation.setLongitude(defaultLongitude);
				Location newLocation = new Location("");
				newLocation.setLatitude(locationProvider.getLatitude());
				newLocation.setLongitude(locationProvider.getLongitude());
				// The device position becomes the center only within 5000 m of the default point:
				// 3 km away recenters the map, 20 km away keeps the default.
				if (oldLocation.distanceTo(newLocation) < 5000){
					defaultLatitude = locationProvider.getLatitude();
					defaultLongitude = locationProvider.getLongitude();
				}
			}
			setContentView(R.layout.activity_buscar_mapa);
			searchBox = (EditText) findViewById(R.id.search_box);
            NetworkHelper.isNetworkAvailable(getApplicationContext());
			MapFragment mapa = (MapFragment) getFragmentManager().findFragmentById(R.id.mapa);
            // onMapReady runs later, after the layout and searchBox are in place.
            mapa.getMapAsync(this);
		}
		else {
			Toast.makeText(getApplicationContext(), "El buscador funciona con GooglePlay Services", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_buscar_listado, menu);
		return true;
	}

	@Override
	protected void onDestroy()	{
		super.onDestroy();
		if (receiverRegistered) unregisterReceiver(filterReceiver);
	}

	@Override
	public void onNewIntent(Intent pIntent) {
		// Only swaps the intent, so later getIntent reads, such as the filtro-por-tipo checks, see
		// the new extras; nothing is reloaded here.
		setIntent(pIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case android.R.id.home:
				super.onOptionsItemSelected(item);
				// The Up button returns to TransporteActivity for transport layer filters,
				// SMConscienteActivity for "puntosverdes" and MainActivity otherwise.
				if (layerFilter.equals("gomeria") || layerFilter.equals("estacionamiento") || layerFilter.equals("charter") || layerFilter.equals("tren") || layerFilter.equals("micro-municipal") || layerFilter.equals("remis") || layerFilter.equals("taxi") || layerFilter.equals("estacion-de-servicio") || layerFilter.equals("transporte-escolar")) i = new Intent(getApplicationContext(), TransporteActivity.class);
				else if (layerFilter.equals("puntosverdes")) i = new Intent(getApplicationContext(), SMConscienteActivity.class);
				else i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);
				return true;
			case R.id.action_conectar:
				i = new Intent(getApplicationContext(), ConectarActivity.class);
				startActivity(i);
				return true;
			case R.id.action_descubrir:
				i = new Intent(getApplicationContext(), DescubrirActivity.class);
				startActivity(i);
				return true;
			case R.id.action_hacer:
				i = new Intent(getApplicationContext(), HacerActivity.class);
				startActivity(i);
				return true;
			case R.id.action_volver_home:
				i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);
				return true;
			case R.id.action_search:
				i = new Intent(getApplicationContext(), BuscarActivity.class);
				i.putExtra("capa", "todas");
				startActivity(i);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistered on pause and registered again in onResume, so broadcasts are handled only
		// while the activity is in the foreground.
		if (receiverRegistered) {
			unregisterReceiver(filterReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerFilterReceiver();
	}

	/**
	 * Fills one inflated view with the marker title and the first two snippet segments split on
	 * "xxx"; getInfoWindow returns null, so the map keeps its default frame around these contents.
	 * The same view is reused for every marker.
	 */
	class MarkerInfoWindow implements GoogleMap.InfoWindowAdapter{
		private final View infoView = getLayoutInflater().inflate(R.layout.info_window_layout, null);
		@Override
		public View getInfoWindow(Marker pArg0) { return null; }
		@Override
		public View getInfoContents(Marker pArg0) {
			((TextView) infoView.findViewById(R.id.title)).setText(pArg0.getTitle());
			// Each marker built in this class carries an xxx with non-empty text after it, so
			// index 1 exists; the first segment goes to the tel view and the second to the direc
			// view, so a place snippet "Av. 1xxx-" shows "Av. 1" and an empty second line.
			String[] contact_data = pArg0.getSnippet().split("xxx");
			// A "-" second segment shows that field empty, so no earlier marker's text stays.
			((TextView) infoView.findViewById(R.id.tel)).setText(contact_data[0]);
			((TextView) infoView.findViewById(R.id.direc)).setText(!contact_data[1].equals("-") ? contact_data[1] : "");
			return infoView;
		}
	}
	
}
