/*
 * Runs a step-by-step form for reporting a lost pet: name and species, then color and date, then a
 * point on a map, then photos, then a result screen. onCreate asks for camera and storage
 * permissions, and only when both are granted does initializeScreen run. initializeScreen requires
 * a stored login, starts loading the pet option lists and registers a receiver that fills the
 * spinners when the "mascotasInfo" broadcast arrives. The next and previous buttons move
 * currentStep by hiding and showing layouts named "step_N". Passing step 5 calls submitPet, which
 * copies the field state into petData, starts the photo uploads and posts the report with Volley.
 * Photos come back through onActivityResult, and photoPaths, photoCards and photoCount must stay
 * in step.
 */
package com.dordaren.msmconectado.hacer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.LocationTracker;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardGridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state lives in fields that the step handlers, spinner listeners, map callbacks and
 * photo results all write, and that fillPetData finally reads.
 */
public class PerdiUnAnimalActivity extends Activity implements OnMapReadyCallback {
	
	/**
	 * Records which dialog button started the pending activity, 1 for the camera and 2 for the
	 * gallery, and onActivityResult checks it together with the request code; being static, it is
	 * shared by every instance.
	 */
	private static int photoSource = 0;
	/**
	 * Request code for the gallery pick; the camera intent uses the literal 1 instead.
	 */
	private static int pickRequestCode = 2;

	/**
	 * Stays null until onMapReady, and setupMap skips all camera and marker work while it is null.
	 */
	private GoogleMap map = null;
	private MapFragment mapFragment;
	
	/**
	 * species and breed start empty; validateNameAndSpecies compares them against the spinner
	 * prompt text containing "seleccione".
	 */
	private String species = "";
	private String breed = "";
	/**
	 * sex, size, age and eyeColor stay null until their spinner listeners fire, and fillPetData
	 * puts them as they are.
	 */
	private String sex;
	private String size;
	private String age;
	private String eyeColor;
	private String date = "";
	private String location;
	
	/**
	 * Starting map centre; setupMap replaces it with the GPS fix only when that fix is within 5000
	 * m, and every map tap overwrites it through moveMapCamera.
	 */
	private Double latitude = -34.53909577492302;
	private Double longitude = -58.705162906298824;
	
	/**
	 * Backing lists for the option spinners; fillSpinnerList clears a list before createSpinner
	 * inserts the prompt at index 0, so reloading does not stack prompts.
	 */
	private List<String> breedList = new ArrayList<String>();
	private List<String> sexList = new ArrayList<String>();
	private List<String> ageList = new ArrayList<String>();
	private List<String> sizeList = new ArrayList<String>();
	private List<String> eyeColorList = new ArrayList<String>();
	
	/**
	 * Report payload, reused across submits; fillPetData overwrites each key and submitPet adds
	 * "fotos".
	 */
	private JSONObject petData = new JSONObject();
	/**
	 * Wizard position from 1 to 6; steps 1 and 2 are validated, step 3 loads the map, and step 6
	 * is shown after submitting.
	 */
	private int currentStep = 1;
	
	private Button nextButton;
	private Button previousButton;
	private RequestQueue requestQueue;
	/**
	 * URLs the uploaded photos are expected to have, built by uploadPhoto before each upload
	 * starts and sent as "fotos".
	 */
	private ArrayList<String> photoUrls;
	
