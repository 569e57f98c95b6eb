/*
 * Lists tender documents as cards, each opening a PDF viewer. onCreate registers a broadcast
 * receiver, styles the header, shows a progress dialog and calls MunicipalApi.loadAreasDeHacienda
 * for area "132". When an "areas-de-hacienda-132-ok" broadcast arrives, the receiver closes the
 * dialog and hands the JSON text in the extra of the same name to showResults, which builds one
 * card per document. The receiver is registered in onCreate and unregistered in onDestroy.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicitacionesActivity extends Activity {
	
	/**
	 * Created and registered in registerResultReceiver, and unregistered in onDestroy.
	 */
	private BroadcastReceiver 		st_receiver;
	/**
	 * Created and shown in onCreate before the load starts; the receiver dismisses it.
	 */
	private ProgressDialog			progressDialog;
	
	private void registerResultReceiver() {
		IntentFilter st_filter = new IntentFilter();
		st_filter.addAction("areas-de-hacienda-132-ok");
		
		st_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// Dismissed before the action check, so the dialog closes on any delivery to this
            	// receiver.
            	progressDialog.dismiss();

                if(intent.getAction().equals("areas-de-hacienda-132-ok")){
                	// The payload sits in an extra keyed by the same string as the action.
                	String resultado = intent.getExtras().getString("areas-de-hacienda-132-ok");
                	showResults(resultado);
                }
            }
       };
            
       // From Android 13 the receiver flag is passed; RECEIVER_NOT_EXPORTED limits delivery to
       // broadcasts sent by this app.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
           registerReceiver(st_receiver, st_filter, Context.RECEIVER_NOT_EXPORTED);
       } else {
           registerReceiver(st_receiver, st_filter);
       }
	}	
	
	private void applyHeaderStyle(){
		Drawable headerDrawable = this.getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		this.getActionBar().setBackgroundDrawable(headerDrawable);
		
		this.getActionBar().setIcon(this.getResources().getDrawable(R.drawable.ic_hacer));
	}
	
	/**
	 * A click opens SinglePdfFile with the document link as "url" and the card title as
	 * "filename".
	 */
	private Card createPdfCard(String title, final String url) {
		Card card = new ServiceCard(this, title, "");
		
        CardThumbnail cardThumbnail = new CardThumbnail(this);
        cardThumbnail.setDrawableResource(R.drawable.ic_hacer_servicios_licitaciones);
        
        card.addCardThumbnail(cardThumbnail);
     
        card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {		
				Intent i = new Intent(getApplicationContext(), SinglePdfFile.class);	
				i.putExtra("url", url);
				i.putExtra("filename", card.getTitle());
				startActivity(i);
			}
		});
        
        return card;
	}
			
	/**
	 * Expects a JSON object whose key "0" holds a "docs" array of objects with "title" and "link".
	 * A parse error ends the loop but keeps the cards already added. For example, if the third doc
	 * lacks "link", only the first two appear.
	 */
	private void showResults(String res) {
		List<Card> cards = new ArrayList<Card>();
        
        CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(getApplicationContext(),cards);
        
        CardListView listView = (CardListView) findViewById(R.id.licitacionesCards);
        // If the layout has no such list, the cards are still built but never shown.
        if (listView!=null){
            listView.setAdapter(mCardArrayAdapter);
        }
        
        JSONObject r;
		try {
			r = new JSONObject(res);
			JSONObject resultados = r.getJSONObject("0");
			
			JSONArray jarray = resultados.getJSONArray("docs");

	        for (int i = 0; i < jarray.length(); i += 1) {
				JSONObject json = (JSONObject) jarray.get(i);
				Card c = createPdfCard(json.getString("title"), json.getString("link"));
				cards.add(c);
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_licitaciones);
		
		NetworkHelper.isNetworkAvailable(getApplicationContext());

		// Registered before the load call, so a result broadcast sent during loading already has a
		// listener.
		registerResultReceiver();

		applyHeaderStyle();
		
		progressDialog = NetworkHelper.createProgressDialog(progressDialog, 
				getTitle().toString(), 
				"Aguarde por favor ...", 
				this);
		progressDialog.show();
		
		// The area code "132" is the same code that appears in the action name the receiver
		// listens for.
		MunicipalApi.loadAreasDeHacienda("132", this.getApplicationContext(), progressDialog);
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
		// Pairs with the registration made in onCreate.
		unregisterReceiver(st_receiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
	    Intent i = null;
		
	    // Menu items open the hub, services, home or search screens; search passes "capa" set to
	    // "todas".
	    switch (item.getItemId()) {
	    case R.id.action_hacer:
	    	i = new Intent(getApplicationContext(), HacerActivity.class);	    	
	    	break;
	    case R.id.action_servicios:
	    	i = new Intent(getApplicationContext(), ServiciosActivity.class);	    	
	    	break;
	    case R.id.action_volver_home: 
			i = new Intent(getApplicationContext(), MainActivity.class);
			break;
	    case R.id.action_search:
	    	i = new Intent(getApplicationContext(), BuscarActivity.class);
	    	i.putExtra("capa", "todas");
			break;
	    default: 
			return super.onOptionsItemSelected(item);
		}
		
		startActivity(i);
		
		return true;
	}

	
}
