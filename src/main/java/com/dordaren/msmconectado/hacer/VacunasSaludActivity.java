/*
 * Shows a vaccination calendar as an HTML table in a WebView. onCreate registers a receiver for
 * "calendario-vacunacion", shows a progress dialog and asks MunicipalApi to load the schedule. The
 * receiver dismisses the dialog, reads the first post's custom fields and builds one table row per
 * indexed entry. It then loads an inline stylesheet plus the table into the WebView. The options
 * menu opens other sections, and onDestroy unregisters the receiver.
 */
package com.dordaren.msmconectado.hacer;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VacunasSaludActivity extends Activity {
	
	private ProgressDialog progressDialog;

	private BroadcastReceiver vaccinesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("calendario-vacunacion")) {
				// The dialog is dismissed before parsing, so it closes even when the JSON is
				// malformed.
				progressDialog.dismiss();
				
				try {
					JSONObject json = new JSONObject(intent.getExtras().getString(intent.getAction()));
					JSONArray postArray = json.getJSONArray("posts");
					// Only the first post is used; an empty posts array throws and leaves the
					// WebView blank.
					JSONObject obj = postArray.getJSONObject(0);
					
					// Builds the header row with Edad and Vacuna columns; tableEnd closes the
					// tbody opened here.
					String tableStart = "<table>" + "\n" + "\t" + "<thead>"
							+ "\n" + "\t\t" + "<tr>" + "\n" + "\t\t\t"
							+ "<th>Edad</th>" + "\n" + "\t\t\t"
							+ "<th>Vacuna</th>" + "\n" + "\t\t" + "</tr>" + "\n"
							+ "\t" + "</thead>" + "\n" + "\t" + "<tbody>";

					String tableContent = "";

					// The first element of the vacunas array is the row count. Each row is stored
					// in separate fields vacunas_<i>_edad, vacunas_<i>_vacuna and
					// vacunas_<i>_indicacion, and each of those is an array whose first element is
					// read.
					Integer cantVacunas = obj.getJSONObject("custom_fields").
							getJSONArray("vacunas").getInt(0);

					// For example, a count of 2 reads the fields for indexes 0 and 1 and produces
					// two rows; a count of 0 produces an empty tbody.
					for (int i=0; i<cantVacunas; i++) {
						// The age goes in the first cell. The second cell holds the vaccine name
						// in bold, then a line break and its indication.
						tableContent = tableContent + "\t\t<tr>\n\t\t\t<td>"
								+ obj.getJSONObject("custom_fields").getJSONArray("vacunas_" + i + "_edad").getString(0)
								+ "</td>\n\t\t\t<td><strong>"
								+ obj.getJSONObject("custom_fields").getJSONArray("vacunas_" +  i + "_vacuna").getString(0)
								+ "</strong><br>"
								+ obj.getJSONObject("custom_fields").getJSONArray("vacunas_" +  i + "_indicacion").getString(0)
								+ "</td>\n\t\t</tr>";
					}

					String tableEnd = "\t" + "</tbody>" + "\n" + "</table>";

					String table = tableStart + tableContent + tableEnd;

					// Inline stylesheet: full-width table with collapsed grey borders, dark header
					// cells with white uppercase text, larger and bolder text in odd columns (the
					// age column), and grey shading on even rows.
					String css = "<style>table {" + "\n" + "    " + "width:100%;"
							+ "\n" + "    " + "border:1px solid #C0C0C0;"
							+ "\n" + "    " + "border-collapse:collapse;" + "\n"
							+ "    " + "padding:10px;" + "\n" + "}" + "\n" + "\n"
							+ "table thead th{" + "\n" + "    "
							+ "text-transform: uppercase;" + "\n" + "    "
							+ "color: #fff;" + "\n" + "    "
							+ "font-family: 'Roboto';" + "\n" + "    "
							+ "font-size: 17px;" + "\n" + "    "
							+ "padding: 8px 20px;" + "\n" + "}" + "\n" + "\n"
							+ "table th {" + "\n" + "    "
							+ "border:1px solid #fff;" + "\n" + "    "
							+ "padding:20px;" + "\n" + "    "
							+ "background:#5E5E5E;" + "\n" + "}" + "\n" + "\n"
							+ "table td {" + "\n" + "    "
							+ "border: 1px solid #C0C0C0;" + "\n" + "    "
							+ "padding:9px 18px;" + "\n" + "    "
							+ "font-size: 15px;" + "\n" + "    "
							+ "line-height: 20px;" + "\n" + "}" + "\n" + "\n"
							+ "table td:nth-child(odd) { " + "\n" + "    "
							+ "font-size: 17px;" + "\n" + "    "
							+ "font-weight: 500;" + "\n" + "    "
							+ "font-family: 'Roboto';" + "\n" + "}" + "\n" + "\n"
							+ "table tr:nth-child(even) {" + "\n" + "  "
							+ "background: rgb(240, 240, 240);" + "\n" + "}"
							+ "\n" + "\n" + "\n" + "</style>";

					// The CSS comes before the table without any html or head wrapper, and the
					// WebView renders the fragment as it stands.
					String htmlContent = css + table;

					WebView content = (WebView) findViewById(R.id.content);
					// The base URL and history URL are null, so the content has no page origin of
					// its own. Declaring utf-8 keeps accented Spanish text intact.
					content.loadDataWithBaseURL(null, htmlContent, "text/html; charset=utf-8", "utf-8", null);
					
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vacunas_salud);

		setupActionBar();

		registerVaccinesReceiver();

		// The returned dialog is stored because the receiver dismisses it when the reply arrives.
		progressDialog = NetworkHelper.createProgressDialog(progressDialog, getTitle().toString(), "Aguarde por favor ...", this);
		progressDialog.show();

		// The same dialog is also passed to the loader.
		MunicipalApi.loadVaccinationSchedule(getApplicationContext(), progressDialog);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters unconditionally; onCreate always registers the receiver, so every created
		// instance has one to remove.
		unregisterReceiver(vaccinesReceiver);
	}

	private void registerVaccinesReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("calendario-vacunacion");
		// From API 33, runtime receivers must declare export; this one accepts only broadcasts
		// from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(vaccinesReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(vaccinesReceiver, filter);
		}
	}

	@SuppressWarnings("deprecation")
	private void setupActionBar() {
		Drawable headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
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
		// Each handled item sets an intent and breaks to the single startActivity call. Unhandled
		// items return the superclass result before any intent is used.
		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.action_hacer:
			intent = new Intent(getApplicationContext(), HacerActivity.class);
			break;
		case R.id.action_salud:
			intent = new Intent(getApplicationContext(), SaludActivity.class);
			break;
		case R.id.action_search:
			intent = new Intent(getApplicationContext(), BuscarActivity.class);
			intent.putExtra("capa", "todas");
			break;
		case R.id.action_volver_home:
			intent = new Intent(getApplicationContext(), MainActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);

		return true;
	}
}
