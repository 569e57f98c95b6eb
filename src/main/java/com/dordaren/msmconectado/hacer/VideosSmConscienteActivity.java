/*
 * Lists videos as cards that open in the YouTube app. onCreate registers a receiver, shows a
 * progress dialog and asks MunicipalApi to load the videos. The receiver dismisses the dialog and,
 * for the "videos-sm-consciente-ok" action, passes the JSON string to showVideos. showVideos keeps
 * only posts whose content mentions a YouTube link and turns each one into a VideoSmCard with a
 * thumbnail and a click handler. receiverRegistered guards the unregister in onDestroy.
 */
package com.dordaren.msmconectado.hacer;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.model.VideoPost;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosSmConscienteActivity extends Activity {

	private ProgressDialog progressDialog;
	private boolean receiverRegistered = false;

	/**
	 * Broadcast receiver para los videos de SM Consciente.
	 */
	private BroadcastReceiver videosReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog is dismissed before the action is checked, for any broadcast this
			// receiver gets.
			progressDialog.dismiss();

			if (intent.getAction().equals("videos-sm-consciente-ok")) {

				String videosString = intent.getExtras().getString(intent.getAction());
				showVideos(videosString);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NetworkHelper.isNetworkAvailable(getApplicationContext());

		setContentView(R.layout.activity_videos_sm_consciente);

		// Registered before the request starts, so the reply is already being listened for.
		registerVideosReceiver();

		setupActionBar();

		// The returned dialog is stored so the receiver can dismiss it; the same dialog is also
		// passed to the loader.
		progressDialog = NetworkHelper.createProgressDialog(progressDialog,
				getTitle().toString(), "Aguarde por favor ...", this);
		progressDialog.show();
		
		MunicipalApi.loadSmConscienteVideos(
				getApplicationContext(), progressDialog);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only if registration actually ran.
		if (receiverRegistered) {
			unregisterReceiver(videosReceiver);
		}
	}

	@SuppressWarnings("deprecation")
	private void setupActionBar() {
		Drawable headerDrawable = getResources().getDrawable(
				R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);

		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	private void registerVideosReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("videos-sm-consciente-ok");
		// From API 33, runtime receivers must declare export; this one accepts only broadcasts
		// from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(videosReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(videosReceiver, filter);
		}

		receiverRegistered = true;
	}

	/**
	 * Crea una card de video que al tocarla abre el video en YouTube.
	 *
	 * @param titulo título de la card.
	 * @param imagenMini imagen miniatura.
	 * @param videoId id del video de YouTube.
	 * @param subtitulo subtítulo.
	 * @return card.
	 */
	private Card createVideoCard(String titulo, String imagenMini, final String videoId, String subtitulo) {
		// Create a Card
		Card card = new VideoSmCard(this, titulo, subtitulo);

		// Create the thumbnail
		CardThumbnail thumbnail = new CardThumbnail(this);

		// Set the thumbnail
		thumbnail.setUrlResource(imagenMini);

		// Add thumbnail to card
		card.addCardThumbnail(thumbnail);

		// A tap sends ACTION_VIEW with a vnd.youtube URI built from the captured video id, which
		// the YouTube app handles.
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Uri uri = Uri.parse("vnd.youtube://" + videoId);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		return card;
	}

	private void showVideos(String videos) {
		ArrayList<Card> cards = new ArrayList<Card>();

		// The adapter is built over the still-empty list and attached first. Cards are then
		// appended to the same list object that was handed to the adapter.
		CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(getApplicationContext(), cards);

		CardListView mListView = (CardListView) findViewById(R.id.videosCards);
		// If the layout has no such view, cards are still built but nothing displays them.
		if (mListView != null) {
			mListView.setAdapter(mCardArrayAdapter);
		}

		JSONObject json;
		try {
			json = new JSONObject(videos);
			JSONArray postArray = json.getJSONArray("posts");
			for(int i=0;i<postArray.length();i++) {
				// Each entry is cast to JSONObject; a non-object entry would throw
				// ClassCastException.
				JSONObject videosJson = (JSONObject) postArray.get(i);

				// Only posts whose content contains "youtu" are kept, which matches both
				// youtube.com and youtu.be links. Other posts are skipped silently.
				if(videosJson.getString("content").contains("youtu")) {
					VideoPost video = new VideoPost(videosJson);

					// The post's title, thumbnail URL, video id and short excerpt become the
					// card's title, image, tap target and subtitle.
					Card card = createVideoCard(video.getTitle(), video.getThumbnailUrl(), video.getVideoId(), video.getShortExcerpt());

					cards.add(card);
				}
			}
		} catch (JSONException e) {
			// A parse error ends the loop, and the cards added so far remain in the list.
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.smconsciente_inn, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item sets an intent and breaks to the single startActivity call. Unhandled
		// items return the superclass result before any intent is used.
		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.action_smconsciente:
			intent = new Intent(getApplicationContext(), SMConscienteActivity.class);
			break;
		case R.id.action_search:
			intent = new Intent(getApplicationContext(), BuscarActivity.class);
			intent.putExtra("capa", "todas");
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
