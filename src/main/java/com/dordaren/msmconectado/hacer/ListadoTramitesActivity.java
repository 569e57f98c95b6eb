/*
 * Lists procedures fetched from the municipal API for the filter values it was given: term id,
 * secretaria, subsecretaria, direccion and search text "s". onCreate reads those values from the
 * intent or saved state, sets up the list, registers a receiver for the "obtenerTramites"
 * broadcast and then starts the request behind a progress dialog. The receiver turns the
 * response's "posts" array into Procedure rows. onSaveInstanceState writes the filters back under
 * the same keys, so a recreated screen repeats the same request. A tapped row opens
 * SingleTramiteActivity with its Procedure.
 */
package com.dordaren.msmconectado.hacer;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.TramiteAdapter2;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.model.Procedure;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoTramitesActivity extends ListActivity
{
    private ProgressDialog progressDialog;
    private ListView listView;
    private ArrayList<Procedure> tramites = new ArrayList<Procedure>();
    /**
     * The five filter fields stay null when the activity starts without extras and go to
     * loadProcedures as they are.
     */
    private String termId;
    private String secretaria;
    private String subsecretaria;
    private String direccion;
    private String searchText;
    private BroadcastReceiver tramitesReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("obtenerTramites" ))
            {
                // Only dismissed inside the action check, though the filter admits
                // "obtenerTramites" alone.
                progressDialog.dismiss();
                String tramitesJsonString = intent.getExtras().getString("obtenerTramites");
                Log.d("TRAMITES", tramitesJsonString);
                try {
                    JSONObject json = new JSONObject(tramitesJsonString);
                    // "posts" is read as a string and parsed again, so it must hold a JSON array;
                    // any error skips the adapter and shows a toast.
                    JSONArray tramitesJson = new JSONArray(json.getString("posts"));

                    for (int i = 0; i < tramitesJson.length(); i++) {
                        JSONObject tramite = (JSONObject) tramitesJson.get(i);
                        Log.d("JsonObject", tramite.toString());
                        // Stays empty if the re-decoding below throws, so the row gets an empty
                        // title.
                        String title = "";
                        try {
                            // getBytes uses the platform default charset and the bytes are decoded
                            // as UTF-8; with a UTF-8 default the title comes back unchanged.
                            title = new String(tramite.getString("title").getBytes(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // fromHtml strips tags and decodes entities, so "Obras &amp; permisos"
                        // becomes "Obras & permisos". custom_fields is passed on as raw JSON text.
                        tramites.add(i, new Procedure(Html.fromHtml(title).toString(), tramite.getString("id") ,
                                tramite.getString("custom_fields")));

                    }
                    // Built with the application context rather than the activity, and given the
                    // same list that was just filled.
                    TramiteAdapter2 tramiteAdapter = new TramiteAdapter2(getApplicationContext(), tramites);
                    listView.setAdapter(tramiteAdapter);
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext() , e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    //=========================================================================
    private void registerTramitesReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("obtenerTramites");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(tramitesReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(tramitesReceiver, intentFilter);
        }
    }

    //=========================================================================
    private void loadParams(Bundle bundle) {
        // Keys must match both the launching intent and onSaveInstanceState; a missing key yields
        // null.
        this.termId = bundle.getString("term_id");
        this.secretaria = bundle.getString("secretaria");
        this.subsecretaria = bundle.getString("subsecretaria");
        this.direccion = bundle.getString("direccion");
        this.searchText = bundle.getString("s");
    }

    //=========================================================================
    private void applyActionBarStyle(){
        Drawable background = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        background.setAlpha(255);
        getActionBar().setBackgroundDrawable(background);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }
    //=========================================================================
    private void loadArguments(Bundle savedInstanceState) {

        Bundle bundle = null;
        // Saved state wins when present; with neither saved state nor extras, the method returns
        // early and every filter stays null.
        if (savedInstanceState == null) {
            bundle = getIntent().getExtras();
            if (bundle == null) return;
        } else {
            bundle = savedInstanceState;
        }
        loadParams(bundle);
    }
    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NetworkHelper.isNetworkAvailable(getApplicationContext());
        // Arguments are read first because the request at the end of onCreate uses these fields.
        loadArguments(savedInstanceState);

        setContentView(R.layout.activity_listado_tramites);
        applyActionBarStyle();

        listView = (ListView) findViewById(android.R.id.list);
        // Registered before the request is sent; delivery happens on the main thread, so the reply
        // is handled only after onCreate finishes and listView is set.
        registerTramitesReceiver();

        this.progressDialog = NetworkHelper.createProgressDialog(this.progressDialog, getTitle().toString(), "Aguarde por favor ...", this);
        this.progressDialog.show();
        // The dialog is passed along with the filters, and the receiver dismisses it when the
        // response broadcast arrives.
        MunicipalApi.loadProcedures(getApplicationContext(), this.termId, this.secretaria, this.subsecretaria, this.direccion, this.searchText, this.progressDialog);
    }

    //=========================================================================
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under exactly the keys loadParams reads, so loadArguments can pass the saved
        // bundle straight to it.
        outState.putString("term_id", this.termId);
        outState.putString("secretaria", this.secretaria);
        outState.putString("subsecretaria", this.subsecretaria);
        outState.putString("direccion", this.direccion);
        outState.putString("s", this.searchText);
    }

    //=========================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.tramites_inn, menu);
        return true;
    }
    //=========================================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes registerTramitesReceiver so no broadcast reaches the receiver after the activity
        // is destroyed.
        unregisterReceiver(tramitesReceiver);
    }
    //=========================================================================
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter yields Procedure items; the one tapped goes to SingleTramiteActivity as the
        // "Tramite" extra.
        Procedure tramite = (Procedure) listView.getItemAtPosition(position);
        Intent intent = new Intent(getApplicationContext(), SingleTramiteActivity.class);
        intent.putExtra("Tramite",tramite);
        startActivity(intent);
    }
    //=========================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Handled ids only choose the target and break to one startActivity; unknown ids fall back
        // to the superclass.
        switch (item.getItemId())
        {
            case R.id.action_guia_tramites:
                intent = new Intent(getApplicationContext(), GuiaTramitesActivity.class);
                break;
            case R.id.action_hacer:
                intent = new Intent(getApplicationContext(), HacerActivity.class);
                break;
            case R.id.action_volver_home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                break;
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa" , "todas");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
