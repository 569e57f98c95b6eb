/*
 * Signs a user in through MunicipalApi and, on success, stores the login name and opens the screen
 * whose class name came in the "from" extra. The sign-in button checks both fields and calls
 * MunicipalApi.login; the answer returns as a "login" broadcast whose JSON loginReceiver handles,
 * registered in onCreate and unregistered in onDestroy. A response with an "ID" key counts as
 * success and goes to saveSession, any other shows an error below the form. The same "from" value
 * is forwarded to password recovery and registration so they can return to that screen.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

public class LoginActivity extends Activity
{
    /**
     * Holds the "from" extra; saveSession hands it to Class.forName, so it must be a fully
     * qualified class name.
     */
    private String targetClass = "";
    //=========================================================================
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Looked up on every broadcast; the view exists because the receiver is registered
            // after setContentView.
            TextView errorMsg = (TextView) findViewById(R.id.errorMsg);
            if (intent.getAction().equals("login" ))
            {
                try
                {
                    JSONObject json = new JSONObject(intent.getExtras().getString("login"));
                    // Success is judged only by an "ID" key; a JSON error just prints a stack
                    // trace and leaves the message unchanged.
                    if(json.has("ID"))
                    {
                        saveSession(json);
                    }
                    else
                        errorMsg.setText("Usuario y/o clave incorrectos");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    };
    //=========================================================================
    private void registerLoginReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("login");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(loginReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(loginReceiver, intentFilter);
        }
    }
    //=========================================================================
    private void saveSession(JSONObject jsObj) {
        // The user name goes under "user" in the private "wordpressLogin" preferences, the same
        // entry the menu's id 99 action blanks.
        SharedPreferences preferences = getSharedPreferences("wordpressLogin", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            JSONObject userData = jsObj.getJSONObject("data");
            // A response lacking data.user_login throws before apply, so nothing is stored and no
            // screen opens.
            editor.putString("user", userData.getString("user_login"));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next screen already sees the user.
            editor.apply();
            try {
                // Class.forName needs the full class name; an unknown name is only logged, and the
                // user stays here.
                Intent intent = new Intent(getApplicationContext(), Class.forName(targetClass));
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //=========================================================================
    private void openRecovery()
    {
        // Passes targetClass along so the recovery screen knows where the user came from.
        Intent intent = new Intent(getApplicationContext(), RecuperoPass.class);
        intent.putExtra("from", targetClass);
        startActivity(intent);
    }
    //=========================================================================
    private void applyActionBarStyle(){
        Drawable background = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        background.setAlpha(255);
        getActionBar().setBackgroundDrawable(background);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }
    //=========================================================================
    @Override
    public void onBackPressed() {
        // Back does not call super, so this activity is not finished; AnimalesPerdidosActivity is
        // started on top of it.
        startActivity(new Intent(getApplicationContext() , AnimalesPerdidosActivity.class));
    }

    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Low, medium and high density screens get the mdpi layout; denser ones, such as
        // DENSITY_XHIGH at 320 dpi, use the default layout.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        switch(densityDpi){
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                setContentView(R.layout.activity_login_mdpi);
                break;
            default:
                setContentView(R.layout.activity_login);
        }

        applyActionBarStyle();

        Button btnSingIn  = (Button) findViewById(R.id.btnSingIn);
        Button btnSingOn  = (Button) findViewById(R.id.btnSingOn);
        Button recoverPass = (Button) findViewById(R.id.olvideContrasena);
        final EditText userNameEditText = (EditText) findViewById(R.id.etUserName);
        final EditText passEditText = (EditText) findViewById(R.id.etPass);
        final TextView errorMsg = (TextView) findViewById(R.id.errorMsg);

        Intent intent = getIntent();
        // Read before any button can be pressed, so the recovery, registration and session code
        // all see it.
        targetClass = intent.getStringExtra("from");

        recoverPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRecovery();
            }
        });


        // Registered before the sign-in button gets its listener, so no login request can be sent
        // before the reply can be received.
        registerLoginReceiver();

        btnSingIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Clears any earlier error so only the result of this attempt shows.
                errorMsg.setText("");
                // Both fields must be non-blank after trimming; when both are blank only the user
                // name message appears, because that check comes first.
                if (!userNameEditText.getText().toString().trim().equals("")
                        && !passEditText.getText().toString().trim().equals("")) {

                    MunicipalApi.login(getApplicationContext(), userNameEditText.getText().toString(),
                            passEditText.getText().toString().trim());
                } else {
                    if (userNameEditText.getText().toString().trim().equals(""))
                        errorMsg.setText("Debe ingresar un usuario");
                    else
                        errorMsg.setText("Debe ingresar su contraseña");
                }

            }
        });

        btnSingOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Registration also receives targetClass so it can return to the same screen.
                Intent intent = new Intent(getApplicationContext(), RegistrarUsuarioActivity.class);
                intent.putExtra("from" , targetClass);
                startActivity(intent);
            }
        });
    }
    //=========================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the animales menu; returning true makes the menu show.
        getMenuInflater().inflate(R.menu.animales_inn, menu);
        return true;
    }
    //=========================================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches registerLoginReceiver in onCreate.
        unregisterReceiver(loginReceiver);
    }
    //=========================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.action_animales:
                intent = new Intent(getApplicationContext(), AnimalesPerdidosActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_hacer:
                intent = new Intent(getApplicationContext(), HacerActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_volver_home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa" , "todas");
                startActivity(intent);
                return true;
            // Id 99 has no named resource; it blanks the stored user and finishes this activity,
            // then breaks to the superclass call.
            case 99:
                SharedPreferences preferences = getSharedPreferences("wordpressLogin", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user", "");
                editor.apply();
                this.finish();
                break;
            default:
                break;

        }
        // Reached only for id 99 and unknown items, since every named case returns true earlier.
        return super.onOptionsItemSelected(item);
    }

}
