/*
 * Shows entertainment areas as a card list and a filter spinner. It hands the chosen area, the
 * delivery toggle and the loaded points to ListadoEntretenimientosActivity through that class's
 * static fields, then starts it. Area and point data live in two static arrays shared by every
 * instance. onCreate reuses these arrays when they are already set and otherwise loads points
 * through MunicipalApi, while a broadcast receiver replaces either array when a reload arrives and
 * rebuilds the affected views. The receiver is registered in onCreate, dropped in onPause and
 * added again in onResume, with a flag keeping registration and unregistration paired.
 */
package com.dordaren.msmconectado.descubrir;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.hacer.ServiceCard;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntretenimientosActivity extends Activity {

    /**
     * Area descriptors, each read for its title and description; static, so they outlive this
     * activity and are reused by the next onCreate instead of waiting for a broadcast.
     */
    public static JSONArray areas;
    /**
     * Map points whose objects carry a capa field and get a visible flag in setupButtonsAndList;
     * the same array object is handed to ListadoEntretenimientosActivity, so flags set here are
     * seen there.
     */
    public static JSONArray entretenimientos;
    /**
     * Set to true when the receiver is registered (onCreate, onResume) and back to false when it
     * is unregistered, so onPause and onDestroy together call unregisterReceiver at most once.
     */
    private Boolean receiverRegistered;
    /**
     * Current state of the delivery button, flipped by toggleDeliveryIcon and passed on as the
     * listing's deliveryFilter.
     */
    private boolean deliveryToggled=false;
    private List<String> filterOptions=new ArrayList<String>();
    private Map<String, String> filterTitles=new HashMap<String, String>();
    private String selectedFilter="";

    /** Used to get notified when an intent is received so that new arrivals can be displayed */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action carries its payload as a string extra under a key equal to the action
            // name.
            if (intent.getAction().equals("entretenimientos")) {

                // array of entretenimientos was reloaded
                try {
                    // The array is replaced only after parsing succeeds; on a JSONException the
                    // previous points stay and the buttons are not rebuilt.
                    entretenimientos=new JSONArray(intent.getExtras().getString("entretenimientos"));

                    setupButtonsAndList();

                } catch (JSONException e){
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("areas-de-entretenimiento-ok")) {

                // array of areas was reloaded
                try {
                    JSONObject result=new JSONObject(intent.getExtras().getString("areas-de-entretenimiento-ok"));
                    // Only the terms array of the object is kept; if parsing fails, the filters
                    // and cards keep their earlier state.
                    areas=result.getJSONArray("terms");

                    // populateFilters returns at once when options already exist, so a reload
                    // refreshes the cards but not the spinner entries.
                    populateFilters();
                    populateCards();

                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    };

    /*******************************************************************************************************************
     *                                                    AUX METHODS                                                  *
     *******************************************************************************************************************/

    private static Drawable tintDrawable(Context c, Drawable drawable) {
        if (drawable == null) { return null; }

        // mutate gives this drawable its own state, so the color filter does not change other
        // drawables loaded from the same resource.
        Drawable tinted = drawable.mutate();
        // SRC_IN keeps the icon's alpha shape and paints it in the section color.
        tinted.setColorFilter(c.getResources().getColor(R.color.main_descubrir), PorterDuff.Mode.SRC_IN);

        return tinted;
    }

    private void registerDataReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("entretenimientos");
        filter.addAction("areas-de-entretenimiento-ok");
        // Both reload actions share one receiver; onReceive tells them apart by action name.
        registerReceiver(dataReceiver, filter);

        receiverRegistered=true;
    }

    private void setupFilterSpinner() {
        Spinner filtro=(Spinner)findViewById(R.id.filtroTexto);
        // The adapter wraps filterOptions, so the list must be filled before this runs, as
        // populateFilters does.
        final ArrayAdapter<String> data = new ArrayAdapter<String>(this,
                R.layout.spinner_item, filterOptions);

        data.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filtro.setAdapter(data);

        filtro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                Object item = parent.getItemAtPosition(position);

                selectedFilter=item.toString();
                selectedFilter=selectedFilter.replace("Todos","");

                // An empty choice opens nothing. Android selects the first spinner entry when the
                // adapter is set, so this check also keeps the listing from opening by itself when
                // the spinner appears.
                if (selectedFilter.equals("Todos") || selectedFilter.equals("")) return;

                // ListadoEntretenimientosActivity takes its input from these static fields rather
                // than from intent extras, so all of them must be set before startActivity.
                ListadoEntretenimientosActivity.categories=areas;
                ListadoEntretenimientosActivity.items=entretenimientos;
                // lastCategory is reset to empty on this path and on the delivery path, but not
                // when a card is clicked.
                ListadoEntretenimientosActivity.lastCategory="";

                ListadoEntretenimientosActivity.selectedType =selectedFilter;
                ListadoEntretenimientosActivity.deliveryFilter =deliveryToggled;

                Intent intent = new Intent(getApplicationContext(),
                        ListadoEntretenimientosActivity.class);
                startActivity(intent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });
    }

    private void toggleDeliveryIcon(Context c, final ImageButton button) {
        // The white drawable is loaded fresh on each call and only that copy gets tinted, so
        // switching back shows it untinted.
        Drawable unselectedDrawable=c.getResources().getDrawable(R.drawable.ic_descubrir_entretenimiento_delivery_white);
        Drawable newDrawable=unselectedDrawable;

        // The state is read before it is flipped. When it is off, the icon is tinted and the state
        // becomes on; when it is on, the plain white icon is shown and the state becomes off.
        if (!deliveryToggled) {
            newDrawable=tintDrawable(c,unselectedDrawable);
        }

        deliveryToggled=!deliveryToggled;

        button.setImageDrawable(newDrawable);
    }

    private void setupButtonsAndList() {

        // by default, let's filter out stuff that is not entretenimiento
        for (int i=0; i<entretenimientos.length(); i++) {
            try {
                // Objects whose capa is not entretenimiento are hidden. An object without a capa
                // field throws, is logged and keeps whatever visible value it had, and the loop
                // moves on.
                if (!entretenimientos.getJSONObject(i).getString("capa").equals("entretenimiento")) {
                    entretenimientos.getJSONObject(i).put("visible",false);
                } else {
                    entretenimientos.getJSONObject(i).put("visible",true);
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        final ImageButton showList =(ImageButton)findViewById(R.id.show_list);
        final ImageButton delivery=(ImageButton)findViewById(R.id.veinticuatro);

        Drawable unselectedDrawable=getResources().getDrawable(R.drawable.ic_descubrir_entretenimiento_delivery_white);
        // Shows the tinted icon each time the buttons are set up, including after a reload,
        // without changing deliveryToggled.
        delivery.setImageDrawable(tintDrawable(getApplicationContext(),unselectedDrawable));

        // setup list button
        showList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // BuscarActivity receives the points, with their visible flags, through this
                // static string field.
                BuscarActivity.cachedResults=entretenimientos.toString();

                Intent intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa", "todas");
                intent.putExtra("filtro-por-tipo", true);
                startActivity(intent);
            }
        });

        delivery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The state is flipped before it is copied into deliveryFilter, so the listing
                // gets the new value.
                toggleDeliveryIcon(getApplicationContext(),delivery);

                ListadoEntretenimientosActivity.categories=areas;
                ListadoEntretenimientosActivity.items=entretenimientos;
                ListadoEntretenimientosActivity.lastCategory="";

                ListadoEntretenimientosActivity.selectedType =selectedFilter;
                ListadoEntretenimientosActivity.deliveryFilter =deliveryToggled;

                Intent intent = new Intent(getApplicationContext(),
                        ListadoEntretenimientosActivity.class);
                startActivity(intent);
            }
        });

    }

    private void setupActionBar() {

        Drawable colorDrawable = getResources().getDrawable(R.drawable.header_descubrir_collapsed);
        colorDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(colorDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_descubrir));
    }

    /**
     * Builds one ServiceCard for an area; populateCards passes the area title as both name and
     * category, and a click opens the listing with category as selectedType.
     */
    private Card createCard(final String name, final String category, final String description) {
        // Create a Card
        ServiceCard card=new ServiceCard(this, name, description);

        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                ListadoEntretenimientosActivity.categories=areas;
                ListadoEntretenimientosActivity.items=entretenimientos;

                // selectedType comes from the clicked card here, not from the spinner's
                // selectedFilter.
                ListadoEntretenimientosActivity.selectedType = category;
                selectedFilter=selectedFilter.replace("Todos","");

                ListadoEntretenimientosActivity.deliveryFilter =deliveryToggled;

                Intent intent = new Intent(getApplicationContext(),
                        ListadoEntretenimientosActivity.class);
                startActivity(intent);

                return;
            }
        });

        return card;
    }

    private void populateFilters() {
        // The options are built only once; later calls, such as those from a second areas
        // broadcast, return without change.
        if (filterOptions.size()!=0) return;

        filterOptions.add("Todos");
        filterTitles.put("Todos","");

        try {
            for (int i = 0; i < areas.length(); i++) {
                filterOptions.add(areas.getJSONObject(i).getString("title"));
                filterTitles.put(areas.getJSONObject(i).getString("title"),areas.getJSONObject(i).getString("title"));
            }

            // The spinner is wired only after every title parsed; a JSONException midway leaves a
            // partial options list and no spinner setup.
            setupFilterSpinner();
        } catch (JSONException e){
            e.printStackTrace();
        }

    }

    private void populateCards() {

        ArrayList<Card> cards = new ArrayList<Card>();
        // The adapter is given the empty list and set on the view before the loop adds cards to
        // that same list.
        CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(getApplicationContext(),cards);
        CardListView listView = (CardListView) this.findViewById(R.id.centrosCards);
        // Cards are still built when the layout has no centrosCards view; they are just not shown.
        if (listView!=null){
            listView.setAdapter(mCardArrayAdapter);
        }

        // Each call starts from a new list and adapter, so a reload replaces the earlier cards; an
        // area that lacks a title or description is logged and skipped.
        for (int i=0; i<areas.length(); i++) {
            try {
                JSONObject area=areas.getJSONObject(i);
                String category = area.getString("title");

                String name=area.getString("title");
                String description=area.getString("description");

                cards.add(createCard(name, category, description));
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /*******************************************************************************************************************
     *                                           ACTIVITY MANAGEMENT METHODS                                           *
     *******************************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registering here sets the flag, so the first onResume, which follows onCreate, finds it
        // true and does not register a second time.
        registerDataReceiver();
        setupActionBar();

        setContentView(R.layout.activity_entretenimientos);

        // Areas left by an earlier instance are shown right away; otherwise the filters and cards
        // wait for the areas broadcast.
        if (areas!=null) {
            populateFilters();
            populateCards();
        }

        NetworkHelper.isNetworkAvailable(getApplicationContext());

        // With no cached points they are loaded here, and the buttons are left for the
        // entretenimientos broadcast to set up; with cached points the buttons are set up at once.
        if (entretenimientos==null)
        try {
            // The result of getMapPoints is parsed as a JSON array; if parsing fails,
            // entretenimientos stays null, so the next onCreate tries again.
            entretenimientos = new JSONArray(MunicipalApi.getMapPoints(getApplicationContext()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        else {
            setupButtonsAndList();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.descubrir_inn, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onPause may already have unregistered the receiver
        if (receiverRegistered) {
            unregisterReceiver(dataReceiver);
            receiverRegistered=false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent=null;

        switch (item.getItemId()) {
            case R.id.action_descubrir:
                intent=new Intent(getApplicationContext(),DescubrirActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_search:
                intent=new Intent(getApplicationContext(),BuscarActivity.class);
                intent.putExtra("capa","todas");
                startActivity(intent);
                return true;

            case R.id.action_volver_home:
                intent=new Intent(getApplicationContext(),MainActivity.class);
                startActivity(intent);
                return true;

        }
        // Items not handled above go to the default handling, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause () {
        super.onPause();

        // onResume registers the receiver again.
        if (receiverRegistered==true) {
            unregisterReceiver(dataReceiver);
            receiverRegistered=false;
        }
    }

    @Override
    protected void onResume () {
        super.onResume();

        // The first onResume after onCreate finds the flag already set, so only a resume that
        // follows onPause registers again.
        if (!receiverRegistered) {
            registerDataReceiver();
        }
    }
}
