/*
 * Shows a grid of tappable cards, each opening another screen of the app. populateCards builds the
 * cards through createCard. Each card's click handler picks its destination by comparing the
 * card's header title with the same strings used to build it, so a title changed in one place must
 * change in the other. The SEM card goes through createDestinationIntent, which opens the terms
 * screen first while no acceptance is stored. On layouts other than low, medium and high density,
 * the action bar header's opacity follows the scroll position; those three densities keep it
 * opaque.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.actionBar.NotifyingScrollView;
import com.dordaren.msmconectado.actionBar.NotifyingScrollView.OnScrollChangedListener;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardGridView;

import java.util.ArrayList;
import java.util.List;

public class HacerActivity extends Activity {

	/**
	 * Set in onCreate, and trackScreen reads it, so trackScreen must run after that assignment.
	 */
	FirebaseAnalytics analytics;

	/**
	 * The action bar background; onCreate, the scroll listener and onResume all change its alpha.
	 */
	private Drawable headerDrawable;

	/**
	 * Returns an intent to destinationClass when the "acepto_tyc" entry in the "tyc" preferences
	 * holds a non-empty value. Otherwise it returns an intent to TycActivity that carries
	 * dstActivity in the "destino" extra.
	 */
	private Intent createDestinationIntent(String dstActivity, Class destinationClass) {
		Intent new_activity_intent = null;
    	Context context = getApplicationContext();

    	// A missing key reads as the "" default, so it counts the same as never accepted.
    	String tyc = context.getSharedPreferences("tyc", 0).getString("acepto_tyc", "");

		if (tyc.equals("")) { // no aceptaste tyc
			new_activity_intent = new Intent(context, TycActivity.class);
			new_activity_intent.putExtra("destino", dstActivity);
		} else {
			new_activity_intent = new Intent(context, destinationClass);
		}
		
		return new_activity_intent;
	}
	
	/**
	 * Builds one card with a header and a thumbnail icon; the title is both the visible label and
	 * the key the click handler routes on.
	 */
	private Card createCard(String title, int icon) {
		Card card = new Card(this);
        
        SecondLevelHeaderCard header = new SecondLevelHeaderCard(this, title);
        header.setTitle(title);
        
        card.addCardHeader(header);
        
        CardThumbnail cardThumbnail = new CardThumbnail(this);
        cardThumbnail.setDrawableResource(icon);
        card.addCardThumbnail(cardThumbnail);
        
        card.setOnClickListener(new Card.OnCardClickListener() {
			
			@Override
			public void onClick(Card card, View view) {
				Intent new_activity_intent = null;
		    	Context context = getApplicationContext();
		    	
		    	// Titles must match exactly, including line breaks and padding. For example, the
		    	// transport card carries "\n" plus ten spaces, and dropping them here or in
		    	// populateCards stops that card from matching.
		    	if (card.getCardHeader().getTitle().equals("Reclamos \n On-Line!")) {
		    		new_activity_intent = new Intent(context, ReclamosActivity.class);
		    	}
				
		    	if (card.getCardHeader().getTitle().equals(getString(R.string.denuncias_de) + "\n" + getString(R.string.transito))) {
		    		new_activity_intent = new Intent(context, MultasActivity.class);
		    	}
		    	
		    	if (card.getCardHeader().getTitle().equals(getString(R.string.sem) + "\n")) {
		    		// Only the SEM card passes through the terms check; the other cards open their
		    		// screen directly.
		    		new_activity_intent = createDestinationIntent("SemActivity", SemActivity.class);
		    	} else if (card.getCardHeader().getTitle().equals(getString(R.string.servicios) + "\n" + getString(R.string.on_line))) {
		    		new_activity_intent = new Intent(context, ServiciosActivity.class);
		    	} else if (card.getCardHeader().getTitle().equals(getResources().getString(R.string.smconsciente_title))) {
		    		new_activity_intent = new Intent(context, SMConscienteActivity.class);
		    	} else if (card.getCardHeader().getTitle().equals(getResources().getString(R.string.transporte_title) + "\n          ")) {
		    		new_activity_intent = new Intent(context, TransporteActivity.class);
		    	} else if (card.getCardHeader().getTitle().equals(getString(R.string.guia_de) + "\n" + getString(R.string.tramites))) {
		    		new_activity_intent = new Intent(context, GuiaTramitesActivity.class);
		    	} else if (card.getCardHeader().getTitle().equals("Animales\nPerdidos")) {
		    		new_activity_intent = new Intent(context, AnimalesPerdidosActivity.class);
		    	} else if (card.getCardHeader().getTitle().equals(getResources().getString(R.string.salud) + "\n")) {
		    		new_activity_intent = new Intent(context, SaludActivity.class);
		    	} else if (card.getCardHeader().getTitle().equals(getResources().getString(R.string.cursos_y_talleres_))) {
		    		new_activity_intent = new Intent(context, CursosActivity.class);
		    	} else if (card.getCardHeader().getTitle().equals(getResources().getString(R.string.alertas) + "\n")) {
		    		new_activity_intent = new Intent(context, AlertasActivity.class);
		    	}
		    	
				startActivity(new_activity_intent);
			}
		});
        
        return card;
	}
	
	private void populateCards() {
		List<Card> cards = new ArrayList<Card>();
        
        // The adapter is created and attached first; the cards are then appended to the same list
        // it was given.
        CardGridArrayAdapter mCardArrayAdapter = new CardGridArrayAdapter(getApplicationContext(),cards);
        
        CardGridView listView = (CardGridView) findViewById(R.id.hacerCards);
        listView.setAdapter(mCardArrayAdapter);
        
        // Cards are added in this order. Each title string, including any trailing "\n" or spaces,
        // must equal the one tested in the click handler.
        cards.add(createCard(getString(R.string.sem) + "\n", R.drawable.ic_sem));
        
        cards.add(createCard("Reclamos \n On-Line!", R.drawable.ic_hacer_ciudadanos));
        cards.add(createCard(getString(R.string.salud) + "\n", R.drawable.ic_hacer_servicios_salud));
        cards.add(createCard(getString(R.string.denuncias_de) + "\n" + getString(R.string.transito), R.drawable.ic_hacer_denuncias_de_transito));
        cards.add(createCard(getString(R.string.servicios) + "\n" + getString(R.string.on_line), R.drawable.ic_hacer_servicios_online));
        
        cards.add(createCard(getString(R.string.smconsciente_title), R.drawable.ic_hacer_sm_consciente));
        cards.add(createCard(getString(R.string.transporte_title) + "\n          ", R.drawable.ic_hacer_transporte));
        cards.add(createCard(getString(R.string.guia_de) + "\n" + getString(R.string.tramites), R.drawable.ic_hacer_servicios_guia_de_tramites));
        cards.add(createCard("Animales\nPerdidos", R.drawable.ic_hacer_servicios_animales_perdidos_perdidos));
        cards.add(createCard(getString(R.string.alertas) + "\n", R.drawable.ic_alertas));
	}

	/**
	 * Logs a "SCREEN_HACER_CC" event whose "screen_name" parameter has the same value.
	 */
	public void trackScreen(){
		Bundle bundle = new Bundle();
		bundle.putString("screen_name", "SCREEN_HACER_CC");
		analytics.logEvent("SCREEN_HACER_CC", bundle);
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics = FirebaseAnalytics.getInstance(this);
		int densityDpi = getResources().getDisplayMetrics().densityDpi;

	    // Only the exact LOW, MEDIUM and HIGH constants take the compact layout with an opaque
	    // header. An xhdpi device, or a non-standard value such as 280, gets the full layout with
	    // a header that starts transparent.
	    if (densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_LOW || densityDpi == DisplayMetrics.DENSITY_HIGH){
	    	setContentView(R.layout.activity_hacer_ldpi);
	        this.headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
			this.headerDrawable.setAlpha(255);
	    } else {
			setContentView(R.layout.activity_hacer);
			this.headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
			this.headerDrawable.setAlpha(0);
		}


		// The same drawable instance is kept in headerDrawable, so later setAlpha calls change
		// what the action bar shows.
		this.getActionBar().setBackgroundDrawable(headerDrawable);

		
		this.getActionBar().setIcon(this.getResources().getDrawable(R.drawable.ic_hacer));
		
		
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		
		// Cards are built after setContentView, because populateCards looks up the grid view in
		// the layout.
		populateCards();
		trackScreen();

		// Attached last, once the layout and the header drawable both exist, because the listener
		// changes the header alpha.
		NotifyingScrollView scrollView = (NotifyingScrollView) findViewById(R.id.scroll_view);
        scrollView.setOnScrollChangedListener(mOnScrollChangedListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.hacer, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		
	    switch (item.getItemId()) {
	    case R.id.action_volver_home: 
			i = new Intent(getApplicationContext(), MainActivity.class);
			break;
	    case R.id.action_search:
	    	i = new Intent(getApplicationContext(), BuscarActivity.class);
	    	// Search opens BuscarActivity with "capa" set to "todas".
	    	i.putExtra("capa", "todas");
			break;
	    default: 
			// Items not handled here fall back to the default menu handling, and no activity is
			// started.
			return super.onOptionsItemSelected(item);
		}
		
		startActivity(i);
		return true;	
	}
	
	/**
	 * Maps the scroll offset to the header opacity on the full layout only.
	 */
	private OnScrollChangedListener mOnScrollChangedListener = new OnScrollChangedListener() {
        @Override
        public void onScrollChanged(final int scrollPosition) {
            int densityDpi = getResources().getDisplayMetrics().densityDpi;

            if (densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_LOW || densityDpi == DisplayMetrics.DENSITY_HIGH){
                // low density layouts keep the header opaque
            } else {
                final float headerHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
                // Clamps the offset to 0..headerHeight, then divides by headerHeight. For example,
                // with a 200 px header a scroll of 50 gives 0.25 and alpha 63; a scroll of -10
                // gives 0 and a scroll of 400 gives 255.
                final float ratio = Math.min(Math.max(scrollPosition, 0), headerHeight) / headerHeight;
                final int newAlpha = (int) (ratio * 255);
                headerDrawable.setAlpha(newAlpha);
            }
        }
    };

    @Override
    protected void onResume(){
        super.onResume();

        // Forces the header opaque whenever the screen comes back. Because onResume also runs
        // right after onCreate, the header starts opaque on every layout until a scroll event
        // recomputes the alpha.
        this.headerDrawable.setAlpha(255);
    }
	
}
