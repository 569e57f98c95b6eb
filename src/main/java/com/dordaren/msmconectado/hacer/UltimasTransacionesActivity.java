/*
 * Shows the logged-in user's recent transactions. For a logged-in session, onCreate registers a
 * receiver for the "ultimasTransacciones" broadcast and asks MunicipalApi to load transactions,
 * using credentials read from the session prefs. The reply arrives through the receiver, and
 * showTransactions then fills the list, logs the user out on error code 11, or shows the server's
 * message in a toast. The receiverRegistered flag keeps onPause and onDestroy from unregistering
 * the same receiver twice. Without a session the activity finishes and no request is sent.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.TransaccionAdapter;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.model.Transaction;
import com.dordaren.msmconectado.session.SessionPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UltimasTransacionesActivity extends Activity {

	private ListView transactionsList;
	private Drawable headerDrawable;

	private JSONObject userData;

	/**
	 * True from registerTransactionsReceiver until the first unregister; onPause clears it so that
	 * onDestroy skips a second unregister.
	 */
	private boolean receiverRegistered;

	/**
	 * Back starts MainSemActivity explicitly and then finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(),
				MainSemActivity.class);
		startActivity(intent);
		finish();
	}

	private BroadcastReceiver transactionsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The reply is a JSON string stored in an extra whose key is the action name
				// itself.
				JSONObject json = new JSONObject(intent.getExtras().getString(
						intent.getAction()));
				switch (intent.getAction()) {
				case "ultimasTransacciones":
					showTransactions(json);
					break;
				// Any other action throws IllegalArgumentException, which escapes onReceive
				// because only JSONException is caught.
				default:
					throw new IllegalArgumentException(
							"invalid action name \" " + intent.getAction()
									+ " \" on BroadcastReceiver ");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a logged-in session no layout is set and the activity finishes at once.
		if (SessionPrefs.isLoggedIn(getApplicationContext())) {
			setContentView(R.layout.activity_ultimas_transaciones);

			setupActionBar();

			transactionsList = (ListView) findViewById(R.id.list);

			// The receiver is registered before the request is sent, so the reply is already being
			// listened for.
			registerTransactionsReceiver();

			JSONObject json = new JSONObject();

			try {
				// The stored user info must be a JSON string holding celular, token and version.
				// If any key is missing, the request is never sent and the list stays empty.
				userData = new JSONObject(SessionPrefs
						.getUserInfo(getApplicationContext()));
				json.put("celular", userData.getString("celular"));
				json.put("token", userData.getString("token"));
				json.put("version", userData.getString("version"));
				json.put("agente", getResources().getString(R.string.agente));
				json.put("codigoMunicipio",
						getResources().getString(R.string.codigoMunicipio));

				MunicipalApi.loadRecentTransactions(getApplicationContext(),
						json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The session is checked again on every resume, so logging out elsewhere closes this
		// screen.
		if (!SessionPrefs.isLoggedIn(getApplicationContext())) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (receiverRegistered) {
			unregisterReceiver(transactionsReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (receiverRegistered) {
			unregisterReceiver(transactionsReceiver);
		}
	}

	private void registerTransactionsReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ultimasTransacciones");
		// From API 33 a receiver registered at runtime must state whether it is exported;
		// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(transactionsReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(transactionsReceiver, filter);
		}
		receiverRegistered = true;
	}

	@SuppressWarnings("deprecation")
	private void setupActionBar() {
		headerDrawable = getResources().getDrawable(
				R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	private void showTransactions(JSONObject json) throws JSONException {
		// Code 14 with a non-empty transacciones array fills the list and returns. Code 14 with an
		// empty array falls through to the toast, as does any code other than 11.
		switch (json.getInt("errorCode")) {
		case 14:
			if (json.getJSONObject("extra").getJSONArray("transacciones")
					.length() > 0) {

				JSONArray transaccionesJSON = json.getJSONObject("extra")
						.getJSONArray("transacciones");

				List<Transaction> transacciones = new ArrayList<Transaction>();

				for (int i = 0; i < transaccionesJSON.length(); i++) {
					JSONObject tr = transaccionesJSON
							.getJSONObject(i);

					// The Transaction model parses each element; a malformed element throws and
					// the whole list is abandoned.
					Transaction transaction = new Transaction(tr);

					transacciones.add(transaction);
				}

				TransaccionAdapter trAdapter = new TransaccionAdapter(this,
						transacciones);

				transactionsList.setAdapter(trAdapter);

				return;
			}
			break;
		// Code 11 clears the session, opens SemActivity and returns before the toast.
		case 11:
			SessionPrefs.setLoggedOut(getApplicationContext());
			Intent intent1 = new Intent(getApplicationContext(),
					SemActivity.class);
			startActivity(intent1);
			finish();
			return;
		}

		// Shows the server's messageError text. If that key is absent, getString throws and
		// onReceive prints the error.
		Toast.makeText(getApplicationContext(), json.getString("messageError"),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sem, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Logout clears the session and opens SemActivity but does not finish this screen; if the
		// screen is resumed later, onResume finishes it.
		case R.id.action_logout:
			SessionPrefs.setLoggedOut(getApplicationContext());
			Intent intent1 = new Intent(getApplicationContext(),
					SemActivity.class);
			startActivity(intent1);
			return true;
		case R.id.action_change_passwd:
			Intent intent2 = new Intent(getApplicationContext(),
					SemChangePassActivity.class);
			startActivity(intent2);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
