/*
 * Shows the day's alerts as a list of cards. onCreate registers a receiver for the
 * "alertas-del-dia" action, shows a progress dialog and calls MunicipalApi.loadDailyAlerts. When a
 * matching broadcast arrives, the receiver dismisses the dialog, parses the JSON extra into
 * alertsOfDay and calls showAlerts. showAlerts builds cards from the "Alto", "Medio" and "Bajo"
 * arrays in that order, and each card gets an icon chosen from its category slug and level. If no
 * card is built, it shows a not-found text instead. The receiver is unregistered in onDestroy.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertasActivity extends Activity {

    /**
     * Kept as a field so that onBackPressed can change the alpha of the same drawable that
     * setupHeader placed on the action bar.
     */
    private Drawable headerDrawable;
    /**
     * Set only by the receiver and read by showAlerts right after, so it stays null until the
     * first broadcast has been parsed.
     */
    private JSONObject alertsOfDay;
    private ProgressDialog progressDialog;

    /**
     * Registered without a handler, so onReceive runs on the main thread and cannot run before
     * onCreate returns; by then setContentView has run and showAlerts can find its views.
     */
    private BroadcastReceiver alertsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is dismissed for every delivered intent, before the action is checked;
            // the filter only lets this one action through anyway.
            progressDialog.dismiss();
            if (intent.getAction().equals("alertas-del-dia")) {
                try {
                    // The JSON text sits in the extra under the same key as the action. If it
                    // fails to parse, the trace is printed and the list is left as it was.
                    alertsOfDay = new JSONObject(intent.getExtras().getString("alertas-del-dia"));
                    showAlerts();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void registerAlertsReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("alertas-del-dia");
        // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so only
        // broadcasts from this app reach it; older versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(alertsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(alertsReceiver, filter);
        }
    }

    /**
     * Maps a category slug and a level to an icon. "Alto" picks the critical variant and any other
     * level the normal one, e.g. ("alertas-viales", "Medio") gives ic_alerta_blue_vial. Unknown
     * slugs give 0, which is passed on to the card thumbnail as is.
     */
    private int getAlertIconRes(String slug, String level) {
        if (slug.equals("alertas-de-salud")) {
            if (level.equals("Alto")) return R.drawable.ic_alerta_blue_salud_critico;
            else return R.drawable.ic_alerta_blue_salud;
        } else if (slug.equals("alertas-climaticas")) {
            if (level.equals("Alto"))
                return R.drawable.ic_alerta_blue_meteorologico_critico;
            else return R.drawable.ic_alerta_blue_meteorologico;
        } else if (slug.equals("alertas-viales")) {
            if (level.equals("Alto")) return R.drawable.ic_alerta_blue_vial_critico;
            else return R.drawable.ic_alerta_blue_vial;
        }
        return 0;
    }

    private void addAlertCards(final ArrayList<Card> alertCards, JSONArray alerts, String level) {
        // A JSONException on one alert skips only that alert, and the loop goes on with the next
        // index.
        for (int i = 0; i < alerts.length(); i++) {
            try {
                JSONObject alerta = alerts.getJSONObject(i);
                // level is the key of the array being read, not a field of the alert, so every
                // card from one call gets the same severity icon.
                int iconRes = getAlertIconRes(alerta.getJSONObject("categoria").getString("slug"), level);
                Card cardAlert = createAlertCard(alerta.getString("ID"), alerta.getJSONObject("categoria").getString("slug"), alerta.getString("post_title"), alerta.getString("post_content"), iconRes);
                alertCards.add(cardAlert);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setupHeader() {
        headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        headerDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    /**
     * id and slug are final so that the click listener can read them when a card is tapped long
     * after this method has returned.
     */
    private Card createAlertCard(final String id, final String slug, String title, String subtitle, int iconRes) {
        Card card = new ServiceCard(this, title, subtitle);

        CardThumbnail header = new CardThumbnail(this);
        header.setDrawableResource(iconRes);
        card.addCardThumbnail(header);

        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                // Only road alerts open the search screen
                if (slug.equals("alertas-viales")) {
                    Intent intent = new Intent(getApplicationContext(), BuscarActivity.class);
                    intent.putExtra("id", id);
                    intent.putExtra("capa", "todas");
                    startActivity(intent);
                }
            }
        });
        return card;
    }

    private void showAlerts() {
        // The adapter is built on this list and attached before any card exists; the cards are
        // appended to the same list afterwards.
        ArrayList<Card> alertCards = new ArrayList<Card>();
        CardArrayAdapter cardAdapter = new CardArrayAdapter(getApplicationContext(), alertCards);
        CardListView cardListView = (CardListView) findViewById(R.id.alertasCards);
        // Both views are reset on each call, so a later broadcast that has alerts undoes an
        // earlier not-found state.
        cardListView.setVisibility(View.VISIBLE);
        TextView notFound = (TextView) findViewById(R.id.not_found);
        notFound.setVisibility(View.GONE);
        if (cardListView != null) {
            cardListView.setAdapter(cardAdapter);
        }
        try {
            // The arrays are read in severity order, and a missing key throws and stops the
            // remaining levels. For example, without "Medio" no "Bajo" cards are added and the
            // empty check is skipped.
            addAlertCards(alertCards, alertsOfDay.getJSONArray("Alto"), "Alto");
            addAlertCards(alertCards, alertsOfDay.getJSONArray("Medio"), "Medio");
            addAlertCards(alertCards, alertsOfDay.getJSONArray("Bajo"), "Bajo");
            // Reached only when all three arrays were present; zero cards means they were empty or
            // every entry failed to parse.
            if (alertCards.size() == 0) {
                cardListView.setVisibility(View.GONE);
                notFound.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has started leaving the screen and clears the header
        // drawable's alpha.
        headerDrawable.setAlpha(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkHelper.isNetworkAvailable(getApplicationContext());
        // Registered before loadDailyAlerts is called, so the receiver is already in place when
        // the request starts.
        registerAlertsReceiver();
        setContentView(R.layout.activity_alertas);
        // The same dialog is handed to loadDailyAlerts and kept in the field so that the receiver
        // can dismiss it.
        progressDialog = NetworkHelper.createProgressDialog(progressDialog, getTitle().toString(), "Aguarde por favor ...", this);
        progressDialog.show();
        MunicipalApi.loadDailyAlerts(getApplicationContext(), progressDialog);
        setupHeader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.hacer_inn, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; each creation registers exactly once, so each
        // destruction unregisters once.
        unregisterReceiver(alertsReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each handled item only chooses the target intent, and the shared startActivity below
        // launches it. Any other id goes to the superclass.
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
