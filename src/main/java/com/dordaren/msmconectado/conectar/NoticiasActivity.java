/*
 * Shows a card list of news posts fetched from the municipal API. onCreate shows a progress
 * dialog, starts the request through MunicipalApi.loadConnectPosts and registers one receiver for
 * the "categorias-conectar" and "categorias-posts-conectar" broadcasts. Either broadcast dismisses
 * the dialog, and only the posts one carries a JSON array, which loadPosts parses. Each kept post
 * becomes a card from buildCard. A tap on the card's content or thumbnail opens NoticiaActivity
 * with that post's bundle, and its header button opens CategoriaActivity for the post's category.
 */
package com.dordaren.msmconectado.conectar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticiasActivity extends Activity{

	/**
	 * Backing list for the card adapter; loadPosts only appends to it, so a second posts broadcast
	 * adds its cards after those already present.
	 */
	private ArrayList<Card> cards = new ArrayList<Card>();
	private BroadcastReceiver postsReceiver;
	private ProgressDialog pd;
	/**
	 * Set by registerReceivers; onDestroy checks it before calling super.onDestroy.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Kept in a field so onBackPressed can change the alpha of the same drawable that
	 * setupActionBar gave the action bar at full alpha.
	 */
	Drawable headerDrawable;
	

	/**
	 * Starts the detail screen with the bundle loadPosts built for the card, holding keys such as
	 * id, titulo, content, excerpt and imagen.
	 */
	private void openNoticia(Bundle bundle) {
	  Intent intent = new Intent(getApplicationContext(), NoticiaActivity.class);
	  intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Both actions go to the same receiver, which checks the action itself to decide whether to
	 * parse anything.
	 */
	private void registerReceivers () {
		IntentFilter filter = new IntentFilter();
		filter.addAction("categorias-conectar");
		filter.addAction("categorias-posts-conectar");
		
		registerReceiver(postsReceiver, filter);
	  receiverRegistered = true;
		
	}
	
	@SuppressWarnings("deprecation")
	private void loadPosts (String data) {
		
		// The adapter wraps the cards field itself, so the cards the loop below adds are the ones
		// it lists.
		CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(getApplicationContext(), cards);
		
      CardListView listView = (CardListView) findViewById(R.id.noticiasCard);
      if (listView != null) {
          listView.setAdapter(mCardArrayAdapter);
      }
				
		try {
			JSONArray posts = new JSONArray(data);
			
	    for (int i = 0; i < posts.length(); i++) {
				Bundle extras = new Bundle();
	      JSONObject post = (JSONObject) posts.get(i);
	      // post_type serves as the slug passed on to CategoriaActivity and also decides which
	      // posts are skipped.
	      String slugPost = post.getString("post_type");
	    	
	      JSONArray thumbnails = post.getJSONArray("thumbnail");
				// Sentinel meaning no image; buildCard compares against this exact text to use the
				// default drawable instead of a URL.
				String imagen = "no tiene imagen";
				if (thumbnails.length() != 0) {
		      // Only the first thumbnail is used, with its last path segment encoded by
		      // StringUtils.
		      imagen = StringUtils.encodeLastPathSegment(thumbnails.get(0).toString());
				}
				extras.putString("imagen", imagen);
	    	
				extras.putInt("id", post.getInt("ID"));
				extras.putString("content", post.getString("post_content"));

			  // A missing excerpt arrives as the text "null" and becomes an empty string. Given
			  // post_excerpt "null", excerpt is "", and buildCard then shows the title cut to 45
			  // words as the card body.
			  String excerpt = (!(post.getString("post_excerpt").equals("null"))) ? post.getString("post_excerpt") : "";
				
				
				extras.putString("excerpt", excerpt);
				
				extras.putString("categoria", post.getString("categoria"));

				extras.putString("slug", slugPost);
				extras.putString("titulo", post.getString("post_title"));
				
				
				// Posts of type cursos-y-talleres or eventos are still parsed but get no card.
				if ((!slugPost.equals("cursos-y-talleres")) &&
					  (!slugPost.equals("eventos")))
				{
	  			cards.add(buildCard(post.getString("categoria"), extras));
				}
			}
		} catch (JSONException e) {
			// A malformed post ends the loop; cards built before it stay in the list.
			e.printStackTrace();
		}
	}
	
	
	private void setupActionBar() {
		headerDrawable = getResources().getDrawable(R.drawable.header_conectar_collapsed);
		headerDrawable.setAlpha(255);
		
	  getActionBar().setBackgroundDrawable(headerDrawable);
	  getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_conectar));	
	}

	/**
	 * The title is cut to 35 words and the body to 45, with the title used when the excerpt is
	 * blank or whitespace.
	 */
	private Card buildCard(final String category, final Bundle extras) {

		String excerpt = StringUtils.truncateWords(extras.getString("excerpt"), 45);

	  if (excerpt.trim().equals("")) {
	    excerpt = StringUtils.truncateWords(extras.getString("titulo"), 45);
	  }

		Card card = new NewsCard(this, StringUtils.truncateWords(extras.getString("titulo"), 35), excerpt);

		// Card Header
		CardHeader header = new CardHeader(this);
		header.setTitle(StringUtils.capitalizeWords(category));
		header.setOtherButtonVisible(true);
		header.setOtherButtonDrawable(R.drawable.btn_vermas);
		header.setOtherButtonClickListener(new CardHeader.OnClickCardHeaderOtherButtonListener() {
			@Override
			public void onButtonItemClick(Card card, View view) {
				Bundle bundle = new Bundle();
				
				bundle.putString("Categoria", category);
				
				String slugPost = extras.getString("slug");
				bundle.putString("slug", slugPost);
				
				Intent intent = new Intent(getApplicationContext(), CategoriaActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}
		});
			
		
		card.addCardHeader(header);

		CardThumbnail cardThumbnail = new CardThumbnail(this);

		// Compares against the sentinel set in loadPosts; MunicipalApi.normalizeUrl turns the
		// stored value into the URL the thumbnail loads.
		if (!extras.getString("imagen").equals("no tiene imagen")) {
			String imageSource = MunicipalApi.normalizeUrl(extras.getString("imagen"));

			Log.v("DEBUG", ": " + imageSource);
			cardThumbnail.setUrlResource(imageSource);
		} else {
			cardThumbnail.setDrawableResource(R.drawable.por_defecto);
		}
		
		card.addCardThumbnail(cardThumbnail);
		
	    // Content and thumbnail taps both open the same post with the extras captured for this
	    // card.
	    card.addPartialOnClickListener(Card.CLICK_LISTENER_CONTENT_VIEW, new Card.OnCardClickListener() {
	      
	    	@Override
	    	public void onClick(Card card, View view) {
	    		openNoticia(extras);
	    	}
	    });
		

	    card.addPartialOnClickListener(Card.CLICK_LISTENER_THUMBNAIL_VIEW, new Card.OnCardClickListener() {
	      
	      @Override
	      public void onClick(Card card, View view) {
	    		openNoticia(extras);
	      }
	    });
    

		return card;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		headerDrawable.setAlpha(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	// postsReceiver dismisses this dialog when either registered broadcast arrives.
  	pd = NetworkHelper.createProgressDialog(pd, getTitle().toString(), "Aguarde por favor ...", this);
    pd.show();
    
    MunicipalApi.loadConnectPosts(getApplicationContext(), pd);
  		
  	postsReceiver = new BroadcastReceiver() {
  		@Override
  	  public void onReceive(Context context, Intent intent) {
  			pd.dismiss();
  	    if (intent.getAction().equals("categorias-posts-conectar")) {
  	      loadPosts (intent.getExtras().getString("categorias-posts-conectar"));    
  	    }
  	  }
  	};

  	
  	registerReceivers();
    // Provides the noticiasCard view; loadPosts looks it up and binds no adapter if it is missing.
    setContentView(R.layout.activity_noticias);	
  	NetworkHelper.isNetworkAvailable(getApplicationContext());
	  setupActionBar();
  }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
  	super.onCreateOptionsMenu(menu);
	  // Inflate the menu; this adds items to the action bar if it is present.
	  getMenuInflater().inflate(R.menu.conectar_inn, menu);
	  return true;
	}
	
	@Override
	protected void onDestroy() {
		// unregisterReceiver needs the receiver that onCreate registered.
		unregisterReceiver(postsReceiver);
		if (receiverRegistered) {
			super.onDestroy();
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    
    // Search opens BuscarActivity with capa set to todas; unknown items go to the superclass
    // without starting anything.
    switch (item.getItemId()) {
      case R.id.action_conectar:
      	intent = new Intent(getApplicationContext(), ConectarActivity.class);
        break;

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
	
}
