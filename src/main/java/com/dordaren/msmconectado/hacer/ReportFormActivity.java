package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api.ApiUrls;
import com.dordaren.msmconectado.api2.NetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the claim's second step and the fine report share: their lists from the claims server and
 * the post of the report to nuevoReclamo.php, whose number is shown to the user.
 */
abstract class ReportFormActivity extends Activity {
	ApiUrls apiUrls = new ApiUrls();
	RequestQueue requestQueue;
	ProgressDialog progressDialog;

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			progressDialog.dismiss();
			if (!NetworkHelper.notifyIfConnectionError(error, getApplicationContext(),
					"En este momento no pudimos conectarnos con el servidor, intente más tarde.")) {
				Toast.makeText(getApplicationContext(), "No se pudo completar la operación.", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Fills the spinner with the "Nombre" of each {Id, Nombre} row that url answers and keeps the
	 * ids in the same order. A placeholder, when given, is the first entry with an empty id.
	 */
	void loadSpinner(String url, final int spinnerId, final String placeholder,
			final List<String> ids, final String selectedId) {
		addRequest(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				List<String> names = new ArrayList<String>();
				if (placeholder != null) {
					names.add(placeholder);
					ids.add("");
				}
				for (int i = 0; i < response.length(); i++) {
					names.add(response.optJSONObject(i).optString("Nombre"));
					ids.add(response.optJSONObject(i).optString("Id"));
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(ReportFormActivity.this,
						android.R.layout.simple_spinner_item, names);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Spinner spinner = (Spinner) findViewById(spinnerId);
				spinner.setAdapter(adapter);
				spinner.setSelection(Math.max(ids.indexOf(selectedId), 0));
				progressDialog.dismiss();
			}
		}, errorListener));
	}

	/**
	 * Posts the report's form fields. The answer holds NumeroReclamoInterno, shown in a dialog
	 * whose button closes the screen, or the server's "msg".
	 */
	void postReport(final Map<String, String> params, String sending, final String title, final String registered) {
		progressDialog.setMessage(sending);
		progressDialog.show();
		addRequest(new StringRequest(Request.Method.POST, apiUrls.getNuevoReclamoUrl(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("NumeroReclamoInterno")) {
						showNumber(title, registered + json.getString("NumeroReclamoInterno"));
					} else {
						Toast.makeText(getApplicationContext(), json.optString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, errorListener) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		});
	}

	private void showNumber(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
	}

	void addRequest(Request<?> request) {
		request.setRetryPolicy(new DefaultRetryPolicy(30000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	void setupActionBar() {
		Drawable actionBar = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		actionBar.setAlpha(255);
		getActionBar().setBackgroundDrawable(actionBar);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}
}
