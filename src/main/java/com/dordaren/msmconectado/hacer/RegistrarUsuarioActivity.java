/*
 * Collects registration data for a new user, validates it locally and sends it as JSON through
 * MunicipalApi.registerUser. The reply arrives as a "registrar" broadcast. An error message is
 * shown on the username field or on the email field. A success stores the returned user_login in
 * the "wordpressLogin" preferences and opens the activity whose class name came in the "from"
 * extra. The receiver is registered in onCreate and released in onDestroy. The options menu offers
 * navigation, plus an item with id 99 that clears the stored user and closes the screen.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrarUsuarioActivity extends Activity {

	private Drawable headerDrawable;
	/**
	 * Created during construction and registered for the "registrar" action in onCreate.
	 */
	private BroadcastReceiver registrationReceiver=registerUserReceiver();
	private IntentFilter registrationFilter;
	/**
	 * A fully qualified class name taken from the "from" extra, resolved with Class.forName only
	 * after a successful registration.
	 */
	private String nextActivityName="";
	
	private static boolean isValidEmail(CharSequence target) {
		   return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	/**
	 * Reads data.user_login from the reply. If data or user_login is missing, the JSONException is
	 * logged and nothing is saved or opened.
	 */
	private void saveSession(JSONObject response){
		SharedPreferences prefs=getSharedPreferences("wordpressLogin",MODE_PRIVATE);
		SharedPreferences.Editor editor=prefs.edit();
		
		try {
			editor.putString("user", response.getJSONObject("data").getString("user_login"));
			// commit writes synchronously, so the stored user is already on disk when the next
			// activity starts.
			editor.commit();
			
			Intent nextActivity;
			try {
				// If the name does not match a class, the exception is only logged and the user
				// stays on this form.
				nextActivity=new Intent(getApplicationContext(), Class.forName(nextActivityName));
				startActivity(nextActivity);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private BroadcastReceiver registerUserReceiver(){
		BroadcastReceiver registerResponseReceiver;
		
		registerResponseReceiver=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("registrar")){
					try {
						JSONObject response=new JSONObject(intent.getExtras().getString("registrar"));
						EditText email=(EditText)findViewById(R.id.email);
						EditText usuario=(EditText)findViewById(R.id.usuario);

						if(response.has("error")){
							// The error text is lowercased before matching, so "El Usuario ya
							// existe" marks the username field; every other error message is shown
							// on the email field.
							if(response.getString("error").toLowerCase().contains("usuario ya existe")){
								showFieldError(usuario, response.getString("error"));
							}else{
								showFieldError(email, response.getString("error"));
							}
						}else{
							//parece que se registro!
							saveSession(response);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
						
				}
			}
		};
		
		return registerResponseReceiver;
	}
	
	private void showFieldError(EditText field,String error){
		// Focusing first makes the error popup appear on that field, and the view moves to it.
		field.requestFocus();
		field.setError(error);
	}
	
	private void applyHeaderStyle(){
		headerDrawable=getResources().getDrawable(R.drawable.header_hacer_collapsed);
		// 255 is full opacity, so the header is drawn solid.
		headerDrawable.setAlpha(255);
		
		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}
	
	private boolean hasMinLength(String text,int length){
		// The bound is inclusive: a 7-character text meets a minimum of 7.
		if(text.length()>=length){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns 1 for a valid pair, 0 for a mismatch and -1 for a password that is too short. Length
	 * is checked first, so "abc"/"xyz" gives -1, while "abcdefg"/"abcdefh" gives 0.
	 */
	private int checkPassword(String pass1,String pass2){
		if(hasMinLength(pass1, 7)){
			if(pass1.equals(pass2)){
				return 1;
			}else{
				return 0;
			}
		}else{
			return -1;
		}
	}
	
	//funcion que valida el formulario, al encontrar un error se agarra solo de a un error y se ubica el foco en ese error para el usuario
	//esto quiere decir, si hay dos errores o más se agarra el primero y se muestra solamente este, 
	//el usuario tendra que ir arreglando uno por uno si cometio mas de un error en el formulario
	private boolean validateForm(){
		EditText nombre=(EditText)findViewById(R.id.nombreYApellido);
		EditText tel=(EditText)findViewById(R.id.tel);
		EditText email=(EditText)findViewById(R.id.email);
		EditText usuario=(EditText)findViewById(R.id.usuario);
		EditText contrasena=(EditText)findViewById(R.id.contrasena);
		EditText repContrasena=(EditText)findViewById(R.id.repetir_contrasena);
		// Minimums are 5 characters for the name, 8 for the phone and 4 for the username, checked
		// in that order before email and password; "Ana B" (5 characters) passes the name check.
		if(!hasMinLength(nombre.getText().toString(),5)){
			showFieldError(nombre, "Nombre muy corto");
			return false;
		}else if(!hasMinLength(tel.getText().toString(),8)){
			showFieldError(tel, "El teléfono ingresado es inválido");
			return false;
		}else if(!isValidEmail(email.getText().toString())){
			showFieldError(email, "Ha ingresado un email inválido");
			return false;
		}else if(!hasMinLength(usuario.getText().toString(),4)){
			showFieldError(usuario, "El nombre de usuario ingresado es muy corto");
			return false;
		}else if(checkPassword(contrasena.getText().toString(),repContrasena.getText().toString())==0){
			showFieldError(repContrasena, "las contraseñas no coinciden");
			return false;
		}else if(checkPassword(contrasena.getText().toString(),repContrasena.getText().toString())==-1){
			showFieldError(contrasena, "la contraseña ingresada es muy corta (mínimo 7 caracteres)");
			return false;
		}else{
			return true;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registrar_usuario);
		
		final EditText nombre=(EditText)findViewById(R.id.nombreYApellido);
		final EditText tel=(EditText)findViewById(R.id.tel);
		final EditText email=(EditText)findViewById(R.id.email);
		final EditText usuario=(EditText)findViewById(R.id.usuario);
		final EditText contrasena=(EditText)findViewById(R.id.contrasena);
		final TextView errorMsg=(TextView)findViewById(R.id.errorMsg);

		// Saved here for saveSession, which needs it only after the server replies.
		nextActivityName=getIntent().getStringExtra("from");
		
		registrationFilter=new IntentFilter();
		registrationFilter.addAction("registrar");
		// Registered before the button is wired, so a reply can't arrive unheard; onDestroy
		// unregisters it.
		registerReceiver(registrationReceiver, registrationFilter);
		
		applyHeaderStyle();
		
		Button registrarBtn=(Button)findViewById(R.id.btnRegister);
		registrarBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Clears the general message; field-level errors are set by validateForm.
				errorMsg.setText("");
				if(validateForm()){
					// Keys sent are nya, tel, email, user and pass. A failed put is only logged
					// and the request is still sent with whatever was added.
					JSONObject newUserData=new JSONObject();
					try {
						newUserData.put("nya", nombre.getText().toString());
						newUserData.put("tel", tel.getText().toString());
						newUserData.put("email", email.getText().toString());
						newUserData.put("user", usuario.getText().toString());
						newUserData.put("pass", contrasena.getText().toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The result comes back asynchronously as the "registrar" broadcast handled by
					// registrationReceiver.
					MunicipalApi.registerUser(getApplicationContext(), newUserData);
				}
			}
		});
	}

	  @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.animales_inn, menu);
	    return true;
	  }
	  
	  @Override
	protected void onDestroy(){
		  super.onDestroy();
		  // Matches the registerReceiver call in onCreate.
		  unregisterReceiver(registrationReceiver);
	  }
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	      
		case R.id.action_animales:
		    Intent animales;
		    animales = new Intent(getApplicationContext(), AnimalesPerdidosActivity.class);
		    startActivity(animales);
			return true;
	      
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
	      
	      case R.id.action_volver_home:
		      Intent home;
	
		      home = new Intent(getApplicationContext(),MainActivity.class);
		      startActivity(home);
			  return true;
	      
			case 99:
				// Logging out writes an empty user name instead of removing the key, then closes
				// the screen.
				SharedPreferences prefs=getSharedPreferences("wordpressLogin",MODE_PRIVATE);
				SharedPreferences.Editor editor=prefs.edit();
				editor.putString("user", "");
				editor.commit();
				
				finish();
				// break, not return, so this item also reaches super.onOptionsItemSelected below.
				break;
			default:
				break;
	    }

	    return super.onOptionsItemSelected(item);
	  }
}
