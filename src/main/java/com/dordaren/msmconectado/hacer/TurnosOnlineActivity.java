package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.AppointmentApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.model.UserPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online appointments login: the patient gives a document number and birth date, ObtenerPaciente
 * looks the patient up, and the patient found is saved as the user info that
 * MainTurnosOnlineActivity reads (Nombre, Apellido, CodigoPaciente, Documento, Mail...).
 */
public class TurnosOnlineActivity extends Activity {

	private EditText documentField;
	private DatePicker birthDateField;

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				handleLoginResponse(new JSONObject(intent.getExtras().getString("turnosOnlineLogin")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	// The answer is {"RespuestaPaciente":{...,"Paciente":{...}}}; without Paciente no patient has
	// that document and birth date. A network error comes as {"Respuesta":{...}}.
	private void handleLoginResponse(JSONObject response) throws JSONException {
		JSONObject answer = response.optJSONObject("RespuestaPaciente");
		if (answer != null && answer.optJSONObject("Paciente") != null) {
			UserPreferences.saveUserInfo(getApplicationContext(), answer.getJSONObject("Paciente").toString());
			UserPreferences.login(getApplicationContext());
			startActivity(new Intent(getApplicationContext(), MainTurnosOnlineActivity.class));
			finish();
		} else if (response.has("Respuesta")) {
			Toast.makeText(getApplicationContext(), response.getJSONObject("Respuesta").getString("DescripcionResultado"), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), R.string.turnos_paciente_no_encontrado, Toast.LENGTH_LONG).show();
		}
	}

	private void applyHeader() {
		Drawable headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_turnos_online);
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		applyHeader();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("turnosOnlineLogin");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(loginReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(loginReceiver, intentFilter);
		}

		documentField = (EditText) findViewById(R.id.documento);
		birthDateField = (DatePicker) findViewById(R.id.fecha_nacimiento);
		Button signInButton = (Button) findViewById(R.id.ingresar);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar birthDate = Calendar.getInstance();
				birthDate.set(birthDateField.getYear(), birthDateField.getMonth(), birthDateField.getDayOfMonth());
				JSONObject patientData = new JSONObject();
				try {
					patientData.put("nroDoc", documentField.getText().toString().trim());
					patientData.put("fechaNac", new SimpleDateFormat("yyyy-MM-dd").format(birthDate.getTime()));
					AppointmentApi.loginPatient(getApplicationContext(), patientData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
	}
}
