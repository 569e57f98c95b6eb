/*
 * Shows one entertainment place whose id arrives in the "id_lugar" extra. onCreate styles the
 * action bar, sets up the shared ImageLoader once and asks MunicipalApi for the place, whose
 * answer arrives as a "lugar-entretenimiento" broadcast. placeReceiver, registered only between
 * onResume and onPause, parses the "post" object into placeJson, fills title, HTML body, header
 * image and contact fields, then wires the map, phone and mail buttons. The buttons read placeJson
 * when tapped.
 */
package com.dordaren.msmconectado.descubrir;

import android.app.Activity;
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
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.PhoneDialer;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Esta clase muestra la informacion de un lugar de entretenimiento determinado
 */

public class EntretenimientoActivity extends Activity {

	/**
	 * Datos del lugar recibidos por broadcast
	 */
	private JSONObject placeJson;
	/**
	 * Read from the starting intent in onCreate and passed both to the place request and, as "id",
	 * to the map search.
	 */
	private String placeId;

	/**
	 * Runs on the main thread, so it can touch the views directly. setupButtons sits outside the
	 * try, so the buttons are wired even when parsing fails part-way.
	 */
	private BroadcastReceiver placeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("lugar-entretenimiento")) {
				try {
					//setear datos del lugar
					placeJson = new JSONObject(intent.getExtras().getString("lugar-entretenimiento")).getJSONObject("post");

					ImageView headerImage = (ImageView) findViewById(R.id.imagenCabecera);

					showPlaceTitle();

					WebView content = (WebView) findViewById(R.id.content);

					// The body is wrapped in a div and loaded with no base URL, so relative links
					// in it do not resolve against a site.
					content.loadDataWithBaseURL(null, "<div>" + placeJson.getString("content") + "</div>", "text/html; charset=utf-8", "utf-8", null);

					// The header image loads only when "foto_thumb" exists and is not empty;
					// otherwise the layout's own image stays.
					if (placeJson.getJSONObject("custom_fields").has("foto_thumb")) {
						if (!placeJson.getJSONObject("custom_fields").getString("foto_thumb").equals("")) {
							ImageLoader.getInstance().displayImage(placeJson.getJSONObject("custom_fields").getString("foto_thumb"), headerImage);
						}
					}
					//mostrar datos de comunicacion
					fillContactInfo();

				} catch (JSONException e) {
					e.printStackTrace();
				}
				//aplicar estilos de botones
				setupButtons();
			}
		}
	};

	//carga datos de la informacion de contacto
	private void fillContactInfo() {

		// All fields share one try block, so a missing array stops the fields after it from being
		// filled. Each field shows only the first element of its array.
		TextView dir = (TextView) findViewById(R.id.direccion);
		TextView tel = (TextView) findViewById(R.id.telefono);
		TextView web = (TextView) findViewById(R.id.web);
		TextView delivery = (TextView) findViewById(R.id.delivery);
		TextView park = (TextView) findViewById(R.id.estacionamiento);

		try {
			dir.setText(placeJson.getJSONObject("custom_fields").getJSONArray("domicilio_entre").getString(0));
			tel.setText(placeJson.getJSONObject("custom_fields").getJSONArray("telefono_comercial_entre").getString(0));
			web.setText(placeJson.getJSONObject("custom_fields").getJSONArray("pagina_web_entre").getString(0));
			// Delivery and parking values are trimmed and uppercased, for example " si " becomes
			// "SI".
			delivery.setText(placeJson.getJSONObject("custom_fields").getJSONArray("sistema_de_reparto_entre").getString(0).trim().toUpperCase());
			park.setText(placeJson.getJSONObject("custom_fields").getJSONArray("estacionamiento_entre").getString(0).trim().toUpperCase());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void showPlaceTitle() {

		TextView titleTxt = (TextView) findViewById(R.id.tituloLugar);

		try {
			//mostrar titulo del lugar
			titleTxt.setText(placeJson.getString("title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void applyHeaderStyle() {

		Drawable headerDrawable = getResources().getDrawable(R.drawable.header_descubrir_collapsed);

		headerDrawable.setAlpha(255);

		getActionBar().setBackgroundDrawable(headerDrawable);

		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_descubrir));

	}

	private void setupButtons() {

		ImageButton mapButton = (ImageButton) findViewById(R.id.btn_mapa);
		mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the search map on all layers, passing placeId so that screen can focus on
				// this place.
				Intent openMap = new Intent(getApplicationContext(), BuscarActivity.class);
				openMap.putExtra("capa", "todas");
				openMap.putExtra("id", placeId);
				startActivity(openMap);
			}
		});

		final Activity activity = this;
		ImageButton telButton = (ImageButton) findViewById(R.id.btn_tel);
		telButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Reads the first commercial phone number at tap time, so the button only
					// works after placeJson has arrived.
					PhoneDialer.call(placeJson.getJSONObject("custom_fields").getJSONArray("telefono_comercial_entre").getString(0), activity);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		ImageButton emailButton = (ImageButton) findViewById(R.id.btn_mail);
		emailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String email = placeJson.getJSONObject("custom_fields").getJSONArray("email_entre").getString(0);

					// Builds a mailto URI from the first "email_entre" entry with subject
					// "Consulta" and an empty body.
					Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Consulta");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "");
					startActivity(emailIntent);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entretenimiento);

		NetworkHelper.isNetworkAvailable(getApplicationContext());

		placeId = getIntent().getStringExtra("id_lugar");

		applyHeaderStyle();

		// ImageLoader is a process-wide singleton, so it is configured only by the first screen
		// that gets here.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
			config.threadPriority(Thread.MAX_PRIORITY);
			config.denyCacheImageMultipleSizesInMemory();
			config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
			// 100 * 1024 * 1024 bytes gives the 100 MB disk cache. The LIFO order on the next line
			// serves the newest image requests first.
			config.diskCacheSize(100 * 1024 * 1024); //100 Mb
			config.tasksProcessingOrder(QueueProcessingType.LIFO);
			ImageLoader.getInstance().init(config.build());
		}

		// The reply is delivered as a broadcast and is handled only while placeReceiver is
		// registered.
		MunicipalApi.loadEntertainmentPlace(getApplicationContext(), placeId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.entretenimientos_inn, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		//registrar el receiver de los lugares
		IntentFilter intentFilter = new IntentFilter();
		// Registered on every resume and paired with the unconditional unregister in onPause.
		intentFilter.addAction("lugar-entretenimiento");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(placeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(placeReceiver, intentFilter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(placeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent i = null;

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		switch (id) {
			case R.id.action_search:
				i = new Intent(getApplicationContext(), BuscarActivity.class);
				i.putExtra("capa", "todas");
				break;
			case R.id.action_volver_home:
				i = new Intent(getApplicationContext(), MainActivity.class);
				break;
			// Menu shortcuts to the entertainment list and the culture section; other ids fall
			// through to the default handling.
			case R.id.action_entretenimientos:/*Disfrutar*/
				i = new Intent(getApplicationContext(), EntretenimientosActivity.class);
				break;
			case R.id.action_cultura:/*Cultura*/
				i = new Intent(getApplicationContext(), CulturaActivity.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(i);

		return true;
	}


}
