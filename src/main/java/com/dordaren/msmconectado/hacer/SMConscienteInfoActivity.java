/*
 * Shows an information page whose HTML is fetched asynchronously and handed back as a broadcast
 * intent. onCreate registers the receiver first, shows a progress dialog, starts the load and only
 * then sets the layout. The receiver runs on the main thread, so it cannot fire before onCreate
 * returns, and by then the WebView it looks up exists. On arrival the receiver closes the dialog,
 * puts an embedded stylesheet in front of the JSON 'content' field and renders the result. The
 * single registration in onCreate is undone in onDestroy.
 */
package com.dordaren.msmconectado.hacer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.webkit.WebView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SMConscienteInfoActivity extends Activity {

	/**
	 * Created in onCreate and also passed to the load call; the receiver dismisses it when a
	 * matching broadcast arrives.
	 */
	private ProgressDialog progressDialog;

	/**
	 * On Android 13 and later the not-exported flag keeps broadcasts from other apps out; older
	 * versions lack that overload, so the plain one is used.
	 */
	private void registerInfoReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("sm-consciente-info");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(infoReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(infoReceiver, intentFilter);
		}
	}

	/**
	 * The dialog is dismissed before the action is checked or anything is parsed, so it closes
	 * even when the payload fails to parse.
	 */
	private BroadcastReceiver infoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Hide progress dialog
			progressDialog.dismiss();
			if (intent.getAction().equals("sm-consciente-info")) {
				try {
					//Custom-styling
					String style = "<style> ul {\n" + 
							"  margin-left: 10px;\n" + 
							"  padding: 0;\n" + 
							"}#sacaResiduos table {\n" + 
							"    width:100%;\n" + 
							"    border:1px solid #C0C0C0;\n" + 
							"    border-collapse:collapse;\n" + 
							"}\n" + 
							"\n" + 
							"#sacaResiduos table thead th{\n" + 
							"    width:100%;text-transform: uppercase;\n" + 
							"    color: #fff;\n" + 
							"    font-family: 'Roboto';\n" + 
							"    font-size: 17px;\n" + 
							"    padding: 8px 20px;\n" + 
							"}\n" + 
							"\n" + 
							"#sacaResiduos table th {\n" + 
							"    width:100%;border:1px solid #fff;\n" + 
							"    padding:20px;\n" + 
							"    background:#5E5E5E;\n" + 
							"}\n" + 
							"\n" + 
							"#sacaResiduos table td {\n" + 
							"    width:100%;border: 1px solid #C0C0C0;\n" + 
							"    padding:9px 18px;\n" + 
							"    font-size: 15px;\n" + 
							"    line-height: 20px;\n" + 
							"}\n" + 
							"\n" + 
							"#sacaResiduos table td:nth-child(odd) { \n" + 
							"    font-size: 17px;\n" + 
							"    font-weight: 500;\n" + 
							"    font-family: 'Roboto';\n" + 
							"}\n" + 
							"\n" + 
							"#sacaResiduos table tr:nth-child(even) {\n" + 
							"  background: rgb(240, 240, 240);\n" + 
							"}\n" + 
							"\n" + 
							"#sacaResiduos caption {\n" + 
							"width:100%;\n" + 
							"  font-size: 24px;\n" + 
							"  position: relative;\n" + 
							"  padding: 18px 0px 18px 0px;\n" + 
							"  background: #99C210;\n" + 
							"  color: #FFF;\n" + 
							"  font-family: 'Roboto';\n" + 
							"  text-transform: uppercase;\n" + 
							"  font-weight: 500;\n" + 
							"}\n" + 
							"</style>";
					// The extra is keyed by the action name and holds a JSON object; only its
					// 'content' string is shown. A missing key or bad JSON throws JSONException,
					// which is printed, and the WebView is then never loaded.
					String informacion = new JSONObject(intent.getExtras().getString("sm-consciente-info")).getString("content");
					// The stylesheet goes in front of the fetched markup so its rules apply to it;
					// most of them target tables inside the element with id sacaResiduos.
					String html = style + informacion;
					WebView infoWebview = (WebView) findViewById(R.id.content);
					infoWebview.getSettings().setLoadWithOverviewMode(true);
					// No base URL is given, and the MIME type and encoding both declare UTF-8 so
					// accented text decodes correctly.
					infoWebview.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void applyHeader() {		
		Drawable headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		// When the drawable is missing, the action bar keeps its default background and icon.
		if (headerDrawable != null) {
			headerDrawable.setAlpha(255);

			getActionBar().setBackgroundDrawable(headerDrawable);
			ActionBar mActionBar = getActionBar();
			mActionBar.setIcon(getResources().getDrawable(R.drawable.ic_hacer));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		// Registered before the load starts so the reply never arrives while no receiver is in
		// place.
		registerInfoReceiver();
		progressDialog = NetworkHelper.createProgressDialog(progressDialog, this.getTitle().toString(),
				"Aguarde por favor ...", this);
		progressDialog.show();		
		MunicipalApi.loadSmConscienteInfo(getApplicationContext(), progressDialog);
		setContentView(R.layout.activity_smconsciente_info);
		applyHeader();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.smconsciente_inn, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate. Nothing unregisters in onPause, so the receiver
		// keeps listening while the screen is in the background.
		unregisterReceiver(infoReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent = null;
		// Same routing as the section's other screens, except that the second item goes back to
		// the SM Consciente card screen.
		switch (item.getItemId()) {
		case R.id.action_volver_home:
			intent = new Intent(getApplicationContext(), MainActivity.class);
			break;
		case R.id.action_smconsciente:
			intent = new Intent(getApplicationContext(), SMConscienteActivity.class);
			break;
		case R.id.action_search:
			intent = new Intent(getApplicationContext(), BuscarActivity.class);
			intent.putExtra("capa", "todas");
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}
}
