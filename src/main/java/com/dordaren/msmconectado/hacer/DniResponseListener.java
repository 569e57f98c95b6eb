/*
 * Handles the reply to fetchDniData's document lookup, which Volley delivers on the UI thread. A
 * reply with "msg" clears the person and address fields, shows the contact and street fields again
 * and, a second later, goes through ReloadTimerTask and ReloadRunnable to requestAuthToken with
 * the same number. Otherwise a "Vecino" object is copied into the form's fields and state, the
 * name fields are locked and the filled contact and street fields are hidden.
 */
package com.dordaren.msmconectado.hacer;

import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.Response;

import com.dordaren.msmconectado.R;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

class DniResponseListener implements Response.Listener<JSONObject> {
	final FormularioReclamoActivity form;
	final String dni;


	DniResponseListener(
			final FormularioReclamoActivity form, final String dni) {
		this.form = form;
		this.dni = dni;
	}

	@Override
	public void onResponse(JSONObject jsonResponse) {
		form.progressDialog.dismiss();
		Log.d("DNI_data", "respuesta " + jsonResponse.toString());
		final EditText apellido_tv = (EditText) form.findViewById(R.id.apellido);
		final EditText nombre_tv = (EditText) form.findViewById(R.id.nombre);
		final EditText email_tv = (EditText) form.findViewById(R.id.email);
		final EditText tel_tv = (EditText) form.findViewById(R.id.telefonoDeContacto);
		final EditText altura_tv = (EditText) form.findViewById(R.id.alturaCalleVecino);
		final Spinner spinner = (Spinner) form.findViewById(R.id.TipoDocumento);
		final AutoCompleteTextView calleVecino = (AutoCompleteTextView) form.findViewById(R.id.calleVecinoAutoComplete);
		
		try {
			// a "msg" key: clear the form and retry with the authenticated lookup
			String response_msg = (String) jsonResponse.get("msg");
			
			apellido_tv.setText("");
			nombre_tv.setText("");
			tel_tv.setText("");
			email_tv.setText("");
			altura_tv.setText("");
			calleVecino.setText("");
			form.idSeleccionado = "";
			
			// Kept in form.timer so DniTextWatcher cancels this retry if the number is edited
			// within that second.
			form.timer = new Timer();
			form.timer.schedule(new ReloadTimerTask(this), 1000);
			email_tv.setVisibility(View.VISIBLE);
			tel_tv.setVisibility(View.VISIBLE);
			altura_tv.setVisibility(View.VISIBLE);
			calleVecino.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				Log.d("DNI_data","respuesta Vecino:" + jsonResponse.get("Vecino").toString());
				JSONObject vecino = (JSONObject) jsonResponse.get("Vecino");
				form.apellido = (String) vecino.get("APELLIDO");
				form.nombres = (String) vecino.get("NOMBRE");
				// Set before the spinner selection below so its listener sees no type change and
				// keeps these values; a type that matches only when case is ignored still counts
				// as a change there.
				form.tipoDocumento = (String) vecino.get("TIPODOCUMENTO");
				apellido_tv.setEnabled(false);
				apellido_tv.setInputType(InputType.TYPE_NULL);
				apellido_tv.setText(form.apellido);
				nombre_tv.setText(form.nombres);
				nombre_tv.setEnabled(false);
				nombre_tv.setInputType(InputType.TYPE_NULL);

				// Hidden fields still carry their text, which validateForm and the Next button
				// read.
				email_tv.setVisibility(View.GONE);
				email_tv.setText((String) vecino.get("EMAIL"));
				tel_tv.setVisibility(View.GONE);
				tel_tv.setText((String) vecino.get("TELEFONO"));
				altura_tv.setVisibility(View.GONE);
				altura_tv.setText(vecino.get("ALTURACALLE").toString());
				calleVecino.setVisibility(View.GONE);

				spinner.setSelection(form.findSpinnerIndex(spinner, form.tipoDocumento));
				// Null when "CALLE" is not a key of idMap, as happens before the street list has
				// loaded.
				form.idSeleccionado = form.idMap.get((String) vecino.get("CALLE"));
				Log.d("DNI_data", "Calle Vecino:" +  vecino.get("CALLE") + "Id Calle" + form.idSeleccionado);

			} catch (JSONException e1) {
				// Reached when "Vecino" or a key read above is missing; fields set before it keep
				// their values and only the names are unlocked.
				e1.printStackTrace();
				nombre_tv.setEnabled(true);
				nombre_tv.setInputType(InputType.TYPE_CLASS_TEXT);
				apellido_tv.setEnabled(true);
				apellido_tv.setInputType(InputType.TYPE_CLASS_TEXT);							}
		}
	}
}
