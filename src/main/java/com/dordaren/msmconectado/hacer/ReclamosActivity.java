/*
 * Presents two cards leading to FormularioReclamoActivity and ConsultaReclamoActivity, with the
 * same flow as MultasActivity. Each tap passes through createDestinationIntent, which detours to
 * TycActivity until a terms-acceptance value has been stored, naming the wanted screen in the
 * "destino" extra. The screen needs no session, keeps itself on the back stack after a tap, and
 * its options menu opens search, HacerActivity or the home screen.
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

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

public class ReclamosActivity extends Activity {

    private Drawable headerDrawable;

    /**
     * Reads the preference on every tap rather than once, so a value stored after this screen
     * opened takes effect on the next tap. With no value, where the default is an empty string,
     * the result is TycActivity carrying the destination, e.g. "FormularioReclamoActivity". With
     * any non-empty value it is a direct intent to cls.
     */
    private Intent createDestinationIntent(String destination, Class cls) {
        Context context = getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences("tyc", Context.MODE_PRIVATE);
        String acepto = settings.getString("acepto_tyc", "");
        Intent intent;
        if (acepto.equals("")) {
            intent = new Intent(context, TycActivity.class);
            intent.putExtra("destino", destination);
        } else {
            intent = new Intent(context, cls);
        }
        return intent;
    }

    /**
     * Keeps the header drawable in a field so onBackPressed can later change its alpha.
     */
    private void setupActionBar() {
        headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        headerDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    private Card createCard(String title, String detail, int resourceIdThumbnail) {
        Card card = new ServiceCard(this, title, detail);

        CardThumbnail header = new CardThumbnail(this);
        header.setDrawableResource(resourceIdThumbnail);
        card.addCardThumbnail(header);

        // A partial listener with CLICK_LISTENER_ALL_VIEW covers the whole card, unlike the plain
        // setOnClickListener used in MainSemActivity.
        card.addPartialOnClickListener(Card.CLICK_LISTENER_ALL_VIEW, new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                // The destination is picked by comparing the title with two string resources, so
                // loadCards must use exactly those resources as titles.
                String tag = card.getTitle(); Intent intent = null;
                if (tag.equals(getResources().getString(R.string.hace_reclamo_title))) {
                    intent = createDestinationIntent("FormularioReclamoActivity", FormularioReclamoActivity.class);
                } else if (tag.equals(getResources().getString(R.string.consulta_el_estado))) {
                    intent = createDestinationIntent("ConsultaReclamoActivity", ConsultaReclamoActivity.class);
                }
                startActivity(intent);
            }
        });

        return card;
    }

    private void loadCards() {
        ArrayList<Card> cards = new ArrayList<Card>();
        CardArrayAdapter cardAdapter = new CardArrayAdapter(getApplicationContext(), cards);

        // Without this view in the layout the adapter is never attached and the two cards are not
        // displayed.
        CardListView reclamosCardsList = (CardListView) findViewById(R.id.reclamosCards);
        if (reclamosCardsList != null) {
            reclamosCardsList.setAdapter(cardAdapter);
        }

        // Agregar los cards al CardListView
        cards.add(createCard(getString(R.string.hace_reclamo_title), getResources().getString(R.string.reclamos_mini_excerpt), R.drawable.ic_hacer_ciudadanos_reclamos));
        // The call order sets the display order. The excerpts only fill the card detail and play
        // no part in routing.
        cards.add(createCard(getString(R.string.consulta_el_estado), getResources().getString(R.string.consulta_reclamo_mini_excerpt), R.drawable.ic_hacer_ciudadanos_consulta));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the default Back handling, and relies on headerDrawable having been set by
        // setupActionBar during onCreate.
        headerDrawable.setAlpha(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reclamos);
        NetworkHelper.isNetworkAvailable(getApplicationContext());
        setupActionBar();
        // cargar cards
        loadCards();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.hacer_inn, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedItemId = item.getItemId();
        Intent intent;
        switch (selectedItemId) {
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                // The "capa" extra is "todas", as in the other screens of this section that open
                // BuscarActivity.
                intent.putExtra("capa", "todas");
                break;
            case R.id.action_hacer:
                intent = new Intent(getApplicationContext(), HacerActivity.class);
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
