/*
 * Shows one procedure passed as the serializable "Tramite" extra, then fetches its questions and
 * answers and lists them in an expandable list. onCreate picks a layout by screen density, fills
 * the header views from the procedure and starts the question request with the procedure's id. The
 * reply arrives as a "preguntasTramite" broadcast, received only while the activity is resumed.
 * Its JSON "posts" array is split into a question list and a map from each question to a one-item
 * answer list, and both are handed to TramiteAdapter. preguntas must exist before the reply
 * arrives, because the receiver appends to it.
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
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.TramiteAdapter;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.model.Procedure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleTramiteActivity extends Activity{

    /**
     * Filled by loadTramite; both the header views and the question request read it.
     */
    private Procedure tramite;
    /**
     * Questions in reply order; a question is added only when both its question and its answer
     * parse.
     */
    private List<String> preguntas;
    /**
     * Maps each question text to a list holding its single answer; LinkedHashMap keeps the reply
     * order.
     */
    private Map<String, List<String>> respuestas;

    /**
     * Clears the question list before the request that will refill it. Questions are fetched by
     * the procedure's id, so loadTramite must run first.
     */
    private void loadPreguntas(){
        preguntas = new ArrayList<String>();

        MunicipalApi.loadProcedureQuestions(getApplicationContext(), tramite.getId());
    }

    /**
     * Registered in onResume and unregistered in onPause, so only the procedure in front takes the
     * reply. On API 33+ the receiver is not exported, so only broadcasts from inside the app reach
     * it.
     */
    private void registerPreguntasReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("preguntasTramite");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(preguntasReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(preguntasReceiver, intentFilter);
        }
    }

    /**
     * A reply whose JSON or "posts" array fails to parse is dropped before the map or list is
     * touched.
     */
    private BroadcastReceiver preguntasReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("preguntasTramite")) {
                JSONObject jsonObject = null;
                JSONArray datosPreguntas = null;

                try {
                    String stringJson = intent.getExtras().getString("preguntasTramite");
                    jsonObject = new JSONObject(stringJson);
                    datosPreguntas = jsonObject.getJSONArray("posts");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                respuestas = new LinkedHashMap<>();

                for (int i = 0; i < datosPreguntas.length(); i++) {
                    // These defaults survive a partial failure. For example, if "wpcf-respuesta"
                    // is missing, the question is left out of preguntas but is still put in
                    // respuestas with an empty answer. If the question itself is missing, the
                    // entry goes in under the empty key.
                    String pregunta = "";
                    String respuesta = "";

                    try {
                        JSONObject preguntaRespuesta = (JSONObject) datosPreguntas.get(i);
                        // Each post holds its text under custom_fields, in arrays whose first
                        // element is the value.
                        pregunta = preguntaRespuesta.getJSONObject("custom_fields").getJSONArray("wpcf-pregunta").get(0).toString();
                        respuesta = preguntaRespuesta.getJSONObject("custom_fields").getJSONArray("wpcf-respuesta").get(0).toString();
                        preguntas.add(pregunta);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    List<String> respuestasList = new ArrayList<String>();
                    respuestasList.add(respuesta);
                    // Keys are question texts, so two posts with the same question leave only the
                    // later answer.
                    respuestas.put(pregunta, respuestasList);
                }

                showPreguntas();
            }
        }
    };

    /**
     * Builds a new adapter over the current collections each time a reply arrives, replacing the
     * previous one.
     */
    private void showPreguntas(){
        ExpandableListView tramitesLst = (ExpandableListView) findViewById(R.id.preguntas);
        ExpandableListAdapter tramitesAdapter = new TramiteAdapter(this, preguntas, respuestas);
        tramitesLst.setAdapter(tramitesAdapter);
    }

    private void setupActionBar(){
        Drawable drawableActionBar = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        drawableActionBar.setAlpha(255);
        getActionBar().setBackgroundDrawable(drawableActionBar);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    private void loadTramite(){
        tramite = (Procedure) getIntent().getSerializableExtra("Tramite");

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;

        // 120 and 160 dpi are the low and medium densities. They use the ldpi layout, which puts
        // the procedure's title in the action bar rather than in a tituloTramite view.
        if(densityDpi != DisplayMetrics.DENSITY_LOW && densityDpi != DisplayMetrics.DENSITY_MEDIUM) {
            TextView tituloTramite = (TextView) findViewById(R.id.tituloTramite);
            tituloTramite.setText(tramite.getTitle());
        }
        else
        {
            setTitle(tramite.getTitle());
        }
        TextView txtSecretaria = (TextView) findViewById(R.id.secretaria);
        txtSecretaria.setText(tramite.getSecretariat());

        TextView txtSubsecretaria = (TextView) findViewById(R.id.subsecretaria);
        // A subsecretariat of exactly "Gesti" is shown as "Gestión Pública"; any other value is
        // shown unchanged.
        txtSubsecretaria.setText(tramite.getSubsecretariat().equals("Gesti") ? "Gestión Pública":tramite.getSubsecretariat());

        TextView txtDireccion = (TextView) findViewById(R.id.direccion);
        txtDireccion.setText(tramite.getAddress());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkHelper.isNetworkAvailable(getApplicationContext());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;

        int layout;
        // Density 120 or 160 selects the ldpi layout, and every other density, 240 and above
        // included, uses the standard one. loadTramite repeats the same test to know which views
        // exist.
        if(densityDpi == DisplayMetrics.DENSITY_LOW || densityDpi == DisplayMetrics.DENSITY_MEDIUM)
        {
            layout = R.layout.activity_single_tramite_ldpi;
        }
        else
        {
            layout = R.layout.activity_single_tramite;
        }
        setContentView(layout);
        // Order matters here: the layout first, because loadTramite looks up its views.
        setupActionBar();
        loadTramite();
        loadPreguntas();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tramites_inn, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerPreguntasReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the registration in onResume.
        unregisterReceiver(preguntasReceiver);
    }
    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        Intent intentObj;

        // Each recognised item starts one activity, and the search item passes "capa" as "todas";
        // any other id is passed to the superclass.
        switch (item.getItemId()) {
            case R.id.action_search:
                intentObj = new Intent(getApplicationContext(), BuscarActivity.class);
                intentObj.putExtra("capa","todas");
                break;
            case R.id.action_volver_home:
                intentObj = new Intent(getApplicationContext(), MainActivity.class);
                break;
            case R.id.action_guia_tramites:
                intentObj = new Intent(getApplicationContext(), GuiaTramitesActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intentObj);
        return true;
    }
}
