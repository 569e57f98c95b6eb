/*
 * Shows a logged-in user's balance and a plate field, and lets them call MunicipalApi.startParking
 * or MunicipalApi.finishParking. Replies arrive as broadcasts that statusReceiver sends to one
 * handler per action. onCreate parses the stored user info into sessionData and sends queryStatus.
 * handleSemEstado then attaches the button listeners and shows one of the two buttons.
 * handleIniciar and handleFinalizar swap the buttons and the plate field's editability after each
 * request. The receiver is registered in onCreate or onResume and unregistered in onPause, so
 * broadcasts that arrive while paused are not seen.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.session.SessionPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class EstacionamientoActivity extends Activity {

	private TextView saldoView, mensajeView;
	private EditText matriculaEdit;
	private Drawable headerDrawable;
	/**
	 * Parsed in onCreate from SessionPrefs.getUserInfo. The button listeners read celular, token
	 * and version from it, and handleSemEstado replaces its saldo entry.
	 */
	private JSONObject sessionData;
	/**
	 * Guards registerReceiver and unregisterReceiver, so the receiver is never registered twice.
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean receiverRegistered;
	private Button finalizarButton;
	private Button iniciarButton;

	/**
	 * Handles the finalizarEstacionamiento payload. Only errorCode 10 changes the screen. Code 11
	 * logs out, and every other code only shows messageError as a toast. A missing errorCode or
	 * messageError key throws JSONException, which onReceive catches and prints.
	 */
	private void handleFinalizar(JSONObject result) throws JSONException {
		// error 11: log out and go back to SemActivity
		if(result.getInt("errorCode") == 11) {
			Toast.makeText(getApplicationContext(), result.getString("messageError"), Toast.LENGTH_LONG).show();
			SessionPrefs.setLoggedOut(getApplicationContext());
            startActivity(new Intent(getApplicationContext(),SemActivity.class));
		}
		else if(result.getInt("errorCode") == 1 || result.getInt("errorCode") == 8 || result.getInt("errorCode") == 9 || result.getInt("errorCode") == 7) {
            Toast.makeText(getApplicationContext(),result.getString("messageError"), Toast.LENGTH_LONG).show();
		}
		else if(result.getInt("errorCode") == 10) {
			mensajeView.setText(result.getString("messageError"));
			matriculaEdit.setText("");					
			matriculaEdit.setEnabled(true);
			// getInt drops any fractional part. For example, a saldo of 12.5 is shown as 12, while
			// handleSemEstado shows the raw string.
			saldoView.setText(String.valueOf(result.getInt("saldo")));
			LinearLayout messageBox = (LinearLayout)findViewById(R.id.mensajeBox);
			messageBox.setBackgroundColor(Color.parseColor("#EA9998"));
			// The buttons are looked up again here, so this works even if handleSemEstado has not
			// run yet.
			finalizarButton = (Button) findViewById(R.id.finalizar);							
			iniciarButton = (Button) findViewById(R.id.iniciar);
			finalizarButton.setVisibility(View.GONE);
			iniciarButton.setVisibility(View.VISIBLE);
		}
		else  {
			Toast.makeText(getApplicationContext(), result.getString("messageError"), Toast.LENGTH_LONG).show();
		} 
	}

	/**
	 * Handles the iniciarEstacionamiento payload. Only errorCode 6 changes the screen: the plate
	 * field is locked and the finish button replaces the start button. Code 11 logs out, and all
	 * other codes only toast.
	 */
	private void handleIniciar(JSONObject result) throws JSONException {
		// error 11: log out and go back to SemActivity
		if(result.getInt("errorCode") == 11) {
			Toast.makeText(getApplicationContext(), result.getString("messageError"), Toast.LENGTH_LONG).show();
			SessionPrefs.setLoggedOut(getApplicationContext());
            startActivity(new Intent(getApplicationContext(),SemActivity.class));
		}
		else if(result.getInt("errorCode") == 21 || result.getInt("errorCode") == 13 || result.getInt("errorCode") == 1 || result.getInt("errorCode") == 2 || 
				result.getInt("errorCode") == 3 || result.getInt("errorCode") == 4 || result.getInt("errorCode") == 5 || result.getInt("errorCode") == 7 || result.getInt("errorCode") == 76  ) {
            Toast.makeText(getApplicationContext(),result.getString("messageError"), Toast.LENGTH_LONG).show();
		}
		else if(result.getInt("errorCode") == 6) {
			mensajeView.setText(result.getString("messageError"));
			// Locking the field keeps the plate text fixed, and the finish listener later sends
			// that same text as matricula.
			matriculaEdit.setEnabled(false);	
			saldoView.setText(String.valueOf(result.getInt("saldo")));
			LinearLayout messageBox = (LinearLayout)findViewById(R.id.mensajeBox);
			messageBox.setBackgroundColor(Color.parseColor("#7fa87f"));
			iniciarButton = (Button) findViewById(R.id.iniciar);
			finalizarButton = (Button) findViewById(R.id.finalizar);				
			iniciarButton.setVisibility(View.GONE);
			finalizarButton.setVisibility(View.VISIBLE);		
		}
		else {
			Toast.makeText(getApplicationContext(), result.getString("messageError"), Toast.LENGTH_LONG).show();
		} 
	}

	/**
	 * Handles the semEstado reply to the queryStatus sent in onCreate. Codes 11 and 1 log out. Any
	 * other code stores the balance, shows messageError as a status message, attaches both click
	 * listeners and makes one button visible. The other button's visibility is left as the layout
	 * set it.
	 */
	private void handleSemEstado(JSONObject result) throws JSONException {
					if(result.getInt("errorCode") == 11 || result.getInt("errorCode") == 1) {
						Toast.makeText(getApplicationContext(), result.getString("messageError"), Toast.LENGTH_LONG).show();
						SessionPrefs.setLoggedOut(getApplicationContext());
			            startActivity(new Intent(getApplicationContext(),SemActivity.class));
					}
					else
					{
						// Updates the copy parsed in onCreate and the balance shown; saldo is kept
						// as a string here, while the other handlers read it with getInt.
						sessionData.remove("saldo");
						sessionData.put("saldo",result.getString("saldo"));
						saldoView.setText(result.getString("saldo"));
						mensajeView.setText(result.getString("messageError"));
						finalizarButton = (Button) findViewById(R.id.finalizar);				
						// Sends the session credentials plus the plate as typed at click time.
						// statusReceiver routes any finalizarEstacionamiento broadcast to
						// handleFinalizar.
						finalizarButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								JSONObject params = new JSONObject();
								try {									
									// getString throws if sessionData lacks the key. The exception
									// is printed and no request is sent.
									params.put("celular",sessionData.getString("celular"));
									params.put("token",sessionData.getString("token"));							   
									params.put("agente",getResources().getString(R.string.agente));
									params.put("version",sessionData.getString("version"));							  
									params.put("codigoMunicipio",getResources().getString(R.string.codigoMunicipio));
									params.put("matricula",matriculaEdit.getText().toString());
					                MunicipalApi.finishParking(getApplicationContext(),params); 
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});			
						iniciarButton = (Button) findViewById(R.id.iniciar);
						
						// Builds the same request as the finish listener, plus an empty zona. A
						// resulting iniciarEstacionamiento broadcast goes to handleIniciar.
						iniciarButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								JSONObject params = new JSONObject();
								try {									
									params.put("celular",sessionData.getString("celular"));
									params.put("token",sessionData.getString("token"));							   
									params.put("matricula",matriculaEdit.getText().toString());	
									params.put("version",sessionData.getString("version"));
									params.put("agente",getResources().getString(R.string.agente));
									params.put("zona","");								
									params.put("codigoMunicipio",getResources().getString(R.string.codigoMunicipio));
					                MunicipalApi.startParking(getApplicationContext(),params);  
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						
						// codes 2 and 77 show the finish button, any other the start button
						if(result.getInt("errorCode") == 2 || result.getInt("errorCode") == 77)
						{
							finalizarButton.setVisibility(View.VISIBLE);
						}
						else
						{
							iniciarButton.setVisibility(View.VISIBLE);
						}
					}
	}

	/**
	 * Puts the collapsed header drawable at full opacity (alpha 255) as the action bar background
	 * and sets the section icon.
	 */
	private void setupHeader() {
		headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	/**
	 * Back always opens MainSemActivity and finishes this activity, instead of returning to
	 * whatever screen is underneath.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(getApplicationContext(),MainSemActivity.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a login the activity finishes before inflating the layout, so no views or
		// receiver are set up.
		if (SessionPrefs.isLoggedIn(getApplicationContext())) {           
            setContentView(R.layout.activity_estacionamiento);
            NetworkHelper.isNetworkAvailable(getApplicationContext()); 
            // The receiver is registered before queryStatus is sent, so a semEstado reply that
            // comes back quickly is not missed.
            registerStatusReceiver();

            try {
				// If the stored info is not valid JSON, the views stay unbound and no status query
				// is sent. The exception is only printed.
				sessionData = new JSONObject(SessionPrefs.getUserInfo(getApplicationContext()));
				saldoView = (TextView)findViewById(R.id.saldo);
				// Shows the stored balance until the semEstado reply replaces it.
				if(sessionData.has("saldo")) saldoView.setText(sessionData.getString("saldo"));
				mensajeView = (TextView)findViewById(R.id.mensaje);							  
				matriculaEdit = (EditText)findViewById(R.id.matricula);
				
				JSONObject params = new JSONObject();														

				// Each credential is added only if present. The button listeners instead call
				// getString, which throws when a key is missing.
				if(sessionData.has("celular")) params.put("celular",sessionData.getString("celular"));
				if(sessionData.has("token")) params.put("token",sessionData.getString("token"));
				if(sessionData.has("version")) params.put("version",sessionData.getString("version"));							   
				params.put("codigoMunicipio",getResources().getString(R.string.codigoMunicipio));
				params.put("agente",getResources().getString(R.string.agente));
				MunicipalApi.queryStatus(getApplicationContext(),params);
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            
            
            setupHeader();
        } else {
            finish();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sem, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiverRegistered)
            unregisterReceiver(statusReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
        case R.id.action_change_passwd:
            startActivity(new Intent(getApplicationContext(),SemChangePassActivity.class));
            return true;
        // The activity is not finished here. When the user comes back, onResume sees the
        // logged-out state and finishes it.
        case R.id.action_logout:
            SessionPrefs.setLoggedOut(getApplicationContext());
            startActivity(new Intent(getApplicationContext(),SemActivity.class));
            return true;
    }
    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(receiverRegistered) {
            unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Finishes the activity if the user logged out while it was in the background, for example
		// through the menu.
		if (!SessionPrefs.isLoggedIn(getApplicationContext())) {
            finish();
        } else if (!receiverRegistered) {
            registerStatusReceiver();
        }
	}

	
		/**
		 * Listens for the three reply actions. On Android 13 and later, RECEIVER_NOT_EXPORTED
		 * keeps out broadcasts from other apps. Older versions register without that restriction.
		 */
		private void registerStatusReceiver() {
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("semEstado");
	        filter.addAction("iniciarEstacionamiento");
	        filter.addAction("finalizarEstacionamiento");
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	        } else {
	            registerReceiver(statusReceiver, filter);
	        }
	        receiverRegistered = true;
	    }

	    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            try {
	                // the payload is stored under the action name
	                JSONObject result = new JSONObject(intent.getExtras().getString(intent.getAction()));	              
                    // The payload is parsed before the switch, so invalid JSON for any action is
                    // caught and printed rather than reaching a handler.
                    switch(intent.getAction()) {
                        case "semEstado":
                            handleSemEstado(result);
                            
                            break;
                        case "iniciarEstacionamiento":
                            handleIniciar(result);
                           
                            break;
                        case "finalizarEstacionamiento":
                            handleFinalizar(result);
                            
                            break;
                        default:
                            // The filter admits only the three actions above, so this branch runs
                            // only if the filter and the switch differ. The JSONException catch
                            // does not catch IllegalArgumentException.
                            throw new IllegalArgumentException("invalid action name \" "+intent.getAction()+" \" on BroadcastReceiver ");
                    }
	            } catch(JSONException e) {
	                e.printStackTrace();
	            }
	        }
	    };
	   
}
