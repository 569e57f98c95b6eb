/*
 * Shows one event parsed from a JSON intent extra. onCreate loads the event's HTML body into a
 * WebView, sets the title, fills the date, time, place and organizer views, starts a background
 * thumbnail download and wires the map, phone and mail buttons. The parsed event and selectedDate
 * are shared state: onCreate sets them, and the click listeners, the menu handler and the
 * permission callback read them later. The phone button requests CALL_PHONE on Android 6+ with
 * request code 1, and onRequestPermissionsResult dials once that is granted. The add menu item
 * builds a calendar edit intent from selectedDate's day and the event's start and end times.
 */
package com.dordaren.msmconectado.descubrir;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.PhoneDialer;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one event received as a JSON string in the "evento" extra. The optional "fecha" extra sets
 * the day used when adding the event to the calendar; without it, the event's start day is used.
 */
public class SingleEventoActivity extends Activity {

	/**
	 * Parsed from the "evento" extra in onCreate. Every other method reads values through its
	 * "custom_fields" object, looked up again on each access.
	 */
	private JSONObject event;
	/**
	 * The event's start when no "fecha" extra is given.
	 */
	private String selectedDate = "";

    /**
     * Fills the day label, time, date badge, address and organizer views. A JSONException stops
     * the remaining views from being filled, while a ParseException only skips the date badge.
     */
    private void fillEventDetails()
	{
		TextView dia_vista = (TextView) findViewById(R.id.dia);
		TextView horario_ = (TextView) findViewById(R.id.horario_);
		TextView numDia = (TextView) findViewById(R.id.numeroDia);
		TextView mes_vista = (TextView) findViewById(R.id.mes);
		TextView direccion = (TextView) findViewById(R.id.direccion);
		TextView organiza_vista = (TextView) findViewById(R.id.organiza);

		try {

			SimpleDateFormat formatoOriginal = new SimpleDateFormat("yyyy-MM-dd");
			// Used only to compare the two dates by day and month, so dates with equal day and
			// month in different years take the single-day branch.
			SimpleDateFormat formatoDia = new SimpleDateFormat("dd 'de' MMMM",new Locale("es_ES"));
			SimpleDateFormat formatoDiaQuincena = new SimpleDateFormat("d");

			try {
				// DateFormat.parse reads from the start of the string and ignores trailing text,
				// so a time part after the date does not cause a failure.
				Date date_inicio = formatoOriginal.parse(event.getJSONObject("custom_fields").getString("fecha_inicio_evento").trim());
				Date date_final = formatoOriginal.parse(event.getJSONObject("custom_fields").getString("fecha_final_evento").trim());


				dia_vista.setText(event.getJSONObject("custom_fields").getString("dias_evento"));

				if(formatoDia.format(date_inicio).equals(formatoDia.format(date_final)))
				{
					numDia.setText( Html.fromHtml("<b>" + formatoDiaQuincena.format(date_inicio) + "</b>"));

					mes_vista.setText(new SimpleDateFormat("MMM").format(date_inicio).toUpperCase());

				}
				else
				{
					SimpleDateFormat simpleFormat = new SimpleDateFormat("MMM");

					numDia.setText(Html.fromHtml("<b>" + formatoDiaQuincena.format(date_inicio) + "</b>"));
					// For example, a start of 2020-03-05 and an end of 2020-03-07 give numDia "5"
					// in bold and mes_vista showing the start month abbreviation, "/", a bold "7",
					// then the end month abbreviation.
					String mes_text = simpleFormat.format(date_inicio).toUpperCase()+ "/" + "<b>" + formatoDiaQuincena.format(date_final) +"</b>";
					mes_text += simpleFormat.format(date_final).toUpperCase();

					mes_vista.setText(Html.fromHtml(mes_text));
				}


			} catch (ParseException e) {
				e.printStackTrace();
			}

			// An empty value is shown as "-" rather than left blank; the venue and organizer
			// fields below follow the same rule.
			if(! (event.getJSONObject("custom_fields").getString("horario_evento").equals("")) ) {
				horario_.setText(event.getJSONObject("custom_fields").getString("horario_evento"));
			}else
				horario_.setText("-");

			// Only the first venue is shown. Its text is the first _VenueAddress entry, then " -
			// ", then the venue post title.
			if(event.getJSONObject("custom_fields").getJSONArray("lugares_eventos").length() > 0) {
				direccion.setText(
						event.getJSONObject("custom_fields").getJSONArray("lugares_eventos").getJSONObject(0)
							.getJSONObject("custom_fields").getJSONArray("_VenueAddress").get(0) + " - " +

						event.getJSONObject("custom_fields").getJSONArray("lugares_eventos").getJSONObject(0)
								.getJSONObject("post").getString("post_title")
				);
			}else {
				direccion.setText("-");
			}

			if(! ( event.getJSONObject("custom_fields").getString("temas_eventos").equals("") )) {
				organiza_vista.setText(event.getJSONObject("custom_fields").getString("temas_eventos"));
			}
			else
				organiza_vista.setText("-");

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

    private void setupActionBar()
    {
    	Drawable background = getResources().getDrawable(R.drawable.header_descubrir_collapsed);
    	// 255 makes the header background fully opaque.
    	background.setAlpha(255);
		getActionBar().setBackgroundDrawable(background);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_descubrir));
    }

