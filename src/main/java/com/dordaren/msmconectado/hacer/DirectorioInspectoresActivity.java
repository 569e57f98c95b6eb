/*
 * Shows a tabbed directory of municipal inspectors with three tabs, "Transito", "Comercio" and
 * "Obras", each with its own search box and card list. Requests go out through
 * MunicipalApi.loadInspectors, and results come back later as an "obtenerInspectores" broadcast.
 * The receiver clears all lists and hands the JSON to parseResponse, which files each post into
 * one or more card lists by its inspection-area slug, refreshes the adapters and shows a result
 * count. Typing updates the shared query, and Enter or a tab change calls performSearch, which
 * derives the category from the current tab.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectorioInspectoresActivity extends Activity {

	/**
	 * Holds the text last typed into any of the three search boxes; performSearch copies it back
	 * into all three so they show the same text.
	 */
	private String query = "";
	private EditText transitoSearch, comercioSearch, obrasSearch;
	private TabHost tabHost;
	private CardArrayAdapter transitoAdapter, comercioAdapter, obrasAdapter;
	private ArrayList<Card> transitoCards = new ArrayList<Card>();
	private ArrayList<Card> comercioCards = new ArrayList<Card>();
	private ArrayList<Card> obrasCards = new ArrayList<Card>();
	private ProgressDialog progressDialog, searchDialog;
	/**
	 * Stays false until the first performSearch; while false, parseResponse reports the count for
	 * the Transito list only, which matches the initial load.
	 */
	private Boolean searching = false;
	/**
	 * Starts as "transito-2" because onCreate sends the first request before the tabs exist, and
	 * Transito is the first tab.
	 */
	private String category = "transito-2";

	private BroadcastReceiver inspectorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog is dismissed before the action is checked. Lists are cleared before
			// parsing so a response replaces the earlier cards instead of appending to them.
			searchDialog.dismiss();
			if (intent.getAction().equals("obtenerInspectores")) {
				String resultado = intent.getExtras().getString(
						"obtenerInspectores");

				clearLists();
				parseResponse(resultado);
			}
		}
	};

	/**
	 * Maps the current tab tag to the slug sent to the API: "Comercio" gives "comercio",
	 * "Transito" gives "transito-2", and any other tag ("Obras") gives "obra". Results arrive
	 * later through inspectorReceiver.
	 */
	private void performSearch() {
		String tabName = tabHost.getCurrentTabTag();
		if (tabName.equals("Comercio")) {
			category = "comercio";
		} else if (tabName.equals("Transito")) {
			category = "transito-2";
		} else {
			category = "obra";
		}
		clearLists();

		// Example: a query of "  " trims to empty, so the generic message is shown without quoting
		// the query.
		String textToShow = query.trim().equals("") ? "Buscando inspectores"
				: "Buscando inspectores que coincidan con \"" + query + "\"";
		showLoading(textToShow);
		searching = true;
		((TextView) findViewById(R.id.tituloTransito))
				.setText("RESULTADOS DE BUSQUEDA");
		((TextView) findViewById(R.id.tituloComercio))
				.setText("RESULTADOS DE BUSQUEDA");
		((TextView) findViewById(R.id.tituloObras))
				.setText("RESULTADOS DE BUSQUEDA");
		// Setting the text fires the shared watcher, which only stores the same query again.
		transitoSearch.setText(query);
		obrasSearch.setText(query);
		comercioSearch.setText(query);
		MunicipalApi.loadInspectors(category, query, getApplicationContext());
	}

	/**
	 * Chooses the message from the list size. For example, 0 cards gives the not-found text, 1
	 * gives the singular text and 3 gives "Se encontraron 3 inspectores.".
	 */
	private void showResultCount(int countViewId, ArrayList<Card> cards) {

		TextView view = (TextView) findViewById(countViewId);
		String count = "";
		if (cards.size() == 0)
			count = "Lo siento no hemos encontrado inspectores que coincidan con su búsqueda.";
		else if (cards.size() == 1)
			count = "Se encontró  1 inspector.";
		else
			count = "Se encontraron " + cards.size() + " inspectores.";

		view.setText(count);
		view.setVisibility(TextView.VISIBLE);
	}

	private void registerInspectorReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("obtenerInspectores");
		registerReceiver(inspectorReceiver, filter);
	}

	private void showLoading(String msg) {
		// Keeps the returned dialog in searchDialog so the receiver can dismiss it when the
		// response arrives.
		searchDialog = NetworkHelper.createProgressDialog(searchDialog,
				getTitle().toString(), msg, this);
		searchDialog.show();
	}

	/**
	 * Both the card lists and their adapters are cleared, so neither holds cards from a previous
	 * response.
	 */
	private void clearLists() {
		transitoCards.clear();
		comercioCards.clear();
		obrasCards.clear();
		transitoAdapter.clear();
		comercioAdapter.clear();
		obrasAdapter.clear();
	}

	private void setupActionBar() {
		Drawable d = getResources().getDrawable(
				R.drawable.header_hacer_collapsed);
		d.setAlpha(255);
		getActionBar().setBackgroundDrawable(d);
		Drawable ic = getResources().getDrawable(R.drawable.ic_hacer);
		getActionBar().setIcon(ic);
	}

	/**
	 * Builds a card with the name and "Legajo : " plus legajoText. An empty imageUrl gets a
	 * placeholder thumbnail and no click listener. Otherwise the thumbnail loads from the URL, and
	 * tapping opens SingleInspectorActivity with the image link and name.
	 */
	private Card createCard(String titulo, final String imageUrl,
			String legajoText) {
		String legajo = "Legajo : " + legajoText;

		final String nombre = titulo;

		Card card = new ServiceCard(this, nombre, legajo);

		// Create a CardHeader and add Header to card
		CardThumbnail header = new CardThumbnail(this);
		if (imageUrl.toLowerCase().equals("")) {
			header.setDrawableResource(R.drawable.img_hacer_servicios_inspector_noimage);
		} else {
			header.setUrlResource(imageUrl);

			card.setOnClickListener(new Card.OnCardClickListener() {
				@Override
				public void onClick(Card c, View view) {
					Intent goSingleInspector = new Intent(
							getApplicationContext(), SingleInspectorActivity.class);
					goSingleInspector.putExtra("link_imagen", imageUrl);
					goSingleInspector.putExtra("nombre", nombre);
					startActivity(goSingleInspector);
				}
			});
		}
		card.addCardThumbnail(header);
		return card;
	}

	/**
	 * The tab tags "Transito", "Comercio" and "Obras" are the strings that performSearch and
	 * parseResponse compare against, so renaming one means changing all three places.
	 */
	private void setupTabs() {
		tabHost.setup();

		TabSpec spec1 = tabHost.newTabSpec("Transito");
		spec1.setIndicator("Tránsito",
				getResources().getDrawable(android.R.drawable.ic_menu_add));
		spec1.setContent(R.id.Transito);
		tabHost.addTab(spec1);

		TabSpec spec2 = tabHost.newTabSpec("Comercio");
		spec2.setIndicator("Comercio",
				getResources().getDrawable(android.R.drawable.ic_menu_add));
		spec2.setContent(R.id.Comercio);
		tabHost.addTab(spec2);

		TabSpec spec3 = tabHost.newTabSpec("Obras");
		spec3.setIndicator("Obras Públicas",
				getResources().getDrawable(android.R.drawable.ic_menu_add));
		spec3.setContent(R.id.Obras);
		tabHost.addTab(spec3);

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String arg0) {
				// Every tab switch starts a new request for that tab's category with the current
				// query.
				performSearch();
			}
		});
	}

	/**
	 * Expects an object whose "posts" field holds an array. Each post needs "title", a
	 * "taxonomy_area-de-inspeccion" array whose first entry has a "slug", and a "custom_fields"
	 * object with "foto_thumb". Any JSONException stops the loop and keeps the cards added so far,
	 * and the adapters and count are still refreshed afterwards.
	 */
	private void parseResponse(String json) {
		try {
			JSONObject jObject = new JSONObject(json);
			JSONArray posts = new JSONArray(jObject.getString("posts"));

			for (int i = 0; i <= posts.length(); i++) {
				JSONObject post = (JSONObject) posts.get(i);
				// Title
				String titulo = "";
				try {
					// getBytes() encodes with the platform default charset, and the bytes are then
					// decoded as UTF-8.
					byte[] old = post.getString("title").getBytes();
					titulo = new String(old, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Only the slug of the first taxonomy entry decides where the post is listed.
				String category = new JSONArray(
						post.getString("taxonomy_area-de-inspeccion")).get(0)
						.toString();
				category = new JSONObject(category).getString("slug");

				String imageUrl = new JSONObject(
						post.getString("custom_fields")).getString("foto_thumb");

				if (category != null) {

					String legajoText = "-";
					// Tests the raw custom_fields text for the substring "legajo". When it is
					// found, the first element of the "legajo" array is used; otherwise the card
					// shows "-".
					boolean legajo = post.getString("custom_fields").contains(
							"legajo");
					if (legajo) {
						try {
							byte[] old = new JSONObject(
									post.getString("custom_fields"))
									.getJSONArray("legajo").get(0).toString()
									.getBytes();
							legajoText = new String(old, "UTF-8");
						} catch (UnsupportedEncodingException e) {

						}
					}

					// These are independent ifs, not else-ifs, so a slug containing more than one
					// key goes into several lists. For example, "transito-2" goes only into the
					// Transito list.
					if (category.contains("transito")) {
						transitoCards.add(createCard(titulo, imageUrl,
								legajoText));
					}

					if (category.contains("comercio")) {
						comercioCards.add(createCard(titulo, imageUrl,
								legajoText));
					}

					if (category.contains("obra")) {
						obrasCards.add(createCard(titulo, imageUrl, legajoText));
					}
				}

			}
		} catch (JSONException e) {
		}
		transitoAdapter.notifyDataSetChanged();
		comercioAdapter.notifyDataSetChanged();
		obrasAdapter.notifyDataSetChanged();
		// After a search, only the current tab's count label is updated.
		if (searching) {
			String tabName = tabHost.getCurrentTabTag();
			if (tabName.equals("Comercio")) {
				showResultCount(R.id.tituloComercio2, comercioCards);
			} else if (tabName.equals("Transito")) {
				showResultCount(R.id.tituloTransito2, transitoCards);
			} else {
				showResultCount(R.id.tituloObras2, obrasCards);
			}
		} else {
			showResultCount(R.id.tituloTransito2, transitoCards);
		}

		// Closes the ProgressDialog created in onCreate at the end of every parsed response.
		progressDialog.dismiss();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();

		// Enter starts a search on key down only, and the event still goes to super in both
		// branches.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			performSearch();

			return super.dispatchKeyEvent(event);

		} else {

			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Low and medium density screens get the ldpi layout, and all others get the default
		// layout.
		if (getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_LOW
				&& getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_MEDIUM) {
			setContentView(R.layout.activity_directorio_inspectores);
		} else {
			setContentView(R.layout.activity_directorio_inspectores_ldpi);
		}

		NetworkHelper.isNetworkAvailable(getApplicationContext());

		showLoading("Buscando inspectores");
		progressDialog = new ProgressDialog(this);

		transitoAdapter = new CardArrayAdapter(getApplicationContext(), transitoCards);
		comercioAdapter = new CardArrayAdapter(getApplicationContext(), comercioCards);
		obrasAdapter = new CardArrayAdapter(getApplicationContext(), obrasCards);

		CardListView transito = (CardListView) findViewById(R.id.inspectoresTransito);
		// Each list gets its adapter only if the inflated layout contains that view.
		if (transito != null) {
			transito.setAdapter(transitoAdapter);
		}

		CardListView comercio = (CardListView) findViewById(R.id.inspectoresComercio);
		if (comercio != null) {
			comercio.setAdapter(comercioAdapter);
		}

		CardListView obras = (CardListView) findViewById(R.id.inspectoresObra);
		if (obras != null) {
			obras.setAdapter(obrasAdapter);
		}

		setupActionBar();

		// The first load uses the default "transito-2" category and an empty query.
		MunicipalApi.loadInspectors(category, query, getApplicationContext());

		// Paired with unregisterReceiver in onDestroy.
		registerInspectorReceiver();

		tabHost = (TabHost) findViewById(R.id.tabHost);

		// One watcher is shared by all three boxes, so query always holds the text of the box
		// edited last.
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				query = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		transitoSearch = (EditText) findViewById(R.id.search_transito);
		comercioSearch = (EditText) findViewById(R.id.search_comercio);
		obrasSearch = (EditText) findViewById(R.id.search_obras);

		transitoSearch.addTextChangedListener(watcher);
		comercioSearch.addTextChangedListener(watcher);
		obrasSearch.addTextChangedListener(watcher);

		// Runs last because the tab-change listener calls performSearch, which needs the search
		// boxes assigned above.
		setupTabs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.servicios_inn, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(inspectorReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.action_hacer:
			intent = new Intent(getApplicationContext(), HacerActivity.class);
			break;
		case R.id.action_servicios:
			intent = new Intent(getApplicationContext(),
					ServiciosActivity.class);
			break;
		case R.id.action_search:
			intent = new Intent(getApplicationContext(), BuscarActivity.class);
			intent.putExtra("capa", "todas");
			break;
		case R.id.action_volver_home:
			intent = new Intent(getApplicationContext(), MainActivity.class);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}
}
