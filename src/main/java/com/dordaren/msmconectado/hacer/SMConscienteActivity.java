/*
 * Shows a menu screen of four cards, each with a thumbnail and a short text, and opens a different
 * screen when one is tapped. onCreate sets the layout before loadCards because loadCards looks up
 * the card list in that layout. It then gives the action bar a header drawable and keeps it in a
 * field so onBackPressed can make it transparent. Taps are routed by matching the card's title
 * against the same string resources loadCards used to build it. The options menu jumps to home,
 * the parent section or search.
 */
package com.dordaren.msmconectado.hacer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

public class SMConscienteActivity extends Activity {

	/**
	 * Builds one card and gives it a listener that picks the target screen by comparing the tapped
	 * card's title with four string resources. A card only leads somewhere when its title comes
	 * from one of those resources, so loadCards and this listener must stay in step.
	 */
	private Card createCard(String title, String description, int backgroundResource){	
		Card card = new ServiceCard(this, title, description);
		CardThumbnail cardHeader = new CardThumbnail(this);
		cardHeader.setDrawableResource(backgroundResource);
		card.addCardThumbnail(cardHeader);
		card.setOnClickListener(new Card.OnCardClickListener(){
			@Override
			public void onClick(Card iCard, View iView) {
				Intent intent = null;
				if (iCard.getTitle().equals(getResources().getString(R.string.informacion))) {
					intent = new Intent(getApplicationContext(), SMConscienteInfoActivity.class);
				} else if (iCard.getTitle().equals(getResources().getString(R.string.puntos_verdes))) {					
					intent = new Intent(getApplicationContext(), BuscarActivity.class);
					// Green points is the only card that opens search with a 'tipo' extra as well
					// as the 'capa' extra the menu search also sends.
					intent.putExtra("capa", "todas");
					intent.putExtra("tipo", "puntosverdes");
				} else if (iCard.getTitle().equals(getResources().getString(R.string.tips))) {
					intent = new Intent(getApplicationContext(), ListadoTipsActivity.class);
				} else if (iCard.getTitle().equals(getResources().getString(R.string.videos))) {
					intent = new Intent(getApplicationContext(), VideosSmConscienteActivity.class);			
				}
				startActivity(intent);
			}
		});
		return card;
	}
	
	/**
	 * The adapter is built over the list before any card exists. Cards then go straight into that
	 * list rather than through the adapter, in on-screen order: information, green points, tips,
	 * videos.
	 */
	private void loadCards() {
		/*
	     * The cards are kept in an ArrayList
	     */
		ArrayList<Card> cards = new ArrayList<Card>();       
	    
	    /*
		 * Instantiate the adapter that is necessary for the CardListView
		 */
		CardArrayAdapter cardArrayAdapter = new CardArrayAdapter(getApplicationContext(), cards);
			
		 /*
	 	  * Setup the Android cards content It is ListView (from the XML) 
	      */
		CardListView card_list_view = (CardListView) findViewById(R.id.cards);
		card_list_view.setAdapter(cardArrayAdapter);
	       
	    /*
	     * Add cards to ArrayAdapter
	     */
		Card card = createCard(getString(R.string.informacion), getResources().getString(R.string.sm_consciente_mini_info), R.drawable.ic_hacer_sm_consciente_informacion);
		cards.add(card);
		card = createCard(getString(R.string.puntos_verdes), getResources().getString(R.string.sm_consciente_mini_puntos), R.drawable.ic_hacer_sm_consciente_punto_verde);
		cards.add(card);
		card = createCard(getString(R.string.tips), getResources().getString(R.string.sm_consciente_mini_tips), R.drawable.ic_hacer_sm_consciente_tips);
		cards.add(card);
		card = createCard(getString(R.string.videos), getResources().getString(R.string.sm_consciente_mini_videos), R.drawable.ic_hacer_sm_consciente_videos);
		cards.add(card);
	}
	
	private Drawable headerDrawable;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling and needs the drawable that onCreate stored; alpha
		// 0 makes the action-bar background fully transparent.
		headerDrawable.setAlpha(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		setContentView(R.layout.activity_smconsciente);
		// Loading cards
		loadCards();
		
		// Custom Layout
		headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		// 255 is fully opaque, the opposite of the 0 that onBackPressed applies.
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		ActionBar mActionBar = getActionBar();
		mActionBar.setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.hacer_inn, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent = null;
		// Each handled item only builds its intent, and one startActivity below launches it.
		// Unknown ids go to the superclass, whose result is returned without starting anything.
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
}
