/*
 * Lists campaign posts as cards, loaded page by page through MunicipalApi.loadCampaignPosts.
 * onCreate shows a progress dialog, requests page 1 and registers a receiver for the
 * "posts-campanas" broadcast, whose JSON extra showPosts turns into cards appended to the shared
 * cards list. After each page, showPosts requests the next one while currentPage does not exceed
 * the reported page count. A tapped card opens CampanaPrevencionActivity with the whole post JSON
 * plus the extracted fields, and the menu navigates to other sections.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.conectar.NewsCard;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampanasPrevencionActivity extends Activity {
	private ProgressDialog progressDialog;
	/**
	 * Accumulates the cards of all pages received, so each rebuilt adapter still lists the earlier
	 * pages.
	 */
	private ArrayList<Card> cards = new ArrayList<Card>();
	/**
	 * Page number to request next, starting at 1 and raised once per handled response.
	 */
	private Integer currentPage = 1;
	private Integer pageSize = 10;
	private String query;

	private void registerPostsReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("posts-campanas");

		registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * Dismisses the progress dialog for each broadcast, then parses the extra named like the
	 * action. A parse failure is logged and adds no cards.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	progressDialog.dismiss();

	    	if (intent.getAction().equals("posts-campanas")) {
	    		try {
					showPosts(new JSONObject(intent.getExtras().getString("posts-campanas")), query);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    }
	};

	/**
	 * Posts here use the post_title, post_content, ID and custom_fields keys. Their content is
	 * stored unchanged, while the title is stored already shortened.
	 */
	private void showPosts(JSONObject response, String query) {
		CardArrayAdapter cardAdapter = new CardArrayAdapter( getApplicationContext(), cards);	        
        CardListView listView = (CardListView) findViewById(R.id.categoriaCards);
        try {
			Integer pages = response.getInt("pages");
			Integer count = response.getInt("count");        	        	
			
			JSONArray posts = response.getJSONArray("posts");
			for(int i=0; i < count; i++) {
				
				Bundle params = new Bundle();
				
				String imagen = "no tiene imagen";
				JSONObject post = (JSONObject) posts.get(i);
				// Only a top-level thumbnail is used; without one, the sentinel makes createCard
				// fall back to the default drawable.
				if (post.has("thumbnail")) {
					imagen = post.getString("thumbnail");
					imagen = StringUtils.encodeLastPathSegment(imagen);
				}

            	params.putString("imagen", imagen);
            	
            	String titulo = post.getString("post_title");
            	titulo = StringUtils.truncateWords(titulo, 40);
            	
            	String content = post.getString("post_content");
            	// A post without custom_fields.descripcion_evento gets an empty excerpt.
            	String excerpt = post.getJSONObject("custom_fields").optString("descripcion_evento");

            	params.putInt("id", post.getInt("ID"));
            	params.putString("content", content);
            	params.putString("excerpt", excerpt);
            	params.putString("categoria", "Campañas");
            	params.putString("titulo", titulo);

            	Card card = null;
            	// A post whose shortened title is blank gets no card, but it still counts toward
            	// the page.
            	if (!titulo.trim().equals("")) {
	            	card = createCard(post, titulo, params);
	            	// Add Card to a CardListView
	            	cards.add(card);
            	}
			}
			
			// With pages = 2: the first response sets currentPage to 2 and requests page 2, and
			// the second sets it to 3, which is past 2, so requesting stops.
			currentPage++;
			if (currentPage <= pages) {
				MunicipalApi.loadCampaignPosts(getApplicationContext(), pageSize, currentPage, progressDialog);
			}

            // From the second page on, the list state is saved and restored around the adapter
            // swap to keep the scroll position.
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

	private void applyHeaderStyle() {
        Drawable background = getResources().getDrawable(R.drawable.header_hacer_collapsed);
    	background.setAlpha(255);
        getActionBar().setBackgroundDrawable(background);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	/**
	 * The post and params are captured by the click listener, so tapping sends this post's data
	 * rather than any later one.
	 */
	private Card createCard(final JSONObject post, String titulo, final Bundle params) {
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
    	    	Intent i = new Intent(getApplicationContext(), CampanaPrevencionActivity.class);
    	    	// The full post is passed as a JSON string under "nota", alongside the separate
    	    	// extras copied from params.
    	    	i.putExtra("nota", post.toString());
    	    	try {
					i.putExtra("id_nota", post.getString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
    	    	i.putExtras(params);
    			startActivity(i);
    		}
    	});
        return card;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		query = "";

		progressDialog = NetworkHelper.createProgressDialog(progressDialog, getTitle().toString(), 
				"Aguarde por favor ...", this);
		progressDialog.show();
		
		// Page 1 is requested here, before the receiver is registered two lines below.
		MunicipalApi.loadCampaignPosts(getApplicationContext(), pageSize, currentPage, progressDialog);

		registerPostsReceiver();
		
		setContentView(R.layout.activity_campanas_prevencion);

		NetworkHelper.isNetworkAvailable(getApplicationContext());

		((TextView) findViewById(R.id.categoriaTitle)).setText("");

		applyHeaderStyle();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.salud_inn, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Removes the receiver registered in onCreate, so broadcasts stop reaching this destroyed
		// activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_salud:
	    	intent = new Intent(getApplicationContext(), SaludActivity.class);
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
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
