/*
 * Menu screen for the pets section: seven cards, each opening a search, report, calendar, care or
 * campaigns screen. addServiceCards builds the cards from string and drawable resources.
 * createServiceCard gives each card a listener that picks its target from the clicked card's
 * title. The two report cards go through createNextIntent, which sends the user to the terms
 * screen until an acceptance value is stored. Back navigates up to the parent activity instead of
 * popping the stack.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.NavUtils;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

public class AnimalesPerdidosActivity extends Activity {

    /**
     * Returns an intent for nextClass once the "acepto_tyc" value in the "tyc" preferences holds
     * any non-empty text. Until then it returns an intent for TycActivity that carries
     * nextPropName under "destino", e.g. "PerdiUnAnimalActivity" for the lost-pet card. The name
     * and the class are passed separately, so callers must keep the two in step.
     */
    private Intent createNextIntent(String nextPropName, Class<?> nextClass) {
        Intent nextIntent;
        Context context = getApplicationContext();
        SharedPreferences tycPreferences = context.getSharedPreferences("tyc", MODE_PRIVATE);
        String acepto_tyc = tycPreferences.getString("acepto_tyc", "");
        // A missing key also reads as "" through the default, so with no stored acceptance the
        // terms screen is chosen.
        if (acepto_tyc.equals("")) {
            nextIntent = new Intent(context, TycActivity.class);
            nextIntent.putExtra("destino", nextPropName);
        } else {
            nextIntent = new Intent(context, nextClass);
        }
        return nextIntent;
    }

    private void setupHeader() {
        Drawable d = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        d.setAlpha(255);
        getActionBar().setBackgroundDrawable(d);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    /**
     * Every card gets the same routing logic, so the screen that opens depends only on the title,
     * not on the icon or the subtitle.
     */
    private Card createServiceCard(String title, String subtitle, int iconRes) {
        Card card = new ServiceCard(this, title, subtitle);

        CardThumbnail header = new CardThumbnail(this);
        header.setDrawableResource(iconRes);
        card.addCardThumbnail(header);

        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card carta, View view) {
                Intent intent = null;
                // Routing compares carta.getTitle() with each title string resource also used in
                // addServiceCards, so a card routes only while its title text equals one of these
                // resources.
                if (carta.getTitle().equals(getResources().getString(R.string.ver_encontradas_title)))
                {
                    intent = new Intent(getApplicationContext(), BuscadorMascotas.class);
                    // Both search cards open BuscadorMascotas and differ only in the "tipo" extra.
                    intent.putExtra("tipo", "encontradas");
                } else if (carta.getTitle().equals(getResources().getString(R.string.ver_perdidas_title))) {
                    intent = new Intent(getApplicationContext(), BuscadorMascotas.class);
                    intent.putExtra("tipo", "perdidas");
                } else if (carta.getTitle().equals(getResources().getString(R.string.encontre_un_animal_title))) {
                    intent = createNextIntent("EncontreUnAnimalActivity", EncontreUnAnimalActivity.class);
                } else if (carta.getTitle().equals(getResources().getString(R.string.perdi_un_animal_title))) {
                    intent = createNextIntent("PerdiUnAnimalActivity", PerdiUnAnimalActivity.class);
                } else if (carta.getTitle().equals(getResources().getString(R.string.animales_calendario_vacunacion))) {
                    intent = new Intent(getApplicationContext(), AnimalesCalendario.class);
                } else if (carta.getTitle().equals(getResources().getString(R.string.cuida_tu_mascota))) {
                    intent = new Intent(getApplicationContext(), CuidaTuMascota.class);
                } else if (carta.getTitle().equals(getResources().getString(R.string.campanas))) {
                    intent = new Intent(getApplicationContext(), CampanasAnimales.class);
                }
                startActivity(intent);
            }
        });
        return card;
    }

    private void addServiceCards() {
        // The adapter is attached first and the cards are then appended to the list it was built
        // on; list order is display order.
        ArrayList<Card> serviceCards = new ArrayList<Card>();
        CardArrayAdapter cardAdapter = new CardArrayAdapter(getApplicationContext(), serviceCards);
        CardListView cardListView = (CardListView) findViewById(R.id.animalesCards);

        if (cardListView != null) {
            cardListView.setAdapter(cardAdapter);
        }

        // Titles are read here with getString and compared in the listener with
        // getResources().getString; both return the same resource text.
        serviceCards.add(createServiceCard(getString(R.string.ver_encontradas_title), getResources().getString(R.string.ver_encontradas_excerpt), R.drawable.ic_hacer_servicios_animales_perdidos_perdidos));
        serviceCards.add(createServiceCard(getString(R.string.ver_perdidas_title), getResources().getString(R.string.ver_perdidas_excerpt), R.drawable.ic_hacer_servicios_animales_perdidos_encontrados));
        serviceCards.add(createServiceCard(getString(R.string.encontre_un_animal_title), getResources().getString(R.string.encontre_un_animal_excerpt), R.drawable.ic_hacer_servicios_animales_perdidos_encontre));
        serviceCards.add(createServiceCard(getString(R.string.perdi_un_animal_title), getResources().getString(R.string.perdi_un_animal_excerpt), R.drawable.ic_hacer_servicios_animales_perdidos_perdi));

        serviceCards.add(createServiceCard(getString(R.string.animales_calendario_vacunacion), getResources().getString(R.string.animales_calendario_excerpt), R.drawable.ic_hacer_servicios_animales_perdidos_calendario));
        serviceCards.add(createServiceCard(getString(R.string.cuida_tu_mascota), getResources().getString(R.string.cuida_tu_mascota_excerpt), R.drawable.ic_hacer_servicios_animales_perdidos_cuida));

        serviceCards.add(createServiceCard(getString(R.string.campanas), getResources().getString(R.string.campanas_excerpt), R.drawable.ic_hacer_servicios_animales_perdidos_campanas));
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: super.onBackPressed is not called, and NavUtils
        // opens the activity's declared parent activity.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before addServiceCards looks up the list view.
        setContentView(R.layout.activity_animales_perdidos);
        setupHeader();
        addServiceCards();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hacer_inn, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each handled item only chooses the target intent, and the shared startActivity below
        // launches it; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa", "todas");
                break;
            case R.id.action_volver_home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                break;
            case R.id.action_hacer:
                intent = new Intent(getApplicationContext(), HacerActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
