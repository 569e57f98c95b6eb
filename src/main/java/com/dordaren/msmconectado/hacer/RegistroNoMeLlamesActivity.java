/*
 * Handles sign-up to the "no me llames" register: name, email, a locality spinner, and landline
 * and mobile numbers each split over two fields. onCreate asks for an API key. Submitting
 * validates everything, shows all errors at once or, if there are none, shows a progress dialog
 * and asks for a nonce. The "get-nonce" broadcast stores the nonce and triggers sendRegistration,
 * which builds a query string carrying the nonce and key. The "nuevo-inscripto" broadcast shows a
 * timed confirmation, clears the form and hides the progress dialog. wpNonce, apiKey and pd are
 * shared across these callbacks.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroNoMeLlamesActivity extends Activity {
	/**
	 * Filled by the "get-nonce" branch just before sendRegistration reads it.
	 */
	private String wpNonce;
	/**
	 * Filled by the "api-key" branch; sendRegistration uses whatever value it holds when the nonce
	 * arrives.
	 */
	private String apiKey;
	/**
	 * Created in onCreate and reused for every submit. It is dismissed when a nonce reply fails to
	 * parse or after the confirmation is shown.
	 */
	private ProgressDialog pd = null;
	
	private BroadcastReceiver responseReceiver=responseBroadcastReceiver();
	
	/**
	 * Adds to the caller's list and returns that same list. Only null or empty counts as missing,
	 * so a name of a single space passes.
	 */
	private ArrayList<JSONObject> validateName(ArrayList<JSONObject> incompliantInstances,String name) {

		try {
			if((name==null)||(name.isEmpty())){
				JSONObject incompliantInstance = new JSONObject();
				incompliantInstance.put("IncompliantInstance", "name_nml");
				incompliantInstance.put("Message", "Debe ingresar su nombre y apellido");
				incompliantInstances.add(incompliantInstance);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		
		return incompliantInstances;
	}
	
	/**
	 * One receiver serves all three replies and tells them apart by action.
	 */
	private void registerResponseReceiver(){
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("get-nonce");
		intentFilter.addAction("api-key");
		intentFilter.addAction("nuevo-inscripto");
		registerReceiver(responseReceiver, intentFilter);
	}
	
	private BroadcastReceiver responseBroadcastReceiver(){
		BroadcastReceiver registroResponseReceiver;
		
		registroResponseReceiver=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The nonce reply starts the real submission: loadNonce, then this broadcast, then
				// sendRegistration.
				if(intent.getAction().equals("get-nonce")){
					try {
						JSONObject nonceResponse=new JSONObject(intent.getExtras().getString("get-nonce"));
						wpNonce=nonceResponse.getString("nonce");
						sendRegistration();
					} catch (JSONException e) {
						e.printStackTrace();
						// Hiding the progress dialog on a bad reply lets the user press send
						// again.
						pd.dismiss();
					}
				}else if(intent.getAction().equals("api-key")){
					try {
						JSONObject apiKeyResponse=new JSONObject(intent.getExtras().getString("api-key"));
						// The key is stored with no feedback to the user; a parse failure is only
						// logged.
						apiKey=apiKeyResponse.getString("key");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(intent.getAction().equals("nuevo-inscripto")){
					// The numbers are read before the fields are cleared below, because the
					// message needs them.
					String tel1=getFieldText("tel_nml1");
					String tel2=getFieldText("tel_nml2");
					String fullTel=tel1+tel2;
					String cel1=getFieldText("cel_nml1");
					String cel2=getFieldText("cel_nml2");
					String fullCel=cel1+cel2;
					
					String dialogMsg;
					// The message is chosen by length. When both full numbers have 8 characters,
					// both are named. When only the mobile has 8, only it is named. Otherwise the
					// landline is named; for example "4512"+"3456" with an empty mobile gives the
					// landline message.
					if(fullCel.length()==8&&fullTel.length()==8){
						dialogMsg="Su Teléfono fijo: "+fullTel+" y su teléfono móvil: "+fullCel+" han sido registrados con éxito. Muchas gracias!";
					}else if(fullCel.length()==8){
						dialogMsg="Su Teléfono móvil: "+fullCel+" ha sido registrado con éxito. Muchas gracias!";
					}else{
						dialogMsg="Su Teléfono fijo: "+fullTel+" ha sido registrado con éxito. Muchas gracias!";
					}
					
					showTimedDialog("Registro no me llames!", dialogMsg);
					
					EditText name=(EditText)findViewById(R.id.name_nml);
					EditText email=(EditText)findViewById(R.id.email_nml);
					EditText tela1=(EditText)findViewById(R.id.tel_nml1);
					EditText tela2=(EditText)findViewById(R.id.tel_nml2);
					EditText cela1=(EditText)findViewById(R.id.cel_nml1);
					EditText cela2=(EditText)findViewById(R.id.cel_nml2);
					Spinner loc=(Spinner)findViewById(R.id.localidad_nml);
					
					// The fields are cleared only after the message is built, and the spinner goes
					// back to its first item.
					name.setText("",TextView.BufferType.EDITABLE);
					email.setText("",TextView.BufferType.EDITABLE);
					tela1.setText("",TextView.BufferType.EDITABLE);
					tela2.setText("",TextView.BufferType.EDITABLE);
					cela1.setText("",TextView.BufferType.EDITABLE);
					cela2.setText("",TextView.BufferType.EDITABLE);
					
					loc.setSelection(0);
					
					pd.dismiss();
				}
			}
		};
		
		return registroResponseReceiver;
	}
	
	/**
	 * The dialog can't be cancelled by the user. A separate thread waits 4000 ms and then
	 * dismisses it; an interrupted sleep is ignored and the dismiss still runs.
	 */
	private void showTimedDialog(String title,String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message).setCancelable(
				false);
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		final Thread timedDialog = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(4000);
				} catch (Exception exc) {
				}
				dialog.dismiss();
			}
		});
		timedDialog.start();
	}
	
	private void showFieldError(String field,String error){
		// The view id is looked up from its resource name, so the string must match an id in the
		// layout.
		EditText f=(EditText)findViewById(getResources().getIdentifier(field, "id", getPackageName()));
		f.requestFocus();
		f.setError(error);
	}
	
	private String getFieldText(String field){
		int id=getResources().getIdentifier(field, "id", getPackageName());
		EditText f=(EditText)findViewById(id);
		String text=f.getText().toString();
		return text;
	} 
	
	/**
	 * The fields are read again when the nonce arrives, not when the button was pressed.
	 */
	private void sendRegistration(){
		String tel1=getFieldText("tel_nml1");
		String tel2=getFieldText("tel_nml2");
		String cel1=getFieldText("cel_nml1");
		String cel2=getFieldText("cel_nml2");
		String name=getFieldText("name_nml");
		Spinner loc=(Spinner)findViewById(R.id.localidad_nml);
		String localidad=loc.getSelectedItem().toString();
		String email=getFieldText("email_nml");

		// The two halves are concatenated, for example "4512" and "3456" become "45123456".
		String fullTel=tel1+tel2;
		String fullCel=cel1+cel2;
		try {
			// Form encoding turns spaces into '+' and escapes characters such as '&', so "Ana Paz"
			// is sent as "Ana+Paz" and no value can break the query string.
			fullTel=URLEncoder.encode(fullTel,"utf-8");
			fullCel=URLEncoder.encode(fullCel,"utf-8");
			name=URLEncoder.encode(name, "utf-8");
			localidad=URLEncoder.encode(localidad, "utf-8");
			email=URLEncoder.encode(email, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// wpNonce and apiKey are appended as they are, without encoding.
		String enviarInscripto="create_post&type=inscripto&status=publish&title="+name+"&custom[telefono]="+fullTel
				+"&custom[celular]="+fullCel+"&custom[localidad]="+localidad+"&custom[email]="+email+"&nonce="+wpNonce
				+"&key="+apiKey;
		
		MunicipalApi.submitEnrollment(getApplicationContext(), enviarInscripto);
		Log.d("PEDIDO","Voy a generar el inscripto en la url : "+enviarInscripto);
	}
	
	/**
	 * Each error is sent to its field and unknown names are ignored. Every call requests focus, so
	 * focus ends on the last error in the list, which is the name field whenever the name is
	 * missing.
	 */
	private void showValidationErrors(ArrayList<JSONObject> incompliantInstances){
		for(JSONObject incompliantInstanceRaw:incompliantInstances){
			try {
				String incompliantMessage=incompliantInstanceRaw.getString("Message");
				String IncompliantInstance=incompliantInstanceRaw.getString("IncompliantInstance");
				
				if(IncompliantInstance.equals("name_nml")){
					showFieldError("name_nml", incompliantMessage);
				}else if(IncompliantInstance.equals("email_nml")){
					showFieldError("email_nml", incompliantMessage);
				}else if(IncompliantInstance.equals("tel_nml1")){
					showFieldError("tel_nml1", incompliantMessage);
				}else if(IncompliantInstance.equals("cel_nml1")){
					showFieldError("cel_nml1", incompliantMessage);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static boolean isValidEmail(CharSequence target) {
		   return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	private void applyHeaderStyle(){
		Drawable d=getResources().getDrawable(R.drawable.header_hacer_collapsed);
		d.setAlpha(255);
		getActionBar().setBackgroundDrawable(d);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}
	
	/**
	 * The parameter hides the pd field, and callers pass that field. The dialog is indeterminate
	 * and can't be cancelled, so it stays up until a receiver branch dismisses it.
	 */
	private void showProgress(final ProgressDialog pd, String title, String msg) {

		pd.setTitle(title);
		pd.setMessage(msg);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}
	
	private void validateAndSubmit(){
		// Errors are cleared from the four fields that can carry one, so only the current errors
		// show.
		EditText fieldEt = (EditText) findViewById(this.getResources().getIdentifier("name_nml", "id", this.getPackageName()));
		fieldEt.setError(null);
		fieldEt = (EditText) findViewById(this.getResources().getIdentifier("email_nml", "id", this.getPackageName()));
		fieldEt.setError(null);
		fieldEt = (EditText) findViewById(this.getResources().getIdentifier("tel_nml1", "id", this.getPackageName()));
		fieldEt.setError(null);
		fieldEt = (EditText) findViewById(this.getResources().getIdentifier("cel_nml1", "id", this.getPackageName()));
		fieldEt.setError(null);
		
		//validacion del formulario
		ArrayList<JSONObject> incompliantInstances=new ArrayList<JSONObject>();
		
		String tel1=getFieldText("tel_nml1");
		String tel2=getFieldText("tel_nml2");
		String fullTel=tel1+tel2;
		String cel1=getFieldText("cel_nml1");
		String cel2=getFieldText("cel_nml2");
		String fullCel=cel1+cel2;
		
		// The numbers pass if either full number has exactly 8 characters, even when the other is
		// malformed; for example landline "45123456" with mobile "12" passes.
		if(!(fullCel.length()==8||fullTel.length()==8)){
			
			// && binds tighter than ||. The landline is flagged when both numbers are empty or
			// when it is non-empty and not 8 long. Otherwise the mobile is flagged, for example an
			// empty landline with mobile "12345".
			if((fullTel.length()==0&&fullCel.length()==0)||fullTel.length()>0&&fullTel.length()!=8){
				//validate telephone
				JSONObject incompliantInstance = new JSONObject();
				try {
					incompliantInstance.put("IncompliantInstance", "tel_nml1");
					incompliantInstance.put("Message", "Ingrese un Telefóno válido (8 dígitos)");
				} catch (JSONException e) {
					e.printStackTrace();
				}			
				incompliantInstances.add(incompliantInstance);
			}else{
				//validate celular
				JSONObject incompliantInstance = new JSONObject();
				try {
					incompliantInstance.put("IncompliantInstance", "cel_nml1");
					incompliantInstance.put("Message", "Ingrese un Celular válido (8 dígitos)");
				} catch (JSONException e) {
					e.printStackTrace();
				}			
				incompliantInstances.add(incompliantInstance);
			}
		}
		
		if(!isValidEmail(getFieldText("email_nml"))){
			JSONObject incompliantInstance = new JSONObject();
			try {
				incompliantInstance.put("IncompliantInstance", "email_nml");
				incompliantInstance.put("Message", "Debe ingresar un Email válido.");
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			incompliantInstances.add(incompliantInstance);
		}			
		
		String fullName=getFieldText("name_nml");
		// The name check runs last, so its error is added after any phone or email error.
		incompliantInstances=validateName(incompliantInstances,fullName);
		
		if(!incompliantInstances.isEmpty()){
			showValidationErrors(incompliantInstances);
		}else{
			//si se puede enviar el formulario...
			showProgress(pd, getResources().getString(R.string.enviando_datos),
			getResources().getString(R.string.enviando_datos));
			
			// Nothing is sent yet; the "get-nonce" reply calls sendRegistration.
			MunicipalApi.loadNonce(getApplicationContext());
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A new API key is requested on every creation; the reply is handled by the "api-key"
		// branch of responseReceiver.
		MunicipalApi.loadApiKey(getApplicationContext());
		
		super.onCreate(savedInstanceState);
		
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		// Built with the activity as context because a dialog needs a window; the application
		// context would not do.
		pd = new ProgressDialog(this);
		
		setContentView(R.layout.activity_registro_no_me_llames);
		
		// Registered before the send button is wired, so a nonce reply can't arrive unheard.
		registerResponseReceiver();
		Button enviarNML=(Button)findViewById(R.id.enviar);
		enviarNML.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				validateAndSubmit();
			}
		});
		
		applyHeaderStyle();
	}

	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	   super.onCreateOptionsMenu(menu);
	   MenuInflater inflater = getMenuInflater();
	   inflater.inflate(R.menu.servicios_inn, menu);

		return true;
	 }

	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   Intent intent;
	   // Handle item selection
	   switch (item.getItemId()) {
	    case R.id.action_hacer:
		    Intent hacer;
		    hacer = new Intent (getApplicationContext(), HacerActivity.class);
		    startActivity(hacer);
		    return true;

		case R.id.action_search:
		    Intent searchActivity;

		    searchActivity = new Intent (getApplicationContext(), BuscarActivity.class);
		    searchActivity.putExtra("capa", "todas");
		    startActivity(searchActivity);
			return true;	      
		    case R.id.action_servicios:
		        intent = new Intent (getApplicationContext(), ServiciosActivity.class);
			    startActivity(intent);
				return true;
		   case R.id.action_volver_home:
		       intent = new Intent(getApplicationContext(), MainActivity.class);
		       startActivity(intent);
		       return true;
	    default:
	       return super.onOptionsItemSelected(item);
	   }
	 }
	 
	 @Override
		protected void onDestroy(){
			  super.onDestroy();
			  // Matches registerResponseReceiver in onCreate.
			  unregisterReceiver(responseReceiver);
	 }	  
}
