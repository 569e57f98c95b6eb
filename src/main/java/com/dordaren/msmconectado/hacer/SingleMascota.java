/*
 * Shows the details of one lost or found pet and lets the user share it, locate it on the map, or
 * file a found or recovered request. The caller must set the static petData and imageUrl before
 * starting the activity. onCreate then loads the image, fills text views by name from petData and
 * wires the buttons. The Facebook, Twitter and Plus share actions all use the pet's "url" field
 * through getShareUrl. The found request needs a user name stored in the "wordpressLogin"
 * preferences; without one, the login screen opens instead.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.plus.PlusShare;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class SingleMascota extends Activity {
	/**
	 * Static, so every instance shares it; it holds the pet's fields (title, id, tipo, url,
	 * content, custom_fields) and must be set before this activity is created.
	 */
	public static JSONObject petData;
	/**
	 * Address of the header image, also set by the caller before the activity starts.
	 */
	public static String imageUrl;

	private void shareOnFacebook() {

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, getShareUrl());
		boolean facebookAppFound = false;
		// Tries the Facebook app first: the plain-text send intent is pinned to the first handler
		// whose package starts with com.facebook.katana.
		List<ResolveInfo> matches = this.getPackageManager().queryIntentActivities(shareIntent, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
				shareIntent.setPackage(info.activityInfo.packageName);
				facebookAppFound = true;
				break;
			}
		}
		// When no such app is found, the web sharer page opens with the share URL as its u
		// parameter.
		if (!facebookAppFound) {
			String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + getShareUrl();
			shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));

		}
		this.startActivity(shareIntent);
	}

	private void shareViaChooser() {
		// Builds a text/plain share intent through the Plus share builder, with the pet URL as its
		// content.
		PlusShare.Builder builder = new PlusShare.Builder(this);
		builder.setType("text/plain");
		Uri uri = Uri.parse(getShareUrl());
		builder.setContentUrl(uri);
		this.startActivityForResult(builder.getIntent(), 0);
	}

	private void shareOnTwitter() {
		String tweetUrl = String.format("https://twitter.com/intent/tweet?url=%s", Uri.parse(getShareUrl()));
		Intent twitterintent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
		// The tweet page opens in the browser unless a handler's package starts with com.twitter;
		// the loop does not stop at a match, so the last matching package found is used.
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(twitterintent, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
				twitterintent.setPackage(info.activityInfo.packageName);
			}
		}
		this.startActivity(twitterintent);
	}

	private String getShareUrl() {
		// Returns an empty string when petData has no "url" field, so the share links then carry
		// no address.
		String url = "";
		try {
			url = petData.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}

	private void submitFoundRequest() {
		SharedPreferences sp = getSharedPreferences("wordpressLogin", MODE_PRIVATE);

		String user =  sp.getString("user", "");

		// An empty or absent stored user means a guest, who is sent to the login screen first.
		if (user.equals("")) { // Invitado

			openLogin();
		} else {
			try {
				MunicipalApi.recoverPet(getApplicationContext(), sp.getString("user", ""), petData.getString("id"));
				String msg = "";
				// Type "perdidas" means the user found someone else's animal, and any other type
				// means they found their own; this picks the message.
				if (petData.getString("tipo").equals("perdidas")) {
					msg = "¡Que felicidad! Nos alegramos de que hayas encontrado un animal perdido. Nos pondremos en contacto para coordinar el encuentro.";

				} else {
					msg = "¡Que felicidad! Nos alegramos de que hayas encontrado a tu mascota. Nos pondremos en contacto para coordinar el encuentro.";
				}

				final ProgressDialog progress = new ProgressDialog(this);

				showSendingDialog(progress);

				final String finalMsg = msg;
				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						showConfirmation(progress, finalMsg);
					}
				}, 2000);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void openLogin() {
		Intent inLogin = new Intent(getApplicationContext(), LoginActivity.class);
		// Passes this class's canonical name in the "from" extra.
		inLogin.putExtra("from", getClass().getCanonicalName());
		startActivity(inLogin);
	}

	/**
	 * Looks up the view id from its resource name at runtime, so the layout must contain a
	 * TextView with each name that onCreate passes.
	 */
	private void setTextById(String id, String text) {
		((TextView) findViewById(getResources().getIdentifier(id, "id", getPackageName()))).setText(text);
	}

	private void applyHeaderStyle() {
		Drawable headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}
	private void showConfirmation(final ProgressDialog progress, String message) {

		progress.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("SOLICITUD RECIBIDA!");
		builder.setMessage(message)
				.setCancelable(false)

				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}
	private void showSendingDialog(final ProgressDialog progress ) {
		progress.setTitle("Enviando solicitud");
		progress.setMessage("Envío de solicitud en progreso . . .");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setCancelable(false);
		// Indeterminate, so the horizontal bar shows no real progress while the delay runs.
		progress.setIndeterminate(true);
		progress.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_mascota);

		ImageView imageView = (ImageView) findViewById(R.id.imagenCabecera);

		if (!ImageLoader.getInstance().isInited()) {
			//Create imageLoaderConfiguration

			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
					getApplicationContext());
			config.threadPriority(Thread.MAX_PRIORITY);
			config.denyCacheImageMultipleSizesInMemory();
			config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
			config.diskCacheSize(100 * 1024 * 1024);
			config.tasksProcessingOrder(QueueProcessingType.LIFO);
			ImageLoaderConfiguration imageConfig = config.build();
			ImageLoader.getInstance().init(imageConfig);
		}
		// Loads imageUrl into the header image; the loader gets the 100 MB disk cache set above
		// only if no other screen initialized it first.
		ImageLoader.getInstance().displayImage(imageUrl, imageView);
		
		// Breed, sex, size, age and eyes may be missing and then show empty. Any other missing field
		// throws and skips everything after it in this block, including the header style and all
		// button listeners.
		try {
			this.setTitle(petData.getString("title"));
			setTextById("tituloLugar", petData.getString("title"));
			setTextById("compart_tit", "Compartí a " + petData.getString("title") + " en las redes sociales:");
			// Removes the city and country suffix, e.g. "Calle 1 123, Buenos Aires, Argentina"
			// becomes "Calle 1 123".
			setTextById("direccion", petData.getJSONObject("custom_fields").getJSONObject("ubicacion").getString("address").replace(", Buenos Aires, Argentina",""));
			setTextById("fecha", petData.getJSONObject("custom_fields").getString("perdida"));
			setTextById("especie", petData.getJSONObject("custom_fields").getString("especie"));
			// The breed key is built from the species in lower case plus "s": species "Perro"
			// reads the key "raza_perros".
			setTextById("raza", petData.getJSONObject("custom_fields").optString("raza_"+petData.getJSONObject("custom_fields").getString("especie").toLowerCase() + "s"));
			setTextById("sexo", petData.getJSONObject("custom_fields").optString("sexo"));
			setTextById("color", petData.getJSONObject("custom_fields").getString("color"));
			setTextById("tamano", petData.getJSONObject("custom_fields").optString("tamaño"));
			setTextById("edad", petData.getJSONObject("custom_fields").optString("edad"));
			setTextById("ojos", petData.getJSONObject("custom_fields").optString("ojos"));
			setTextById("perdida", petData.getJSONObject("custom_fields").getString("perdida"));
			setTextById("descripcion", petData.getString("content"));

			applyHeaderStyle();

			Button btnMapa = (Button) findViewById(R.id.btn_mapa);
			Button btnRec = (Button) findViewById(R.id.btn_rec);
			btnMapa.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the search map for all layers, with the pet's id as the "id" extra.
					Intent intent = new Intent(getApplicationContext(), BuscarActivity.class);
					intent.putExtra("capa","todas");
					try {
						intent.putExtra("id", petData.getString("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(intent);
				}
			});

			// Type "perdidas" labels the button "Lo Encontré!" and any other type "Recuperarlo!";
			// both lead to submitFoundRequest.
			btnRec.setText(petData.getString("tipo").equals("perdidas") ? "Lo Encontré!" : "Recuperarlo!");
			btnRec.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					submitFoundRequest();
				}
			});
			

			// ********************  social networks ********************
			ImageButton facebook = (ImageButton) findViewById(R.id.facebook);
			ImageButton twitter = (ImageButton) findViewById(R.id.twitter);
			ImageButton google = (ImageButton) findViewById(R.id.google);

			facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareOnFacebook();
				}
			});

			twitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareOnTwitter();
				}
			});

			google.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareViaChooser();
				}
			});


			// ********************  end social networks ********************
			



		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_single_mascota, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
