/*
 * Lets the user ask for a password recovery by email and then opens a thank-you or error screen
 * based on the server's reply. A layout is chosen by screen density, and the button passes the
 * typed email to MunicipalApi.recoverPassword. The reply arrives as a "recuperarPass" broadcast
 * whose extra holds JSON text. The receiver is registered in onCreate and unregistered in
 * onDestroy, so it listens for the whole life of the activity.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;

import org.json.JSONException;
import org.json.JSONObject;

public class RecuperoPass extends Activity {

	/**
	 * Built when the instance is constructed, before onCreate runs; creating it needs no Context,
	 * but it only starts receiving once registerRecoveryReceiver is called.
	 */
	private BroadcastReceiver recoveryReceiver=recoveryBroadcastReceiver();
	/**
	 * Holds the "from" extra and forwards it unchanged to whichever result screen opens; it is
	 * null if the caller sent no such extra.
	 */
	private String fromScreen="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics=this.getResources().getDisplayMetrics();
		// Low, medium and high densities get the mdpi layout and every other density gets the
		// default one; for example densityDpi 240 (HIGH) uses activity_recupero_pass_mdpi, while
		// 320 uses activity_recupero_pass.
		if(metrics.densityDpi==DisplayMetrics.DENSITY_MEDIUM||metrics.densityDpi==DisplayMetrics.DENSITY_HIGH||metrics.densityDpi==DisplayMetrics.DENSITY_LOW){
			setContentView(R.layout.activity_recupero_pass_mdpi);
		}else{
			setContentView(R.layout.activity_recupero_pass);
		}
		
		fromScreen=getIntent().getStringExtra("from");
		
		Button recuperoPassBtn=(Button)findViewById(R.id.btnRecuperoPass);
		
		// Registered before the click listener exists, so no reply can come back before something
		// is listening for it.
		registerRecoveryReceiver();
		
		recuperoPassBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText mail=(EditText)findViewById(R.id.etMail);
				// The email is sent exactly as typed, with no validation here; the outcome comes
				// back through the "recuperarPass" broadcast handled below.
				MunicipalApi.recoverPassword(getApplicationContext(), mail.getText().toString());
			}
		});
	}
	
	private void registerRecoveryReceiver(){
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("recuperarPass");
		registerReceiver(recoveryReceiver, intentFilter);
	}
	
	private BroadcastReceiver recoveryBroadcastReceiver(){
		BroadcastReceiver recoveryResponseReceiver;
		
		recoveryResponseReceiver=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("recuperarPass")){
					try {
						// The JSON text sits under an extra key equal to the action name; if it
						// fails to parse, the exception is only logged and no screen opens.
						JSONObject response=new JSONObject(intent.getExtras().getString("recuperarPass"));
						Intent resultIntent;
						// Only the presence of an "exito" key counts as success and its value is
						// never read; any other reply goes to the error screen.
						if(response.has("exito")){
							resultIntent=new Intent(getApplicationContext(), GraciasRecuperoPass.class);
						}else{
							resultIntent=new Intent(getApplicationContext(), ErrorRecuperoPass.class);
						}
						resultIntent.putExtra("from", fromScreen);
						startActivity(resultIntent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
						
				}
			}
		};
		
		return recoveryResponseReceiver;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate; leaving the receiver registered after destruction
		// would leak it.
		unregisterReceiver(recoveryReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_encontre_un_animal, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
