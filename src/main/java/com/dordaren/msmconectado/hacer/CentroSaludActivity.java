/*
 * Shows one health center described by the static details object: its title, address, phone,
 * hours, type icon and an HTML list of its specialties. onCreate registers a broadcast receiver,
 * asks MunicipalApi for specialties and parses all map points into centers. A later
 * "especialidades" broadcast fills the specialty spinner, and a "centros-de-salud" broadcast
 * replaces centers. Picking a specialty or tapping the 24-hour button copies the arrays and
 * filters into static fields of ListadoCentrosSaludActivity and then opens it. details must be set
 * before this activity starts, because onCreate reads it straight away.
 */
package com.dordaren.msmconectado.hacer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentroSaludActivity extends Activity {

    /**
     * Center being shown; the caller sets it before launch. Keys read here: title, direc, tel,
     * cierre, especialidades, id and tipo.
     */
    public static JSONObject details;

    /**
     * Starts from MunicipalApi.getMapPoints and is replaced whenever a "centros-de-salud"
     * broadcast arrives; handed on to the list and search screens.
     */
    private JSONArray centers;

    /**
     * Stays null until the "especialidades" broadcast arrives, so the listing screen can receive
     * null if the user acts before then.
     */
    private JSONArray specialties;

    /**
     * Last spinner choice with the word "Especialidad" removed; null until a choice is made.
     */
    private String selectedSpecialty;

    /**
     * State of the 24-hour filter; toggleTint flips it and it is passed on as open24Hours.
     */
    private boolean colorToggled = false;

    private List<String> specialtyNames = new ArrayList<String>();
    /**
     * Each entry maps a specialty name to itself; the placeholder "Especialidad" maps to an empty
     * string.
     */
    private Map<String, String> specialtyMap = new HashMap<String, String>();

    /**
     * Gets asynchronous results for the two actions registered in registerDataReceiver, each
     * carrying its JSON array as a string extra under the action's own name. A parse failure is
     * only logged and leaves the previous array in place.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("centros-de-salud")) {
                try {
                    centers = new JSONArray(intent.getExtras().getString("centros-de-salud"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("especialidades")) {
                try {
                    specialties = new JSONArray(intent.getExtras().getString("especialidades"));
                    // Done inside the try so the spinner is built only after the array has parsed.
                    populateSpecialties();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Keeps register and unregister paired across onCreate, onPause, onResume and onDestroy,
     * because unregistering a receiver that is not registered throws.
     */
    private boolean receiverRegistered = false;

    /**
     * Opens the search screen across all layers, focused on the given point id.
     */
    private void openSearch(String id) {
        Intent intent = new Intent(getApplicationContext(), BuscarActivity.class);
        intent.putExtra("capa", "todas");
        intent.putExtra("id", id);
        startActivity(intent);
    }

    /**
     * mutate() gives this drawable its own state, so the color filter does not also tint other
     * drawables loaded from the same resource. SRC_IN keeps the shape's alpha and paints it in
     * hacer_dark.
     */
    private Drawable tintDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Drawable tintedDrawable = drawable.mutate();

        tintedDrawable.setColorFilter(getResources().getColor(R.color.hacer_dark), PorterDuff.Mode.SRC_IN);
        return tintedDrawable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_centro_salud);

        registerDataReceiver();

        // Results come back as an "especialidades" broadcast, so the receiver must already be
        // registered at this point.
        MunicipalApi.loadSpecialties(getApplicationContext());

        try {
            centers = new JSONArray(MunicipalApi.getMapPoints(getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setupActionBar();
        loadIcon();
        setupButtons();
        setupListButtons();
        try {
            setTextById("titulo", details.getString("title"));
            setTextById("direccion", details.getString("direc"));
            setTextById("telefono", "Tel:" + details.getString("tel"));
            // An empty or blank closing time gives "Horario : -". A value such as "8 a 20" gives
            // "Horario : 8 a 20hs".
            setTextById("cierre", (details.getString("cierre").trim().equals(""))?"Horario : -":"Horario : " + details.getString("cierre") + "hs");
            loadSpecialtiesHtml();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.salud_inn, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause normally clears the flag first, so this only unregisters if the activity is
        // destroyed without pausing.
        if (receiverRegistered) {
            unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_search:
                // Same search screen as the map button, but with no point id.
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa", "todas");
                startActivity(intent);
                return true;
            case R.id.action_volver_home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_hacer:
                intent = new Intent(getApplicationContext(), HacerActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_salud:
                intent = new Intent(getApplicationContext(), SaludActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private void registerDataReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("centros-de-salud");
        filter.addAction("especialidades");
        // On API 33 and above an export flag is required; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dataReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Phone numbers are separated by "/" and any extension after "Int" is dropped. For example,
     * "111 Int 5/222" offers "111 " and "222" in the dialog.
     */
    private void callPhones(final String phones) {
        final String[] phones_ = phones.split("/");
        for (int i = 0; i < phones_.length; i++) {
            phones_[i] = phones_[i].split("Int")[0];
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Llamar al :");
        builder.setIcon(R.drawable.ic_conectar_telefonos_op_municipales);
        builder.setItems(phones_, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                Intent intent = new Intent(ContextCompat.checkSelfPermission(CentroSaludActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
                // ACTION_CALL places the call without the dialer screen and needs the CALL_PHONE
                // permission; without it the dialer opens with the number instead.
                intent.setData(Uri.parse("tel: " + phones_[position]));
                startActivity(intent);
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Built only after populateSpecialties has filled specialtyNames, so the adapter reads the
     * list in its final state.
     */
    private void setupSpecialtySpinner() {
        Spinner menuFiltro = (Spinner)findViewById(R.id.filtroTexto);

        ArrayAdapter adapterFiltro = new ArrayAdapter<String>(this, R.layout.spinner_item, specialtyNames);
        adapterFiltro.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        menuFiltro.setAdapter(adapterFiltro);

        menuFiltro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                selectedSpecialty = item.toString();
                // The placeholder entry "Especialidad" becomes "" here. The next check then skips
                // navigation for it, including the selection Android reports when the adapter is
                // first set.
                selectedSpecialty = selectedSpecialty.replace("Especialidad", "");
                if (!selectedSpecialty.equals("Especialidad") && !selectedSpecialty.equals("")) {
                    // The listing screen reads these static fields instead of intent extras, so
                    // all of them are set before it starts. selectedType is cleared so that only
                    // the specialty and the 24-hour flag filter the list.
                    ListadoCentrosSaludActivity.specialties = specialties;
                    ListadoCentrosSaludActivity.centers = centers;
                    ListadoCentrosSaludActivity.selectedType = "";
                    ListadoCentrosSaludActivity.selectedSpecialty = selectedSpecialty;
                    ListadoCentrosSaludActivity.open24Hours = colorToggled;
                    Intent intent = new Intent(getApplicationContext(), ListadoCentrosSaludActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
    }

    private void setupButtons() {
        Button mapa = (Button) findViewById(R.id.btn_mapa);
        Button tel = (Button) findViewById(R.id.btn_tel);

        // Both listeners read details when tapped, not when they are attached, so they see
        // whatever details holds at that moment.
        mapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    openSearch(details.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    callPhones(details.getString("tel"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A false flag draws the tinted icon and then sets the flag true; a true flag draws the plain
     * white icon and then sets it false. The button therefore shows tinted while the filter is on.
     */
    private void toggleTint(Context context, ImageButton button) {
        Drawable image = context.getResources().getDrawable(R.drawable.ic_hacer_salud_farmacias_24h_white);
        if (!colorToggled) {
            image = tintDrawable(image);
        }
        colorToggled = !colorToggled;
        button.setImageDrawable(image);
    }

    private void setupListButtons() {
        final ImageButton show_list = (ImageButton) findViewById(R.id.show_list);
        final ImageButton filterButton = (ImageButton)findViewById(R.id.veinticuatro);
        Drawable image = getResources().getDrawable(R.drawable.ic_hacer_salud_farmacias_24h_white);
        // The button starts with the tinted image while colorToggled is still false.
        filterButton.setImageDrawable(tintDrawable(image));

        show_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks each point visible only if its "capa" is "centro-de-salud". This changes
                // the shared centers objects in place, and a point missing "capa" is only logged.
                for (int i = 0; i < centers.length(); ++i) {
                    try {
                        centers.getJSONObject(i).put("visible", centers.getJSONObject(i).getString("capa").equals("centro-de-salud"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Hands the marked points to the search screen through a static field; the
                // "filtro-por-tipo" extra tells that screen to respect the visible flags.
                BuscarActivity.cachedResults = centers.toString();

                Intent intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa", "todas");
                intent.putExtra("filtro-por-tipo", true);
                startActivity(intent);
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tint flips first, so open24Hours below receives the new state.
                toggleTint(getApplicationContext(), filterButton);
                ListadoCentrosSaludActivity.specialties = specialties;
                ListadoCentrosSaludActivity.centers = centers;
                ListadoCentrosSaludActivity.selectedType = "";
                ListadoCentrosSaludActivity.selectedSpecialty = selectedSpecialty;
                ListadoCentrosSaludActivity.open24Hours = colorToggled;
                Intent intent = new Intent(getApplicationContext(), ListadoCentrosSaludActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setupActionBar() {
        Drawable colorDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        // Alpha 255 makes the header background fully opaque.
        colorDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(colorDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    private void loadSpecialtiesHtml() {
        WebView web = (WebView) findViewById(R.id.webView2);
        // Default page holding only the stylesheet, used when especialidades is blank or cannot be
        // read.
        String html = "<style>ul > li {\n" +
                "    color: #33B5E6;\n" +
                "}\n" +
                "ul > li > span {\n" +
                "    color: black;\n" +
                "}</style>" + "";
        try {
            if (!details.getString("especialidades").trim().equals("")) {
                html = "<style>ul > li {\n" +
                        "    color: #33B5E6;\n" +
                        "}\n" +
                        "ul > li > span {\n" +
                        "    color: black;\n" +
                        "}</style>";
                html += "<ul>\n";
                // The names are taken as the quoted parts of the string, which land at odd indices
                // after splitting on quotes. For example, "A","B" splits into "", A, ",", B,
                // giving list items A and B.
                String[] list = details.getString("especialidades").split("\"");
                for (int i = 0; i < list.length; ++i) {
                    if (i % 2 == 0) continue;
                    html += "<li><span>" + list[i] + "</span></li>\n";
                }
                html += "</ul>" ;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning true for ACTION_MOVE consumes drag events so the WebView does not scroll
        // itself; taps and other events pass through.
        web.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        // A null base URL with explicit UTF-8 keeps accented specialty names intact.
        web.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
    }

    private void loadIcon() {
        ImageView icon = (ImageView) findViewById(R.id.icono);

        try {
            // Picks the icon by "tipo"; any unknown type falls back to the same image as the first
            // branch.
            if (details.getString("tipo").equals("centros-de-atencion-especializada")) {
                ImageLoader.getInstance().displayImage("drawable://2131165504",
                        icon);
            } else if (details.getString("tipo").equals("centros-de-atencion-primaria")) {
                ImageLoader.getInstance().displayImage("drawable://2131165505",
                        icon);
            } else if (details.getString("tipo").equals("hospitales")) {
                ImageLoader.getInstance().displayImage("drawable://2131165510",
                        icon);
            } else if (details.getString("tipo").equals("salud-mental-y-adicciones")) {
                ImageLoader.getInstance().displayImage("drawable://2131165511",
                        icon);
            } else {
                ImageLoader.getInstance().displayImage("drawable://2131165504",
                        icon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once for each "especialidades" broadcast. It appends to the existing list and map and
     * then rebuilds the spinner, with the placeholder as the first entry.
     */
    private void populateSpecialties() {
        specialtyNames.add("Especialidad");
        specialtyMap.put("Especialidad", "");
        try {
            for (int i = 0; i < specialties.length(); ++i) {
                specialtyNames.add(specialties.getString(i));
                specialtyMap.put(specialties.getString(i), specialties.getString(i));
            }
            setupSpecialtySpinner();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the view id by name at runtime. An unknown name gives id 0, findViewById returns
     * null, and setText then throws.
     */
    private void setTextById(String idName, String text) {
        int id = getResources().getIdentifier(idName, "id", getPackageName());

        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering on pause means broadcasts sent while the activity is in the background are
        // not received.
        if (receiverRegistered) {
            unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers after a pause; the first resume after onCreate finds the flag already set
        // and does nothing.
        if (!receiverRegistered) {
            registerDataReceiver();
        }
    }
}
