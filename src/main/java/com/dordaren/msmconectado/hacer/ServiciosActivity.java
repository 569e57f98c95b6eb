/*
 * Shows the municipal services menu as a list of cards and opens the matching screen when a card
 * is tapped. onCreate styles the action bar, then loadServiceCards builds six cards through
 * createServiceCard, each with a title, a subtitle and an icon. A card click is dispatched by
 * comparing the card's title with the same string resources used to build it, so the titles double
 * as routing keys. The options menu links to the Hacer screen, the search map and the home screen.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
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

public class ServiciosActivity extends Activity {

	/**
	 * Kept as a field so that onBackPressed can change the alpha of the drawable that setupHeader
	 * installed.
	 */
	private Drawable headerDrawable;


	private void setupHeader(){
		headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	private Card createServiceCard(String title, String subtitle, int icon) {
		Card card = new ServiceCard(this, title, subtitle);
		CardThumbnail header = new CardThumbnail(this);
		header.setDrawableResource(icon);
		card.addCardThumbnail(header);

		// open the activity that matches the clicked card's title
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = null;
				// Each title is compared against the string resources in the same order the cards
				// are added, and the first equal title picks the target activity.
				if (card.getTitle().equals(getResources().getString(R.string.guia_tramites))){
					intent = new Intent(getApplicationContext(), GuiaTramitesActivity.class);
				} else if (card.getTitle().equals(getResources().getString(R.string.tasas_municipales))){
					intent = new Intent(getApplicationContext(), TasasMuniciaplesActivity.class);
				} else if (card.getTitle().equals(getResources().getString(R.string.requisitos_para_proveedores))){
					intent = new Intent(getApplicationContext(), ProveedoresActivity.class);
				}else if (card.getTitle().equals(getResources().getString(R.string.licitaciones))){
					intent = new Intent(getApplicationContext(), LicitacionesActivity.class);
				}else if (card.getTitle().equals(getResources().getString(R.string.registro_no_me_llames))){
					intent = new Intent(getApplicationContext(), RegistroNoMeLlamesActivity.class);
				}else if (card.getTitle().equals(getResources().getString(R.string.directorio_de_inspectores))){
					intent = new Intent(getApplicationContext(), DirectorioInspectoresActivity.class);
				}
				startActivity(intent);
			}

		});
		return card;
	}

	private void loadServiceCards() {
		ArrayList<Card> cards = new ArrayList<Card>();
		// The adapter is built over this list object before any card is added to it.
		CardArrayAdapter adapter = new CardArrayAdapter(getApplicationContext(),cards);

		CardListView listView = (CardListView) this.findViewById(R.id.serviciosCards);
		// If the layout has no serviciosCards view, the cards are still built but never shown.
		if (listView != null){
			listView.setAdapter(adapter);
		}

		// Each title here must equal one of the strings tested in the click listener, because that
		// comparison decides which screen opens.
		cards.add(createServiceCard(getString(R.string.guia_tramites), getResources().getString(R.string.servicio_mini_tramites), R.drawable.ic_hacer_servicios_guia_de_tramites));
		cards.add(createServiceCard(getString(R.string.tasas_municipales), getResources().getString(R.string.servicio_mini_tasas), R.drawable.ic_hacer_servicios_calendario));
		cards.add(createServiceCard(getString(R.string.requisitos_para_proveedores), getResources().getString(R.string.servicio_mini_proveedores), R.drawable.ic_hacer_servicios_requisitos));
		cards.add(createServiceCard(getString(R.string.licitaciones), getResources().getString(R.string.servicio_mini_licitaciones), R.drawable.ic_hacer_servicios_licitaciones));
		cards.add(createServiceCard(getString(R.string.registro_no_me_llames), getResources().getString(R.string.servicio_mini_no_me_llames), R.drawable.ic_hacer_servicios_no_me_llames));
		cards.add(createServiceCard(getString(R.string.directorio_de_inspectores), getResources().getString(R.string.servicio_mini_inspectores), R.drawable.ic_hacer_servicios_inspectores));

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sets the header drawable to alpha 0 (fully transparent) after the default back handling
		// has run.
		headerDrawable.setAlpha(0);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicios);

		// ignore offline
		NetworkHelper.isNetworkAvailable(getApplicationContext());

		setupHeader();

		loadServiceCards();


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hacer_inn, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
        Intent intent = null;
		switch (item.getItemId()) {
			case R.id.action_hacer:
                intent = new Intent(getApplicationContext(), HacerActivity.class);
                break;
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                // Search opens with the "capa" extra set to "todas".
                intent.putExtra("capa","todas");
                break;
            case R.id.action_volver_home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                break;

            default:
				// Unhandled items go to the default handling and skip the startActivity below.
				return super.onOptionsItemSelected(item);
		}
        // Reached only from the three cases above, each of which sets intent.
        startActivity(intent);
        return true;
    }
}
