/*
 * Lists claims parsed from a JSON array string under the "reclamos" key, read from the launching
 * intent or from saved state when the activity is recreated. The content view and listView are set
 * up before loadReclamos, which attaches a ReclamoAdapter to listView. Saved state keeps the raw
 * intent string, and a tapped row opens SingleReclamoActivity with its Claim under "Reclamo".
 */
package com.dordaren.msmconectado.hacer;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.ReclamoAdapter;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.model.Claim;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoReclamosActivity extends ListActivity
{
    private ListView listView;
    /**
     * Filled by loadReclamos at index i for element i, so position n in the list is element n of
     * the JSON array.
     */
    private ArrayList<Claim> reclamos = new ArrayList<Claim>();

    //=========================================================================
    private void applyActionBarStyle(){
        // The background is set fully opaque at 255 before being applied to the action bar.
        Drawable background = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        background.setAlpha(255);
        getActionBar().setBackgroundDrawable(background);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }
    //=========================================================================
    private void loadReclamos(Bundle savedInstanceState)
    {
        String jsonString = null;
        // Saved state takes priority only when present; a launch without extras leaves jsonString
        // null.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                jsonString= extras.getString("reclamos");
            }
        } else {
            jsonString= (String) savedInstanceState.getSerializable("reclamos");
        }

        try {
            JSONArray reclamosJson = new JSONArray(jsonString);
            Log.d("Jsonarray", reclamosJson.toString());
            for (int i = 0; i < reclamosJson.length(); i++) {
                // Each element must be a JSON object, or the cast fails; each one becomes one
                // Claim.
                JSONObject reclamo = (JSONObject) reclamosJson.get(i);
                Log.d("JsonObject", reclamo.toString());
                reclamos.add(i, new Claim(reclamo));

            }
            ReclamoAdapter reclamoAdapter = new ReclamoAdapter(this, reclamos);
            listView.setAdapter(reclamoAdapter);
        } catch (JSONException e) {
            // A parse failure skips the adapter, leaving an empty list, and shows the error text
            // in a toast.
            Toast.makeText(getApplicationContext() , e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_reclamos);
        NetworkHelper.isNetworkAvailable(getApplicationContext());
        applyActionBarStyle();
        listView = (ListView) findViewById(android.R.id.list);
        loadReclamos(savedInstanceState);
    }

    //=========================================================================
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes back the intent's own string under the key loadReclamos reads with
        // getSerializable.
        outState.putSerializable("reclamos", getIntent().getStringExtra("reclamos"));
    }

    //=========================================================================
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter supplies the Claim; it travels to SingleReclamoActivity as the "Reclamo"
        // extra.
        Claim reclamo = (Claim) listView.getItemAtPosition(position);
        Intent intent = new Intent(getApplicationContext(), SingleReclamoActivity.class);
        intent.putExtra("Reclamo",reclamo);
        startActivity(intent);
    }

}
