/*
 * Looks up claims by document number or by claim number, chosen in a spinner. A button click runs
 * performSearch, which builds the request URL, shows a progress dialog and posts through the
 * Volley queue made in onCreate. Successful responses go to ConsultaMultaResponseListener, which
 * after a delay calls back into openResults; that closes the dialog and opens the list screen for
 * document lookups or the single-claim screen otherwise. Errors close the dialog here, with a
 * toast only on timeout.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.api.ApiUrls;
import com.dordaren.msmconectado.model.Claim;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultaMultaActivity extends Activity {

	/**
	 * Created in onCreate before the button gets its listener, so performSearch always finds a
	 * queue.
	 */
	private RequestQueue requestQueue;

	private ApiUrls apiUrls = new ApiUrls();

	private void performSearch() {

		Spinner spinnerTipo = (Spinner) findViewById(R.id.tipoconsulta);
		String selectedType = spinnerTipo.getSelectedItem().toString();
		String claimURL;
		String resourceName = "numero";
		// Finds the "numero" id by name at run time; the activity_consulta_multa layout must hold
		// an EditText with that id.
		int nameResourceId = getResources().getIdentifier(resourceName, "id", getPackageName());
		EditText numero = (EditText) findViewById(nameResourceId);
		// A spinner entry containing "dni" in any case, such as "DNI", selects the document
		// lookup; anything else uses the claim URL. The typed text is appended to "&nro=" as
		// entered.
		if (selectedType.toLowerCase().contains("dni")) {
			claimURL = apiUrls.getMultaDocumentoUrl() + "&nro=" + numero.getText();
		} else {
			claimURL = apiUrls.getMultaUrl() + "&nro=" + numero.getText();
		}

		// One dialog per search, handed to the response listener, which closes it or passes it on
		// to openResults.
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setCanceledOnTouchOutside(true);

		showProgress(pDialog, getResources().getString(R.string.obteniendo_reclamos_title),
				getResources().getString(R.string.obteniendo_denuncias));

		// Success goes to ConsultaMultaResponseListener, which gets this activity, the dialog and
		// the lookup type to finish the flow.
		final Request<String> postRequest = new StringRequest(Request.Method.POST, claimURL, new ConsultaMultaResponseListener(this, pDialog, selectedType), new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();

				// Only a TimeoutError with a null networkResponse shows the timeout toast. Every other
				// error just closes the dialog silently.
				if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
					Toast.makeText(getApplicationContext(), R.string.alert_no_reclamos_timeout, Toast.LENGTH_LONG).show();
				}
			}
		}) {
			// Sends a form content type with an empty parameter map, so the lookup data travels
			// only in the URL.
			@Override public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				
				return headers;
			}

			@Override protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}
		};

		// First timeout 3000 ms with one retry; with multiplier 1 Volley adds the current timeout
		// to itself, so the retry waits 6000 ms before a TimeoutError reaches the error listener.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 1, 1f));
		requestQueue.add(postRequest);

	}

	private void setupActionBar() {
		
		setTitle(getResources().getString(R.string.denuncias_de_transito));

		Drawable colorDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		colorDrawable.setAlpha(255);

		getActionBar().setBackgroundDrawable(colorDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));

	}

	private void setupListeners() {
		Button buttonSearchClaims = (Button) findViewById(R.id.envio_consulta);
		buttonSearchClaims.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				performSearch();
			}
		});
	}

	/**
	 * Called from ConsultaMultaRetryTask on the main thread after the listener's delay. Document
	 * lookups pass the raw response to the list screen; otherwise it is parsed into one Claim, and
	 * a parse failure leaves the user here with the dialog already closed.
	 */
	final void openResults(final ProgressDialog pDialog, final String response, final String selectedType) {

		pDialog.dismiss();

		if (selectedType.toLowerCase().contains("dni")) {
			Intent intent = new Intent(getApplicationContext(), ListadoMultasActivity.class);
			intent.putExtra("reclamos", response);
			startActivity(intent);
		} else {
			JSONObject reclamoJSON;
			try {
				reclamoJSON = new JSONObject(response);
				Claim reclamo = new Claim(reclamoJSON);

				Intent intent = new Intent(getApplicationContext(), SingleMultaActivity.class);
				intent.putExtra("Reclamo", reclamo);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Shows an indeterminate horizontal dialog that the back key cannot dismiss.
	 */
	private void showProgress(ProgressDialog pd, String title, String message) {

		pd.setTitle(title);
		pd.setMessage(message);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		NetworkHelper.isNetworkAvailable(getApplicationContext());
		requestQueue = Volley.newRequestQueue(this);

		setContentView(R.layout.activity_consulta_multa);
		setupActionBar();
		setupListeners();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.multas_inn, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = null;

		// Handled ids start the matching screen below; other ids go to the superclass.
		switch (item.getItemId()) {

			case R.id.action_search:
				intent = new Intent(getApplicationContext(), BuscarActivity.class);
				intent.putExtra("capa", "todas");
				break;

			case R.id.action_hacer:
				intent = new Intent(getApplicationContext(), HacerActivity.class);
				break;

			case R.id.action_multass:
				intent = new Intent(getApplicationContext(), MultasActivity.class);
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
