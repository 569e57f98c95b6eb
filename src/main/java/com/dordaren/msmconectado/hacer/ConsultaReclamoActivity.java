/*
 * Lets the user look up a claim by claim number or by document number. The submit button sends a
 * form-encoded POST whose URL and parameter name depend on whether the spinner's selected text
 * contains "dni". An indeterminate progress dialog stays up while the request runs.
 * ReclamoResponseListener, and DelayedReclamoRunnable after it, carry a successful response back
 * into openResults, which dismisses the dialog and opens either the list screen with the raw
 * response or a single-claim screen built from parsed JSON. The request queue is created in
 * onCreate, before the button handler can run.
 */
package com.dordaren.msmconectado.hacer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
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
import com.dordaren.msmconectado.api.ApiUrls;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.model.Claim;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ConsultaReclamoActivity extends Activity  {

	
	/**
	 * Created once in onCreate; submitConsulta adds every POST to it, so it must exist before the
	 * first submission.
	 */
	private RequestQueue requestQueue;
	
	private ApiUrls endpoints = new ApiUrls();

	private void submitConsulta() {

		final Spinner spinner = (Spinner) findViewById(R.id.tipoconsulta);	
		// Captured once per submission and shared by the URL choice, getParams and the response
		// listener, so all three agree on the lookup mode even if the spinner changes while the
		// request is pending.
		final String selectedType = spinner.getSelectedItem().toString();		
		
		String url = endpoints.getEstadoReclamoUrl();
		// Case-insensitive substring test: any entry whose text contains "dni" switches to the
		// document endpoint, and every other entry keeps the claim-number endpoint. The same test
		// is repeated in getParams and openResults.
		if(selectedType.toLowerCase().contains("dni")) {
			url = endpoints.getEstadoReclamoDocumentoUrl();		
		}

		//Initialize Progress Dialog properties
		final ProgressDialog dialog = new ProgressDialog(ConsultaReclamoActivity.this);
		dialog.setCanceledOnTouchOutside(true);
		showProgress(dialog, getResources().getString(R.string.obteniendo_reclamos_title), getResources().getString(R.string.obteniendo_reclamos));
					
		
		// The success listener only gets the activity, the dialog and the captured type; the
		// anonymous subclass below supplies the headers and form fields.
		StringRequest postRequest = new StringRequest
				(Request.Method.POST, url, new ReclamoResponseListener(this, dialog, selectedType) 	, 
						new Response.ErrorListener() {						
							@Override
							public void onErrorResponse(VolleyError error) {
								dialog.dismiss();
								// Only a timeout with no HTTP response shows a toast; other
								// failures, including server error responses, just close the
								// dialog.
								if (error.networkResponse == null) {
									if (error.getClass().equals(TimeoutError.class)) {
									    Toast.makeText(getApplicationContext(), R.string.alert_no_reclamos_timeout, Toast.LENGTH_LONG).show();
									}
								}
							}				
						}
						) {
		@Override
		public Map<String, String> getHeaders()  {
			Map<String, String> headers = new HashMap<String, String>();		
						
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			return headers;
		}
		@Override
		protected Map<String, String> getParams() {
			Map<String, String> params = new HashMap<String, String>();					
			// Volley calls getParams when it builds the request body, so the number is read from
			// the field at that moment rather than at button press.
			EditText numero = (EditText) findViewById(getResources().getIdentifier("numero", "id", ConsultaReclamoActivity.this.getPackageName()));

			if(selectedType.toLowerCase().contains("dni")) {
				// Document lookups send numeroDocumento and claim lookups send numeroReclamo, both
				// carrying the same entered text.
				params.put("numeroDocumento", numero.getText().toString());
			} else {
				params.put("numeroReclamo", numero.getText().toString());				
			}
			return params;
		}

		};
		
		// Initial timeout of 3000 ms with Volley's default retry count and backoff multiplier;
		// when the last attempt times out, the error listener receives a TimeoutError.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(3000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		requestQueue.add(postRequest);	
	}


	
	private void styleActionBar() {
        Drawable colorDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        colorDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(colorDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));		
	}
	
	private void setupSubmitButton() {
		Button submitButton = (Button) findViewById(R.id.envio_consulta);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitConsulta();
			}
		});		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The boolean result is discarded.
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		
		requestQueue = Volley.newRequestQueue(this);
		
		setContentView(R.layout.activity_consulta_reclamo);		
		
		styleActionBar();
		setupSubmitButton();

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.reclamos_inn, menu);
    
    
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
    	switch (item.getItemId()) {
        case R.id.action_search:
        	intent = new Intent(getApplicationContext(), BuscarActivity.class);
        	intent.putExtra("capa", "todas");
        	startActivity(intent);
        	return true;
        case R.id.action_hacer:
        	intent =new Intent(getApplicationContext(), HacerActivity.class);
        	startActivity(intent);
        	return true;	        
        case R.id.action_volver_home:
            intent =new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            return true;  
        case R.id.action_reclamos:
        	intent = new Intent(getApplicationContext(), ReclamosActivity.class);
        	startActivity(intent);
        	return true;
        	
        default:
            return super.onOptionsItemSelected(item);
    	}
    }


    /**
     * Package-private so DelayedReclamoRunnable can call it, and it always dismisses the dialog
     * first. Document lookups forward the raw response string untouched. Claim-number lookups
     * parse it into a Claim passed as the "Reclamo" extra; if parsing fails, no screen is opened
     * and only the stack trace is printed.
     */
    final void openResults(ProgressDialog dialog, String response, String selectedType) {
		dialog.dismiss();

		if (selectedType.toLowerCase().contains("dni")) {
			Intent intent = new Intent(getApplicationContext(), ListadoReclamosActivity.class);
			intent.putExtra("reclamos", response);
			startActivity(intent);				
		} else {
			try {						
				JSONObject json = new JSONObject(response);

				Claim reclamo = new Claim(json);

				Intent intent = new Intent(getApplicationContext(), SingleReclamoActivity.class);
				intent.putExtra("Reclamo", reclamo);
				startActivity(intent);
			} catch (JSONException e1) {
				e1.printStackTrace();
				
			}					
		}
	}

	/**
	 * Indeterminate and not cancelable with the back button, so the dialog stays up until one of
	 * the listeners dismisses it.
	 */
	private void showProgress(final ProgressDialog dialog, String title, String msg) {
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		dialog.show();
	}
}
