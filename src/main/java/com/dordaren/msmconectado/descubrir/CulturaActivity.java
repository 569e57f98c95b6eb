/*
 * Shows two cards that lead to the cultural agenda and the places screens, and sets a branded
 * action bar header and a menu for search, discover and home. Clicking a card opens its screen by
 * matching the card's title against the two string resources that loadCards used to build the
 * cards.
 */
package com.dordaren.msmconectado.descubrir;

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
import com.dordaren.msmconectado.hacer.ServiceCard;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

public class CulturaActivity extends Activity {
    private Drawable headerDrawable;
    /**
     * Builds a card with a thumbnail from rid and a click listener that picks the target screen by
     * title.
     */
    private Card createCultureCard(String title, String message, int rid) {

        Card  card = new ServiceCard(this, title, message);
        CardThumbnail cardCultureHeader = new CardThumbnail(this);
        cardCultureHeader.setDrawableResource(rid);
        card.addCardThumbnail(cardCultureHeader);
        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card clickedCard, View view) {



                Intent nextScreen = null;

                // The destination is picked by comparing clickedCard.getTitle() with the two title resources.
                // loadCards builds cards only with those titles.
                if (clickedCard.getTitle().equals(
                        getResources().getString(
                                R.string.title_activity_agenda_cultural))) {
                    nextScreen = new Intent(getApplicationContext(),
                            AgendaCulturalActivity.class);
                }


                if (clickedCard.getTitle().equals(
                        getResources().getString(
                                R.string.title_activity_lugares))) {

                    nextScreen = new Intent(getApplicationContext(),
                            LugaresActivity.class);
                }
                startActivity(nextScreen);

            }
        });

        return card;

    }

    /**
     * The adapter is made from the cards list before the two cards are added to that same list. If
     * the layout has no culturaCards view, the cards are built but not shown.
     */
    private void loadCards(){

        ArrayList<Card> cards = new ArrayList<Card>();
        CardArrayAdapter adapter;
        adapter = new CardArrayAdapter(getApplicationContext(), cards);
        CardListView listView = (CardListView) this.findViewById(R.id.culturaCards);
        if(listView!=null){
            listView.setAdapter(adapter);
        }

        cards.add(createCultureCard(getString(R.string.title_activity_agenda_cultural), getResources().getString(R.string.agenda_cultural_mini_excerpt), R.drawable.ic_descubrir_cultura_agenda));
        cards.add(createCultureCard(getString(R.string.title_activity_lugares),getResources().getString(R.string.lugares_mini_excerpt), R.drawable.ic_descubrir_cultura_lugares));

    }
    /**
     * Sets the header drawable's alpha to 0 after the default back handling.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        headerDrawable.setAlpha(0);
    }
    /**
     * Sets up the full-opacity header and icon, then loads the cards; the result of the network
     * check is not used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cultura);

        NetworkHelper
                .isNetworkAvailable(getApplicationContext());
        headerDrawable = this.getResources().getDrawable(R.drawable.header_descubrir_collapsed);
        headerDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_descubrir));
        loadCards();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.descubrir_inn, menu);

        return true;
    }

    /**
     * Search opens with "capa" set to "todas"; the other items open the discover or home screens,
     * and anything else goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent nextScreen;

        switch (item.getItemId()) {
            case R.id.action_search:
                nextScreen = new Intent(getApplicationContext(), BuscarActivity.class);
                nextScreen.putExtra("capa", "todas");
                startActivity(nextScreen);
                return true;

            case R.id.action_descubrir:
                nextScreen = new Intent(getApplicationContext(), DescubrirActivity.class);
                startActivity(nextScreen);
                return true;

            case R.id.action_volver_home:
                nextScreen = new Intent(getApplicationContext(), MainActivity.class);

                startActivity(nextScreen);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
