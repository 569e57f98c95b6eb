/*
 * Displays one course passed as a JSON string in the "curso" extra. The body HTML goes into a
 * WebView and the title into a text view; dates, schedule, venue, topics and department go into
 * labels, and an optional thumbnail is downloaded in the background into the header. Buttons open
 * the search map at the venue's ID, dial the course phone, or compose a mail to the venue's first
 * address. On Marshmallow and later, dialing first asks for CALL_PHONE and then dials in
 * onRequestPermissionsResult once granted. The options menu can add the course to the calendar,
 * combining the day from fecha with the start and end times. Every field comes from custom_fields,
 * and a JSONException is printed and stops only the step it occurs in.
 */
package com.dordaren.msmconectado.hacer;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.dordaren.msmconectado.descubrir.AgendaCulturalActivity;
import com.dordaren.msmconectado.descubrir.DescubrirActivity;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class CursoActivity extends  Activity {

	/**
	 * Parsed once in onCreate and read by every click handler and menu item; it stays null if the
	 * extra cannot be parsed.
	 */
	private JSONObject curso;
	/**
	 * Only the text before the first space is used, as the day of the calendar entry.
	 */
	private String fecha = "";	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_curso);	
		
        NetworkHelper.isNetworkAvailable(getApplicationContext());

        Intent myIntent = getIntent();
		try {
			curso = new JSONObject(myIntent.getStringExtra("curso"));
            Log.e("EVENTO", curso.toString());
            // An explicit fecha extra takes precedence; otherwise the course's own start date is
            // used.
            if (getIntent().hasExtra("fecha")){
                fecha = getIntent().getStringExtra("fecha");
            } else {
                fecha = curso.getJSONObject("custom_fields").getString("fecha_ini_curso");
            }

			ImageView imagenCabecera = (ImageView) findViewById(R.id.imagenCabecera);
			
			WebView contenido = (WebView) findViewById(R.id.content);
			
			// post_content is rendered as HTML with no base URL.
			contenido.loadDataWithBaseURL(null, curso.getString("post_content"), "text/html; charset=utf-8", "utf-8", null);				
		
			TextView titulo = (TextView) findViewById(R.id.titulo);
         
			ImageButton maps_btn = (ImageButton) findViewById(R.id.btn_mapa);
			maps_btn.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			Intent intent = new Intent(getApplicationContext(), BuscarActivity.class);
	    			intent.putExtra("capa", "todas");
	    			try {		
	    				// Path is custom_fields.lugar_curso[0].post.ID. If any step is missing,
	    				// the exception is printed and the search screen still opens, just without
	    				// an id extra.
	    				intent.putExtra("id", curso.getJSONObject("custom_fields").getJSONArray("lugar_curso").getJSONObject(0).getJSONObject("post").getString("ID"));			
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}					
	    			startActivity(intent);
	    			
	    		}
	    	});        
	    
	     ImageButton tel_btn = (ImageButton) findViewById(R.id.btn_tel);
	     tel_btn.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
					try {
                        // Below Marshmallow the permission is granted at install, so the call is
                        // placed directly. Otherwise, a missing grant triggers request code 1, and
                        // the call is placed from onRequestPermissionsResult instead of here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Marshmallow+
                            if (ContextCompat.checkSelfPermission(CursoActivity.this, Manifest.permission.CALL_PHONE) !=
                                    PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(CursoActivity.this,
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        1);
                            } else {
                                PhoneDialer.dial(curso.getJSONObject("custom_fields").getString("telefono_curso").trim(), CursoActivity.this);
                            }
                        } else {
                            PhoneDialer.dial(curso.getJSONObject("custom_fields").getString("telefono_curso").trim(), CursoActivity.this);
                        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	    	}); 
	     
	     ImageButton mail_btn = (ImageButton) findViewById(R.id.btn_mail);
	     mail_btn.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			try {
	    				// Uses the first e-mail_lugar entry of the first venue; the subject is
	    				// fixed to "Consulta" and the body is empty.
	    				String mailTo = curso.getJSONObject("custom_fields").getJSONArray("lugar_curso").getJSONObject(0).getJSONObject("custom_fields").getJSONArray("e-mail_lugar").get(0).toString();
	    				Intent emailIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("mailto:" + mailTo));


	    				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Consulta");
	    				emailIntent.putExtra(Intent.EXTRA_TEXT   , "");
	    				startActivity(emailIntent);

	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    			
	    			
	    		}
	    	});		     
			
            try {
                // Passes the title through a UTF-8 decode and Html.fromHtml so entities and tags
                // display as plain text.
                titulo.setText(Html.fromHtml(new String(curso.getString("post_title").getBytes(), "UTF-8")).toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            fillCursoDetails();
		
			// The header image loads only when thumbnail is present; its URL first passes through
			// MunicipalApi.normalizeUrl.
			if (curso.has("thumbnail")) {
				new ImageLoadTask(imagenCabecera).execute(MunicipalApi.normalizeUrl(curso.getString("thumbnail")));
			}

			// Runs last inside the try, so a JSONException earlier in onCreate leaves the action
			// bar unstyled.
			styleActionBar();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	   @Override
	    public boolean onCreateOptionsMenu(Menu menu){
	        super.onCreateOptionsMenu(menu);
	        getMenuInflater().inflate(R.menu.evento, menu);
	    
	        return true;
	    }
	    

	    @SuppressLint("SimpleDateFormat")
		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	      Intent intent;	      
	    	switch (item.getItemId()) {
	        case R.id.action_descubrir:
	        	intent =new Intent(getApplicationContext(), DescubrirActivity.class);
	    		startActivity(intent);
	    		return true;   
	        case R.id.action_search:
	        	intent = new Intent(getApplicationContext(), BuscarActivity.class);
	        	intent.putExtra("capa", "todas");
				startActivity(intent);
	        	return true;
	        case R.id.action_agregar:
	        	try {
	    			String inicio = curso.getJSONObject("custom_fields").getString("fecha_ini_curso");
	    			String fin = curso.getJSONObject("custom_fields").getString("fecha_fin_curso");

	    			// Day from fecha, time from the course field. Example: fecha "D 00:00:00" and
	    			// inicio "X 18:30:00" give "D 18:30:00", and the end is built the same way
	    			// from fecha_fin_curso. Each value needs at least one space, or indexing [1]
	    			// throws.
	    			String date_start = fecha.split(" ")[0] + " " + inicio.split(" ")[1];
	        		String date_end = fecha.split(" ")[0] + " " + fin.split(" ")[1];
	        		
	        		// Pattern must match the combined strings; a parse failure is printed and
	        		// leaves that Date null.
	        		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
	        		Date date1 = null;
					try {
						date1 = format.parse(date_start);
					} catch (ParseException e) {
						e.printStackTrace();
					}
	        		Date date2 = null;
					try {
						date2 = format.parse(date_end);
					} catch (ParseException e) {
						e.printStackTrace();
					}

	        		try {
	        			
	        			// Reads the title field (not post_title as the header does), which is then
	        			// decoded and stripped of HTML for the event.
	        			String titulo = new String(curso.getString("title").getBytes(), "UTF-8");
			            Intent intent1 = new Intent(Intent.ACTION_EDIT);
			            // Calendar event edit intent. beginTime and endTime are epoch milliseconds
			            // of the parsed dates, interpreted in the device's default time zone.
			            intent1.setType("vnd.android.cursor.item/event");
			            intent1.putExtra("beginTime", date1.getTime());
			            intent1.putExtra("allDay", false);
			            intent1.putExtra("endTime", date2.getTime());
                        intent1.putExtra("title", Html.fromHtml(titulo).toString());
                        intent1.putExtra("description", "");
			            // Location is the first venue's first _VenueAddress entry, a dash, then
			            // the venue post title, the same text shown in the contact label.
			            intent1.putExtra("eventLocation", curso.getJSONObject("custom_fields").getJSONArray("lugar_curso").getJSONObject(0).getJSONObject("custom_fields").getJSONArray("_VenueAddress").get(0)+" - "+curso.getJSONObject("custom_fields").getJSONArray("lugar_curso").getJSONObject(0).getJSONObject("post").getString("post_title"));
			            startActivity(intent1);
	        		} catch (UnsupportedEncodingException e) {
				    		e.printStackTrace();
				    	} catch (JSONException e) {
	    				e.printStackTrace();
	    			}		       	

	        	
	        	} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	        	// Reports the item as handled even when building the event failed.
	        	return true;
	        	
	        case R.id.action_agenda:
	        	intent = new Intent(getApplicationContext(), AgendaCulturalActivity.class);	        	
	        	startActivity(intent);
	        	return true;
	        case R.id.action_volver_home:
	            intent =new Intent(getApplicationContext(), MainActivity.class);
	            startActivity(intent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    	}
	    }	    

	    @Override
		public void onRequestPermissionsResult(int requestCode,
                                               String[] permissions, int[] grantResults) {
	        switch (requestCode) {
	            // Code 1 comes from the phone button; dialing repeats that handler's lookup of
	            // telefono_curso.
	            case 1: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        try {
                            PhoneDialer.dial(curso.getJSONObject("custom_fields").getString("telefono_curso").trim(), CursoActivity.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
	            }
	        }
	    }	

	    /**
	     * Fills the date badge and detail labels from custom_fields, showing a dash for empty text
	     * fields. The yyyy-MM-dd pattern parses only the leading date, because
	     * SimpleDateFormat.parse ignores trailing text such as a time.
	     */
	    private void fillCursoDetails() {
	        TextView dia = (TextView) findViewById(R.id.dia);
	        TextView horario = (TextView) findViewById(R.id.horario_);
	        TextView numeroDia = (TextView) findViewById(R.id.numeroDia);
	        TextView mes = (TextView) findViewById(R.id.mes);
	        TextView contacto = (TextView) findViewById(R.id.direccion);
	        TextView organizador = (TextView) findViewById(R.id.organiza);
	        TextView dependencia = (TextView) findViewById(R.id.dependencia);

	        SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
	        // Used only to test whether start and end share the same day and month; the year is
	        // not part of the comparison.
	        SimpleDateFormat dateformatDMMMMYYYY = new SimpleDateFormat("dd 'de' MMMM", new Locale("es_ES"));
	        SimpleDateFormat dformat = new SimpleDateFormat("d");


	        try {

	            try {
	                Date fecha_inicio = dateformatYYYYMMDD.parse(curso.getJSONObject("custom_fields").getString("fecha_ini_curso").trim());
	                Date fecha_fin = dateformatYYYYMMDD.parse(curso.getJSONObject("custom_fields").getString("fecha_fin_curso").trim());

	                dia.setText(curso.getJSONObject("custom_fields").getString("dias_curso"));


	                // Same day and month: the badge shows the start day and the uppercase short
	                // month. Otherwise the month label shows the start month, a slash, then the
	                // end day in bold and the end month. Example: day 5 of one month to day 9 of
	                // the next gives 5 and, in an English locale, MAR/9APR.
	                if (dateformatDMMMMYYYY.format(fecha_inicio).equals(dateformatDMMMMYYYY.format(fecha_fin))){
	                    numeroDia.setText(Html.fromHtml("<b>" + dformat.format(fecha_inicio) + "</b>"));
	                    mes.setText((new SimpleDateFormat("MMM").format(fecha_inicio)).toUpperCase());
	                } else {
	                    SimpleDateFormat mformat = new SimpleDateFormat("MMM");
	                    numeroDia.setText(Html.fromHtml("<b>" + dformat.format(fecha_inicio) + "</b>"));
	                    mes.setText(Html.fromHtml((mformat.format(fecha_inicio)).toUpperCase()+"/"+"<b>"+dformat.format(fecha_fin)+"</b>"+(mformat.format(fecha_fin)).toUpperCase()));
	                }
	            } catch (ParseException e) {
	                // A parse failure skips only the badge; the labels below are still filled.
	                e.printStackTrace();
	            }

                if (!curso.getJSONObject("custom_fields").getString("horario_curso").equals("")) {
                    horario.setText(curso.getJSONObject("custom_fields").getString("horario_curso"));
                } else {
                    horario.setText("-");
                }

	            // An empty lugar_curso shows a dash; otherwise the first venue's address and title
	            // are shown.
	            if (curso.getJSONObject("custom_fields").getJSONArray("lugar_curso").length() > 0) {
	                contacto.setText(curso.getJSONObject("custom_fields").getJSONArray("lugar_curso").getJSONObject(0).getJSONObject("custom_fields").getJSONArray("_VenueAddress").get(0)+" - "+curso.getJSONObject("custom_fields").getJSONArray("lugar_curso").getJSONObject(0).getJSONObject("post").getString("post_title"));
                } else {
	                contacto.setText("-");
                }

                // temas_curso is shown in the organiza label.
                if (!curso.getJSONObject("custom_fields").getString("temas_curso").equals("")) {
                    organizador.setText(curso.getJSONObject("custom_fields").getString("temas_curso"));
                } else {
                    organizador.setText("-");
                }

                if (!curso.getJSONObject("custom_fields").getString("dependencia_curso").equals("")) {
                    dependencia.setText(curso.getJSONObject("custom_fields").getString("dependencia_curso"));
                } else {
                    dependencia.setText("-");
                }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	    }

	    private void styleActionBar() {
	        Drawable colorDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
	        colorDrawable.setAlpha(255);
	        getActionBar().setBackgroundDrawable(colorDrawable);
	        // Same header background as the other hacer screens, with the ic_descubrir icon.
	        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_descubrir));
	    }

	// Downloads the header image off the UI thread
class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

			/**
			 * Target view set at construction; onPostExecute applies the bitmap on the UI thread.
			 */
			ImageView imageView;

			public ImageLoadTask(ImageView imgView){
				this.imageView = imgView;
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				String url = params[0];
				Bitmap bm = null;
		        try {
		                // Any failure here, such as a bad URL, a network error or undecodable
		                // data, is printed and yields null, and the image view is then set to no
		                // bitmap.
		                bm = BitmapFactory.decodeStream(new URL(url).openStream());
		        } catch (Exception e) {
		                e.printStackTrace();
		        }
				
				return bm;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				this.imageView.setImageBitmap(result);  
			}
		}		
	    
}
