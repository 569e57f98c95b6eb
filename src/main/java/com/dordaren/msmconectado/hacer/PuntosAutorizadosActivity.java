/*
 * Shows a logged-in user a list of merchants loaded from the server for their session. onCreate
 * builds a request from the stored session JSON and two string resources, then calls
 * MunicipalApi.loadAdheredStores. The reply comes back as a "comerciosAdheridos" broadcast that
 * merchantsReceiver parses and hands to showMerchants. showMerchants then fills merchantList, logs
 * the user out, or shows the server's message. The receiver is registered from onCreate or
 * onResume until onPause, receiverRegistered records whether an unregister is due, and Back
 * returns to MainSemActivity.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.ComercioAdapter;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.model.OfficeLocation;
import com.dordaren.msmconectado.session.SessionPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuntosAutorizadosActivity extends Activity {
    private ListView merchantList;
    /**
     * Parsed in onCreate from SessionPrefs.getUserInfo, and supplies celular, token and version
     * for the request.
     */
    private JSONObject sessionData;
    private Drawable headerDrawable;
    /**
     * True between a register and its matching unregister. onPause, onResume and onDestroy read it
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    private BroadcastReceiver merchantsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The reply is stored under an extra whose key equals the action name, so one
                // string serves as filter action, extra key and switch label.
                JSONObject serverResponse = new JSONObject(intent.getExtras().getString(intent.getAction()));
                switch (intent.getAction()) {
                    case "comerciosAdheridos":
                        showMerchants(serverResponse);
                        break;
                    default:
                        throw new IllegalArgumentException("invalid action name \" " + intent.getAction() + " \" on BroadcastReceiver ");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Branches on errorCode. With 22 and a non-empty extra.comercios array, each element becomes
     * an OfficeLocation and the list is shown. With 11, the session is cleared, SemActivity is
     * opened and this screen finishes. Any other code, or 22 with an empty array, falls through to
     * a toast of "messageError", which must then be present. Example:
     * {"errorCode":22,"extra":{"comercios":[]}} ends at the toast.
     */
    private void showMerchants(JSONObject serverResult) throws JSONException {
        if (serverResult.getInt("errorCode") == 22) {
            JSONArray merchantArray = serverResult.getJSONObject("extra").getJSONArray("comercios");
            if (merchantArray.length() > 0) {
                List<OfficeLocation> merchantLocations = new ArrayList<>();
                for (int i = 0; i < merchantArray.length(); ++i) {
                    OfficeLocation ol = new OfficeLocation(merchantArray.getJSONObject(i));
                    merchantLocations.add(ol);
                }
                // Here this is the activity, so the adapter receives an activity context rather
                // than the application context.
                merchantList.setAdapter(new ComercioAdapter(this, merchantLocations));
                return;
            }
        } else if (serverResult.getInt("errorCode") == 11) {
            SessionPrefs.setLoggedOut(getApplicationContext());
            startActivity(new Intent(getApplicationContext(), SemActivity.class));
            finish();
            return;
        }

        Toast.makeText(getApplicationContext(), serverResult.getString("messageError"), Toast.LENGTH_LONG).show();
    }

    private void registerMerchantsReceiver() {
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("comerciosAdheridos");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(merchantsReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(merchantsReceiver, receiverFilter);
        }
        receiverRegistered = true;
    }

    private void setupActionBar() {
        headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        headerDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    @Override
    public void onBackPressed() {
        // MainSemActivity finished itself when it launched this screen, so it is started again
        // rather than returned to.
        startActivity(new Intent(getApplicationContext(), MainSemActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Verificar si el usuario ingreso
        if (SessionPrefs.isLoggedIn(getApplicationContext())) {
            setContentView(R.layout.activity_puntos_autorizados);
            setupActionBar();
            merchantList = (ListView) findViewById(R.id.list);

            // Registrar el receiver para cuando la lista de comercios cargue
            registerMerchantsReceiver();

            // cargar lista de comercios
            JSONObject params = new JSONObject();
            try {
                // recuperar datos de sesion almacenados en el celular
                sessionData = new JSONObject(SessionPrefs.getUserInfo(getApplicationContext()));
                // A missing key throws JSONException before loadAdheredStores runs. In that case
                // no request is sent and the list stays empty.
                params.put("celular", sessionData.getString("celular"));
                params.put("token", sessionData.getString("token"));
                params.put("version", sessionData.getString("version"));
                params.put("agente", getResources().getString(R.string.agente));
                params.put("codigoMunicipio", getResources().getString(R.string.codigoMunicipio));
                MunicipalApi.loadAdheredStores(getApplicationContext(), params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without a session nothing was registered, so receiverRegistered stays false and
            // onDestroy skips the unregister.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.sem, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Usually already false here, because onPause runs before onDestroy and clears it.
        if (receiverRegistered) {
            unregisterReceiver(merchantsReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedItemId = item.getItemId();
        Intent intent;
        switch (selectedItemId) {
            case R.id.action_change_passwd:
                intent = new Intent(getApplicationContext(), SemChangePassActivity.class);
                break;
            case R.id.action_logout:
                // As in MainSemActivity, this screen stays on the stack after logout, and the
                // check in onResume finishes it if the user comes back.
                SessionPrefs.setLoggedOut(getApplicationContext());
                intent = new Intent(getApplicationContext(), SemActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers the receiver again, so a reply that comes after the user is back
        // still reaches showMerchants.
        if (receiverRegistered) {
            unregisterReceiver(merchantsReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate on first start. A logged-out user is sent away
        // here, and otherwise the flag check stops a second registration on that first resume.
        if (!SessionPrefs.isLoggedIn(getApplicationContext())) {
            finish();
        } else if (!receiverRegistered) {
            registerMerchantsReceiver();
        }
    }
}
