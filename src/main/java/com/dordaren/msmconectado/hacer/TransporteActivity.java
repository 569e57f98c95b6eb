/*
 * Lists transport categories as cards. Tapping a card opens BuscarActivity with "capa" set to
 * "todas" and a "tipo" chosen from the card's title. onCreate sets the layout and the action bar
 * header, then builds the cards. The header drawable is kept in a field so onBackPressed can make
 * it transparent.
 */
package com.dordaren.msmconectado.hacer;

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

/**
 * Clase para las actividades de transporte dentro de la sección "Hacer".
 *
 */

public class TransporteActivity extends Activity {

    /**
     * The same instance that onCreate sets as the action bar background. onBackPressed sets its
     * alpha to 0.
     */
    private Drawable headerDrawable ;

    /**
     * Builds one card from a title, an excerpt and a thumbnail drawable resource. The title is
     * also what the click listener later matches to pick the search type.
     */
    private Card createCard( String text ,  String excerpt, int drawable ) {

        ServiceCard card = new ServiceCard(this, text, excerpt);

        CardThumbnail header = new CardThumbnail(this);
        header.setDrawableResource(drawable);

        card.addCardThumbnail(header);

        //Set onClick listener
        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {

                Intent intent = new Intent( getApplicationContext() , BuscarActivity.class );
                intent.putExtra( "capa" , "todas" );
                String tipo = null ;

                // The value from getTitle() is compared with localized string resources, so each card's
                // matching depends on these strings being identical to those used in loadCards.
                if( card.getTitle().equals( getResources().getString( R.string.trenes ) ) ) {
                    // For example, a card titled with R.string.trenes opens the search with "tipo"
                    // set to "tren".
                    tipo = "tren" ;
                } else if(card.getTitle().equals( getResources().getString( R.string.micros ) ) ) {
                    tipo = "micro-municipal" ;
                } else if(card.getTitle().equals( getResources().getString( R.string.transportes_gomerias ) ) ) {
                    tipo = "gomeria" ;
                } else if(card.getTitle().equals( getResources().getString( R.string.transportes_escolares ) ) ) {
                    tipo = "transporte-escolar" ;
                } else if(card.getTitle().equals( getResources().getString( R.string.remises ) ) ) {
                    tipo = "remis" ;
                } else if(card.getTitle().equals( getResources().getString( R.string.taxis ) ) ) {
                    tipo = "taxi" ;
                } else if(card.getTitle().equals( getResources().getString( R.string.charters ) ) ) {
                    tipo = "charter" ;
                } else if(card.getTitle().equals( getResources().getString( R.string.estaciones ) ) ) {
                    tipo = "estacion-de-servicio" ;
                } else if(card.getTitle().equals( getResources().getString( R.string.transportes_estacionamientos ) ) ) {
                    tipo = "estacionamiento" ;
                } else {
                    // A title that matches none of the strings still opens the search, but with no
                    // "tipo" extra.
                    startActivity( intent );
                    return;
                }

                intent.putExtra( "tipo" , tipo );
                startActivity( intent );
            }
        });

        return card;
    }

    private void loadCards() {

        // Cards are appended to this same list after the adapter is built on it and attached. The
        // order of the add calls below is the order they are added.
        ArrayList<Card> cards = new ArrayList<>();

        // create list adapter
        CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(getApplicationContext(), cards);

        // attach to list view
        CardListView listView = (CardListView) this.findViewById(R.id.transportesCards);
        // If the layout has no such view, no adapter is attached, but the cards are still built.
        if (listView != null) {
            listView.setAdapter(mCardArrayAdapter);
        }

        Card card = null ;

        card = createCard(
                getString( R.string.micros ),
                getResources().getString( R.string.micros_excerpt ) ,
                R.drawable.ic_hacer_transporte
        ) ;
        cards.add( card  );

        card = createCard(
                getString( R.string.trenes ) ,
                getResources().getString( R.string.trenes_excerpt ) ,
                R.drawable.ic_tren_big
        );
        cards.add( card );

        card = createCard(
                getString( R.string.estaciones ) ,
                getResources().getString( R.string.estaciones_excerpt ) ,
                R.drawable.ic_hacer_estacion_servicio
        ) ;
        cards.add( card );

        card = createCard(
                getString( R.string.remises ) ,
                getResources().getString( R.string.remises_excerpt ) ,
                R.drawable.ic_transporte_remis
        );
        cards.add( card );

        card = createCard(
                getString( R.string.taxis ) ,
                getResources().getString( R.string.taxis_excerpt ) ,
                R.drawable.ic_taxi_big
        );
        cards.add( card );

        card = createCard(
                getString( R.string.charters ) ,
                getResources().getString( R.string.charters_excerpt ) ,
                R.drawable.ic_hacer_charters
        );
        cards.add( card );

        card = createCard(
                getString( R.string.transportes_escolares ) ,
                getResources().getString( R.string.escolares_excerpt ) ,
                R.drawable.ic_hacer_bus
        );
        cards.add( card );


        card = createCard(
                getString( R.string.transportes_estacionamientos ) ,
                getResources().getString( R.string.estacionamientos_excerpt ) ,
                R.drawable.ic_hacer_estacionamientos
        );
        cards.add( card );


        card = createCard(
                getString( R.string.transportes_gomerias ) ,
                getResources().getString( R.string.transportes_gomerias_excerpt ) ,
                R.drawable.ic_hacer_gomerias
        );
        cards.add( card );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed() ;
        // Runs after super.onBackPressed, on the same drawable object that the action bar uses as
        // its background.
        headerDrawable.setAlpha( 0 );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkHelper.isNetworkAvailable( getApplicationContext() ) ;
        setContentView( R.layout.activity_transporte );


        // Kept in the field rather than a local so onBackPressed can reach the same object.
        headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        headerDrawable.setAlpha( 255 );
        getActionBar().setBackgroundDrawable( headerDrawable );
        getActionBar().setIcon( getResources().getDrawable( R.drawable.ic_hacer) );
        // The cards are built after setContentView, because loadCards looks up the list view by
        // id.
        loadCards() ;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu( menu );
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.hacer_inn, menu);
        return true ;
    }

    /**
     * Like the tax screen menu, but the first item opens HacerActivity. Unhandled items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null ;
        switch ( item.getItemId() )
        {
            case R.id.action_hacer :
                intent = new Intent( getApplicationContext() , HacerActivity.class );
                break;
            case R.id.action_volver_home:
                intent = new Intent( getApplicationContext() , MainActivity.class );
                break;

            case R.id.action_search:
                intent = new Intent( getApplicationContext() , BuscarActivity.class );
                intent.putExtra("capa", "todas");
                break ;
            default: return super.onOptionsItemSelected( item );
        }
        startActivity( intent );
        return true;
    }


}
