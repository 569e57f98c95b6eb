/*
 * Home screen that holds back all of its setup until runtime permissions are granted. onCreate,
 * onRestart and the return from the settings screen all check the phone-state and location
 * permissions. Only once they are granted does initializeScreen start GPS updates, register the
 * device for push messages, pick a layout by screen density and wire the buttons. Location
 * callbacks keep the latest latitude and longitude as strings, which the action-bar title click
 * sends to the server before dialing. The returnedFromSettings flag links the settings round trip
 * started from the permission dialog to onActivityResult.
 */
package com.dordaren.msmconectado;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.conectar.ConectarActivity;
import com.dordaren.msmconectado.descubrir.DescubrirActivity;
import com.dordaren.msmconectado.api2.RegistrationStore;
import com.dordaren.msmconectado.api2.PhoneDialer;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.hacer.HacerActivity;

import java.lang.reflect.Field;

public class MainActivity extends Activity implements LocationListener {

	
	private GoogleCloudMessaging registrationHelper;
	/**
	 * Set just before the app settings screen is opened and cleared in onActivityResult, so only
	 * that round trip re-runs the permission check.
	 */
	private boolean returnedFromSettings = false;
	/**
	 * Checked together by hasPermissions and requested in a single call with request code 400.
	 */
	public String[] requiredPermissions = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private LocationManager locationManager;
	/**
	 * Decimal strings from the last fix; they stay null until a location arrives and are left
	 * unchanged when a null location is passed in.
	 */
	private String latitude;
	private String longitude;
	
	private void openAboutScreen() {
		Intent i = new Intent(getApplicationContext(), AcercaDeActivity.class);
		startActivity(i);
	}
	
    /**
     * Reads the passive provider's cached fix, which can come from any provider, without waiting
     * for new updates; does nothing unless fine or coarse location is granted.
     */
    private void requestLastKnownLocation() {
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
    	Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    	updateLocation(lastLocation);
	}

