package com.dordaren.msmconectado.hacer;

import android.content.Intent;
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

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Traffic-fine report, modelled on the claim form: the reporter's data, the motive from the fine
 * motives, a description and the street and height where it happened. It posts the report to
 * nuevoReclamo.php with Tipo "multa" and shows the number the server answers.
 */
public class FormularioMultaActivity extends ReportFormActivity {
	/** The ids of the motive entries, by position, and of the streets, by name. */
	private List<String> motivoIds = new ArrayList<String>();
	private Map<String, String> idMap = new HashMap<String, String>();
	private String idCalle = "";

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

		postReport(params, "Enviando denuncia ...", "Denuncia enviada", "Su denuncia fue registrada con el número ");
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
		loadSpinner(apiUrls.getMotivosMultaUrl(), R.id.motivo, "Motivo", motivoIds, "");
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
