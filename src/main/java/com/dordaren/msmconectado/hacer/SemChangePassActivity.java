/*
 * Lets a signed-in user change their password through the municipal API and reacts to the server's
 * replies. onCreate loads the stored session JSON, registers a receiver for the "semEstado" and
 * "changePassword" broadcasts, and sends a status query. The button sends a change request built
 * from the same session. Replies arrive as broadcasts and go to handlers that show the server
 * message and then either log the user out and return to SemActivity, store a refreshed token, or
 * do nothing more. The receiver registered in onCreate must stay paired with the unregister in
 * onDestroy.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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

public class SemChangePassActivity extends Activity {

	private Drawable headerDrawable;

	/**
	 * Stored session, parsed in onCreate; both requests read celular, token and version from it,
	 * and the change-password handler writes a new token back into it.
	 */
	private JSONObject session;
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject result = null;
			try {
				// The JSON reply is carried as a string extra whose key is the action name itself,
				// e.g. action "changePassword" is read from extra "changePassword".
				result =  new JSONObject(intent.getExtras().getString(intent.getAction()));
				switch(intent.getAction()) {
					case "changePassword":
						onChangePasswordResult(result);
						break;
					case "semEstado":
						onSemStatusResult(result);
						break;
					// listenForActions adds only the two actions above to the filter, so this
					// branch handles any other action name.
					default:
						throw new IllegalArgumentException ("invalid action name \" " + intent.getAction() + " \" on BroadcastReceiver ");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	private void onChangePasswordResult(JSONObject result) throws JSONException{
		// Code 11 ends the session, code 18 replaces the token, and every other code only shows
		// the message. Example: {"errorCode":18,"token":"t2"} sets the session token to "t2" and
		// saves it, so the next button press sends "t2".
		switch(result.getInt("errorCode")) {
			case 11:
				Toast.makeText(getApplicationContext(), result.getString("messageError"), Toast.LENGTH_LONG).show();
				SessionPrefs.setLoggedOut(getApplicationContext());
				startActivity(new Intent(getApplicationContext(), SemActivity.class));
				break;
			case 18: // the response carries a new token
				Toast.makeText(getApplicationContext(), result.getString("messageError"), Toast.LENGTH_LONG).show();
				session.remove("token");
				session.put("token", result.getString("token"));
				SessionPrefs.saveUserInfo(getApplicationContext(), session.toString());
				break;
			default:
				Toast.makeText(getApplicationContext(), result.getString("messageError"), Toast.LENGTH_LONG).show();
		}

	}

	private void listenForActions(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("semEstado");
		intentFilter.addAction("changePassword");

		// From Android 13 (TIRAMISU) the receiver is registered as not exported, so only
		// broadcasts from inside the app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, intentFilter);
		}
	}
	private void onSemStatusResult(JSONObject result) throws JSONException {
		// Codes 11 and 1 both end the session; any other status code is ignored and shows no
		// message.
		if (result.getInt("errorCode") == 11
					|| result.getInt("errorCode") == 1
				) {	//user logout!
			Toast.makeText(getApplicationContext(), result.getString("messageError"), Toast.LENGTH_LONG).show();
			SessionPrefs.setLoggedOut(getApplicationContext());
			startActivity(new Intent(getApplicationContext(), SemActivity.class));
		}
	}
	private void applyHeaderStyle() {
		headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sem_change_pass);

		NetworkHelper.isNetworkAvailable(getApplicationContext());
		// Registered before the status query is sent so that the "semEstado" reply can be
		// received.
		listenForActions();
		try {
			// If the stored session lacks celular, token or version, the JSONException skips the
			// query, though session stays set once the string itself has parsed.
			session = new JSONObject(SessionPrefs.getUserInfo(getApplicationContext()));
			JSONObject data = new JSONObject();
			data.put("celular",session.getString("celular"));
			data.put("token", session.getString("token"));
			data.put("version", session.getString("version"));
			data.put("codigoMunicipio", getResources().getString(R.string.codigoMunicipio));
			data.put("agente", getResources().getString(R.string.agente));
			MunicipalApi.queryStatus(getApplicationContext(), data);
		} catch (JSONException e) {
			e.printStackTrace();
		}


		applyHeaderStyle();


		Button submitBtn = (Button) findViewById(R.id.btnChangePass);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject data = new JSONObject();
				try {
					EditText newPass = (EditText)findViewById(R.id.newPass);
					EditText oldPass = (EditText)findViewById(R.id.oldPass);
					data.put("celular",session.getString("celular"));
					// Both password fields are sent exactly as typed; empty fields go out as empty
					// strings.
					data.put("newPassword", newPass.getText().toString());
					data.put("agente", getResources().getString(R.string.agente));
					data.put("version", session.getString("version"));
					data.put("token", session.getString("token"));
					data.put("lastPassword", oldPass.getText().toString());
					data.put("codigoMunicipio", getResources().getString(R.string.codigoMunicipio));

					MunicipalApi.changePassword(getApplicationContext(), data);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sem, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration done by listenForActions in onCreate.
		this.unregisterReceiver(actionReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_logout:
				SessionPrefs.setLoggedOut(getApplicationContext());
				startActivity(new Intent(getApplicationContext(), SemActivity.class));
				return true;

			case R.id.action_change_passwd:
				// Opens a new instance of this same screen.
				startActivity(new Intent(getApplicationContext(), SemChangePassActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
