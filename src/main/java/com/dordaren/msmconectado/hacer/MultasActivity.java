/*
 * Offers two cards whose taps lead to FormularioMultaActivity and ConsultaMultaActivity, under the
 * same collapsed header used across this section. Each tap goes through createDestinationIntent,
 * which reads a stored terms-acceptance value. When that value is absent it sends the user to
 * TycActivity first, passing along the name of the screen that was asked for. No session is
 * required, the screen stays on the back stack after a tap, and the options menu links to search,
 * HacerActivity and the home screen.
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

public class MultasActivity extends Activity {

    private Drawable headerDrawable;

    /**
     * Chooses where a card tap leads. The value lives under "acepto_tyc" in the private "tyc"
     * preferences. If it is missing or empty, the result is TycActivity with the requested
     * screen's simple name in the "destino" extra; any other value gives a direct intent to cls.
     * Example: with nothing stored, tapping the consult card yields TycActivity with destino
     * "ConsultaMultaActivity".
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

    private Card createCard(String title, String detail, int resourceIdThumbnail) {
        Card card = new ServiceCard(this, title, detail);

        CardThumbnail header = new CardThumbnail(this);
        header.setDrawableResource(resourceIdThumbnail);
        card.addCardThumbnail(header);

        // CLICK_LISTENER_ALL_VIEW binds the listener to the whole card area. Unlike
        // MainSemActivity, this screen is not finished after the tap, so Back returns here.
        card.addPartialOnClickListener(Card.CLICK_LISTENER_ALL_VIEW, new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                // Routing works only if the card title equals one of the two string resources that
                // loadCards uses as titles.
                String tag = card.getTitle(); Intent intent = null;
                if (tag.equals(getResources().getString(R.string.hace_multa_title))) {
                    intent = createDestinationIntent("FormularioMultaActivity", FormularioMultaActivity.class);
                } else if (tag.equals(getResources().getString(R.string.consulta_multa))) {
                    intent = createDestinationIntent("ConsultaMultaActivity", ConsultaMultaActivity.class);
                }
                startActivity(intent);
            }
        });

        return card;
    }

    private void loadCards() {
        ArrayList<Card> cards = new ArrayList<Card>();
        CardArrayAdapter cardAdapter = new CardArrayAdapter(getApplicationContext(), cards);

        // The view id looked up is reclamosCards. If activity_multas lacks it, no adapter is
        // attached and neither card appears.
        CardListView reclamosCardsList = (CardListView) findViewById(R.id.reclamosCards);
        if (reclamosCardsList != null) {
            reclamosCardsList.setAdapter(cardAdapter);
        }

        // Agregar los cards al CardListView
        cards.add(createCard(getString(R.string.hace_multa_title), getResources().getString(R.string.multas_mini_excerpt), R.drawable.ic_hacer_ciudadanos_reclamos));
        cards.add(createCard(getString(R.string.consulta_multa), getResources().getString(R.string.consulta_multas_mini_excerpt), R.drawable.ic_hacer_ciudadanos_consulta));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the default Back handling, and relies on onCreate having already assigned
        // headerDrawable.
        headerDrawable.setAlpha(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.denuncias_de_transito));
        setContentView(R.layout.activity_multas);
        NetworkHelper.isNetworkAvailable(getApplicationContext());

        headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        headerDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));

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
                // The "capa" extra with value "todas" is what BuscarActivity receives from this
                // menu entry.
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
