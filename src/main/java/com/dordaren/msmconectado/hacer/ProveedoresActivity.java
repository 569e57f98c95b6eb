/*
 * Fetches a list of documents from the server and shows each one as a card that opens it in
 * SinglePdfFile. Request and reply are decoupled. onCreate registers resultReceiver for
 * "areas-de-hacienda-133-ok", shows a progress dialog and starts the API call. The reply arrives
 * later with its JSON text stored under an extra keyed by that same action name, and loadDocuments
 * turns it into cards. The receiver stays registered from onCreate to onDestroy, and
 * progressDialog is shared by the request and the receiver that dismisses it.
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

/**
 * Lists the downloadable documents of area "133". The list arrives by broadcast after
 * MunicipalApi.loadAreasDeHacienda completes.
 */
public class ProveedoresActivity extends Activity {

    private Drawable headerDrawable;
    /**
     * Assigned in onCreate and also handed to MunicipalApi. The receiver dismisses it, so it must
     * be assigned before any reply can arrive.
     */
    private ProgressDialog progressDialog;
    private IntentFilter receiverFilter;

    /**
     * The dialog is dismissed for any delivered broadcast before the action is checked. The JSON
     * is read from an extra whose key is the action name itself.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.dismiss();
            if (intent.getAction().equals("areas-de-hacienda-133-ok")) {
                // procesar lista de documentos devuelta
                Bundle extras = intent.getExtras();
                loadDocuments(extras.getString("areas-de-hacienda-133-ok"));
            }
        }
    };

    private void setupActionBar() {
        headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        headerDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    /**
     * The listener captures downloadLink, so each card keeps its own URL. The card title is passed
     * on as the "filename" extra.
     */
    private Card createDocCard(String title, String downloadLink) {
        Card card = new ServiceCard(this, title, "");
        CardThumbnail header = new CardThumbnail(this);
        header.setDrawableResource(R.drawable.ic_hacer_servicios_requisitos);
        card.addCardThumbnail(header);
        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                Intent intent = new Intent(getApplicationContext(), SinglePdfFile.class);
                intent.putExtra("url", downloadLink);
                intent.putExtra("filename", card.getTitle());
                startActivity(intent);
            }
        });
        return card;
    }

    /**
     * Expects JSON shaped like {"0": {"docs": [{"title": ..., "link": ...}]}}. Cards are added one
     * by one, and a JSONException ends the loop and is only printed. Example: in a docs array of
     * three where the second entry lacks "link", the first card is added and the third is never
     * reached. Malformed text leaves the list empty.
     */
    private void loadDocuments(String resultJsonString) {
        // Mostrar los documentos en cards
        ArrayList<Card> cards = new ArrayList<Card>();
        // A fresh list and adapter replace whatever was shown each time a reply is processed.
        CardArrayAdapter cardAdapter = new CardArrayAdapter(getApplicationContext(), cards);
        // Get a reference to the CardListView
        CardListView servCardsList = (CardListView) findViewById(R.id.proveedoresCards);
        if (servCardsList != null) {
            servCardsList.setAdapter(cardAdapter);
        }

        try {
            // Parsear el docman y extraer la lista de documentos
            JSONObject docManJsonObject = new JSONObject(resultJsonString);
            JSONObject adjuntosJsonObject = docManJsonObject.getJSONObject("0");
            JSONArray docsJsonArray = adjuntosJsonObject.getJSONArray("docs");

            for (int i = 0; i < docsJsonArray.length(); i++) {
                JSONObject doc = (JSONObject) docsJsonArray.get(i);
                String title = doc.getString("title");
                String downloadLink = doc.getString("link");
                cards.add(createDocCard(title, downloadLink));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proveedores);

        // Verificar si el teléfono móvil esta conectado a la red y tiene acceso a Internet
        NetworkHelper.isNetworkAvailable(getApplicationContext());

        // Configurar un receptor para los intentes enviados por el resultado de loadAreasDeHacienda
        receiverFilter = new IntentFilter();
        // This string must match the action the API broadcasts and the extra key read in
        // onReceive.
        receiverFilter.addAction("areas-de-hacienda-133-ok");
        // registrar receptor de broadcast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the flagged form is used. RECEIVER_NOT_EXPORTED keeps broadcasts from
            // other apps from reaching this receiver.
            registerReceiver(resultReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, receiverFilter);
        }

        setupActionBar();

        // pedir al web server la lista en json de todos los documentos
        String dialogMessage = "Aguarde por favor ...";
        // The field's current value is passed in and the returned dialog stored. It is shown
        // before the request starts so it covers the whole wait.
        progressDialog = NetworkHelper.createProgressDialog(progressDialog, getTitle().toString(), dialogMessage, this);
        progressDialog.show();
        // The receiver was registered above before this call, so a reply cannot arrive while
        // nothing is listening.
        MunicipalApi.loadAreasDeHacienda("133", getApplicationContext(), progressDialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.servicios_inn, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the unconditional registration in onCreate, so exactly one unregister matches
        // it.
        unregisterReceiver(resultReceiver); // desregistrar receptor de broadcast
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa", "todas");
                break;
            case R.id.action_hacer:
                intent = new Intent(getApplicationContext(), HacerActivity.class);
                break;
            case R.id.action_servicios:
                intent = new Intent(getApplicationContext(), ServiciosActivity.class);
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