	/**
	 * Each listener reads event when clicked, not when the listener is attached.
	 */
	private void setupButtons() {

		ImageButton btn_mapa = (ImageButton) findViewById(R.id.btn_mapa);
		btn_mapa.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(),BuscarActivity.class);
				// Opens search with all layers and the first venue's post ID. If that lookup
				// throws, the search still opens, just without an "id" extra.
				intent.putExtra("capa", "todas");

				try {
					intent.putExtra("id", event.getJSONObject("custom_fields").getJSONArray("lugares_eventos").getJSONObject(0).getJSONObject("post").getString("ID"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}
		});

		// Captured so the anonymous listener can pass the activity; inside the listener, this
		// refers to the listener itself.
		Activity _instance = this;
		ImageButton btn_tel = (ImageButton) findViewById(R.id.btn_tel);
		btn_tel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Marshmallow+ Permission APIs
						if (ContextCompat.checkSelfPermission(SingleEventoActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) { // Permission not Granted
							// No call is made here. Request code 1 is handled in
							// onRequestPermissionsResult, which dials once the user grants
							// permission.
							ActivityCompat.requestPermissions(SingleEventoActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
						} else {
							PhoneDialer.dial(event.getJSONObject("custom_fields").getString("telefonos_evento").trim(),_instance);
						}
					}else
					PhoneDialer.dial(event.getJSONObject("custom_fields").getString("telefonos_evento").trim(),_instance);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		ImageButton btn_mail = (ImageButton) findViewById(R.id.btn_mail);
		btn_mail.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String email = "";
				try {
					// Takes the first e-mail of the first venue. If that lookup throws, no mail
					// intent is started.
					email = event.getJSONObject("custom_fields").getJSONArray("lugares_eventos").getJSONObject(0).getJSONObject("custom_fields").getJSONArray("e-mail_lugar").get(0).toString();

					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("mailto:" + email));
					i.putExtra(Intent.EXTRA_SUBJECT, "Consulta");
					i.putExtra(Intent.EXTRA_TEXT, "");
					startActivity(i);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_evento);
        NetworkHelper.isNetworkAvailable(getApplicationContext());

        ImageView imagenCabecera = (ImageView)findViewById(R.id.imagenCabecera);

		WebView content =(WebView) findViewById(R.id.content);
		TextView titulo = (TextView) findViewById(R.id.titulo);
        try {
			event = new JSONObject(getIntent().getStringExtra("evento"));
			Log.e("EVENTO",event.toString());

			// A "fecha" extra overrides the event start as the day used by the add-to-calendar
			// item.
			if(getIntent().hasExtra("fecha"))
			{
				selectedDate = getIntent().getStringExtra("fecha");
			}
			else
				selectedDate = event.getJSONObject("custom_fields").getString("fecha_inicio_evento");

	        // A null base URL means relative links in post_content cannot resolve; the body is
	        // decoded as UTF-8 HTML.
	        content.loadDataWithBaseURL(null, event.getString("post_content"), "text/html; charset=utf-8","utf-8", null);
	        setupButtons();

            try {
                String title = new String(event.getString("post_title").getBytes(), "UTF-8");
                // Html.fromHtml decodes entities and drops tags, so the title view gets plain
                // text.
                titulo.setText(Html.fromHtml(title).toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			fillEventDetails();
			
			// The thumbnail is optional; without it the header image keeps its layout default.
			if(event.has("thumbnail"))
			{
				new ThumbnailLoader(imagenCabecera).execute(MunicipalApi.normalizeUrl(event.getString("thumbnail")));
			}
        } catch (JSONException e) {

        }
        // Runs outside the try, so the action bar is styled even when the event JSON fails to
        // parse.
        setupActionBar();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);
       getMenuInflater().inflate(R.menu.evento, menu);
       return true;
    }

