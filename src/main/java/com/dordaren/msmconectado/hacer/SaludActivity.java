/*
 * Hub screen for health services. It shows six cards and keeps three JSON arrays (center types,
 * specialties, health centers), which it fills in the background and hands to the screens it
 * opens. Each onResume registers a receiver, reads the centers synchronously and asks the API to
 * fetch types and specialties, whose replies arrive as broadcasts; onPause unregisters. A card tap
 * copies the current arrays into static fields of the target screen just before starting it.
 * Whatever has arrived by then, possibly null, is what that screen gets.
 */
package com.dordaren.msmconectado.hacer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.model.UserPreferences;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaludActivity extends Activity {

	/**
	 * True from registerDataReceiver until the next onPause. It is checked so that
	 * unregisterReceiver, which throws for a receiver that is not registered, runs once per
	 * registration.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Filled by onResume and dataReceiver; each stays null until its data arrives and parses.
	 */
	private JSONArray tiposCentroSalud, especialidades, centrosSalud;
	
	private void registerDataReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tipos-de-centro-de-salud-ok"); // centerTypes
		intentFilter.addAction("especialidades"); // specialities
		intentFilter.addAction("centros-de-salud"); // healthCenters
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(dataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(dataReceiver, intentFilter);
		}
		receiverRegistered = true;
	}
	
	/**
	 * Each action carries its payload as a JSON string in an extra named like the action. Center
	 * types come wrapped in an object whose 'terms' array is kept, while the other two are bare
	 * arrays. A parse failure is only printed and the previous value stays, so a bad
	 * 'centros-de-salud' reply leaves the array loaded in onResume in place.
	 */
	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("tipos-de-centro-de-salud-ok")) {
				try {
					tiposCentroSalud = new JSONObject(intent.getExtras().getString("tipos-de-centro-de-salud-ok")).getJSONArray("terms");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("especialidades")) {
				try {
					especialidades = new JSONArray(intent.getExtras().getString("especialidades"));
				} catch (JSONException e) {	
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("centros-de-salud")) {
				try {
					centrosSalud = new JSONArray(intent.getExtras().getString("centros-de-salud"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private Drawable headerDrawable;

	private void applyHeader() {
		headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		ActionBar mActionBar = getActionBar();
		mActionBar.setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	private Card createCard(String title, String description, int backgroundResource){	
		Card card = new ServiceCard(this, title, description);
		CardThumbnail cardHeader = new CardThumbnail(this);
		cardHeader.setDrawableResource(backgroundResource);
		card.addCardThumbnail(cardHeader);
		card.setOnClickListener(new Card.OnCardClickListener(){
			@Override
			public void onClick(Card iCard, View iView) {
				Intent intent = null;
				// Online appointments opens a different screen depending on whether the user is
				// logged in, checked when the card is tapped rather than when it was built.
				if(iCard.getTitle().equals(getResources().getString(R.string.turnos_online))){
					if(UserPreferences.isLoggedIn(getApplicationContext())){
						intent = new Intent(getApplicationContext(), MainTurnosOnlineActivity.class);
					}else{
						intent = new Intent(getApplicationContext(), TurnosOnlineActivity.class);
					}
				}else if(iCard.getTitle().equals(getResources().getString(R.string.centros_salud))){
					// Static fields carry the arrays to the next screen. They are assigned right
					// before the intent so the newest received data goes along.
					CentrosSaludActivity.centerTypes = tiposCentroSalud;
					CentrosSaludActivity.specialties = especialidades;
					CentrosSaludActivity.healthCenters = centrosSalud;
					intent = new Intent(getApplicationContext(), CentrosSaludActivity.class);
				}else if(iCard.getTitle().equals(getResources().getString(R.string.vacunacion))){
					intent = new Intent(getApplicationContext(), VacunasSaludActivity.class);
				}else if(iCard.getTitle().equals(getResources().getString(R.string.farmacias))){  
					// Pharmacies reuse the health-center array, and default24h is set to false on
					// every tap so that screen always starts with the flag off.
					FarmaciasActivity.farmaciasData = centrosSalud;
					FarmaciasActivity.default24h = false;
					intent = new Intent(getApplicationContext(), FarmaciasActivity.class);
				}else if(iCard.getTitle().equals(getResources().getString(R.string.campanas))){
					intent = new Intent(getApplicationContext(), CampanasPrevencionActivity.class);
				}else if(iCard.getTitle().equals(getResources().getString(R.string.escuela_enfermeria))){
					intent = new Intent(getApplicationContext(), EscuelaActivity.class);
				}
				startActivity(intent);
			}
		});
		return card;
	}
	
	private void loadCards() {

		ArrayList<Card> cards = new ArrayList<Card>();
		
		// Lista bases
		CardArrayAdapter cardArrayAdapter = new CardArrayAdapter(getApplicationContext(), cards);

		/*
		 * Setup the Android cards content It is ListView (from the XML)
		 */
		CardListView card_list_view = (CardListView) findViewById(R.id.saludCards);
		// With the null check the cards are still built if the layout lacks this view, but they
		// are then never shown.
		if (card_list_view != null) {
			card_list_view.setAdapter(cardArrayAdapter);
		}

		/*
		 * Add cards to ArrayAdapter
		 */
		Card card = createCard(getString(R.string.turnos_online), getResources().getString(R.string.turnos_online_excerpt), R.drawable.ic_hacer_servicios_calendario);
		cards.add(card);
		card = createCard(getString(R.string.centros_salud), getResources().getString(R.string.centros_salud_excerpt), R.drawable.ic_hacer_salud_centros_especializados);
		cards.add(card);
		card = createCard(getString(R.string.vacunacion), getResources().getString(R.string.vacunacion_excerpt), R.drawable.ic_hacer_salud_vacunacion);
		cards.add(card);
		card = createCard(getString(R.string.farmacias), getResources().getString(R.string.farmacias_excerpt), R.drawable.ic_hacer_salud_farmacias);
		cards.add(card);
		card = createCard(getString(R.string.campanas), getResources().getString(R.string.campanas_salud_excerpt), R.drawable.ic_hacer_salud_campanas);
		cards.add(card);
		card = createCard(getString(R.string.escuela_enfermeria), getResources().getString(R.string.escuela_excerpt), R.drawable.ic_hacer_salud_escuela_enfermeria);
		cards.add(card);
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Makes the header fully transparent after the default back handling.
		headerDrawable.setAlpha(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadCards looks up the card list in this layout, so setContentView must come first.
		setContentView(R.layout.activity_salud);
		applyHeader();
		loadCards();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.hacer_inn, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause has normally already unregistered and cleared the flag, so this runs only if
		// onDestroy comes without an onPause before it.
		if (receiverRegistered){
			unregisterReceiver(dataReceiver); 				
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.action_volver_home:
			intent = new Intent(getApplicationContext(), MainActivity.class);
			break;
		case R.id.action_hacer:
			intent = new Intent(getApplicationContext(), HacerActivity.class);
			break;
		case R.id.action_search:
			intent = new Intent(getApplicationContext(), BuscarActivity.class);
			intent.putExtra("capa", "todas");			
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);

		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag makes the check in onDestroy skip a second unregister.
		if (receiverRegistered){
			unregisterReceiver(dataReceiver);
			receiverRegistered = false;
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered before the loads start so their reply broadcasts are caught. onPause always
		// clears the flag, so registering here without a check never registers twice.
		registerDataReceiver();
		/* Pre-cargo los datos */
		
		try {
			// Health centers are read synchronously and replace any earlier value; an unparseable
			// result is printed and the old array stays.
			centrosSalud = new JSONArray(MunicipalApi.getMapPoints(getApplicationContext()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// These two calls only start the requests. Their results come later through dataReceiver,
		// so they may still be null if a card is tapped soon after.
		MunicipalApi.loadTaxonomyIndex("tipos-de-centro-de-salud", getApplicationContext());
		MunicipalApi.loadSpecialties(getApplicationContext());
		
		NetworkHelper.isNetworkAvailable(getApplicationContext());
	}
	
}