	/**
	 * Handles only request code 400, the one onCreate uses, and continues only if every requested
	 * permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults){
		Log.e("requestCode",String.valueOf(requestCode));
		Log.e("grantResults",String.valueOf(grantResults.length));

		// The loop clears the flag on any denial, and the length check treats a cancelled request,
		// which yields an empty array and skips the loop, as a denial too.
		Boolean granted = true;
		switch (requestCode) {
			case 400: {
			// If request is cancelled, the result arrays are empty.
			   	for(int i=0;i<grantResults.length;i++){
					if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
						granted = false;
					}
					Log.e("i",String.valueOf(grantResults[i]));
				}
				if (grantResults.length > 0 && granted) {
					initializeScreen();
			   	} else {
					// The dialog cannot be dismissed; its only button finishes the activity, since
					// the screen was never initialized.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("ERROR");
					builder.setMessage("La aplicación necesita del permiso para funcionar correctamente.")
						   .setCancelable(false)
						   .setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){
							   public void onClick(DialogInterface dialog,int id){
								   finish();
							   }
						   });

					AlertDialog dlg = builder.create();
					dlg.show();
			   	}
		   }
	    }
	}
	
	/**
	 * Requested together in onCreate; MainActivity.hasPermissions checks the same array first.
	 */
	public String[] permissions = {
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Reverse-geocodes the point, moves the camera to it at the given zoom and replaces any marker
	 * with one titled "address - city". It also saves the coordinates and the address line for
	 * fillPetData. If the geocoder fails or finds nothing, both parts stay empty, the title is " -
	 * " and location becomes empty.
	 */
	private void moveMapCamera(LatLng center, GoogleMap map, float zoom) {
		String address = "";
		String city = "";
		
		latitude = center.latitude;
		longitude = center.longitude;
		// Clearing first keeps exactly one marker, the chosen point, on the map.
		map.clear();
		Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
		try {
			// Only the closest match is asked for; its first address line and locality are used.
			List<Address> addressList = geoCoder.getFromLocation(latitude, longitude, 1);
			if (addressList != null && !addressList.isEmpty()) {
				address = addressList.get(0).getAddressLine(0);
				city = addressList.get(0).getLocality();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		CameraPosition.Builder builder = new CameraPosition.Builder();
		builder.target(center);
		builder.zoom(zoom);
		CameraPosition cameraPosition = builder.build();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		MarkerOptions point = new MarkerOptions();
		point.position(center);
		point.title(address + " - " + city);
		map.addMarker(point).showInfoWindow();
		
		latitude = center.latitude;
		longitude = center.longitude;		
		// Only the street line is kept as the location; the city appears only in the marker title.
		location = address;
	}

	/**
	 * Offers three choices. "Sacar Foto" launches the camera with request code 1, writing to a
	 * timestamped file on external storage. "Elegir foto" launches the gallery picker with
	 * pickRequestCode. "Cancelar" closes the dialog.
	 */
	private void showPhotoDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_edititem_photo, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		builder.setPositiveButton("Sacar Foto", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				photoSource = 1;
				// The file name is "mascotas_" plus month, day, year, hour, minute and second
				// digits, so shots taken in different seconds don't overwrite each other.
				final DateFormat dateFormat = new SimpleDateFormat("MMddyyyyHHmmss");
				final Date date = Calendar.getInstance().getTime();
				// Stored in a field because onActivityResult must reopen the same file after the
				// camera returns.
				photoFileName = "mascotas_" + dateFormat.format(date) + ".jpg";
	
				Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the full image to this file instead of
				// returning a thumbnail in the result intent.
				Uri file = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator +photoFileName));
				imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, file);
				startActivityForResult(imageCaptureIntent, 1);
			}
		});
		
		builder.setNeutralButton("Elegir foto", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				photoSource = 2;
				Intent i = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				
				startActivityForResult(i, pickRequestCode);
			}
		});
		
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
			
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Inserts the title into the caller's list as item 0, looks up the spinner by its resource
	 * name and binds the list to it. The prompt is therefore the first selectable value, and the
	 * validators detect it by the word "seleccione".
	 */
	private Spinner createSpinner(String id, List<String> list, String title) {
		list.add(0, title);
		Spinner spinner = (Spinner) findViewById(getResources().getIdentifier(id, "id", getPackageName()));
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		return spinner;
	}

	/**
	 * Gathers the stored user, the text fields looked up by resource name, and the values kept by
	 * the spinner listeners, the validators and the map into petData. A JSONException is only
	 * printed and leaves the remaining keys unset.
	 */
	private void fillPetData() {
		SharedPreferences loginData = getSharedPreferences("wordpressLogin", MODE_PRIVATE);
		
		try {
			petData.put("user_login", loginData.getString("user", ""));
			petData.put("title", getFieldText("nombre"));
			petData.put("content", getFieldText("descripcion"));
			// Every report from this screen is filed under the fixed term "perdidas".
			petData.put("term", "perdidas");
			petData.put("especie", species);
			petData.put("sexo", sex);
			petData.put("color", getFieldText("color"));
			petData.put("tamano", size);
			petData.put("edad", age);
			petData.put("ojos", eyeColor);
			petData.put("fecha", date);
			petData.put("altura_a_la_grupa", getFieldText("altura_grupa"));
			petData.put("altura_a_la_cruz", getFieldText("altura_cruz"));
			petData.put("distancia_entre_ojos", getFieldText("distancia_ojos"));
			petData.put("ubicacion_hdn", location);
			// Coordinates are sent as strings, taken from the last map position set by setupMap or
			// a tap.
			petData.put("lat", latitude.toString());
			petData.put("lng", longitude.toString());
			petData.put("raza", breed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    // Downsamples the photo so it stays around 700px high and 1000px wide
    private static Bitmap decodeScaledBitmap(String photoPath) {
    	final int maxSize = 700;
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        int sampleSize = 1;
        // The first decode only fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen from the real dimensions.
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmpFactoryOptions);
    
        int height = bmpFactoryOptions.outHeight;
        int width = bmpFactoryOptions.outWidth;
    
        // RGB_565 uses two bytes per pixel and no alpha, half of the default config.
        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // Worked example, a 4000x3000 photo: height 3000 gives sampleSize round(3000/700) = 4, and
        // width 4000/4 = 1000 is not above 1000, so 4 is kept. The decoder rounds any
        // non-power-of-two sample size down to a power of two.
        if (height > maxSize)
            sampleSize = Math.round(height / (float) maxSize);
        // The width test uses integer division. When it still exceeds 1000, the sample size is
        // recomputed from the width alone: 5000x1400 gives 2, then 5000/2 = 2500, so
        // round(5000/1000) = 5 is used.
        if (width / sampleSize > 1000)
            bmpFactoryOptions.inSampleSize = Math.round(width / (float) 1000);
        else
        	bmpFactoryOptions.inSampleSize = sampleSize;
        bmpFactoryOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(photoPath, bmpFactoryOptions);
    
    }
	
	/**
	 * Removes the path at the card's index in photoCards, then the card from the adapter, and
	 * renumbers the remaining headers from "Foto 0000". For example, removing the second of three
	 * photos leaves "Foto 0000" and "Foto 0001". The index is read before the adapter removal so
	 * both lists drop the same position.
	 */
	private void removePhoto(Card card) {
		CardGridArrayAdapter adapter = (CardGridArrayAdapter) photoGrid.getAdapter();
		photoPaths.remove(photoCards.indexOf(card));
		adapter.remove(card);
		photoCount--;

		if (photoCount > 0) {
			// photoCount is already decremented here, so the loop covers exactly the cards that
			// remain.
			for (Integer i = 0; i < photoCount; i++) {
				Card gridCard = adapter.getItem(i);
				gridCard.getCardHeader().setTitle("Foto 000" + i);
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs once, when next moves past step 5. It rebuilds photoUrls, refreshes petData and sets
	 * "fotos" to the predicted upload URLs, or to an empty array when there are no photos.
	 * sendReport then posts the report without waiting for the upload threads started by
	 * uploadPhotos.
	 */
	private void submitPet() {
		photoUrls = new ArrayList<String>();
		fillPetData();

		if (photoPaths.size() > 0)
			uploadPhotos();
		else {
			photoUrls.clear();
			try {
				petData.put("fotos", new JSONArray());
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		
		sendReport();
		TextView textView = (TextView) findViewById(R.id.excerpt);
		textView.setText("Tu mascota será incluida en la sección \"perdidos\". Recordá chequear en \"encontrados\" son subidas mascotas nuevas todo el timepo.");
	}
	
	/**
	 * Looks up the file path of the MediaStore image row with the given _ID through the DATA
	 * column, and returns an empty string when no row matches. DATA is deprecated, hence the
	 * suppression.
	 */
	@SuppressWarnings("deprecation")
	private String getImagePathFromId(String id) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		String imagePath = "";
		
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, MediaStore.Images.Media._ID + "=?", 
				new String[]{ id }, null);
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        if(cursor.moveToFirst()) imagePath = cursor.getString(columnIndex);
        cursor.close();
        return imagePath;
	}
	
	/**
	 * Inserts the bitmap into the MediaStore under the title "Title" and returns the new content
	 * URI. onActivityResult takes that URI's last segment as the row id for getImagePathFromId.
	 */
	private Uri saveImageToUri(Context context, Bitmap image) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), image, "Title", null);
		return Uri.parse(path);
	}
		
	/**
	 * Resolves an EditText by its resource name, so each name passed in must exist as a view id in
	 * the current layout.
	 */
	private String getFieldText(String fieldName) {
		return ((EditText) findViewById(getResources().getIdentifier(fieldName, "id", getPackageName()))).getText().toString();
	}
	
	/**
	 * Refills the list from the JSON array, binds it with its prompt, and installs a listener that
	 * ignores selections. Callers that need the chosen value install their own listener
	 * afterwards, which replaces this one.
	 */
	private Spinner setupSpinner(JSONArray json, List<String> list, String text, String id) {
		fillSpinnerList(json, list);
		Spinner spinner = createSpinner(id, list, text);
		spinner.setClickable(true);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		return spinner;
	}
	
	/**
	 * Starts one upload per stored path. Each uploadPhoto appends its predicted URL before its
	 * thread starts, so after the loop photoUrls is complete and in the same order as photoPaths.
	 * The loop relies on photoCount equalling photoPaths.size().
	 */
	private void uploadPhotos() {
		photoUrls.clear();
		for (Integer i = 0; i < photoCount; i++)
			uploadPhoto(photoPaths.get(i));
		
		try {
			JSONArray jsonUrls = new JSONArray();
			for (Integer i = 0; i < photoUrls.size(); i++)
				jsonUrls.put(i, photoUrls.get(i));
			
			petData.putOpt("fotos", jsonUrls);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Option lists from the broadcast, keyed "sexo", "tamano", "edad", "ojos", "razas_perros" and
	 * "razas_gatos". It stays null until the broadcast arrives, and breed lists are skipped while
	 * it is null.
	 */
	private JSONObject petInfo;

	/**
	 * Parses the broadcast extra and builds the four option spinners. A JSONException stops at the
	 * first missing key, leaving the later spinners unbuilt.
	 */
	private BroadcastReceiver infoReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals("mascotasInfo")) {
        		try {
					petInfo = new JSONObject(intent.getExtras().getString("mascotasInfo"));
					setupSpinner(petInfo.getJSONArray("sexo"), sexList, "Seleccione el sexo", "sexo");
					setupSpinner(petInfo.getJSONArray("tamano"), sizeList, "Seleccione el tamaño", "tamano");
					setupSpinner(petInfo.getJSONArray("edad"), ageList, "Seleccione la edad", "edad");
					setupSpinner(petInfo.getJSONArray("ojos"), eyeColorList, "Seleccione el color de ojos", "color_ojos");
					// A species picked before petInfo came gets its breeds and its spinners' listeners now.
					Spinner spSpecies = (Spinner) findViewById(R.id.especie);
					spSpecies.getOnItemSelectedListener().onItemSelected(spSpecies, null, spSpecies.getSelectedItemPosition(), 0);
	        	} catch (JSONException e) {
	        		e.printStackTrace();
	        	}
        	}
        }
	};
	
	
	/**
	 * Makes the "step_N" layout visible. Each entry to step 3 requests the map asynchronously, and
	 * onMapReady then reruns setupMap, recentring on GPS or the last chosen point.
	 */
	private void showCurrentStep() {
		int id = getResources().getIdentifier("step_" + currentStep, "id", getPackageName());
		
		RelativeLayout layout = (RelativeLayout) findViewById(id);
		layout.setVisibility(View.VISIBLE);
		if (currentStep == 3) {
			mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapa);
			mapFragment.getMapAsync(this);
		}
	}
	
	/**
	 * On step 6 the button opens the search screen for "encontradas". Otherwise it advances only
	 * if the current step validates, enabling previous when leaving step 1. The old step is hidden
	 * before currentStep changes, because hideCurrentStep finds the layout by the current number.
	 * Going from 5 to 6 submits before step 6 is shown.
	 */
	private void onNextClicked() {
		if (currentStep == 6) {
			Intent intent = new Intent(getApplicationContext(), BuscadorMascotas.class);
			intent.putExtra("tipo", "encontradas");
			startActivity(intent);
		} else if (validateStep()) {
			if (currentStep == 1) {
				previousButton.setText("Anterior");
				previousButton.setEnabled(true);
			}

			hideCurrentStep();
			
			currentStep++;
			if (currentStep > 5) {
				submitPet();
			}
			showCurrentStep();
		}
	}
	
	/**
	 * Sends petData both URL-encoded in the "reclamo" query parameter and as the "reclamo" form
	 * field. A non-cancelable progress dialog stays up until the request ends. On success it is
	 * dismissed 2000 ms later and the buttons are relabelled for step 6; on error it is dismissed
	 * at once and a toast is shown.
	 */
	private void sendReport() {
		String URL = MunicipalApi.getNewPetUrl() + "?reclamo=" + Uri.encode(petData.toString());
		final ProgressDialog progressDialog = new ProgressDialog(this);
        showProgress(progressDialog, getResources().getString(R.string.generando_mascota), getResources().getString(R.string.enviando_datos));
        
        Request<String> request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            public void onResponse(String response) {
                // Volley delivers responses on the main thread, so this Handler posts back to it
                // and the button labels can be changed in the delayed runnable.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
						// After a successful send the two buttons become links to the lost and
						// found lists, which onPreviousClicked and onNextClicked handle at step 6.
						previousButton.setText("Perdidos");
						nextButton.setText("encontrados");
                    }
                }, 2000);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "En este momento no pudimos conectarnos con el servidor, intente más tarde.", Toast.LENGTH_LONG).show();
            }
        }) {
        	public Map<String, String> getHeaders() {
        		Map<String, String> params = new HashMap<String, String>();
        		params.put("Content-Type", "application/x-www-form-urlencoded");
        		return params;
        	}
        	
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("reclamo", petData.toString());
                return params;
            }
        };

        // 30000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry gets the same
        // timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        requestQueue.add(request);
	}
	
	/**
	 * Hides the current step's layout and sets the excerpt text according to the step being left:
	 * leaving step 3 shows the map excerpt, leaving step 4 the photo excerpt, and any other step
	 * the default lost-pet excerpt. The direction of travel doesn't matter.
	 */
	private void hideCurrentStep() {
		int id = getResources().getIdentifier("step_" + currentStep, "id", getPackageName());
		
		RelativeLayout layout = (RelativeLayout) findViewById(id);
		layout.setVisibility(View.GONE);
		TextView textView = (TextView) findViewById(R.id.excerpt);
		Integer stringId = R.string.perdi_excerpt;
		switch (currentStep) {
			case 3: {
				stringId = R.string.perdi_mapa_excerpt;
				break;
			}
			case 4: {
				stringId = R.string.foto_mascota_excerpt;
				break;
			}
		}
		
		textView.setText(stringId);		
	}
	
	private void initializeScreen() {
		SharedPreferences loginData = getSharedPreferences("wordpressLogin", MODE_PRIVATE);
		String username = loginData.getString("user", "");
		
		// Without a stored user only the login screen opens; no layout is set and no listeners
		// exist, so nothing else on this screen can run.
		if (username.equals(""))
			openLogin();
		else {
			// The receiver is registered before the layout is set, but onReceive runs on the main
			// thread, so it cannot fire until this method has finished setting the layout.
			MunicipalApi.loadPetInfo(getApplicationContext());
			registerPetReceiver();

			DisplayMetrics metrics = getResources().getDisplayMetrics(); 
			int density = metrics.densityDpi;
			// Low, medium and high density screens get the mdpi layout; every denser screen gets
			// the default one.
			if (density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_MEDIUM || density == DisplayMetrics.DENSITY_HIGH)
				setContentView(R.layout.activity_perdi_un_animal_mdpi);
			else
				setContentView(R.layout.activity_perdi_un_animal);
			
			// Shared by every request sendReport makes from this activity.
			requestQueue = Volley.newRequestQueue(this);
			
			nextButton = (Button) findViewById(R.id.wizard_next_button);
			previousButton = (Button) findViewById(R.id.wizard_previous_button);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onNextClicked();
				}
			});
			
			previousButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPreviousClicked();
				}
			});
			
			ImageButton addPhotoButton = (ImageButton) findViewById(R.id.camara);
			addPhotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showPhotoDialog();
				}
			});
			
			setupActionBar();
			
			Spinner spSpecies = (Spinner) findViewById(R.id.especie);
			// On each species choice, stores it lowercased and hides the breed spinner. For
			// "perro" or "gato" with petInfo loaded, it builds the breed spinner from "razas_" +
			// species + "s", so "Perro" reads "razas_perros". It then installs the real listeners
			// on the sex, size, age and eye-color spinners. Those spinners are rebuilt by the
			// receiver with no-op listeners, which is why the receiver calls this listener again
			// afterwards.
			spSpecies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					species = arg0.getItemAtPosition(arg2).toString().toLowerCase();

					Spinner spRaza = (Spinner) findViewById(R.id.raza);
					// For any other species the breed spinner stays hidden, but breed keeps
					// whatever value was chosen earlier.
					spRaza.setVisibility(View.INVISIBLE);
					if ((species.trim().toLowerCase().equals("perro") || species.trim().toLowerCase().equals("gato")) && petInfo != null) {
						String breedsList = "razas_" + species + "s";
						try {
							spRaza = setupSpinner(petInfo.getJSONArray(breedsList), breedList, "Seleccione una raza", "raza");
							spRaza.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
									breed = adapter.getItemAtPosition(position).toString();
								}

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {}
							});
							spRaza.setVisibility(View.VISIBLE);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				
					Spinner spSex = (Spinner) findViewById(R.id.sexo);
					spSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							sex = arg0.getItemAtPosition(arg2).toString().toLowerCase();
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
					});
					
					Spinner spSize = (Spinner) findViewById(R.id.tamano);
					spSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							size = arg0.getItemAtPosition(arg2).toString().toLowerCase();
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
					});
					
					Spinner spAge = (Spinner) findViewById(R.id.edad);
					spAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							age = arg0.getItemAtPosition(arg2).toString().toLowerCase();
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
					});
					
					Spinner spEyeColor = (Spinner) findViewById(R.id.color_ojos);
					spEyeColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							eyeColor = arg0.getItemAtPosition(arg2).toString().toLowerCase();
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
					});
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
		}
	}
	
	/**
	 * Replaces the list contents with each array element's string form; a JSONException part-way
	 * leaves only the elements read so far.
	 */
	private void fillSpinnerList(JSONArray list, List<String> spinnerList) {
		try {
			spinnerList.clear();
			for (int i = 0; i < list.length(); i++)
				spinnerList.add(list.get(i).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On step 6 the button opens the search screen for "perdidas". Otherwise it steps back with no
	 * validation and disables itself on reaching step 1, which is what keeps currentStep from
	 * dropping below 1.
	 */
	private void onPreviousClicked() {
		if (currentStep == 6) {
			Intent intent = new Intent(getApplicationContext(), BuscadorMascotas.class);
			intent.putExtra("tipo", "perdidas");
			startActivity(intent);
		} else {
			hideCurrentStep();
			currentStep--;
			if (currentStep == 1) previousButton.setEnabled(false);
			showCurrentStep();
		}
	}
	
	/**
	 * Passes this activity's canonical class name as "from" to the login screen.
	 */
	private void openLogin() {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.putExtra("from", getClass().getCanonicalName());
		startActivity(intent);
	}
	
	/**
	 * Sets the collapsed header drawable fully opaque, alpha 255, as the action bar background,
	 * along with the section icon.
	 */
	private void setupActionBar() {
		Drawable mActionBarBackgroundDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		mActionBarBackgroundDrawable.setAlpha(255);

		getActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}
		
	/**
	 * Card thumbnail that shows a bitmap held in memory. setBitmap must be called before the card
	 * is displayed, since setupInnerViewElements only copies the field into the thumbnail's
	 * ImageView.
	 */
	public class PhotoCard extends CardThumbnail {
		private Bitmap bitmap;
		
		public PhotoCard(Context context) {
			super(context);
		}
		
		@Override
		public void setupInnerViewElements(ViewGroup parent, View view) {
			ImageView imageView = (ImageView) view;
			imageView.setImageBitmap(bitmap);
		}
		
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}
		
	/**
	 * Builds a grid card with a header title and a thumbnail of the given bitmap. Tapping it asks
	 * for confirmation and, if confirmed, removes the card and its path through removePhoto.
	 */
	private Card createPhotoCard(String headerText, Bitmap bitmapImage) {
		Card card = new Card(this);
		CardHeader cardHeader = new CardHeader(this);
		cardHeader.setTitle(headerText);
		card.addCardHeader(cardHeader);
		
		PhotoCard image = new PhotoCard(this);
        image.setExternalUsage(true);
        image.setBitmap(bitmapImage);
        card.addCardThumbnail(image);

		card.setOnClickListener(new Card.OnCardClickListener() {			
			@Override
			public void onClick(final Card clickedCard, View view) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(PerdiUnAnimalActivity.this);
				alertDialog.setTitle("Borrar Foto");
				alertDialog.setMessage("Queres borrar esta foto?");
				alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { }
				});
				alertDialog.setPositiveButton(R.string.borrar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removePhoto(clickedCard);
						Toast.makeText(PerdiUnAnimalActivity.this, "La foto fue borrada", Toast.LENGTH_SHORT).show();
					}
				});
				
				AlertDialog alert = alertDialog.create();
				alert.show();
			}
		});
		
		return card;
	}
	
	/**
	 * If GPS is enabled, refreshes the fix and adopts it only when it lies within 5000 m of the
	 * current latitude and longitude. A fix 3 km away moves the centre there; one 20 km away is
	 * ignored. With a map ready, it centres at zoom 14 with a marker, and map taps move the marker
	 * while keeping the user's current zoom.
	 */
	private void setupMap() {
		LocationTracker gps = new LocationTracker(getApplicationContext());
		if (gps.isGpsEnabled()) {
			gps.updateLocation();
			Location current = new Location("");
			current.setLatitude(latitude);
			current.setLongitude(longitude);
			
			Location gpsLocation = new Location("");
			gpsLocation.setLatitude(gps.getLatitude());
			gpsLocation.setLongitude(gps.getLongitude());
			
			if(current.distanceTo(gpsLocation) < 5000) {
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();
			}
		}

		LatLng center = new LatLng(latitude, longitude);		
		if (map != null) {
			CameraPosition.Builder builder = new CameraPosition.Builder();
			builder.target(center);
			builder.zoom(14);
			CameraPosition cameraPosition = builder.build();
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			map.moveCamera(cameraUpdate);
			moveMapCamera(center, map, 14);
			
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng newCenter) {
					moveMapCamera(newCenter, map, map.getCameraPosition().zoom);	
				}
			});
		}
	}
	
	/**
	 * Configures an indeterminate, non-cancelable progress dialog and shows it; the caller must
	 * dismiss it.
	 */
	private void showProgress(ProgressDialog progressDialog, String title, String message) {
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }
	
	/**
	 * photoCards and photoPaths are parallel, with the card at index i showing the photo whose
	 * path is at index i, and photoCount tracks how many there are.
	 */
	private ArrayList<Card> photoCards = new ArrayList<Card>();
	private CardGridView photoGrid;
	private ArrayList<String> photoPaths = new ArrayList<String>();
	
	private Integer photoCount = 0;
	/**
	 * Written by the camera button and read when the camera result returns.
	 */
	private String photoFileName = "";
	/**
	 * Decodes the photo at full size, recompresses it as JPEG at quality 100, Base64-encodes it
	 * and posts it on a new thread as the form fields "filename" and "image". The server name
	 * joins a timestamp, the device's ANDROID_ID and the original file name; the expected public
	 * URL is base + name.
	 */
	private void uploadPhoto(String path) {
        String[] pathParts = path.split("/");
        // Dots are stripped from the original name before ".jpg" is appended, so "IMG_1234.jpg"
        // becomes "IMG_1234jpg".
        String fileName = pathParts[pathParts.length - 1].replace(".", "");
        
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        
        Bitmap bitmapOrg = BitmapFactory.decodeFile(path, options);
	   	ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
        byte [] imageBytes = bao.toByteArray();
        
        final String url = MunicipalApi.getPetPhotoUploadUrl();
        String base = MunicipalApi.getPetImageBaseUrl();
        
		String encodedImage= Base64.encodeToString(imageBytes, Base64.DEFAULT);		
		final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHks");
        java.util.Date date = new java.util.Date();
       	String now = sdf.format(date);
        
        String newPhotoName = now + "_" + deviceId + "_" + fileName + ".jpg";
       	nameValuePairs.add(new BasicNameValuePair("filename", newPhotoName));
		nameValuePairs.add(new BasicNameValuePair("image", encodedImage));
		// The URL is recorded before the thread starts, so it is listed in the report whether or
		// not the upload succeeds.
		photoUrls.add(base + newPhotoName);
	
        new Thread(new Runnable() {
            public void run(){
                try{
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(url);
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    httpclient.execute(httppost);
            
                    runOnUiThread(new Runnable() {
                        public void run(){
                        }
                    });
            	   
            	} catch (Exception e){
                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
            }
        }).start();
	}
	
	/**
	 * Only steps 1 and 2 have checks; the map, photo and later steps always pass.
	 */
	private boolean validateStep() {
		if (currentStep == 1) {
			return validateNameAndSpecies();
		} else if (currentStep == 2) {
			return validateColorAndDate();			
		} else {
			return true;
		}
	}
	
	/**
	 * Requires a trimmed name of at least 3 characters and a species other than the prompt. For
	 * any species not containing "otra", a breed still on its prompt is replaced by the first
	 * entry of that species' breed array. That entry is a real breed, because the prompt is
	 * inserted only into the Java list, not into the JSON. An empty breed does not contain
	 * "seleccione" and is kept as it is.
	 */
	private boolean validateNameAndSpecies() {
		String name = ((EditText) findViewById(R.id.nombre)).getText().toString().trim();
		String error = "";
		
		if (name.length() < 3)
			error = "Debe ingresar un nombre/apodo";
		else if (species.toLowerCase().contains("seleccione")) 
			error = "Debe seleccionar una especie";
		else {
			if (!species.trim().toLowerCase().contains("otra")) {
				if (breed.toLowerCase().contains("seleccione")) {
					try {
						String breedsList = "razas_" + species + "s";
						breed = petInfo.getJSONArray(breedsList).getString(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			return true;
		}

		Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
		return false;
	}
	
	/**
	 * Requires a trimmed color longer than 3 characters, so "rojo" passes and "red" fails. It then
	 * stores the picker date as day/month/year without zero padding. DatePicker months start at 0,
	 * hence the +1: day 5 with month index 2 gives "5/3/" followed by the year.
	 */
	private boolean validateColorAndDate() {
		String color = ((EditText) findViewById(R.id.color)).getText().toString().trim();
		String error = "";
		
		if (color.length() <= 3) {
			error = "Debe indicar el color del animal";
		} else {
			DatePicker dp = (DatePicker) findViewById(R.id.fecha);
			int month = dp.getMonth();
			int day = dp.getDayOfMonth();
			int year =  dp.getYear();
			date = String.valueOf(day) + "/" + String.valueOf(month + 1) + "/" + String.valueOf(year);
			return true;
		}

		Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
		return false;
	}
	
	/**
	 * Keeps the map so setupMap and the tap listener can use it, then centres it.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		setupMap();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // The camera result counts only when the request and the last chosen source both mean the
        // camera. The adapter is rebuilt over photoCards on every result, so the grid always shows
        // that list.
        if (requestCode == 1 && resultCode == RESULT_OK && photoSource == 1) {
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

            CardGridArrayAdapter mCardArrayAdapter = new CardGridArrayAdapter(getApplicationContext(), photoCards);
			photoGrid  = (CardGridView) findViewById(R.id.fotos);
			photoGrid.setAdapter(mCardArrayAdapter);

            // The captured file is downsampled, inserted into the MediaStore, and its path
            // resolved from the new row id. The path of that saved copy, not the camera file, is
            // what gets stored and uploaded.
            Bitmap bitmapOrg = decodeScaledBitmap(new File(Environment.getExternalStorageDirectory() + File.separator +photoFileName).getAbsolutePath());
            Uri photoUri = saveImageToUri(getApplicationContext(), bitmapOrg);
        	String[] splitted = photoUri.toString().split("/");
        	String photoString = getImagePathFromId(splitted[splitted.length - 1]);
        	
        	photoPaths.add(photoString);
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	// Thumbnails decode at a quarter of the width and height, so each one uses one
        	// sixteenth of the pixels.
        	options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(photoString, options);
            if (photoCount > 2) {
				// Grows the grid 440 px per complete row of three, using the count before this
				// photo is added. With 3 photos already it becomes 440; with 6 it becomes 880.
				Integer height = ((photoCount - (photoCount % 3)) / 3) * 440;
				ViewGroup.LayoutParams lp = photoGrid.getLayoutParams();
				lp.height = height;
				photoGrid.setLayoutParams(lp);
	        }
            
            photoCount++;
            photoCards.add(createPhotoCard("Foto 000" + photoCount, bitmap));
        } else if (requestCode == pickRequestCode && resultCode == RESULT_OK && imageReturnedIntent != null && photoSource == 2) {
			CardGridArrayAdapter mCardArrayAdapter = new CardGridArrayAdapter(getApplicationContext(), photoCards);
			photoGrid  = (CardGridView) findViewById(R.id.fotos);
			photoGrid.setAdapter(mCardArrayAdapter);
			
			// A single pick carries its URI in getData. The row id is the text after an encoded
			// colon "%3A" when present, as in a document URI ending "image%3A42", and otherwise
			// the last path segment.
			if (imageReturnedIntent.getClipData() == null) {
				String value = imageReturnedIntent.getData().toString();
				String fileNumber = "";
				if (value.contains("%3A")) {
					String[] uriparts = value.split("%3A");
					fileNumber = uriparts[1];
				} else {
					String[] uriparts = value.split("/");
					fileNumber = uriparts[uriparts.length - 1];
				}
				
				String photoString = getImagePathFromId(fileNumber);
	        	photoPaths.add(photoString);
	        	
	        	BitmapFactory.Options options = new BitmapFactory.Options();
	        	options.inSampleSize = 4;
	            Bitmap bitmap = BitmapFactory.decodeFile(photoString, options);
	            photoCards.add(createPhotoCard("Foto 000" + photoCount, bitmap));
	            if (photoCount > 2) {
					Integer height = ((photoCount - (photoCount % 3)) / 3) * 440;
					ViewGroup.LayoutParams lp = photoGrid.getLayoutParams();
					lp.height = height;
					photoGrid.setLayoutParams(lp);
		        }

				photoCount++;			
			} else {
				// A multi-pick carries a ClipData with one URI per image; each is resolved the
				// same way, and the count is raised before its header is built.
				ClipData clipData = imageReturnedIntent.getClipData();
				for (int i = 0; i < clipData.getItemCount(); i++) {
					photoCount++;
					String value = clipData.getItemAt(i).getUri().toString();
					String[] uriparts = value.split("%3A");
					String photoString = getImagePathFromId(value.contains("%3A") ? uriparts[1] : clipData.getItemAt(i).getUri().getLastPathSegment());
		        	photoPaths.add(photoString);
		        	
		        	BitmapFactory.Options options = new BitmapFactory.Options();
		        	options.inSampleSize = 4;
		            Bitmap bitmap = BitmapFactory.decodeFile(photoString, options);
		            photoCards.add(createPhotoCard("Foto 000" + String.valueOf(photoCount - 1), bitmap));					
			                
		            if (photoCount > 2) {
						Integer height = ((photoCount - (photoCount % 3)) / 3) * 440;
						ViewGroup.LayoutParams lp = photoGrid.getLayoutParams();
						lp.height = height;
						photoGrid.setLayoutParams(lp);
			        }
				}
			}
        }
    }
	
	/**
	 * Goes to the parent activity declared for this screen instead of the previous one in the back
	 * stack.
	 */
	@Override
	public void onBackPressed() {
		androidx.core.app.NavUtils.navigateUpFromSameTask(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout and everything else are set up only once permissions are held; otherwise
		// onRequestPermissionsResult continues after the prompt.
		if(!MainActivity.hasPermissions(this, permissions)) {
			ActivityCompat.requestPermissions(this, permissions, 400);
		} else {
			initializeScreen();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a logout item with id 99, which onOptionsItemSelected matches, in front of the
		// inflated menu.
		menu.add(99, 99, 99, "Cerrar Sesión");
		getMenuInflater().inflate(R.menu.animales_inn, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(infoReceiver);
		} catch (IllegalArgumentException e) {
			// The receiver is only registered once a logged-in user opened the screen
		}
	}
	
	/**
	 * Each menu id opens its screen and returns true. Id 99 clears the stored user and finishes;
	 * it has no return, so it falls through to default and the superclass result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.action_animales :
				intent = new Intent(getApplicationContext(), AnimalesPerdidosActivity.class);
				startActivity(intent);
			return true;
			case R.id.action_search :
				intent = new Intent(getApplicationContext(), BuscarActivity.class);
				intent.putExtra("capa", "todas");
				startActivity(intent);
			return true;
			case R.id.action_volver_home :
				intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
			return true;
			case R.id.action_hacer :
				intent = new Intent(getApplicationContext(), HacerActivity.class);
				startActivity(intent);
			return true;
			case 99 :
				SharedPreferences loginData = getSharedPreferences("wordpressLogin", MODE_PRIVATE);
				SharedPreferences.Editor editor = loginData.edit();
				editor.putString("user", "");
				editor.apply();
				finish();
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Listens for the "mascotasInfo" action that carries the option lists. onDestroy unregisters
	 * the receiver and ignores the error raised when it was never registered.
	 */
	private void registerPetReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("mascotasInfo");
		registerReceiver(infoReceiver, intentFilter);
	}
}
