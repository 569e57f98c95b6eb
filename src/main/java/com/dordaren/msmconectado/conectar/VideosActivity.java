/*
 * Shows a paged feed of videos. onCreate registers a receiver for the videos-conectar action,
 * shows a progress dialog and asks MunicipalApi for the first page. Each broadcast carries one
 * JSON page as a string extra. loadVideos turns its posts into cards, putting the first post of
 * page 1 into a standalone featured CardView and appending the rest to the videos list. It then
 * advances page and requests the next page until pages is reached, so all pages load one after
 * another without user action. The receiver is unregistered in onDestroy.
 */
package com.dordaren.msmconectado.conectar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;
import it.gmariotti.cardslib.library.view.CardView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosActivity extends Activity {

	private ProgressDialog progressDialog;
	/**
	 * Kept across pages: each loadVideos call builds a new adapter over this same list, so earlier
	 * cards stay.
	 */
	private ArrayList<Card> videos = new ArrayList<Card>();
	/**
	 * The next page to request, starting at 1 and incremented after each page is processed.
	 */
	private Integer page = 1;
	private Integer pageSize = 5;
	
	private void listenForVideos() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("videos-conectar");
		// On API 33 and later, receivers registered at runtime need an export flag, and
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	 private BroadcastReceiver receiver = new BroadcastReceiver() {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	    	 // Dismissed on every broadcast, before the action is checked. Later page requests
	    	 // pass this same dialog to MunicipalApi.
	    	 progressDialog.dismiss();
	    	 if(intent.getAction().equals("videos-conectar")){
				try {
					// A malformed payload is only logged, so the list keeps what was already
					// loaded and no further page is requested.
					loadVideos(new JSONObject(intent.getExtras().getString("videos-conectar")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	 }
	     }
	};
	
	private void loadVideos(JSONObject data){
		/*CARDS*/
		CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(getApplicationContext(), videos);
		CardListView listView = (CardListView) this.findViewById(R.id.videosCards);
        if (listView!=null) {
            listView.setAdapter(mCardArrayAdapter);
        }  
        
        ViewGroup.LayoutParams params;
        	
	        
		try {
			Integer pages = data.getInt("pages");
			JSONArray array = data.getJSONArray("posts");
			Integer size = array.length();
			for (int i = 0; i < size; i++){
				Bundle bundle = new Bundle();
				JSONObject post = (JSONObject)array.get(i);
				String title = post.getString("title");
				String excerpt = post.getString("excerpt");
				// Only the first link in link_del_video_en_home is used.
				String videoLink = post.getJSONObject("custom_fields").getJSONArray("link_del_video_en_home").getString(0);
				String video = "";
				// The video id is the text after v= for youtube.com links and after be/ for other
				// links. For example, a link ending in watch?v=abc123 yields abc123.
				if(videoLink.contains("youtube.com"))
					video = videoLink.split("v=")[1];
				else
					video = videoLink.split("be/")[1];
				
				bundle.putString("excerpt", excerpt);
				bundle.putString("video", video);
				bundle.putString("titulo", title);
				
				String imagen = "";
				
				JSONArray attachments = post.getJSONArray("attachments");
				// A thumbnail URL is taken only when the first attachment is a JPEG whose images
				// value is an object. Otherwise the marker string no tiene imagen is stored, and
				// the card code maps it to the por_defecto drawable.
				if(attachments.length() > 0 && ((JSONObject)attachments.get(0)).getString("mime_type").equals("image/jpeg") && ((JSONObject)attachments.get(0)).get("images") instanceof JSONObject){
					imagen = ((JSONObject)attachments.get(0)).getJSONObject("images")
							.getJSONObject("thumbnail").getString("url");

				}
				else{
					imagen = "no tiene imagen";
				}
				
				bundle.putString("imagen", imagen);

				// Only the first post of the first page becomes the featured card. Every other
				// post is added to the list.
				if(i== 0 && page == 1){
		        	// The featured excerpt is truncated with a limit of 80, where list cards use
		        	// 30.
		        	excerpt = StringUtils.truncateWords(excerpt, 80);

					Card card = new FeaturedVideoCard(this, title, excerpt);
					
			        CardThumbnail thumbnail = new CardThumbnail(this);
			        if(!imagen.equals("no tiene imagen"))
				        thumbnail.setUrlResource(imagen);
			        else
			        	thumbnail.setDrawableResource(R.drawable.por_defecto);
		
					card.addCardThumbnail(thumbnail);
			        
					card.setOnClickListener(new Card.OnCardClickListener() {

						@Override
						public void onClick(Card card, View view) {
							// The listener captures this post's bundle, so each card opens its own
							// video id through the vnd.youtube scheme.
							String video = bundle.getString("video");
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + video));
							startActivity(intent);
						}
							        
			        });
			        
					// The featured card goes into the separate videosCards2 view, not into the
					// list adapter.
					CardView cardView = (CardView) findViewById(R.id.videosCards2);

	                cardView.setCard(card);				
	                
				} else {					
					videos.add(createVideoCard(bundle));
					// The list's height grows by 220 pixels for each added card, so four list
					// cards from page 1 add 880. This step needs listView to be non-null, unlike
					// the adapter step above.
					params = listView.getLayoutParams();
					params.height += 220;	
					listView.setLayoutParams(params);
				}
				
			}
			
			// After this, page is one past the page just processed. With pages = 3, pages 2 and 3
			// are requested in turn; after the third page, page becomes 4 and no request is made.
			page++;
			if(page <= pages)
				MunicipalApi.loadVideos(getApplicationContext(), pageSize, this.page, progressDialog);

		} catch (JSONException e) {
		}	
	}	
	
	private void styleActionBar() {
		Drawable dwActionBar = getResources().getDrawable(R.drawable.header_conectar_collapsed);
		dwActionBar.setAlpha(255);

		getActionBar().setBackgroundDrawable(dwActionBar);
		getActionBar().setIcon(
				getResources().getDrawable(R.drawable.ic_conectar));
	}

	/**
	 * Builds a list card from the bundle filled in loadVideos. It truncates the excerpt with a
	 * limit of 30 and the title with 40, and uses the stored thumbnail URL or the default
	 * drawable.
	 */
	private Card createVideoCard(Bundle bundle) {
		String excerpt = bundle.getString("excerpt");
		excerpt = StringUtils.truncateWords(excerpt, 30);
		String title = bundle.getString("titulo");
		title = StringUtils.truncateWords(title, 40);

		Card card = new VideoCard(this, title, excerpt);
		String imagen = bundle.getString("imagen");
		
        CardThumbnail thumbnail = new CardThumbnail(this);
        if(!imagen.equals("no tiene imagen"))
	        thumbnail.setUrlResource(imagen);
        else
        	thumbnail.setDrawableResource(R.drawable.por_defecto);

		card.addCardThumbnail(thumbnail);
        
		card.setOnClickListener(new Card.OnCardClickListener() {

			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + bundle.getString("video")));
				startActivity(intent);
			}
			        
        });
		return card;

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videos);
		
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		// Registered before the first request so the receiver is in place when the first page's
		// broadcast arrives.
		listenForVideos();
		// Created before the first request, because the receiver dismisses it on each broadcast.
		progressDialog = NetworkHelper.createProgressDialog(progressDialog, getTitle().toString(), "Aguarde por favor ...", this);
		progressDialog.show();

		MunicipalApi.loadVideos(getApplicationContext(), pageSize, page, progressDialog);
		styleActionBar();	
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.conectar_inn, menu);
		return true;
	}
	 @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Pairs with the registration in onCreate.
	        unregisterReceiver(receiver);
	    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent = null;
		// Each handled item starts another activity, and search passes capa=todas. Any other id
		// falls through to the superclass.
		switch (id) {
		case R.id.action_search:
			intent = new Intent(getApplicationContext(), BuscarActivity.class);
			intent.putExtra("capa", "todas");
			break;
		case R.id.action_volver_home:
			intent = new Intent(getApplicationContext(), MainActivity.class);
			break;
		case R.id.action_conectar:
			intent = new Intent(getApplicationContext(), ConectarActivity.class);			
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}
}
