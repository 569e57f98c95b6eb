/*
 * Shows the discover menu as a grid of five cards, each opening a section screen when tapped.
 * onCreate asks MunicipalApi for the entertainment-area taxonomy and reads the map points
 * synchronously, then picks a layout by screen density, builds the cards and logs a screen view.
 * While the screen is resumed, updateReceiver stores the "areas-de-entretenimiento-ok" and
 * "entretenimientos" broadcasts in areasJson and entertainmentsJson. The entertainment card hands
 * both arrays to EntretenimientosActivity through its static fields. Card clicks are routed by
 * matching the header title, so titles built in loadCards must equal the strings compared in
 * createCard.
 */
package com.dordaren.msmconectado.descubrir;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.hacer.CursosActivity;
import com.dordaren.msmconectado.hacer.SecondLevelHeaderCard;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DescubrirActivity extends Activity {
	/**
	 * Set in onCreate before logScreenView runs, so logScreenView must not be called earlier.
	 */
	FirebaseAnalytics analytics;
	private Drawable headerDrawable;

	/**
	 * Either array stays null if its first parse fails, and EntretenimientosActivity then receives
	 * null.
	 */
	private JSONArray areasJson, entertainmentsJson;

	/**
	 * Both extras arrive as JSON text under a key equal to the action name; a parse failure only
	 * prints the trace and keeps the previous value.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("areas-de-entretenimiento-ok")) {
				try {
					// The areas reply is an object, so only its "terms" array is kept.
					areasJson = new JSONObject(intent.getExtras().getString("areas-de-entretenimiento-ok")).getJSONArray("terms");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("entretenimientos")) {
				try {
					entertainmentsJson = new JSONArray(intent.getExtras().getString("entretenimientos"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	};
	/**
	 * Tracks registration so onPause and onDestroy never unregister a receiver that is not
	 * registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Builds one card whose header title doubles as its routing key in the click listener below.
	 */
	private Card createCard(String title, int drawableId) {

		Card card = new Card(this);

		SecondLevelHeaderCard cardHeader = new SecondLevelHeaderCard(this, title);
		cardHeader.setTitle(title);
		card.addCardHeader(cardHeader);

		CardThumbnail cardSubHeader = new CardThumbnail(this);
		cardSubHeader.setDrawableResource(drawableId);

		card.addCardThumbnail(cardSubHeader);

		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {

				Intent i = null;
				// Titles are compared with "\n" appended because loadCards adds it; for example
				// the culture card matches only cultura_title + "\n". The courses card is the
				// exception, compared without it.
				if (card.getCardHeader().getTitle().equals(getResources().getString(R.string.cultura_title) + "\n")) {
					i = new Intent(getApplicationContext(), CulturaActivity.class);
				} else if (card.getCardHeader().getTitle().equals(getResources().getString(R.string.title_activity_agenda_cultural) + "\n")) {
					i = new Intent(getApplicationContext(), AgendaCulturalActivity.class);
				} else if (card.getCardHeader().getTitle().equals(getResources().getString(R.string.title_activity_lugares) + "\n")) {
					i = new Intent(getApplicationContext(), LugaresActivity.class);
				} else if (card.getCardHeader().getTitle().equals(getResources().getString(R.string.entretenimientos_title) + "\n")) {
					// Copies the latest arrays at click time, so the next screen sees whatever the
					// receiver last stored.
					EntretenimientosActivity.areas = areasJson;
					EntretenimientosActivity.entretenimientos = entertainmentsJson;
					i = new Intent(getApplicationContext(), EntretenimientosActivity.class);
				} else if (card.getCardHeader().getTitle().equals(getResources().getString(R.string.cursos_y_talleres_))) {
					i = new Intent(getApplicationContext(), CursosActivity.class);
				}
				startActivity(i);

			}
		});

		return card;

	}

	/**
	 * The adapter is attached before cards are added, and the list is filled afterwards; the cards
	 * appear in this order in the grid.
	 */
	private void loadCards() {

		ArrayList<Card> cards = new ArrayList<Card>();

		CardGridArrayAdapter mCardArrayAdapter = new CardGridArrayAdapter(getApplicationContext(), cards);

		CardGridView gridView = (CardGridView) findViewById(R.id.descubrirCards);

		// Set the adapter
		gridView.setAdapter(mCardArrayAdapter);

		cards.add(createCard(getString(R.string.title_activity_lugares) + "\n", R.drawable.ic_descubrir_cultura_lugares));

		cards.add(createCard(getString(R.string.title_activity_agenda_cultural) + "\n", R.drawable.ic_descubrir_cultura_agenda));

		// No "\n" here, matching the courses comparison in createCard.
		cards.add(createCard(getString(R.string.cursos_y_talleres_), R.drawable.cursos_talleres));

		cards.add(createCard(getString(R.string.cultura_title) + "\n", R.drawable.ic_descubrir_cultura));

		cards.add(createCard(getString(R.string.entretenimientos_title) + "\n", R.drawable.ic_entretenimientos));

	}

	public void logScreenView() {
		Bundle params = new Bundle();
		params.putString("screen_name", "SCREEN_DESCUBRIR");
		analytics.logEvent("SCREEN_DESCUBRIR", params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int density = getResources().getDisplayMetrics().densityDpi;

		// Only starts the request; the answer comes back as the "areas-de-entretenimiento-ok"
		// broadcast handled by updateReceiver.
		MunicipalApi.loadTaxonomyIndex("areas-de-entretenimiento", getApplicationContext());

		analytics = FirebaseAnalytics.getInstance(this);

		try {
			// Seeds entertainmentsJson with map points read synchronously; a later
			// "entretenimientos" broadcast replaces it.
			entertainmentsJson = new JSONArray(MunicipalApi.getMapPoints(getApplicationContext()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Low, medium and high densities share the compact layout with an opaque header; other
		// densities start with a fully transparent header.
		if (density == DisplayMetrics.DENSITY_MEDIUM || density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_HIGH) { //ldpi, mdpi y hdpi usan el layout ldpi
			setContentView(R.layout.activity_descubrir_ldpi);
			headerDrawable = getResources().getDrawable(R.drawable.header_descubrir_collapsed);
			headerDrawable.setAlpha(255);

		} else {
			setContentView(R.layout.activity_descubrir);
			headerDrawable = getResources().getDrawable(R.drawable.header_descubrir_collapsed);
			headerDrawable.setAlpha(0);
		}

		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_descubrir));

		NetworkHelper.isNetworkAvailable(getApplicationContext());

		loadCards();
		logScreenView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_descubrir, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (receiverRegistered) {
			unregisterReceiver(updateReceiver);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent i = null;

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		switch (id) {
			case R.id.action_search:
				i = new Intent(getApplicationContext(), BuscarActivity.class);
				i.putExtra("capa", "todas");
				break;
			case R.id.action_volver_home:
				i = new Intent(getApplicationContext(), MainActivity.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(i);

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiverRegistered) {
			unregisterReceiver(updateReceiver);
			receiverRegistered = false;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the header is opaque from then on whatever alpha onCreate
		// chose.
		headerDrawable.setAlpha(255);
		// Registered here, so a reply that comes after the user is back still updates the cards.
		if (!receiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("areas-de-entretenimiento-ok");
			intentFilter.addAction("entretenimientos");
			// From Android 13 the receiver is registered as not exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(updateReceiver, intentFilter);
			}
			receiverRegistered = true;
		}
	}
}
