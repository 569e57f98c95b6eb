/*
 * Shows a nursing-school page. onCreate registers a receiver, shows a progress dialog and asks
 * MunicipalApi.loadNursingSchools for the data. The reply arrives as an "escuela-enfermeria"
 * broadcast whose extra is a JSON string with "content" HTML, "direc" and "tel". The receiver
 * fills the address and phone text views, renders the HTML in the WebView and makes both
 * containers visible. The receiver is unregistered in onDestroy.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class EscuelaActivity extends Activity {
	private ProgressDialog loadingDialog;

	private BroadcastReceiver contentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog is dismissed before the action is checked or anything is parsed, so a
			// malformed reply still closes it.
			loadingDialog.dismiss();
			if (intent.getAction().equals("escuela-enfermeria")) {
				try {
					// The extra is parsed once per field. A missing field throws JSONException,
					// which is logged and skips the WebView load and the visibility changes that
					// follow.
					String content = new JSONObject(intent.getExtras()
							.getString("escuela-enfermeria"))
							.getString("content");
					((TextView) findViewById(R.id.direc)).setText(new JSONObject(
							intent.getExtras().getString("escuela-enfermeria"))
							.getString("direc"));
					((TextView) findViewById(R.id.tel)).setText(new JSONObject(
							intent.getExtras().getString("escuela-enfermeria"))
							.getString("tel"));

					// An empty style block is prepended to the server HTML.
					String html = "<style></style>" + content;

					WebView webView = (WebView) findViewById(R.id.content);
					// The null base URL and explicit utf-8 charset render the content as inline
					// HTML with its accents preserved.
					webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8",
							"utf-8", null);

					LinearLayout direccion = (LinearLayout) findViewById(R.id.containerDirec);
					LinearLayout telefono = (LinearLayout) findViewById(R.id.containerTel);

					direccion.setVisibility(LinearLayout.VISIBLE);
					telefono.setVisibility(LinearLayout.VISIBLE);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	};

	private void registerContentReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("escuela-enfermeria");
		registerReceiver(contentReceiver, filter);
	}

	private void setupActionBar() {
		Drawable d = getResources().getDrawable(
				R.drawable.header_hacer_collapsed);
		d.setAlpha(255);
		getActionBar().setBackgroundDrawable(d);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_escuela);
		setupActionBar();
		// The receiver is registered before the request below is sent.
		registerContentReceiver();
		loadingDialog = NetworkHelper.createProgressDialog(loadingDialog,
				getTitle().toString(), "Aguarde por favor ...", this);

		loadingDialog.show();

		// The dialog is also handed to the API call, alongside the dismiss in the receiver.
		MunicipalApi.loadNursingSchools(getApplicationContext(), loadingDialog);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(contentReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.salud_inn, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		switch (item.getItemId()) {
		case R.id.action_volver_home:
			intent = new Intent(getApplicationContext(), MainActivity.class);

			break;

		case R.id.action_search:
			intent = new Intent(getApplicationContext(), BuscarActivity.class);
			intent.putExtra("capa", "todas");
			break;
		case R.id.action_hacer:
			intent = new Intent(getApplicationContext(), HacerActivity.class);
			break;

		case R.id.action_salud:
			intent = new Intent(getApplicationContext(), SaludActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}
}
