/*
 * Collects the first step of a complaint, the person's name, contact, document and street, and
 * hands the values to FormularioReclamoActivity2. onCreate wires the views, then initLoading
 * downloads the street list into idMap and the autocomplete, and only afterwards offers to restore
 * the values the Next button last saved in SharedPreferences. Typing a document number longer than
 * six characters starts fetchDniData through DniTextWatcher and its timer chain; a "msg" reply
 * leads on to requestAuthToken and fetchPersonData, and both lookups can fill and lock the name
 * fields. Those helpers share idSeleccionado, tipoDocumento, timer and progressDialog with this
 * activity.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api.ApiUrls;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormularioReclamoActivity extends Activity {
	private ApiUrls apiUrls = new ApiUrls();
	private ArrayAdapter<String> adapter;
	/**
	 * Autocomplete entries, with the "Calle" placeholder first; the adapter built in
	 * setupStreetAutocomplete shows this list.
	 */
	private List<String> options = new ArrayList<String>();
	private RequestQueue requestQueue;
	/**
	 * Maps street name to street id, filled by loadStreets and read back by lookups and by
	 * restored data; "Calle" maps to "", so picking the placeholder leaves no street id.
	 */
	Map<String, String> idMap = new HashMap<String, String>();
	/**
	 * Id of the chosen street as sent to the next screen; "" means none has been chosen.
	 */
	String idSeleccionado = "";
	/**
	 * Sent unchanged as IdPrestadoraServicios with every submission.
	 */
	private String prestadoraId = "6cc571ee-c33f-4922-902b-a3f100ba2618";
	/**
	 * Text of the current document type; the spinner listener compares each new selection with it
	 * to tell a real change.
	 */
	String tipoDocumento;
	/**
	 * Shared with DniResponseListener, which dismisses it when a reply arrives.
	 */
	ProgressDialog progressDialog;
	String nombres;
	String apellido;
	/**
	 * The latest debounce or retry timer; each schedule replaces it with a new Timer, and
	 * DniTextWatcher cancels whichever one it holds on every edit.
	 */
	Timer timer = new Timer();
	
	/**
	 * @return true if target is a non-empty, valid e-mail address
	 */
	private static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target)
				&& Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Looks the view up by resource name at runtime; nameId must name an EditText in this layout,
	 * since getIdentifier returns 0 for an unknown name.
	 */
	private String getFieldText(String nameId) {
		int id = getResources().getIdentifier(nameId, "id", getPackageName());
		return ((EditText) findViewById(id)).getText().toString();
	}

	/**
	 * Persists the same values the Next button sends, except the provider id, under the keys
	 * offerPreviousData reads back; commit writes them synchronously before the next screen
	 * starts.
	 */
	private void saveFormData() {
		// build shared preferences
		SharedPreferences.Editor editor = getSharedPreferences("reclamoData", MODE_PRIVATE)
				.edit();
		editor.putString("Apellido", getFieldText("apellido"));
		editor.putString("Nombre", getFieldText("nombre"));
		editor.putString("Email", getFieldText("email"));
		editor.putString("TelefonoDeContacto",
				getFieldText("telefonoDeContacto"));
		editor.putString("TipoDocumento", tipoDocumento);
		editor.putString("NumeroDocumento", getFieldText("NumeroDocumento"));
		editor.putString("IdCalleVecino", idSeleccionado);
		editor.putString("AlturaCalleVecino", getFieldText("alturaCalleVecino"));
		editor.commit();
	}

	/**
	 * Muestra un alertdialog preguntando si desean reutilizar los ultimos datos
	 * ingresados
	 */
	private void offerPreviousData() {
		final SharedPreferences prefs = getSharedPreferences("reclamoData", MODE_PRIVATE);

		// An empty or never-saved surname counts as no saved data, so no dialog appears even if
		// other keys exist.
		if (prefs.getString("Apellido", "").equals(""))
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Datos anteriores");

		builder.setMessage("Quiere autocompletar con los datos anteriores?")
				.setCancelable(true)
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				})
				.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {						
						// Restores every saved field: name, contact, street and document.
						idSeleccionado = prefs.getString("IdCalleVecino", "");					
						// Assigned before the spinner selection below so its listener sees no type
						// change and keeps the restored contact and street values.
						tipoDocumento = prefs.getString("TipoDocumento", "");
						EditText NumeroDocumento = (EditText) findViewById(R.id.NumeroDocumento);
						AutoCompleteTextView completar = (AutoCompleteTextView) findViewById(R.id.calleVecinoAutoComplete);
						// Reverse lookup from the saved id to its street name, which needs idMap
						// already filled; fetchStreetList ensures that by calling loadStreets
						// first. If several names share the id, the last one iterated wins;
						// passing false to setText shows the name without opening the filtered
						// dropdown.
						for (Map.Entry<String, String> calle : idMap.entrySet())
							if (!idSeleccionado.equals("") && calle.getValue().equals(idSeleccionado))
								completar.setText(calle.getKey(), false);
						Spinner spinner = (Spinner) findViewById(R.id.TipoDocumento);
						spinner.setSelection(findSpinnerIndex(spinner, tipoDocumento));
						((EditText) findViewById(R.id.apellido)).setText(prefs.getString("Apellido", ""));
						((EditText) findViewById(R.id.nombre)).setText(prefs.getString("Nombre", ""));
						((EditText) findViewById(R.id.email)).setText(prefs.getString("Email", ""));
						((EditText) findViewById(R.id.telefonoDeContacto)).setText(prefs.getString("TelefonoDeContacto", ""));
						((EditText) findViewById(R.id.alturaCalleVecino)).setText(prefs.getString("AlturaCalleVecino", ""));
						// This fires DniTextWatcher, so a restored number longer than six
						// characters starts a lookup one second later that can overwrite the
						// restored fields.
						NumeroDocumento.setText(prefs.getString(
								"NumeroDocumento", ""));
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Focuses the named field and shows message in its error popup; the street autocomplete
	 * qualifies because it is an EditText subclass.
	 */
	private void showFieldError(String nameId, String message) {
		// get field from its id
		EditText field;
		int nameResource = getResources().getIdentifier(nameId, "id",
				getPackageName());
		field = ((EditText) findViewById(nameResource));
		// set it as focused
		field.requestFocus();

		field.setError(message);
	}

	/**
	 * Adds the placeholder, then one option and one idMap entry per element's "Nombre" and "Id",
	 * then builds the autocomplete and closes the progress dialog. A repeated name appears twice
	 * in options but keeps only its last id. A JSONException part way through skips the adapter
	 * setup and the dismiss, keeping the entries added so far.
	 */
	private void loadStreets(JSONArray ja) {
		try {
			options.add("Calle"); // opcion de dropdown
			idMap.put("Calle", "");// no tiene id

			JSONObject objeto;
			for (int i = 0; i < ja.length(); i++) {
				objeto = (JSONObject) ja.get(i);
				options.add(objeto.getString("Nombre"));
				idMap.put(objeto.getString("Nombre"), objeto.getString("Id"));
			}

			setupStreetAutocomplete();

			progressDialog.dismiss();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The adapter wraps options, so loadStreets must finish filling it before this runs.
	 */
	private void setupStreetAutocomplete() {
		adapter = new ArrayAdapter<String>(FormularioReclamoActivity.this,
				android.R.layout.simple_dropdown_item_1line, options);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		AutoCompleteTextView calleVecino = (AutoCompleteTextView) findViewById(R.id.calleVecinoAutoComplete);

		// Only picking a suggestion sets idSeleccionado; text typed without a pick leaves the
		// previous id in place.
		calleVecino.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {				
				Object item = parent.getItemAtPosition(position);
				Log.d("FRA_Autocomplete", "Calle seleccionada name: "
						+ item.toString());
				idSeleccionado = idMap.get(item.toString());
				Log.d("FRA_Autocomplete", "Calle seleccionada  ID: "
						+ idSeleccionado);
			}
		});
		calleVecino.setHint("Buscar Calle");
		// Suggestions appear from the first typed character.
		calleVecino.setThreshold(1);
		calleVecino.setAdapter(adapter);
	}

	/**
	 * Colors a field's hint with the section color while it has focus and gray otherwise;
	 * setupFocusListeners installs it on five fields.
	 */
	private OnFocusChangeListener focus = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText text = (EditText) findViewById(v.getId());

			if (hasFocus)
				text.setHintTextColor(getResources().getColor(
						R.color.main_hacer));
			else
				text.setHintTextColor(getResources().getColor(
						R.color.default_gray));
		}
	};
	
	/**
	 * Receives errors in the order validateForm checks them; after the reverse, only the first
	 * entry, the last failing check, is shown, since every path ends the loop in its first pass.
	 * Example: an empty street and a bad e-mail give [IdCalleVecino, Email], reversed to [Email,
	 * IdCalleVecino], so only the e-mail field gets its error.
	 */
	private void showValidationErrors(ArrayList<JSONObject> errors) {
		// show only the first error of the reversed list
		Collections.reverse(errors);
		for (JSONObject obj : errors) {
			try {
				// convert descriptive instances to field id's
				String field = obj.getString("IncompliantInstance"), message = obj
						.getString("Message"), nameId;
				// Turns the instance name used in the error entries into the layout resource name;
				// IdCalleVecino goes to the street autocomplete.
				if (field == "Apellido") {
					nameId = "apellido";
				} else if (field == "Nombre") {
					nameId = "nombre";
				} else if (field == "TelefonoDeContacto") {
					nameId = "telefonoDeContacto";
				} else if (field == "Email") {
					nameId = "email";
				} else if (field == "IdCalleVecino") {
					nameId = "calleVecinoAutoComplete";
				} else if (field == "AlturaCalleVecino") {
					nameId = "alturaCalleVecino";
				} else if (field == "NumeroDocumento") {
					showFieldError("NumeroDocumento", message);
					break;
				} else {
					// unknown instance
					break;
				}
				showFieldError(nameId, message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break; // only one should be reported...
		}
	}

	/**
	 * The document number field gets DniTextWatcher instead of the hint listener, and that watcher
	 * drives the automatic lookup.
	 */
	private void setupFocusListeners() {
		// Setup default focus changes properties (text update color, cursor,
		// etc)
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("nombre");
		fields.add("apellido");
		fields.add("telefonoDeContacto");
		fields.add("email");
		fields.add("alturaCalleVecino");

		EditText tmp_field;
		for (int i = 0; i < fields.size(); i++) {
			Log.d("ID", fields.get(i).toString());
			tmp_field = ((EditText) findViewById(getResources().getIdentifier(
					fields.get(i).toString(), "id", getPackageName())));
			tmp_field.setOnFocusChangeListener(focus);
		}
		tmp_field = ((EditText) findViewById(getResources().getIdentifier(
				"NumeroDocumento", "id", getPackageName())));
		tmp_field.addTextChangedListener(new DniTextWatcher(this));
	}
	
	/**
	 * First lookup for a document number, sent as a GET; DniResponseListener handles the reply.
	 * When NetworkHelper.notifyIfConnectionError returns true for a failure, the name fields are
	 * unlocked for manual entry.
	 */
	final void fetchDniData(String dni) {
		String url = apiUrls.getDataWithDniUrl(dni);
		Log.d("DNI_data_w", "URL: " + url);
		Request<JSONObject> dni_data = new JsonObjectRequest(
			url, null, new DniResponseListener(this, dni),new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("DNI_data_error", "error enviando request  ",
							error);
					progressDialog.dismiss();
					if (NetworkHelper.notifyIfConnectionError(error,
							getApplicationContext(),
							"En este momento no pudimos conectarnos con el servidor, intente más tarde.")) {
						EditText apellido_tv = (EditText) findViewById(R.id.apellido);
						EditText nombre_tv = (EditText) findViewById(R.id.nombre);

						nombre_tv.setEnabled(true);
						nombre_tv.setInputType(InputType.TYPE_CLASS_TEXT);
						apellido_tv.setEnabled(true);
						apellido_tv.setInputType(InputType.TYPE_CLASS_TEXT);
					}
				}
			}
		) {
			 // Returns an empty map, so this request carries no Authorization header, unlike
			 // fetchPersonData.
			 @Override
			 public Map<String, String> getHeaders() {
				 Map<String, String> headers= new HashMap<String, String>();
			 return headers;
			 }
		};
		// addRequest sets its own 30-second policy afterwards, so this 10-second one is replaced
		// before sending.
		dni_data.setRetryPolicy(new DefaultRetryPolicy(10000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		addRequest(dni_data);
	}


	/**
	 * On Enter or the IME Done action in the first field, focuses and clicks the second; returning
	 * false lets the default handling of the action still run.
	 */
	private void setupEditorAction(String nameId, String nextNameId) {
		
		EditText current;
		final EditText next;
		current = ((EditText) findViewById(getResources().getIdentifier(nameId,
				"id", getPackageName())));
		next = ((EditText) findViewById(getResources().getIdentifier(nextNameId,
				"id", getPackageName())));
		// on enter/done move to the next field
		current.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Groups as (event present and Enter) or Done, so Done counts even when no key
				// event comes with it.
				if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					Log.e("TAG", "Done pressed");
					next.requestFocus();
					next.performClick();
				}

				return false;
			}
		});
	}

	private void setupActionBar() {
		Drawable headerDrawable = getResources().getDrawable(
				R.drawable.header_hacer_collapsed);
		// 255 is fully opaque.
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	/**
	 * offerPreviousData runs only after the list has loaded, because restoring a street maps the
	 * saved id back through idMap. When NetworkHelper.notifyIfConnectionError returns true for a
	 * failure, the activity closes.
	 */
	private void fetchStreetList() {
		String streets_url = apiUrls.getCallesUrl();
		Request<JSONArray> streetSearch = new JsonArrayRequest(streets_url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {	
						progressDialog.setMessage("Obteniendo calles ...");
						loadStreets(response);					
						offerPreviousData();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						if (NetworkHelper.notifyIfConnectionError(
								error,
								getApplicationContext(),
								"En este momento no pudimos conectarnos con el servidor, intente más tarde.")) {			
							finish();
						}
					}
				});
		addRequest(streetSearch);
	}

	/**
	 * Nothing is saved or sent unless validateForm passes; the extras carry the values it checked
	 * plus the provider id.
	 */
	private void setupNextButton() {
		Button boton = (Button) findViewById(R.id.siguiente_datos_reclamo);

		boton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!validateForm())
					return;

				saveFormData();

				// pass data and go to next activity
				Intent intent = new Intent(getApplicationContext(),FormularioReclamoActivity2.class);
				intent.putExtra("Nombre", getFieldText("nombre"));
				intent.putExtra("Apellido", getFieldText("apellido"));
				intent.putExtra("Email", getFieldText("email"));
				intent.putExtra("TelefonoDeContacto",getFieldText("telefonoDeContacto"));
				intent.putExtra("TipoDocumento", tipoDocumento);
				intent.putExtra("NumeroDocumento", getFieldText("NumeroDocumento"));
				intent.putExtra("IdCalleVecino", idSeleccionado);
				intent.putExtra("AlturaCalleVecino",getFieldText("alturaCalleVecino"));
				intent.putExtra("IdPrestadoraServicios", prestadoraId);
				startActivity(intent);
			}
		});
	}

	private void initLoading() {
		// cargar mensaje, esperar respuesta, etc
		progressDialog = NetworkHelper.createProgressDialog(progressDialog,"Reclamos", "Obteniendo calles ...", this);
		// Shown before the street request so loadStreets has a dialog to dismiss when the list
		// arrives.
		progressDialog.show();

		// llenar opciones de autocomplete de calles
		fetchStreetList();
		setupDocumentTypeSpinner();
	}

	/**
	 * Any newly chosen type other than "DNI" unlocks name and surname, then clears and shows the
	 * contact and street fields again, undoing what a lookup filled in and hid. Choosing "DNI" only
	 * sets tipoDocumento. The spinner also reports its initial item, so tipoDocumento is set before
	 * any user choice.
	 */
	private void setupDocumentTypeSpinner() {
		// setup seleccionar tipo de documento
		Spinner spinner = (Spinner) findViewById(R.id.TipoDocumento);

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id) {
				Object item = arg0.getItemAtPosition(position);
				// The type that reusing the previous data set keeps the fields it restored.
				boolean changed = !item.toString().equals(tipoDocumento);
				tipoDocumento = item.toString();
				// Example: moving from DNI to another type keeps the name text but makes it
				// editable, and empties e-mail, phone, height and street, together with the street
				// id.
				if (!item.toString().equals("DNI") && changed) {
					EditText nombre_tv = (EditText) findViewById(R.id.nombre);
					EditText apellido_tv = (EditText) findViewById(R.id.apellido);
					EditText email_tv = (EditText) findViewById(R.id.email);
					EditText tel_tv = (EditText) findViewById(R.id.telefonoDeContacto);
					EditText altura_tv = (EditText) findViewById(R.id.alturaCalleVecino);
					AutoCompleteTextView calle_tv = (AutoCompleteTextView) findViewById(R.id.calleVecinoAutoComplete);
					
					nombre_tv.setEnabled(true);
					nombre_tv.setInputType(InputType.TYPE_CLASS_TEXT);
					apellido_tv.setEnabled(true);
					apellido_tv.setInputType(InputType.TYPE_CLASS_TEXT);
					email_tv.setText("");
					tel_tv.setText("");
					altura_tv.setText("");
					calle_tv.setText("");
					idSeleccionado = "";
					
					email_tv.setVisibility(View.VISIBLE);
					tel_tv.setVisibility(View.VISIBLE);
					altura_tv.setVisibility(View.VISIBLE);
					calle_tv.setVisibility(View.VISIBLE);
					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
	}
		
	/**
	 * Validate the form: street, street height, phone, surname, name and
	 * document number must not be empty, and "Email" must be a valid e-mail
	 * (see {@link #isValidEmail(CharSequence)}). On failure a single error is
	 * shown on its field.
	 */
	private boolean validateForm() {
		// The field values pass through this object and are read back with getString for the
		// checks below.
		JSONObject json = new JSONObject();
		try {
			json.put("Apellido", getFieldText("apellido"));
			json.put("Nombre", getFieldText("nombre"));
			json.put("Email", getFieldText("email"));
			json.put("TelefonoDeContacto", getFieldText("telefonoDeContacto"));
			json.put("TipoDocumento", tipoDocumento);
			json.put("NumeroDocumento", getFieldText("NumeroDocumento"));
			json.put("IdCalleVecino", idSeleccionado);
			json.put("AlturaCalleVecino", getFieldText("alturaCalleVecino"));
			json.put("IdPrestadoraServicios", prestadoraId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<JSONObject> errors = new ArrayList<JSONObject>();

		// The order of these checks decides which error is shown: the last one that fails.
		// Example: an empty phone and an empty name show only the name error.
		try {
			errors = validateField(errors, json.getString("IdCalleVecino"),
					"IdCalleVecino", "Debe ingresar su calle.");
			errors = validateField(errors, json.getString("AlturaCalleVecino"),
					"AlturaCalleVecino", "Debe ingresar su altura/número.");

			// validate email
			if (!isValidEmail(json.getString("Email"))) {
				// E-mail needs a matching address, whereas the other checks only reject empty
				// text.
				JSONObject obj = new JSONObject();
				obj.put("IncompliantInstance", "Email");
				obj.put("Message", "Debe ingresar un Email válido.");
				errors.add(obj);
			}

			errors = validateField(errors, json.getString("TelefonoDeContacto"),
					"TelefonoDeContacto", "Debe ingresar su Teléfono.");
			errors = validateField(errors, json.getString("Apellido"),
					"Apellido", "Debe ingresar su apellido.");
			errors = validateField(errors, json.getString("Nombre"), "Nombre",
					"Debe ingresar su nombre.");
			errors = validateField(errors, json.getString("NumeroDocumento"),
					"NumeroDocumento", "Debe ingresar su nro. de documento.");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!errors.isEmpty()) {
			showValidationErrors(errors);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Appends an IncompliantInstance and Message pair when field is null or empty and returns the
	 * same list, so calls chain; text made only of spaces passes.
	 */
	private ArrayList<JSONObject> validateField(ArrayList<JSONObject> errors,
			String field, String id, String explanation) {
		try {
			if (field == null || field.isEmpty()) {
				JSONObject obj = new JSONObject();
				obj.put("IncompliantInstance", id);
				obj.put("Message", explanation);
				errors.add(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return errors;
	}

	/**
	 * Every request goes through here and gets a 30-second timeout with Volley's default retry
	 * count and backoff, replacing any policy set before. requestQueue is created in onCreate
	 * ahead of initLoading, the first caller.
	 */
	private void addRequest(Request<?> request) {
		request.setRetryPolicy(new DefaultRetryPolicy(30000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	/**
	 * Logs in with a form-encoded POST and, when the reply says success, passes its token to
	 * fetchPersonData for the same number. The progress dialog shown here is dismissed on a
	 * failure, on a false success, or by fetchPersonData's handlers.
	 */
	final void requestAuthToken(final String dni) {
		String login_url = apiUrls.getLoginUrl();
		Log.d("DNI_Login", "URLLogin: " + login_url);
		progressDialog.setMessage("Obteniendo datos");	
		progressDialog.show();

		Request<String> login_request = new StringRequest(
				Request.Method.POST, login_url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonResponse = new JSONObject(response);
							Log.d("DNI_login", "Response received");
							if ((Boolean) jsonResponse.get("success")) {
								Log.d("DNI_login",
										"Entro Success: "
												+ jsonResponse.get("success"));
								fetchPersonData(dni,
										(String) jsonResponse.get("token"));
							} else {
								// A false success ends the lookup; the name fields keep their
								// current state.
								progressDialog.dismiss();
							}
						} catch (JSONException err) {
							// Also reached when the Auth-Token header was missing: a null token
							// leaves no "token" key, so get throws and fetchPersonData is not
							// called.
							Log.e("DNI_Login", Log.getStackTraceString(err));
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						Log.e("DNI_data_error", "error enviando request  ",
								error);
						if (NetworkHelper.notifyIfConnectionError(
								error,
								getApplicationContext(),
								"En este momento no pudimos conectarnos con el servidor, intente más tarde.")) {			
							progressDialog.dismiss();
							EditText apellido_tv = (EditText) findViewById(R.id.apellido);
							EditText nombre_tv = (EditText) findViewById(R.id.nombre);

							nombre_tv.setEnabled(true);
							nombre_tv.setInputType(InputType.TYPE_CLASS_TEXT);
							apellido_tv.setEnabled(true);
							apellido_tv.setInputType(InputType.TYPE_CLASS_TEXT);
						}
					}
				}) {
			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {

				// copy the "Auth-Token" header into the body as "token"
				try {
					// Decodes the body with the charset from the response headers; a body that is
					// not a JSON object turns into a ParseError, which goes to the error listener.
					String s = new String(response.data,
							HttpHeaderParser.parseCharset(response.headers));
					return Response
							.success(new JSONObject(s).put("token",
									response.headers.get("Auth-Token")).toString(), HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				} catch (JSONException je) {
						return Response.error(new ParseError(je));
				}
			}

			// Volley encodes the getParams pairs below in this format as the POST body.
			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", "YOUR_USERNAME");
				params.put("password", "YOUR_PASSWORD");

				return params;
			}

		};
		login_request.setRetryPolicy(new DefaultRetryPolicy(10000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		addRequest(login_request);
	}

	/**
	 * Returns the index of the first item whose text equals text ignoring case, else 0; a null
	 * text matches nothing. Example: "dni" selects an item shown as "DNI".
	 */
	final int findSpinnerIndex(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString()
					.equalsIgnoreCase(text)) {
				return i;
			}
		}

		// not found = use default
		return 0;
	}

	/**
	 * Authenticated lookup that requestAuthToken starts; unlike DniResponseListener, it fills only
	 * the name fields and leaves the contact and street fields as they are.
	 */
	private void fetchPersonData(String dni, final String token) {
		String data_url = apiUrls.getConsultarDniUrl(dni);

		Log.d("DNI_data", "URL: " + data_url);

		Request<JSONObject> dni_data = new JsonObjectRequest(data_url,
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonResponse) {
						progressDialog.dismiss();
						Log.d("DNI_data", "respuesta " + jsonResponse.toString());
						final EditText apellido_tv = (EditText) findViewById(R.id.apellido);
						final EditText nombre_tv = (EditText) findViewById(R.id.nombre);
						
						try {
							String response_msg = (String) jsonResponse.get("message");
							
							// A "message" key means no person was found, so the names are cleared
							// and left editable for manual entry.
							apellido_tv.setText("");
							nombre_tv.setText("");
							nombre_tv.setEnabled(true);
							nombre_tv.setInputType(InputType.TYPE_CLASS_TEXT);
							apellido_tv.setEnabled(true);
							apellido_tv.setInputType(InputType.TYPE_CLASS_TEXT);
						} catch (JSONException e) {
							e.printStackTrace();
							try {
								Log.d("DNI_data","respuesta Apellido:" + jsonResponse.get("APELLIDO") + " Nombres:" + jsonResponse.get("NOMBRES"));
								apellido = (String) jsonResponse.get("APELLIDO");
								nombres = (String) jsonResponse.get("NOMBRES");
								apellido_tv.setEnabled(false);
								apellido_tv.setInputType(InputType.TYPE_NULL);
								apellido_tv.setText(apellido);
								nombre_tv.setText(nombres);
								nombre_tv.setEnabled(false);
								nombre_tv.setInputType(InputType.TYPE_NULL);
							} catch (JSONException e1) {
								// Both keys are read before any field changes, so a missing one
								// leaves the texts untouched and only unlocks both names.
								e1.printStackTrace();
								nombre_tv.setEnabled(true);
								nombre_tv.setInputType(InputType.TYPE_CLASS_TEXT);
								apellido_tv.setEnabled(true);
								apellido_tv.setInputType(InputType.TYPE_CLASS_TEXT);							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("DNI_data_error", "error enviando request  ",
								error);
						progressDialog.dismiss();
						if (NetworkHelper.notifyIfConnectionError(
								error,
								getApplicationContext(),
								"En este momento no pudimos conectarnos con el servidor, intente más tarde.")) {
							EditText apellido_tv = (EditText) findViewById(R.id.apellido);
							EditText nombre_tv = (EditText) findViewById(R.id.nombre);

							nombre_tv.setEnabled(true);
							nombre_tv.setInputType(InputType.TYPE_CLASS_TEXT);
							apellido_tv.setEnabled(true);
							apellido_tv.setInputType(InputType.TYPE_CLASS_TEXT);
						}
					}
				}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				// The token from the login reply is the whole Authorization value, with no scheme
				// prefix.
				headers.put("Authorization", token);
				return headers;
			}
		};
		// Replaced by addRequest's 30-second policy, as in fetchDniData.
		dni_data.setRetryPolicy(new DefaultRetryPolicy(10000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		addRequest(dni_data);
	}

	/**
	 * Funcion basica de activities. Inicia.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initLoading, whose street request needs the queue.
		requestQueue = Volley.newRequestQueue(this);
		// Set before the setup calls below, which all look views up.
		setContentView(R.layout.activity_formulario_reclamo);

		NetworkHelper.isNetworkAvailable(getApplicationContext());

		setupFocusListeners();
		setupActionBar();
		// Enter or Done in the street field moves on to the height field.
		setupEditorAction("calleVecinoAutoComplete", "alturaCalleVecino");

		initLoading();

		setupNextButton();
	}

	/**
	 * Funcion basica de activities. Carga el menu de actionBar y lo infla.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.reclamos_inn, menu);
		return true;
	}

	/**
	 * Funcion basica de activities. Detecta los botones del actionBar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Each known item opens its section, the search screen with "capa" set to "todas"; any
		// other item goes to the default handling without starting an activity.
		switch (item.getItemId()) {
		case R.id.action_hacer:
			intent = new Intent(getApplicationContext(), HacerActivity.class);
			break;
		case R.id.action_reclamos:
			intent = new Intent(getApplicationContext(), ReclamosActivity.class);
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
