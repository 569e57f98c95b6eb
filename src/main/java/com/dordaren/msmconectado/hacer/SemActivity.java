/*
 * Login screen for a separate service. If a session is already stored, it jumps straight to the
 * main screen and finishes; otherwise it shows a username and password form. Submitting sends the
 * credentials through MunicipalApi, and the reply returns as a 'semLogin' broadcast that the
 * receiver parses and passes to handleLoginResponse. On success the session flag and user data are
 * saved and the main screen replaces this one; on failure the server's message appears as a toast.
 * receiverRegistered tracks whether the receiver, dropped in onPause and restored in onResume, is
 * currently registered.
 */
package com.dordaren.msmconectado.hacer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.session.SessionPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class SemActivity extends Activity {

	private EditText userField, passwordField;
	private boolean receiverRegistered = false;
		
	private void registerLoginReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("semLogin"); 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(loginReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(loginReceiver, intentFilter);
		}
		receiverRegistered = true;
	}
	
	/**
	 * Only errorCode 15 takes the success path; any other code shows messageError. A missing field
	 * throws JSONException back to the receiver, where it is printed. On success the username
	 * field's text is added under 'celular' before the whole object is stored as a string, and
	 * finish takes the form off the back stack.
	 */
	private void handleLoginResponse(JSONObject response) throws JSONException{
		int errorCode = response.getInt("errorCode");
		if (errorCode == 15){ // Si no retorna error
			// Registro el login del usuario
			SessionPrefs.setLoggedIn(getApplicationContext());
			// Agrego el telefono a la respuesta
			response.put("celular", userField.getText().toString());
			// Guardo los datos del usuario
			SessionPrefs.saveUserInfo(getApplicationContext(), response.toString());
			// Redirigo al main
			Intent intent = new Intent(getApplicationContext(), MainSemActivity.class);
			startActivity(intent);
        	finish();
		}else{
			Toast.makeText(getApplicationContext(), response.getString("messageError"), Toast.LENGTH_LONG).show();	
		}
	}
	
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// The payload is read from the extra named like the action and parsed before the
				// switch, so a malformed payload is caught and printed without reaching the
				// switch. The filter admits only 'semLogin'; the default branch throws
				// IllegalArgumentException, which this catch does not handle.
				JSONObject response = new JSONObject(intent.getExtras().getString(intent.getAction()));
				switch (intent.getAction()) {
				case "semLogin":
					handleLoginResponse(response);
					break;
				default:
					throw new IllegalArgumentException("invalid action name \" " + intent.getAction() + 
							" \" on BroadcastReceiver ");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	private Drawable headerDrawable;

	private void applyHeader() {
		headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		ActionBar mActionBar = getActionBar();
		mActionBar.setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	/**
	 * The fields are kept as members because handleLoginResponse reads userField later, when the
	 * reply arrives; the click itself only sends the request.
	 */
	private void setupLoginForm(){
		Button signInButton = (Button) findViewById(R.id.btnSingIn);
		userField = (EditText) findViewById(R.id.etUserName);
		passwordField = (EditText) findViewById(R.id.etPass);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject credentials = new JSONObject();
				try {
					credentials.put("usuario", userField.getText().toString());
					credentials.put("password", passwordField.getText().toString());
					MunicipalApi.loginWithCredentials(getApplicationContext(), credentials);					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back always opens the section screen and closes this one instead of returning to
		// whatever was below it.
		Intent intent = new Intent(getApplicationContext(), HacerActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Si el usuario está logueado
        if (SessionPrefs.isLoggedIn(getApplicationContext())){
        	// Redirijo al main sem
    		Intent intent = new Intent(getApplicationContext(), MainSemActivity.class);
    		startActivity(intent);
    		// Calling finish in onCreate destroys the activity without onResume. On this path the
    		// receiver is never registered and receiverRegistered stays false for onDestroy.
    		finish();
        }else{
        	// Registered before the form exists; onResume then sees the flag set and does not
        	// register again.
        	registerLoginReceiver();
        	setContentView(R.layout.activity_sem);
    		NetworkHelper.isNetworkAvailable(getApplicationContext());
    		applyHeader();
    		setupLoginForm();
    		
    		Button forgotPasswordButton = (Button) findViewById(R.id.olvideContrasena);
    		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/#/recoverPassword"));
    				startActivity(browserIntent);
    			}
    		});
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Usually false here because onPause has already unregistered; the check prevents a second
		// unregister, which would throw.
		if (receiverRegistered){
			unregisterReceiver(loginReceiver); 				
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (receiverRegistered){
			unregisterReceiver(loginReceiver);
			receiverRegistered = false;
		}	
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// Guarded because on first start onCreate has already registered the receiver.
		if (!receiverRegistered){
			registerLoginReceiver();
		}
	}

}
