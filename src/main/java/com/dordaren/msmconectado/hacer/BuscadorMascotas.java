/*
 * Lists pets from the municipal API for the tab chosen by the "tipo" extra, with a free-text box
 * and filter spinners that can be expanded into an advanced search. Requests go out through
 * MunicipalApi, and the answers come back as "datos_buscador" and "mascotas" broadcasts to
 * dataReceiver. Filter options fill the spinners, and each spinner stores its selection in
 * searchParams under its own name. Pet pages become cards in showResults, which asks for the next
 * page whenever a page comes back full. Tapping a card hands the pet to SingleMascota through
 * static fields.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.StringUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscadorMascotas extends Activity{
    /**
     * Cards currently on screen. showResults clears it on page 1 and appends each later page to
     * it, and every reply gets a new CardArrayAdapter built over it.
     */
    private ArrayList<Card> mascotas = new ArrayList<Card>();
    public ProgressDialog progressDialog;
    private Button perdidasButton;
    private Button encontradasButton;

    private Button mostrarBusquedaButton;
    private RelativeLayout searchLayout;

    private TextView searchText;

    /**
     * Filter options from the datos_buscador broadcast. This stays null until that broadcast
     * arrives, and the especie listener checks for that before it looks up breeds.
     */
    private JSONObject datosBuscador;

    /**
     * Backing lists for the spinner adapters. populateSpinner only appends to them, so a caller
     * that replaces a spinner's options must clear its list first, as the especie listener does
     * for razas.
     */
    private List<String> especies = new ArrayList<String>();
    private List<String> razas = new ArrayList<String>();
    private List<String> colores = new ArrayList<String>();

    private List<String> sexos = new ArrayList<String>();
    private List<String> ojos = new ArrayList<String>();
    private List<String> tamanos = new ArrayList<String>();
    private List<String> edades = new ArrayList<String>();

    private Map<String, String> especiesMap = new HashMap<String, String>();
    private Map<String, String> razasMap = new HashMap<String, String>();
    private Map<String, String> coloresMap = new HashMap<String, String>();
    /**
     * Filters sent with every searchPets call. It holds "tipo" plus one key per spinner name,
     * because setupSpinner stores each selection under the name of its spinner.
     */
    private Map<String, String> searchParams = new HashMap<String, String>();
    private Map<String, String> sexosMap = new HashMap<String, String>();
    private Map<String, String> ojosMap = new HashMap<String, String>();
    private Map<String, String> tamanosMap = new HashMap<String, String>();
    private Map<String, String> edadesMap = new HashMap<String, String>();



    /**
     * After toggleTabButtons runs in onCreate, these flags hold the opposite of the opening tab,
     * and a tab's click handler only searches while its own flag is true. Example: when the
     * activity opens with tipo "perdidas", showingLost ends up false, so Perdidas clicks do
     * nothing and Encontradas clicks search.
     */
    private boolean showingLost = true;
    private boolean showingFound = false;

    /**
     * Styles both tabs from the current flags, then inverts both flags. Each call therefore swaps
     * which tab looks selected (bold white text on main_hacer) and which click handler is armed.
     */
    private void toggleTabButtons() {
        if (!showingLost) {
            perdidasButton.setTextColor(getResources().getColor(R.color.main_hacer));
            perdidasButton.setBackgroundColor(getResources().getColor(R.color.white));
            perdidasButton.setTypeface(null, Typeface.NORMAL);

            encontradasButton.setTextColor(getResources().getColor(R.color.white));
            encontradasButton.setBackgroundColor(getResources().getColor(R.color.main_hacer));
            encontradasButton.setTypeface(null, Typeface.BOLD);
        } else {
            perdidasButton.setTextColor(getResources().getColor(R.color.white));
            perdidasButton.setBackgroundColor(getResources().getColor(R.color.main_hacer));
            perdidasButton.setTypeface(null, Typeface.BOLD);

            encontradasButton.setTextColor(getResources().getColor(R.color.main_hacer));
            encontradasButton.setBackgroundColor(getResources().getColor(R.color.white));
            encontradasButton.setTypeface(null, Typeface.NORMAL);
        }
        this.showingLost = !this.showingLost;
        this.showingFound = !this.showingFound;
    }

    private void setSpinnerVisibility(String spinnerName, int visibility) {
        // The spinner is found by resource name, so spinnerName must match a view id in the
        // layout.
        Spinner spinner = (Spinner) findViewById(getResources().getIdentifier(spinnerName, "id", getPackageName()));
        spinner.setVisibility(visibility);
    }

    /**
     * Both broadcast actions are handled here. Filter options fill the spinners, and pet pages go
     * to showResults.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("datos_buscador")) {
                try {
                    datosBuscador = new JSONObject(intent.getExtras().getString("datos_buscador"));
                    // Breeds depend on the species, so raza starts with only its placeholder and
                    // is refilled when a species is picked.
                    populateSpinner("raza", razas, razasMap, new JSONArray(), "Seleccione la raza");
                    populateSpinner("color", colores, coloresMap, datosBuscador.getJSONArray("color"), "Seleccione el color");
                    populateSpinner("sexo", sexos, sexosMap, datosBuscador.getJSONArray("sexo"), "Seleccione el sexo");
                    populateSpinner("tamano", tamanos, tamanosMap, datosBuscador.getJSONArray("tamano"), "Seleccione el tamaño");
                    populateSpinner("edad", edades, edadesMap, datosBuscador.getJSONArray("edad"), "Seleccione la edad");
                    // The options come from the "ojos" array, but the spinner and the search key
                    // are both named "color_ojos".
                    populateSpinner("color_ojos", ojos, ojosMap, datosBuscador.getJSONArray("ojos"), "Seleccione el color de ojos");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if(intent.getAction().equals("mascotas")) {
                try {
                    JSONArray mascotas = new JSONArray(intent.getExtras().getString("mascotas"));
                    TextView notFound = (TextView) findViewById(R.id.not_found);
                    notFound.setVisibility(View.GONE);
                    // A page is shown only if it is empty or if its first pet's tipo matches the
                    // current tab. A reply to a search that started before the tab was switched is
                    // therefore dropped.
                    if (mascotas.length() == 0 || mascotas.getJSONObject(0).getString("tipo").equals(searchParams.get("tipo"))) {
                        showResults(mascotas);

                        if (mascotas.length() > 0)
                            notFound.setVisibility(View.GONE);
                        else if (String.valueOf(mascotas.length()).equals("0") && String.valueOf(page).equals("2")) {
                            notFound.setText("No se han encontrado mascotas que coincidan con tu búsqueda");
                            notFound.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    };

    private void registerDataReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("datos_buscador");
        filter.addAction("mascotas");

        // From API 33 on, a receiver registered at runtime must say whether it is exported.
        // NOT_EXPORTED keeps out broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(dataReceiver, filter);
        }
    }

    /**
     * Every filter starts as "", which is the same value a placeholder selection stores. tipo
     * comes from the launching intent.
     */
    private void initSearchParams() {
        searchParams.put("tipo", getIntent().getStringExtra("tipo"));
        searchParams.put("raza", "");
        searchParams.put("especie", "");
        searchParams.put("color", "");
        searchParams.put("sexo", "");
        searchParams.put("tamano", "");
        searchParams.put("edad", "");
        searchParams.put("color_ojos", "");
    }

    /**
     * Binds the list to the spinner named spinnerName and saves each selection in searchParams
     * under that name. The placeholder text is stripped from the selection, so "Seleccione la
     * especie" stores "" and "Perro" stores "Perro".
     */
    private void setupSpinner(final String spinnerName, List<String> elementos, final String placeholder) {
        Spinner spinner = (Spinner) findViewById(getResources().getIdentifier(spinnerName, "id", getPackageName()));
        ArrayAdapter<String> arrayAdapter;

        arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, elementos);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id){
                String texto = parent.getItemAtPosition(position).toString().replace(placeholder, "");
                if(searchParams.containsKey(spinnerName))
                    searchParams.remove(spinnerName);
                searchParams.put(spinnerName, texto);

                // The species picks its breed array by key, for example "Perro" gives
                // "razas_perros" and "Otro" gives "razas_otros". The breed lists are cleared
                // before the refill because populateSpinner only appends.
                if (spinnerName.equals("especie")) {
                    if (!texto.equals(placeholder) && !texto.equals("") && datosBuscador != null) {
                        try {
                            razas.clear();
                            razasMap.clear();
                            populateSpinner("raza", razas, razasMap, datosBuscador.getJSONArray("razas_" + texto.toLowerCase().trim() + "s"), "Seleccione la raza");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Number of the next page to show. A value of 1 makes the next reply start a new list, and
     * showResults increments it after each reply.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * On the first page it hides the form, empties the card list and dismisses the progress
     * dialog. Every page then appends its cards and rebinds the list view.
     */
    private void showResults(JSONArray res) {
        Card mascota;
        if (this.page == 1) {
            this.searchLayout.setVisibility(View.GONE);
            this.mostrarBusquedaButton.setVisibility(View.VISIBLE);

            this.mascotas.clear();
            this.progressDialog.dismiss();
        }

        CardArrayAdapter mCardsArrayAdapter = new CardArrayAdapter(getApplicationContext(), mascotas);
        final CardListView mCardsListView = (CardListView) findViewById(R.id.mascotasCards);
        try {
            Integer length = res.length();
            for (int i = 0; i < length; i++) {
                mascota = buildMascotaCard(res.getJSONObject(i));
                mascotas.add(mascota);
            }
            this.page++;
            // A full page means more results may follow, so the next page is requested straight
            // away, and the chain only stops at a short page. Example: 45 matches arrive as 20, 20
            // and 5, and page ends at 4. A total that is an exact multiple of 20 costs one extra
            // request that returns empty.
            if (length == this.pageSize)
                MunicipalApi.searchPets(getApplicationContext(), searchParams, this.page, this.pageSize, this.searchText.getText().toString());

            // From the second appended page on, the scroll position is saved before setAdapter and
            // restored after it, so new cards do not throw the user back to the top.
            if (this.page > 2) {
                // Getting the array list position of the top visible list item
                Parcelable state = mCardsListView.onSaveInstanceState();

                mCardsListView.setAdapter(mCardsArrayAdapter);

                // Restoring the top visible list item position
                // Make sure you call this *after* you set the adapter to your list view, otherwise it will reset the list position to the top
                mCardsListView.onRestoreInstanceState(state);
            } else
                mCardsListView.setAdapter(mCardsArrayAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applyActionBarStyle() {
        Drawable background = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        background.setAlpha(255);

        this.getActionBar().setBackgroundDrawable(background);
        this.getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    /**
     * The thumbnail comes from custom_fields.foto_thumb first, then from the first attachment's
     * first thumbnail, and otherwise from the "no tiene imagen" sentinel, which shows por_defecto.
     * attachments is read first, so if it is missing the catch runs even when foto_thumb exists.
     */
    private Card buildMascotaCard(final JSONObject mascota) {
        try {
            JSONArray attachments = mascota.getJSONArray("attachments");
            String imgUrl, encodedImgUrl;

            if (mascota.getJSONObject("custom_fields").has("foto_thumb")) {
                imgUrl = mascota.getJSONObject("custom_fields").getString("foto_thumb");
                encodedImgUrl = StringUtils.encodeLastPathSegment(imgUrl);
            } else if (attachments.length() == 0) {
                encodedImgUrl = "no tiene imagen";
            } else {
                imgUrl = ((JSONObject) attachments.get(0)).getJSONArray("thumbnail").getString(0);
                encodedImgUrl = StringUtils.encodeLastPathSegment(imgUrl);
            }

            Card card = new MascotaLostCard(this, mascota);
            CardThumbnail header = new CardThumbnail(this);

            if(!encodedImgUrl.equals("no tiene imagen")) header.setUrlResource(encodedImgUrl);
            else header.setDrawableResource(R.drawable.por_defecto);
            card.addCardThumbnail(header);

            final String imageCopy = encodedImgUrl;

            card.setOnClickListener(new Card.OnCardClickListener(){

                @Override
                public void onClick(Card card, View view) {
                    // SingleMascota gets the pet and the image through static fields rather than
                    // intent extras, so both are set before startActivity.
                    SingleMascota.petData = mascota;
                    SingleMascota.imageUrl = imageCopy;

                    Intent intent = new Intent(getApplicationContext(), SingleMascota.class);

                    startActivity(intent);
                }
            });

            return card;

        } catch (JSONException e) {
            // The fallback card is built over an empty object and has no thumbnail or click
            // handler.
            return new MascotaLostCard(this, new JSONObject());
        }
    }

    /**
     * Hides the keyboard and the form, then restarts paging at 1. The spinner choices are already
     * in searchParams, and the free text travels as a separate argument.
     */
    private void setupSearchButton() {
        Button buscar = (Button) findViewById(R.id.buscar);
        buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress("Buscando Mascotas");
                searchLayout.setVisibility(View.GONE);
                mostrarBusquedaButton.setVisibility(View.VISIBLE);

                EditText searchText = ((EditText) findViewById(R.id.busqueda));
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

                // Resetting page and starting a new list makes showResults treat the response as a
                // new search. The list on screen keeps its cards until then.
                page = 1;
                mascotas = new ArrayList<Card>();
                MunicipalApi.searchPets(getApplicationContext(), searchParams, page, pageSize, searchText.getText().toString());
            }
        });
    }

    private void setupToggleButton() {
        mostrarBusquedaButton = (Button) findViewById(R.id.mostrar_busqueda);
        mostrarBusquedaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                mostrarBusquedaButton.setVisibility(View.GONE);
            }
        });
    }

    private void initViews() {
        searchLayout = (RelativeLayout) findViewById(R.id.relativeLayout6);
        setupSearchButton();
        setupToggleButton();
    }

    private void populateSpinner(String spinnerName, List<String> mList, Map<String, String> mMap, JSONArray values, String defaultText) {
        // The placeholder goes in first, mapped to "", so it is item 0 and is what the spinner
        // shows by default.
        mList.add(defaultText);
        mMap.put(defaultText, "");

        try {
            for(int i = 0; i < values.length(); i++) {
                mList.add(values.getString(i));
                mMap.put(values.getString(i), values.getString(i));
            }
            setupSpinner(spinnerName, mList, defaultText);
        } catch (JSONException e)

        {
            e.printStackTrace();
        }
    }

    public void showProgress(String mensaje){
        // The dialog is kept in progressDialog so that showResults can dismiss it when page 1
        // arrives. Because it is cancelable, the back key also closes it.
        progressDialog = ProgressDialog.show(this, "Buscador de mascotas", mensaje, true);
        progressDialog.setCancelable(true);

        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) { }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Button avanzada;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscador_mascotas);
        applyActionBarStyle();

        avanzada = (Button) findViewById(R.id.busqueda_avanzada);
        this.initSearchParams();

        searchText = ((TextView) findViewById(R.id.busqueda));
        MunicipalApi.searchPets(getApplicationContext(), searchParams, page, pageSize, searchText.getText().toString());
        MunicipalApi.loadPetFinderData(getApplicationContext());

        this.initViews();
        this.registerDataReceiver();

        this.perdidasButton = (Button) findViewById(R.id.perdidas);
        this.encontradasButton = (Button) findViewById(R.id.encontradas);

        // tipo must be present here, because .equals is called on it. The tab flags and the dialog
        // text both follow it.
        if (getIntent().getStringExtra("tipo").equals("perdidas")) {
            this.showingLost = true;
            this.showingFound = false;
            this.showProgress("Buscando mascotas perdidas");
        } else {
            this.showingLost = false;
            this.showingFound = true;
            this.showProgress("Buscando mascotas encontradas");
        }

        toggleTabButtons();

        this.perdidasButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (showingLost) {
                    showProgress("Buscando mascotas perdidas");
                    toggleTabButtons();

                    // Switching tabs changes only tipo and restarts at page 1. The other filters
                    // and the search text stay as they were.
                    searchParams.remove("tipo");
                    searchParams.put("tipo", "perdidas");

                    page = 1;
                    MunicipalApi.searchPets(getApplicationContext(), searchParams, page, pageSize, searchText.getText().toString());

                }

            }
        });

        this.encontradasButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (showingFound) {
                    showProgress("Buscando mascotas encontradas");
                    toggleTabButtons();

                    searchParams.remove("tipo");
                    searchParams.put("tipo", "encontradas");

                    page = 1;
                    MunicipalApi.searchPets(getApplicationContext(), searchParams, page, pageSize, searchText.getText().toString());

                }

            }
        });


        try {
            // org.json reads the unquoted names as three strings. Unlike the other spinners, this
            // one is filled without waiting for the datos_buscador broadcast.
            populateSpinner("especie", this.especies, this.especiesMap, new JSONArray("[Perro,Gato,Otro]"), "Seleccione la especie");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        avanzada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout6);
                LinearLayout contenedorBotones = (LinearLayout) findViewById(R.id.contenedorBotonesBuscar);
                int change = 0;
                int spinnerVisibility = 0;
                String text = "";

                // Aca vemos si el boton es de Simple o de Avanzada para saber que es lo que debemos hacer
                if (avanzada.getText().toString().toLowerCase().contains("avanzada")) {
                    // Each switch grows or shrinks the form by 350 pixels. The minimum height and
                    // the buttons' top margin shift by the same amount, so the buttons stay below
                    // the extra spinners.
                    change = 350;
                    spinnerVisibility = View.VISIBLE;
                    text = "Búsqueda Simple";
                } else {
                    change = -350;
                    spinnerVisibility = View.GONE;
                    text = "Búsqueda Avanzada";
                }

                layout.setMinimumHeight(layout.getHeight() + change);
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) contenedorBotones.getLayoutParams();
                lp.setMargins(0, lp.topMargin + change, 0, 0);
                contenedorBotones.setLayoutParams(lp);

                avanzada.setText(text);

                // Only these four spinners are switched. especie, raza and color are left as they
                // are in both modes.
                setSpinnerVisibility("sexo", spinnerVisibility);
                setSpinnerVisibility("tamano", spinnerVisibility);
                setSpinnerVisibility("edad", spinnerVisibility);
                setSpinnerVisibility("color_ojos", spinnerVisibility);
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
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerDataReceiver in onCreate. Replies that arrive after this point no
        // longer reach the activity.
        this.unregisterReceiver(dataReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        Intent intent;

        switch(item.getItemId()) {
            case R.id.action_hacer:
                intent = new Intent(getApplicationContext(), HacerActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_animales:
                intent = new Intent(getApplicationContext(), AnimalesPerdidosActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa", "todas");
                startActivity(intent);
                return true;
            case R.id.action_volver_home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                return true;
            // Item 99 blanks the saved user in the "wordpressLogin" preferences and finishes the
            // activity. It then still falls through to the superclass handler.
            case 99:
                SharedPreferences pref = getSharedPreferences("wordpressLogin", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("user", "");
                editor.apply();
                this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