    /**
     * Navigation cases only build an intent and break to the shared startActivity at the end. The
     * add case starts its own intent and returns early.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
        case R.id.action_volver_home:
        	 intent = new Intent(getApplicationContext(),
                     MainActivity.class);
            break;
        case R.id.action_descubrir:
       	 intent = new Intent(getApplicationContext(),
                    DescubrirActivity.class);
           break;       
        case R.id.action_search:
       	 intent = new Intent(getApplicationContext(),
                     				BuscarActivity.class);
       	 intent.putExtra("capa", "todas");
           break;
        case R.id.action_agenda:
       	 intent = new Intent(getApplicationContext(),
                     AgendaCulturalActivity.class);
           break;
        case R.id.action_agregar:
		try {

			String evento_inicia = event.getJSONObject("custom_fields").getString("fecha_inicio_evento");
			String evento_finaliza = event.getJSONObject("custom_fields").getString("fecha_final_evento");

			// Keeps the date part of selectedDate and the time part of the event start. For
			// example, selectedDate "2020-03-06 00:00:00" and a start of "2020-03-05 18:00:00"
			// give "2020-03-06 18:00:00". Both values must contain a space followed by a time.
			String inicio = selectedDate.split(" ")[0] + " " + evento_inicia.split(" ")[1];
			String fin = selectedDate.split(" ")[0] + " " + evento_finaliza.split(" ")[1];

			// "H" accepts one- or two-digit hours, so "9:30:00" and "18:00:00" both parse.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");

			Date startDate = null;

			try {
				startDate = formatter.parse(inicio);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			Date endDate = null;

			try {
				endDate = formatter.parse(fin);

			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Reads the "title" key, unlike the screen title, which comes from "post_title".
			String title = new String(event.getString("title").getBytes(), "UTF-8");

			intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("beginTime", startDate.getTime());
			intent.putExtra("allDay", false);
			intent.putExtra("endTime", endDate.getTime());
			intent.putExtra("title", Html.fromHtml(title).toString());
			intent.putExtra("description","");

			// The location is empty when there are no venues; otherwise it uses the same
			// first-venue address and title text as the address view.
			intent.putExtra("eventLocation",

					event.getJSONObject("custom_fields").getJSONArray("lugares_eventos").length() == 0 ? "" :
					event.getJSONObject("custom_fields").getJSONArray("lugares_eventos").getJSONObject(0)
							.getJSONObject("custom_fields").getJSONArray("_VenueAddress").get(0) + " - " +

					event.getJSONObject("custom_fields").getJSONArray("lugares_eventos").getJSONObject(0)
							.getJSONObject("post").getString("post_title")
			);

			startActivity(intent);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
			// Returning here skips the shared startActivity below, which would otherwise run with
			// the calendar intent a second time.
			return true;
       default:        	   
           return super.onOptionsItemSelected(item);
        }
        
        startActivity(intent);
        return true;
        
    }

	/**
	 * Downloads the header image off the UI thread and sets it on the UI thread in onPostExecute.
	 * Any failure yields a null bitmap, which clears the image view.
	 */
	class ThumbnailLoader extends AsyncTask<String, Void, Bitmap>
	{
		ImageView imageView;
		public ThumbnailLoader(ImageView imageView)
		{
			this.imageView = imageView;
		}
		
		@Override
		protected Bitmap doInBackground(String... url) {
			// Only the first URL passed to execute is used.
			String imageUrl = url[0];
			Bitmap bitmap = null;
		    try {
		      InputStream in = new URL(imageUrl).openStream();
		      bitmap = BitmapFactory.decodeStream(in);
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			super.onPostExecute(result);
			imageView.setImageBitmap(result);
		}
		
	}

	/**
	 * Handles only request code 1, the code the phone button uses. The call is placed only when
	 * the first result is granted; a denial or an empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionsList, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						PhoneDialer.dial(event.getJSONObject("custom_fields").getString("telefonos_evento").trim(),this);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}
}
