/*
 * Lists veterinary campaign posts as cards, loading them one page at a time. onCreate registers a
 * receiver for the "campanas-mascota" broadcast, shows a progress dialog and requests page 1
 * through MunicipalApi.loadPetCampaigns. Each broadcast carries one JSON page, and showCampanas
 * turns it into cards appended to the shared cards list. It then requests the following page until
 * the reported page count is passed, so the pages are fetched in a chain, one per handled
 * response. Tapping a card opens NoticiaActivity with that post's fields, and the action bar menu
 * moves to other screens.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.conectar.NewsCard;
import com.dordaren.msmconectado.conectar.NoticiaActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampanasAnimales extends Activity {
	private ProgressDialog progressDialog;
	/**
	 * Holds the cards from every page received so far, so each new adapter shows the earlier pages
	 * too.
	 */
	private ArrayList<Card> cards = new ArrayList<Card>();
	/**
	 * Number of the page to request next. It starts at 1 and is raised by one each time a page is
	 * handled.
	 */
	private Integer currentPage = 1;
	private Integer pageSize = 10;

	/**
	 * Must run before any response can arrive, and its counterpart unregisterReceiver in onDestroy
	 * needs this registration to have happened.
	 */
	private void registerCampanasReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("campanas-mascota");

		registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * Closes the progress dialog on every broadcast it gets. It then parses the extra stored under
	 * the same key as the action; a JSONException is only logged, so that page adds no cards.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	progressDialog.dismiss();

	    	if (intent.getAction().equals("campanas-mascota")) {
	    		try {
					showCampanas(new JSONObject(intent.getExtras().getString("campanas-mascota")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    }
	};

	/**
	 * Builds one card per post in the page, then requests the next page if there is one. It
	 * rebuilds the list adapter over the accumulated cards and keeps the scroll position from the
	 * second page on.
	 */
	private void showCampanas(JSONObject response) {
		CardArrayAdapter cardAdapter = new CardArrayAdapter( getApplicationContext(), cards);	        
        CardListView listView = (CardListView) findViewById(R.id.categoriaCards);
        try {
			Integer pages = response.getInt("pages");
			Integer count = response.getInt("count");        	        	
			
			JSONArray posts = response.getJSONArray("posts");
			for(int i=0; i < count; i++) {
				
				Bundle params = new Bundle();
				
				JSONObject post = (JSONObject) posts.get(i);
				
				// The sentinel "no tiene imagen" tells createCard to use the default drawable
				// instead of loading a URL.
				String imagen = "no tiene imagen";
				JSONArray attachments = post.getJSONArray("attachments");
				// A top-level thumbnail wins. Otherwise only the last attachment is checked, and
				// it is used only when its mime_type contains "image" and its images field is an
				// object with a thumbnail URL.
				if (post.has("thumbnail")) {
					imagen = StringUtils.encodeLastPathSegment(post.getString("thumbnail"));
				} else if (attachments.length() != 0) {
					JSONObject attachment = (JSONObject) attachments.get(attachments.length() - 1);
					if (attachment.getString("mime_type").contains("image")) {
						if (attachment.get("images") instanceof JSONObject) {
							imagen = attachment.getJSONObject("images").getJSONObject("thumbnail").getString("url");
							imagen = StringUtils.encodeLastPathSegment(imagen);
						} else {
							imagen = "no tiene imagen";
						}
					}
				}
            	params.putString("imagen", imagen);
            	
            	String titulo = post.getString("title");
            	// Only this shortened title is shown on the card; the "titulo" extra below is
            	// built from the full title.
            	titulo = StringUtils.truncateWords(titulo, 40);
            	
            	String content = post.getString("content");
            	String excerpt = post.getString("excerpt");

            	params.putInt("id", post.getInt("id"));
            	params.putString("content", StringUtils.stripHtml(content));
            	params.putString("excerpt", StringUtils.stripHtml(excerpt));
            	params.putString("categoria", StringUtils.stripHtml("Campa&ntilde;as veterinarias"));
            	params.putString("titulo", StringUtils.stripHtml(post.getString("title")));

            	Card card = null;
            	// Posts whose shortened title is blank get no card but still take part in the
            	// paging.
            	if (!titulo.trim().equals("")) {
	            	card = createCard(titulo, params);
	
	            	// Add Card to a CardListView
	            	cards.add(card);
            	}
			}
			
			// Example with pages = 3: the first response moves currentPage to 2 and requests page
			// 2, the second moves it to 3 and requests page 3, and the third moves it to 4, so no
			// further request is made.
			currentPage++;
			if (currentPage <= pages) {
				MunicipalApi.loadPetCampaigns(getApplicationContext(), pageSize, currentPage, progressDialog);
			}

            // From the second page on, the list's saved state is restored after the new adapter is
            // set, so the user stays at the same scroll position instead of jumping to the top.
            if (currentPage > 2) {
	            Parcelable state = listView.onSaveInstanceState();
	            listView.setAdapter(cardAdapter);
				listView.onRestoreInstanceState(state);
            } else {
	            listView.setAdapter(cardAdapter);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void applyHeaderStyle() {
        // The collapsed header drawable is made fully opaque (255 is the top of the alpha range)
        // before it becomes the action bar background.
        Drawable background = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        if (background != null) {
        	background.setAlpha(255);
            getActionBar().setBackgroundDrawable(background);
            getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
        }
	}

	/**
	 * The card's subtitle is the shortened plain-text excerpt. The Bundle is captured by the click
	 * listener, so the same extras are passed to NoticiaActivity.
	 */
	private Card createCard(String titulo, final Bundle params) {
        String bajada = params.getString("excerpt");
        bajada = StringUtils.truncateWords(bajada, 40);

        Card card = new NewsCard(this, titulo, bajada);

        String imagen = params.getString("imagen");
        
        // Image shown on the card
        CardThumbnail header = new CardThumbnail(this);
        if (!imagen.equals("no tiene imagen")) {
        	header.setUrlResource(imagen);
        } else {
			header.setDrawableResource(R.drawable.por_defecto);
		}
        
        card.addCardThumbnail(header);
        
        card.setOnClickListener(new Card.OnCardClickListener() {
    		@Override
    		public void onClick(Card clickedCard, View view) {
    	    	Intent i = new Intent(getApplicationContext(), NoticiaActivity.class);
    	    	i.putExtras(params);
    			startActivity(i);
    		}
    	});
        return card;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receiver is registered before page 1 is requested, and progressDialog exists before
		// the request, because onReceive dismisses it.
		registerCampanasReceiver();

		progressDialog = NetworkHelper.createProgressDialog(progressDialog, getTitle().toString(), 
				"Aguarde por favor ...", this);
		progressDialog.show();
		
		MunicipalApi.loadPetCampaigns(getApplicationContext(), pageSize, currentPage, progressDialog);

		setContentView(R.layout.activity_campanas_animales);

		NetworkHelper.isNetworkAvailable(getApplicationContext());

		applyHeaderStyle();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.animales_inn, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_animales:
			intent = new Intent(getApplicationContext(), AnimalesPerdidosActivity.class);
			startActivity(intent);
			return true;
		case R.id.action_hacer:
			intent = new Intent(getApplicationContext(), HacerActivity.class);
			startActivity(intent);
			return true;
		case R.id.action_search:
	    	intent = new Intent(getApplicationContext(), BuscarActivity.class);
	    	intent.putExtra("capa", "todas");
	    	startActivity(intent);
	    	return true;
		case R.id.action_volver_home:
	    	intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			return true;
		// Clears the stored "user" in the "wordpressLogin" preferences, closes this screen and
		// still passes the item to the superclass.
		case 99:
			SharedPreferences settings = getSharedPreferences("wordpressLogin", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("user", "");
			editor.apply();
			
			this.finish();
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
