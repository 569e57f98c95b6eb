/*
 * Fetches tips from the municipal API and lists them as Notice rows. onCreate shows a progress
 * dialog, asks MunicipalApi to load tips and registers a receiver for the "tips-ok" broadcast,
 * whose extra of the same name carries the response JSON; onDestroy unregisters it. The receiver
 * closes the dialog and either shows a no-tips toast when "count" is 0 or passes the JSON to
 * loadTips, which reads its "posts" array into the adapter. Tapping a row opens SingleTipActivity
 * with that Notice.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.TipAdapter;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.model.Notice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoTipsActivity extends ListActivity
{

    /**
     * Created and shown in onCreate, also handed to MunicipalApi, and dismissed by the receiver
     * when a response arrives.
     */
    private ProgressDialog progressDialog;
    private ListView listView;
    /**
     * Only appended to: loadTips adds each response's posts after any already present.
     */
    private ArrayList<Notice> tips = new ArrayList<Notice>();
    private BroadcastReceiver tipsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only "tips-ok", so the dialog closes as soon as the response
            // broadcast is delivered.
            progressDialog.dismiss();
            if (intent.getAction().equals("tips-ok" ))
            {
                try
                {
                    JSONObject json = new JSONObject(intent.getExtras().getString("tips-ok"));

                    // A count of 0 shows a toast and sets no adapter; the object is turned back
                    // into a string because loadTips parses its own copy.
                    if(json.getInt("count") == 0)
                        StringUtils.showNoTipsToast(getApplicationContext());
                    else
                        loadTips(json.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    //=========================================================================
    private void registerTipsReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tips-ok");
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(tipsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(tipsReceiver, intentFilter);
        }
    }

    //=========================================================================
    private void loadTips(String json) {
        try
        {
            JSONObject json_data = new JSONObject(json);
            JSONArray post = json_data.getJSONArray("posts");

            // Posts parsed before a failing element stay in tips, since the catch below does not
            // remove them.
            for (int i=0; i < post.length();i++) {
                JSONObject json_notice = (JSONObject) post.get(i);
                this.tips.add(new Notice(json_notice));
            }

        }
        catch(JSONException e){
            e.printStackTrace();
        }

        // Runs even after a parse error, so the adapter shows whatever was parsed, possibly
        // nothing.
        TipAdapter tipAdapter = new TipAdapter(this, tips);
        listView.setAdapter(tipAdapter);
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
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_tips);
        NetworkHelper.isNetworkAvailable(getApplicationContext());

        this.progressDialog = NetworkHelper.createProgressDialog(this.progressDialog, getTitle().toString(), "Aguarde por favor ...", this);
        this.progressDialog.show();
        MunicipalApi.loadTips(getApplicationContext(), this.progressDialog);

        applyActionBarStyle();
        // Broadcasts to a receiver registered this way run on the main thread, so onReceive cannot
        // run before onCreate returns and listView is assigned.
        registerTipsReceiver();
        listView = (ListView) findViewById(android.R.id.list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.smconsciente_inn, menu);
        return true;
    }
    //=========================================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerTipsReceiver in onCreate so the receiver stops getting broadcasts
        // once the activity is gone.
        unregisterReceiver(tipsReceiver);
    }
    //=========================================================================
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter returns Notice items; the Notice goes to SingleTipActivity as the "tip"
        // extra, so it must be Serializable or Parcelable.
        Notice tip = (Notice) listView.getItemAtPosition(position);
        Intent intent = new Intent(getApplicationContext(), SingleTipActivity.class);
        intent.putExtra("tip",tip);
        startActivity(intent);
    }
    //=========================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // Each handled id only builds an intent and breaks to the single startActivity below;
        // other ids go to the superclass.
        switch (item.getItemId())
        {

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
            case R.id.action_smconsciente:
                intent = new Intent(getApplicationContext(), SMConscienteActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
