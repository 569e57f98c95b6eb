package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api.ApiUrls;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Traffic-fine report, modelled on the claim form: the reporter's data, the motive from the fine
 * motives, a description and the street and height where it happened. It posts the report to
 * nuevoReclamo.php with Tipo "multa" and shows the number the server answers.
 */
public class FormularioMultaActivity extends Activity {
	private ApiUrls apiUrls = new ApiUrls();
	private RequestQueue requestQueue;
	ProgressDialog progressDialog;
	/** The ids of the motive entries, by position, and of the streets, by name. */
	private List<String> motivoIds = new ArrayList<String>();
	private Map<String, String> idMap = new HashMap<String, String>();
	private String idCalle = "";

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			progressDialog.dismiss();
			if (!NetworkHelper.notifyIfConnectionError(error, getApplicationContext(),
					"En este momento no pudimos conectarnos con el servidor, intente más tarde.")) {
				Toast.makeText(getApplicationContext(), "No se pudo completar la operación.", Toast.LENGTH_LONG).show();
			}
		}
	};

	/** The motives come as [{Id, Nombre}]; the first entry is a placeholder with an empty id. */
	private void loadMotives() {
		addRequest(new JsonArrayRequest(apiUrls.getMotivosMultaUrl(), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				List<String> names = new ArrayList<String>();
				names.add("Motivo");
				motivoIds.add("");
				for (int i = 0; i < response.length(); i++) {
					names.add(response.optJSONObject(i).optString("Nombre"));
					motivoIds.add(response.optJSONObject(i).optString("Id"));
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(FormularioMultaActivity.this,
						android.R.layout.simple_spinner_item, names);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				((Spinner) findViewById(R.id.motivo)).setAdapter(adapter);
				progressDialog.dismiss();
			}
		}, errorListener));
	}

	/** The streets come as [{Nombre, Id}]; picking one from the dropdown sets its id. */
	private void loadStreets() {
		addRequest(new JsonArrayRequest(apiUrls.getCallesUrl(), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				List<String> names = new ArrayList<String>();
				for (int i = 0; i < response.length(); i++) {
					names.add(response.optJSONObject(i).optString("Nombre"));
					idMap.put(response.optJSONObject(i).optString("Nombre"), response.optJSONObject(i).optString("Id"));
				}
				AutoCompleteTextView calle = (AutoCompleteTextView) findViewById(R.id.calle);
				calle.setThreshold(1);
				calle.setAdapter(new ArrayAdapter<String>(FormularioMultaActivity.this,
						android.R.layout.simple_dropdown_item_1line, names));
				calle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						idCalle = idMap.get(parent.getItemAtPosition(position).toString());
					}
				});
			}
		}, errorListener));
	}

	private String getFieldText(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	/** Shows the message on the field when it is empty. */
	private boolean isFilled(int id, String message) {
		EditText field = (EditText) findViewById(id);
		if (field.getText().toString().trim().isEmpty()) {
			field.requestFocus();
			field.setError(message);
			return false;
		}
		return true;
	}

	private boolean validateForm() {
		if (((Spinner) findViewById(R.id.motivo)).getSelectedItemPosition() <= 0) {
			Toast.makeText(getApplicationContext(), "Debe elegir un motivo.", Toast.LENGTH_LONG).show();
			return false;
		} else if (idCalle == null || idCalle.isEmpty()) {
			((EditText) findViewById(R.id.calle)).setError("Debe elegir la calle de la lista.");
			return false;
		}
		return isFilled(R.id.NumeroDocumento, "Debe ingresar su nro. de documento.")
				&& isFilled(R.id.nombre, "Debe ingresar su nombre.")
				&& isFilled(R.id.apellido, "Debe ingresar su apellido.")
				&& isFilled(R.id.altura, "Debe ingresar la altura.")
				&& isFilled(R.id.descripcion, "Debe describir lo ocurrido.");
	}

	/**
	 * Posts the report as form fields: Tipo, Nombre, Apellido, Email, TelefonoDeContacto,
	 * TipoDocumento, NumeroDocumento, IdMotivo, Descripcion, IdCalle and Altura. The answer holds
	 * NumeroReclamoInterno, or "msg".
	 */
	private void sendReport() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("Tipo", "multa");
		params.put("Nombre", getFieldText(R.id.nombre));
		params.put("Apellido", getFieldText(R.id.apellido));
		params.put("Email", getFieldText(R.id.email));
		params.put("TelefonoDeContacto", getFieldText(R.id.telefonoDeContacto));
		params.put("TipoDocumento", ((Spinner) findViewById(R.id.TipoDocumento)).getSelectedItem().toString());
		params.put("NumeroDocumento", getFieldText(R.id.NumeroDocumento));
		params.put("IdMotivo", motivoIds.get(((Spinner) findViewById(R.id.motivo)).getSelectedItemPosition()));
		params.put("Descripcion", getFieldText(R.id.descripcion));
		params.put("IdCalle", idCalle);
		params.put("Altura", getFieldText(R.id.altura));

		progressDialog.setMessage("Enviando denuncia ...");
		progressDialog.show();
		addRequest(new StringRequest(Request.Method.POST, apiUrls.getNuevoReclamoUrl(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("NumeroReclamoInterno")) {
						showReportNumber(json.getString("NumeroReclamoInterno"));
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

	private void showReportNumber(String number) {
		new AlertDialog.Builder(this)
				.setTitle("Denuncia enviada")
				.setMessage("Su denuncia fue registrada con el número " + number)
				.setCancelable(false)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
	}

	private void addRequest(Request<?> request) {
		request.setRetryPolicy(new DefaultRetryPolicy(30000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	private void setupActionBar() {
		Drawable actionBar = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		actionBar.setAlpha(255);
		getActionBar().setBackgroundDrawable(actionBar);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestQueue = Volley.newRequestQueue(this);
		setContentView(R.layout.activity_formulario_multa);

		NetworkHelper.isNetworkAvailable(getApplicationContext());
		setupActionBar();

		((Button) findViewById(R.id.enviar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateForm()) {
					sendReport();
				}
			}
		});

		progressDialog = NetworkHelper.createProgressDialog(progressDialog, "Denuncias", "Obteniendo motivos ...", this);
		progressDialog.show();
		loadMotives();
		loadStreets();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.multas_inn, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.action_hacer:
			intent = new Intent(getApplicationContext(), HacerActivity.class);
			break;
		case R.id.action_multass:
			intent = new Intent(getApplicationContext(), MultasActivity.class);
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
