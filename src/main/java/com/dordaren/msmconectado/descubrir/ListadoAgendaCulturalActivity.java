/*
 * Lists cultural agenda events received as a JSON array string in the eventos extra and lets the
 * user narrow them with a search box. Pressing Enter asks MunicipalApi to load filtered events and
 * shows a timed progress dialog. The filtered result arrives later through a broadcast receiver,
 * which replaces eventsArray and rebuilds the list. Tapping an event opens SingleEventoActivity
 * with that event's text. The back button opens AgendaCulturalActivity with whatever events are
 * currently held, filtered or not. The receiver stays registered from onCreate until onDestroy, so
 * results are handled even while the activity is paused.
 */
package com.dordaren.msmconectado.descubrir;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.EventoAdapter;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoAgendaCulturalActivity extends Activity {

    /**
     * Events currently shown: first the caller's array, then each filtered result in turn; the
     * back button passes this array on as a string.
     */
    private JSONArray eventsArray;

    /**
     * Backing list for the list adapter, rebuilt from eventsArray by populateEvents.
     */
    private ArrayList<JSONObject> eventList = new ArrayList<JSONObject>();
    private ListView eventsListView=null;
    /**
     * Replaced on every search; the timer thread reads and dismisses whichever dialog this field
     * holds when it runs.
     */
    private ProgressDialog progressDialog=null;

    /*******************************************************************************************************************
     *                                                      RECEIVERS                                                  *
     *******************************************************************************************************************/

    /** Used to get notified when an intent is received so that new arrivals can be displayed */
    private BroadcastReceiver filterReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("eventos-agenda-filtro")) {

                // got filtered events from server
                try {
                    // drop the previously listed events
                    eventList.clear();

                    JSONObject result=new JSONObject(intent.getExtras().getString("eventos-agenda-filtro"));
                    // The posts array replaces eventsArray whole; earlier events are not merged
                    // in.
                    eventsArray=result.getJSONArray("posts");

                    populateEvents();

                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    };

    /*******************************************************************************************************************
     *                                                    AUX METHODS                                                  *
     *******************************************************************************************************************/

    private void registerFilterReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("eventos-agenda-filtro");

        // Not paired with onPause; onDestroy is the only place that unregisters this receiver.
        registerReceiver(filterReceiver, filter);

    }

    private void showProgressDialog() {
        // Each search builds a new dialog whose progress starts at zero.
        progressDialog=new ProgressDialog(ListadoAgendaCulturalActivity.this);

        progressDialog.setMax(100);
        progressDialog.setMessage("Filtrando eventos ...");
        progressDialog.setTitle("Agenda Cultural");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        // The thread only times the dialog and does not wait for the filtered events, so the
        // dialog closes when its steps run out whether or not results have arrived.
        new Thread(new Runnable() {
            public void run(){

                try
                {
                    // Every 10 ms a message asks the handler to add one step. With a max of 100
                    // that makes 100 steps, so the dialog stays up for at least about one second.
                    while ( progressDialog.getProgress()
                            <=  progressDialog.getMax())
                    {
                        Thread.sleep(10);
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                        // The loop ends when progress equals the max, and the dialog is dismissed
                        // at that point.
                        if (  progressDialog.getProgress() ==
                                progressDialog.getMax())
                        {
                            progressDialog.dismiss();
                            break;
                        }
                    }
                }
                catch (Exception e) { e.printStackTrace(); }

            }
        }).start();

    }

    /**
     * Created on the main thread along with the activity, so progress increments run on the UI
     * thread rather than on the timer thread.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.incrementProgressBy(1);
        }
    };
    /**
     * Copies each event object of eventsArray into eventList, silently skipping entries that are
     * not objects. It then sets a new EventoAdapter so the list shows the result.
     */
    private void populateEvents() {
        eventList.clear();

        for (int i = 0 ; i < eventsArray.length(); i++) {
            try {
                JSONObject current = eventsArray.getJSONObject(i);
                eventList.add(current);

            } catch (JSONException e) {}

        }
        EventoAdapter adapter = new EventoAdapter(
                getApplicationContext(), eventList);
        eventsListView.setAdapter(adapter);
    }

    /*******************************************************************************************************************
     *                                           ACTIVITY MANAGEMENT METHODS                                           *
     *******************************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_agenda_cultural);

        NetworkHelper.isNetworkAvailable(getApplicationContext());
        registerFilterReceiver();

        // events handed over by the caller
        try {
            // A malformed extra is ignored here.
            eventsArray= new JSONArray(getIntent().getStringExtra("eventos"));

        } catch (JSONException e) {}
        Drawable colorDrawable = getResources().getDrawable(R.drawable.header_descubrir_collapsed);
        // Full alpha makes the header drawable opaque before it becomes the action bar background.
        colorDrawable.setAlpha(255);

        final EditText searchBox=(EditText)findViewById(R.id.search_box);
        final ImageButton backButton=(ImageButton)findViewById(R.id.show_cal);

        // tighter layout on low and medium density screens
        int densityDpi=getResources().getDisplayMetrics().densityDpi;
        // On medium and low density only, the search box, back button and icon get smaller sizes.
        // The values are raw pixels, and each view's parent must be a RelativeLayout for the casts
        // to hold.
        if ((densityDpi==DisplayMetrics.DENSITY_MEDIUM) || (densityDpi==DisplayMetrics.DENSITY_LOW)) {
            // Get the layout parameters from some View that's already in the correct layout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchBox.getLayoutParams();

            // Set any parameter you want.
            layoutParams.width=170;
            // setMargins takes left, top, right and bottom in that order.
            layoutParams.setMargins(20, 0, 10, 50);

            // Set the view params.
            searchBox.setLayoutParams(layoutParams);

            // Get the layout parameters from some View that's already in the correct layout.
            RelativeLayout.LayoutParams layoutParamsBack = (RelativeLayout.LayoutParams) backButton.getLayoutParams();

            // Set any parameter you want.
            layoutParamsBack.setMargins(0, 0, 0, 20);

            // Set the view params.
            backButton.setLayoutParams(layoutParamsBack);

            ImageView agendaIcon=(ImageView)findViewById(R.id.imageView5);
            RelativeLayout.LayoutParams layoutParamsIcon = (RelativeLayout.LayoutParams) agendaIcon.getLayoutParams();

            // Set any parameter you want.
            layoutParamsIcon.setMargins(0, 0, 0, 0);

            // Set the view params.
            agendaIcon.setLayoutParams(layoutParamsIcon);

        }

        getActionBar().setBackgroundDrawable(colorDrawable);

        eventsListView = (ListView) findViewById(R.id.eventos);
        EventoAdapter adapter = new EventoAdapter(
                getApplicationContext(), eventList);
        // The adapter starts over the still empty eventList; populateEvents below fills the list
        // and sets a fresh adapter.
        eventsListView.setAdapter(adapter);
        eventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // Creating new Intent
                Intent intent = new Intent(getApplicationContext(),
                        SingleEventoActivity.class);

                // The clicked item is passed as text through its toString.
                intent.putExtra("evento", parent.getItemAtPosition(position).toString());
                startActivity(intent);

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AgendaCulturalActivity.class);
                // Passes the current eventsArray, so after a search the agenda receives the
                // filtered events.
                intent.putExtra("eventos", eventsArray.toString());
                startActivity(intent);
            }
        });

        populateEvents();

        searchBox.setOnKeyListener( new View.OnKeyListener(){
            public boolean onKey ( View v, int keyCode, KeyEvent event ){
                // Reacting only to ACTION_DOWN sends one request per Enter press instead of one
                // for the down event and one for the up event.
                if ( (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER) )
                {
                    // The text is sent as typed; filterReceiver handles the eventos-agenda-filtro
                    // broadcast that carries the filtered events.
                    MunicipalApi.loadFilteredEvents(getApplicationContext(), searchBox.getText().toString());
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    showProgressDialog();
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                }
                // Returning false leaves the key event to the EditText's own handling.
                return false;
            }
        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.cultura_inn, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the single registration made in onCreate.
        unregisterReceiver(filterReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent=null;

        switch (item.getItemId()) {
            case R.id.action_cultura:
                intent=new Intent(getApplicationContext(),CulturaActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_descubrir:
                intent=new Intent(getApplicationContext(),DescubrirActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_volver_home:
                intent=new Intent(getApplicationContext(),MainActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_search:
                intent=new Intent(getApplicationContext(),BuscarActivity.class);
                intent.putExtra("capa","todas");
                startActivity(intent);
                return true;

        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
