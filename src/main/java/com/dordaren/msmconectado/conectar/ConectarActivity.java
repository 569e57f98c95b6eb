/*
 * Builds the Conectar hub: a grid of six fixed cards. The cards open news, social networks, FAQ
 * and video screens, or dial one of two phone numbers. onCreate registers a receiver for the
 * "telefonos" broadcast and asks MunicipalApi for the phone list. When the answer arrives, the two
 * received numbers replace the built-in defaults, so a tap before then dials the defaults. A
 * card's click is chosen by its header title, so the titles given in loadCards must match the
 * cases in createCard exactly. The receiver lives from onCreate to onDestroy, and the header's
 * opacity depends on screen density and lifecycle.
 */
package com.dordaren.msmconectado.conectar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.PhoneDialer;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.hacer.SecondLevelHeaderCard;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConectarActivity extends Activity {

    /**
     * Created by applyHeaderAlpha during onCreate; onResume and onBackPressed change its alpha
     * later, so neither may run before onCreate.
     */
    private Drawable headerDrawable;
    /**
     * Defaults dialed until the phone broadcast overwrites them; altPhoneNumber is used by the
     * "COM" card.
     */
    private String phoneNumber = "5555 0100";
    private String altPhoneNumber = "0800-555-0100";
    FirebaseAnalytics analytics;

    private BroadcastReceiver phonesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("telefonos")){

                try {
                    // The "telefonos" extra is parsed, then post.custom_fields is read as text and
                    // parsed again. The first entry of numero_campo01 becomes phoneNumber, and the
                    // first entry of numero_campo06 becomes altPhoneNumber. If the second array is
                    // missing, the first number is already stored when the exception is printed.
                    JSONObject jObj = new JSONObject(intent.getExtras().
                            getString("telefonos"));
                    JSONObject post = new JSONObject(jObj.getJSONObject("post").
                            getString("custom_fields"));
                    JSONArray telefono = post.getJSONArray("numero_campo01");
                    phoneNumber = telefono.getString(0);

                    JSONArray alternativo = post.getJSONArray("numero_campo06");
                    altPhoneNumber = alternativo.getString(0);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Applies the collapsed header with the given alpha, from 0 (transparent) to 255 (opaque), and
     * keeps the drawable so later lifecycle steps can change it.
     */
    private void applyHeaderAlpha(int alpha) {

        headerDrawable = getResources().getDrawable(R.drawable.header_conectar_collapsed);
        headerDrawable.setAlpha(alpha);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_conectar));
    }

    /**
     * Builds a card with a SecondLevelHeaderCard title and an icon thumbnail. Its click handler
     * reads the title back to decide what to open or dial.
     */
    private Card createCard(String title, int icon) {

        Card card = new Card(this);

        SecondLevelHeaderCard cardHeader = new SecondLevelHeaderCard(this, title);

        cardHeader.setTitle(title);
        card.addCardHeader(cardHeader);

        CardThumbnail cardThumbnail = new CardThumbnail(this);
        cardThumbnail.setDrawableResource(icon);
        card.addCardThumbnail(cardThumbnail);

        card.setOnClickListener(new Card.OnCardClickListener() {

            @Override
            public void onClick(Card card, View view) {

                Intent intent;

                // Titles matching no case do nothing when tapped.
                switch (card.getCardHeader().getTitle()) {

                    // Must match the title in loadCards exactly, including the newline and the
                    // spaces around it.
                    case "Redes y \n Teléfonos":

                        intent = new Intent(getApplicationContext(), RedesSocialesActivity.class);
                        startActivity(intent);
                        break;

                    case "Preguntas frecuentes":

                        intent = new Intent(getApplicationContext(), PreguntasRespuestasActivity.class);
                        startActivity(intent);
                        break;

                    case "Central Telefónica":

                        PhoneDialer.dial(phoneNumber, ConectarActivity.this);
                        break;

                    case "COM":

                        PhoneDialer.dial(altPhoneNumber, ConectarActivity.this);
                        break;

                    // Opens the news list with the "prensa" slug; the card only reaches this case
                    // if R.string.noticias_title is "Noticias".
                    case "Noticias":

                        Bundle bundle = new Bundle();
                        bundle.putString("Categoria", "Noticias");
                        bundle.putString("slug", "prensa");
                        intent = new Intent(getApplicationContext(), CategoriaActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;

                    case "Videos":

                        intent = new Intent(getApplicationContext(), VideosActivity.class);
                        startActivity(intent);
                        break;

                    default:

                        break;
                }
            }

        });

        return card;
    }

    /**
     * The adapter is attached before the cards are added into the same list it wraps. The order of
     * the add calls is the order of the grid.
     */
    private void loadCards() {

        ArrayList<Card> cards = new ArrayList<Card>();
        CardGridArrayAdapter mCardArrayAdapter = new CardGridArrayAdapter(getApplicationContext(), cards);
        CardGridView listView = (CardGridView) this.findViewById(R.id.conectarCards);
        listView.setAdapter(mCardArrayAdapter);

        cards.add(createCard(getString(R.string.noticias_title), R.drawable.ic_conectar_noticias));
        cards.add(createCard("Redes y \n Teléfonos", R.drawable.ic_conectar_redtel));
        cards.add(createCard(getString(R.string.FAQ_title), R.drawable.ic_conectar_faq));
        cards.add(createCard("Central Telefónica", R.drawable.ic_conectar_tel_conmutador));
        cards.add(createCard("COM", R.drawable.ic_conectar_tel_com));
        cards.add(createCard("Videos", R.drawable.ic_conectar_videos_2));

    }

    /**
     * Logs one "SCREEN_CONECTAR" event carrying a screen_name parameter; analytics must be set
     * first, which onCreate does before calling this.
     */
    public void logScreenView() {
        Bundle params = new Bundle();
        params.putString("screen_name", "SCREEN_CONECTAR");
        analytics.logEvent("SCREEN_CONECTAR", params);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Runs after super.onBackPressed(); sets the shared header drawable to fully transparent.
        headerDrawable.setAlpha(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_conectar);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("telefonos");
        // Registered here and unregistered in onDestroy, so phone numbers can update for the
        // activity's whole life.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(phonesReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(phonesReceiver, intentFilter);
        }

        // loads the latest phones for the contact screen
        MunicipalApi.loadPhoneListNoDialog(this.getApplicationContext());

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Other densities keep alpha 0, a transparent header. onResume, which runs after onCreate,
        // sets the same drawable to 255.
        int alpha = 0;

        // low, medium and high density screens use the compact layout
        if (dm.densityDpi == DisplayMetrics.DENSITY_LOW ||
                dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
                dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {

            // The compact layout replaces the one set earlier in onCreate, and the header starts
            // opaque.
            setContentView(R.layout.activity_conectar_ldpi);
            alpha = 255;

        } else {

            setContentView(R.layout.activity_conectar);
        }

        // Must run after the final setContentView and before onResume, which expects
        // headerDrawable to exist.
        applyHeaderAlpha(alpha);
        NetworkHelper.isNetworkAvailable(getApplicationContext());
        // Runs after the final layout is set, because loadCards looks up R.id.conectarCards in it.
        loadCards();

        logScreenView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.conectar, menu);
        return true;
    }

    protected void onDestroy() {

        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(phonesReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        // Home and search share the single startActivity below. Any other item goes to the
        // superclass without starting anything.
        switch (item.getItemId()) {
            case R.id.action_volver_home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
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
    protected void onResume() {

        super.onResume();

        // Every time the screen comes to the front, the header is made fully opaque, whatever
        // alpha onCreate chose.
        headerDrawable.setAlpha(255);
    }

}