	private void updateLocation(Location loc) { 
		if (loc != null) {
			Log.e("LLLL", loc.toString());
			latitude = Double.toString(loc.getLatitude());
			longitude  = Double.toString(loc.getLongitude());
		}
		Log.e("nueva posicion", latitude+","+longitude);
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
	 * options menu appears as an action-bar overflow even on devices with a hardware menu key; any
	 * failure is printed and ignored.
	 */
	private void disablePermanentMenuKey() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true below Android M, where permissions are granted at install, and also when
	 * context or permissions is null; otherwise it returns false at the first permission not
	 * granted, so an empty list gives true.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
	        for (String permission : permissions) {
	            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
	                return false;
	            }
	        }
	    }
	    return true;
	}

	/**
	 * Needs fine or coarse location; without either it returns before any registration, layout or
	 * button wiring takes place.
	 */
	private void initializeScreen() {
		
		// get location manager
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		// get last known location
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Asks GPS for updates at most every 1000 ms and only after 10 metres of movement,
		// delivered to onLocationChanged.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) requestLastKnownLocation();
		
		registrationHelper = GoogleCloudMessaging.getInstance(this);
		String regId = RegistrationStore.getRegistrationId(getApplicationContext());
		// With no stored id, a new one is fetched in the background and only saved; registerGcm is
		// called on a later run of this method, once the stored id is non-empty.
		if (regId.isEmpty()) fetchAndStoreToken(); else {
			MunicipalApi.registerGcm(this.getApplicationContext(), regId, "");
		}
		int density = getResources().getDisplayMetrics().densityDpi;
		// Low and medium densities share the ldpi layout, high density uses hdpi, and every other
		// density, such as xhdpi, falls to the default layout.
		switch(density) {
		   case DisplayMetrics.DENSITY_LOW: setContentView(R.layout.activity_main_ldpi); break;
		   case DisplayMetrics.DENSITY_MEDIUM: setContentView(R.layout.activity_main_ldpi); break; 
		   case DisplayMetrics.DENSITY_HIGH: setContentView(R.layout.activity_main_hdpi); break;
		   default: setContentView(R.layout.activity_main);
		}
		applyHeaderBackground();
		disablePermanentMenuKey();
		
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		
		// Looks up the platform's own action_bar_title view id by name so that a click listener
		// can be attached to the title text.
		int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		Log.e("abTitleId", String.valueOf(abTitleId));
		setTitle("Emergencias COM");
		final Activity activity = this;
		findViewById(abTitleId).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String regId = RegistrationStore.getRegistrationId(getApplicationContext());
						// Sends the stored id with the position as "lat,long", for example
						// "-34.6,-58.4"; before any fix both parts are null and the string becomes
						// "null,null".
						MunicipalApi.registerGcmWithLocation(getApplicationContext(), regId, "", latitude+","+longitude);
						PhoneDialer.dial("0800-555-0100", activity);
					}
				}
				);
		
		((ImageView) findViewById(R.id.header_logo)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openAboutScreen();
					}
				}
				);
		
		setupButtons();
	}
	
	private void fetchAndStoreToken() {
		// Registration is a blocking network call, so it runs in an AsyncTask off the main thread;
		// on an error the trace is printed and no id is saved.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg) {
				try {
					// The sender id comes from the __project_id string resource.
					String regId = registrationHelper.register(getApplicationContext().getResources().getString(R.string.__project_id));
					RegistrationStore.saveRegistrationId(getApplicationContext(), regId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	private void applyHeaderBackground() {
		Drawable d = getResources().getDrawable(R.drawable.header_conectar_collapsed);
		if (d != null) {
			d.setAlpha(0);
			getActionBar().setBackgroundDrawable( d );
		}
	}
	
	private void setupButtons() {
		final ImageButton hacer = (ImageButton) findViewById(R.id.hacer);
		final ImageButton conectar = (ImageButton) findViewById(R.id.conectar);
		final ImageButton descubrir = (ImageButton) findViewById(R.id.descubrir);
		hacer.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), HacerActivity.class);
					startActivity(i);
				}
			}		
		);
		conectar.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), ConectarActivity.class);
					startActivity(i);
				}
			}		
		);
		descubrir.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), DescubrirActivity.class);
					startActivity(i);
				}
			}	
		);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("rc", String.valueOf(requestCode));
		Log.e("resc", String.valueOf(resultCode));
		// Only the return from the settings screen is acted on: with the permissions now granted
		// the screen is built, otherwise the system prompt is shown again.
		if(returnedFromSettings) {
			returnedFromSettings = false;
			if (hasPermissions(this, requiredPermissions)) {
				Log.e("activityR", "pg");
				initializeScreen();
			} else {
				ActivityCompat.requestPermissions(this, requiredPermissions, 400);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (hasPermissions(this, requiredPermissions)) {
			initializeScreen();
		} else {
			ActivityCompat.requestPermissions(this, requiredPermissions, 400);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		Log.e("GPS", "LocationChanged");
		updateLocation(location);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each navigation item sets an intent that is started after the switch; the about item
		// opens its screen directly and unknown items go to the superclass.
		Intent i = null;
		switch (item.getItemId()) {
		case R.id.action_conectar:
			i = new Intent(getApplicationContext(), ConectarActivity.class);
			break;
		case R.id.action_hacer:
			i = new Intent(getApplicationContext(), HacerActivity.class);
			break;
		case R.id.action_descubrir:
			i = new Intent(getApplicationContext(), DescubrirActivity.class);
			break;
		case R.id.action_search:
			i = new Intent(getApplicationContext(), BuscarActivity.class);
	    	i.putExtra("capa", "todas");
			break;
		case R.id.action_acerca_de:
			openAboutScreen();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(i);
		return true;
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.e("GPS", "ProviderDisabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.e("GPS", "ProviderEnabled" + provider);
		requestLastKnownLocation();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.e("requestCode", String.valueOf(requestCode));
		Log.e("grantResults", String.valueOf(grantResults.length));
		switch (requestCode) {
		// All four codes are handled alike, although this class only requests with 400.
		case 100: case 200: case 300: case 400:
			Boolean grantAll = true;
			for( int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) grantAll = false;
				Log.e("i", String.valueOf(grantResults[i]));
			}
			// An empty result array, as when the request is interrupted, counts as a denial.
			if (grantResults.length > 0 && grantAll) {
				initializeScreen();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Permisos requeridos");
				// The dialog cannot be cancelled, so its only way out is the button that opens the
				// app's system settings page.
				builder.setMessage("La aplicación necesita los permisos de ubicación y teléfono para funcionar. Por favor revise los permisos.")
				       .setCancelable(false)
				       .setPositiveButton("Revisar permisos", new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(final DialogInterface dialog, final int id) {
				        	   final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				        			   Uri.fromParts("package", getPackageName(), null));
				               returnedFromSettings = true;
				               startActivityForResult(i, 1);
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
			return;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// locationManager is still null when initializeScreen never ran, so the check keeps
		// removeUpdates from being called on it.
		if (locationManager != null) locationManager.removeUpdates(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to the activity re-asks for any missing permission; the answer arrives in
		// onRequestPermissionsResult.
		if (!hasPermissions(this, requiredPermissions)) {
			ActivityCompat.requestPermissions(this, requiredPermissions, 400);
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.e("GPS", "StatusChanged");
		// Refreshes the cached fix whenever the GPS provider is enabled at the time of the status
		// change.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) requestLastKnownLocation();
	}
}
