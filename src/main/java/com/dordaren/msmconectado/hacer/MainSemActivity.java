/*
 * Shows a logged-in user a menu of four cards, and tapping one opens the matching screen and
 * closes this one. SessionPrefs gates access. onCreate builds the screen only when a session
 * exists and otherwise finishes at once, and onResume repeats the check so the screen closes once
 * the session has ended. The options menu offers a password change, or a logout that clears the
 * session and opens SemActivity. Back always leads to HacerActivity rather than to whatever screen
 * came before.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.session.SessionPrefs;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

public class MainSemActivity extends Activity {
    private Drawable headerDrawable;

    private void setupActionBar() {
        headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        headerDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    /**
     * Builds one card with an image thumbnail and attaches the shared click behavior, so every
     * card made here routes by its title alone.
     */
    private Card createCard(String title, String detail, int resourceIdThumbnail) {
        Card card = new ServiceCard(this, title, detail);

        CardThumbnail header = new CardThumbnail(this);
        header.setDrawableResource(resourceIdThumbnail);
        card.addCardThumbnail(header);

        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                // The title is the only routing key, so it must equal one of these four string
                // resources exactly, and these must be the same resources loadCards uses as
                // titles.
                String tag = card.getTitle(); Intent intent = null;
                if (tag.equals(getResources().getString(R.string.estacionamientos))) {
                    intent = new Intent(getApplicationContext(), EstacionamientoActivity.class);
                } else if (tag.equals(getResources().getString(R.string.ultimas_transacciones))) {
                    intent = new Intent(getApplicationContext(), UltimasTransacionesActivity.class);
                } else if (tag.equals(getResources().getString(R.string.puntos_autorizados))) {
                    intent = new Intent(getApplicationContext(), PuntosAutorizadosActivity.class);
                } else if (tag.equals(getResources().getString(R.string.carga_credito))) {
                    intent = new Intent(getApplicationContext(), CargaCreditoActivity.class);
                }
                // Finishing removes this menu from the back stack, which is why
                // PuntosAutorizadosActivity, for one, reopens it explicitly on Back.
                startActivity(intent); finish(); // destruye esta actividad
            }
        });

        return card;
    }

    private void loadCards() {
        ArrayList<Card> cards = new ArrayList<Card>();
        CardArrayAdapter cardAdapter = new CardArrayAdapter(getApplicationContext(), cards);

        CardListView semsCardsList = (CardListView) findViewById(R.id.semsCards);
        // If the layout has no semsCards view, no adapter is attached and the cards built below
        // are never shown.
        if (semsCardsList != null) {
            semsCardsList.setAdapter(cardAdapter);
        }

        // Agregar los cards al CardListView
        cards.add(createCard(getString(R.string.estacionamientos), "", R.drawable.ic_hacer_estacionamientos));
        // The add order is the display order, and each title passed here is also what the click
        // listener compares against. These four resources and the four branches there must stay in
        // step. The detail text is left empty for every card.
        cards.add(createCard(getString(R.string.ultimas_transacciones), "", R.drawable.ic_ultimas_transacciones));
        cards.add(createCard(getString(R.string.puntos_autorizados), "", R.drawable.ic_puntos_venta));
        cards.add(createCard(getString(R.string.carga_credito), "", R.drawable.ic_transferir_credito));
    }

    @Override
    public void onBackPressed() {
        // Back always starts HacerActivity and closes this screen, whichever screen launched it.
        startActivity(new Intent(getApplicationContext(), HacerActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Verificar si el usuario ingreso
        if (SessionPrefs.isLoggedIn(getApplicationContext())) {
            setContentView(R.layout.activity_main_sem);
            NetworkHelper.isNetworkAvailable(getApplicationContext());
            setupActionBar();
            loadCards();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.sem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedItemId = item.getItemId();
        Intent intent;
        switch (selectedItemId) {
            case R.id.action_change_passwd:
                intent = new Intent(getApplicationContext(), SemChangePassActivity.class);
                break;
            case R.id.action_logout:
                // The session is cleared before navigating. This activity stays on the back stack,
                // and the login check in onResume finishes it if the user returns.
                SessionPrefs.setLoggedOut(getApplicationContext());
                intent = new Intent(getApplicationContext(), SemActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needed because the check in onCreate runs only once; after a logout from the menu, this
        // is what removes the screen.
        if (!SessionPrefs.isLoggedIn(getApplicationContext())) {
            finish();
        }
    }
}
