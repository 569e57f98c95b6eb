/*
 * Lists the entries whose capa is "farmacia" from a JSONArray shared by all instances. A tab (all
 * or on duty), a text filter and a 24h toggle decide which entries are listed. The array is reused
 * if already loaded, otherwise parsed from MunicipalApi.getMapPoints, and replaced whenever a
 * "farmacias" broadcast arrives. Every filter change calls refreshList, which builds a new
 * ResultsAdapter and writes a "visible" flag into each entry. The show-list button passes the
 * whole array, flags included, to BuscarActivity through a static field.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.ResultsAdapter;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FarmaciasActivity extends Activity  {
	private Button todasButton;
	private Button turnoButton;

	/**
	 * Boxed Boolean that stays null until registerFarmaciasReceiver sets it in onCreate, before
	 * onPause or onDestroy unbox it.
	 */
	private Boolean receiverRegistered;
	/**
	 * Static, so the array outlives the activity, and a later onCreate reuses it without fetching
	 * again.
	 */
	public static JSONArray farmaciasData;

	private EditText filtroEdit;
	/**
	 * Changes only when Enter is pressed, so typing alone does not filter the list.
	 */
	private String textoFiltro = "";
	private ListView resultadosList;
	
	/**
	 * Read once in onCreate as the starting value of only24h.
	 */
	public static boolean default24h;
	private boolean only24h;	
    /**
     * These two flags are always opposite, because toggleTabs flips both together.
     */
    private boolean todasSelected =  true;
    private boolean turnoSelected = false; 
    
    /**
     * Either button flips the tabs, even a click on the tab already selected. The styles are
     * applied before the flip, so the branch paints the state being switched to. Trace: at the
     * start todasSelected is true. The first click paints turno bold on main_hacer and todas plain
     * on white, then turnoSelected becomes true and the list refreshes.
     */
    private void toggleTabs(){
    	if(todasSelected){ 
    	todasButton.setTextColor(getResources().getColor(R.color.main_hacer));
    	todasButton.setBackgroundColor(getResources().getColor(R.color.white));	
    	todasButton.setTypeface(null, Typeface.NORMAL);
    	turnoButton.setTextColor(getResources().getColor(R.color.white));
    	turnoButton.setBackgroundColor(getResources().getColor(R.color.main_hacer));	
    	turnoButton.setTypeface(null, Typeface.BOLD);
    	}
    	else {
        	todasButton.setTextColor(getResources().getColor(R.color.white));
        	todasButton.setBackgroundColor(getResources().getColor(R.color.main_hacer));
        	todasButton.setTypeface(null, Typeface.BOLD);
        	turnoButton.setTextColor(getResources().getColor(R.color.main_hacer));
        	turnoButton.setBackgroundColor(getResources().getColor(R.color.white));
        	turnoButton.setTypeface(null, Typeface.NORMAL);	
    	}
    	todasSelected = !todasSelected;
    	turnoSelected = !turnoSelected;
    	refreshList();
    }	
    
    /**
     * mutate() gives this drawable its own state, so the color filter does not change other uses
     * of the same resource. SRC_IN repaints every non-transparent pixel in hacer_dark.
     */
    private Drawable tintDrawable(Drawable input) {
        if (input == null) {
            return null;
        }

        Drawable output = input.mutate();
        output.setColorFilter(getResources().getColor(R.color.hacer_dark), PorterDuff.Mode.SRC_IN);
        return output;
    }

	/**
	 * On Android 13 and later the receiver is not exported. On older versions, only senders
	 * holding the app's INTERNAL_BROADCAST permission can reach it.
	 */
	private void registerFarmaciasReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("farmacias");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(farmaciasReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(farmaciasReceiver,filter,getPackageName() + ".permission.INTERNAL_BROADCAST",null);
        }
        receiverRegistered = true;
	}

    private void showResults() {
    	final TextView notFound = (TextView) findViewById(R.id.not_found);
    	notFound.setVisibility(View.GONE);
    	resultadosList.setVisibility(View.VISIBLE);
    }

    private void showNotFound() {
    	final TextView notFound = (TextView) findViewById(R.id.not_found);
    	resultadosList.setVisibility(View.GONE);
    	notFound.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the cached array if present. Otherwise it parses getMapPoints and shows that.
     */
    private void loadFarmacias() {
        if(farmaciasData != null) {
            refreshList();
        } else {
            try {
                // If parsing fails, farmaciasData stays null and nothing is listed until a
                // farmacias broadcast arrives.
                farmaciasData = new JSONArray(MunicipalApi.getMapPoints(getApplicationContext()));
                refreshList();
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The icon reflects the state before the flip. If only24h was true and is being switched off,
     * the icon is tinted. If it was false, the plain white icon is shown and the 24h filter turns
     * on. So the white icon means the filter is active, which matches onCreate.
     */
    private void toggle24hIcon(final Context c,final ImageButton b) {
    	Drawable drawBase = c.getResources().getDrawable(R.drawable.ic_hacer_salud_farmacias_24h_white);
        Drawable toSet;
    	if(only24h) {
    		toSet = tintDrawable(drawBase);
    	} else {
    		toSet = drawBase;
    	}
    	only24h = !(only24h);
    	b.setImageDrawable(toSet);
    }

	private void setupListeners() {
        final ImageButton showList = (ImageButton) findViewById(R.id.show_list);
        final ImageButton veinticuatroButton = (ImageButton) findViewById(R.id.veinticuatro);
		
		showList.setOnClickListener(new View.OnClickListener() {
            
			@Override
			public void onClick(View v) {
				// Passes the whole array as a string, including the visible flags from the last
				// refresh.
				BuscarActivity.cachedResults = farmaciasData.toString();
				Intent searchIntent = new Intent(getApplicationContext(),BuscarActivity.class);
				searchIntent.putExtra("capa","todas"); 
				searchIntent.putExtra("filtro-por-tipo",true);
				startActivity(searchIntent);
			}
		});

        veinticuatroButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle24hIcon(getApplicationContext(),veinticuatroButton);
                refreshList();
			}
		});

	}
    
    private void setupHeader() {
        Drawable d = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        d.setAlpha(255);
        getActionBar().setBackgroundDrawable(d);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    /**
     * Looks the list view up again on each refresh, because refreshList can run before this field
     * has been set anywhere else.
     */
    private void bindResultsList() {
       resultadosList = (ListView)findViewById(R.id.resultados);

    }

    /**
     * Each refresh writes visible=false into every entry, then sets it to true only for entries
     * that pass. An entry passes if capa is "farmacia", the on-duty tab (if selected) finds turno
     * true, the title contains textoFiltro ignoring case (or the filter is blank), and at24 is
     * true when only24h is on. Example: with filter "cruz" and the all tab, a title like "Farmacia
     * Cruz" is listed. An entry missing a key it needs throws JSONException, stays hidden, and the
     * loop goes on.
     */
    private void refreshList() {
        bindResultsList();                        
        ResultsAdapter adapter = new ResultsAdapter(FarmaciasActivity.this);

        // only pharmacies matching the tab, the text filter and the 24h filter are shown
        for(int i = 0;i < farmaciasData.length();i++) {
	          try{
	           // The reset comes first so that an entry filtered out now does not keep true from
	           // an earlier refresh.
	           farmaciasData.getJSONObject(i).put("visible", false);	
               if(farmaciasData.getJSONObject(i).getString("capa").equals("farmacia")){
        		  if(turnoSelected) {
        		   if(farmaciasData.getJSONObject(i).getBoolean("turno")
                       && (farmaciasData.getJSONObject(i).getString("title").toLowerCase().contains(textoFiltro.toLowerCase()) || textoFiltro.trim().equals("")) 
                       && (!only24h || (only24h && farmaciasData.getJSONObject(i).getBoolean("at24")))) {
                    	adapter.addPharmacy(farmaciasData.getJSONObject(i));
        	    	    farmaciasData.getJSONObject(i).put("visible", true);
                           } 
        		   }
        		   else { 
        			   if((farmaciasData.getJSONObject(i).getString("title").toLowerCase().contains(textoFiltro.toLowerCase()) || textoFiltro.trim().equals(""))
                               && (!only24h || (only24h && farmaciasData.getJSONObject(i).getBoolean("at24")))) {
                    	adapter.addPharmacy(farmaciasData.getJSONObject(i));
        	    	    farmaciasData.getJSONObject(i).put("visible", true);
                           } 
        		     }
                       
                }
	          
	          }
	          catch(JSONException e){
                   e.printStackTrace();
	          }
	    }

        resultadosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}
        });

        resultadosList.setAdapter(adapter);

        // An empty result hides the list and shows the not-found text instead.
        if(adapter.getCount()  == 0) {
            showNotFound();
        } else {
            showResults();
        }
        
    }

    /**
     * Replaces the whole shared array with the broadcast payload and redraws the list with the
     * current filters.
     */
    private BroadcastReceiver farmaciasReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("farmacias")) {
				try {
					farmaciasData = new JSONArray(intent.getExtras().getString("farmacias"));
                    refreshList();
                } catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			final ProgressDialog progressDialog = ProgressDialog.show(FarmaciasActivity.this, "Espera ...",
					           "Buscando coincidencias con ... \"" + filtroEdit.getText().toString() + "\"", true);
            textoFiltro = filtroEdit.getText().toString();
            progressDialog.setCancelable(true);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1300);
					} catch(Exception e) {}
					progressDialog.dismiss();
				}
			}).start();
		
			refreshList();
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(filtroEdit.getWindowToken(), 0);
			return true;
		} else {
			// Any key other than Enter gets the default handling.
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_farmacias);
        
        todasButton = (Button)findViewById(R.id.todas);
        turnoButton = (Button)findViewById(R.id.turno);
        
        todasButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTabs();
			}
		});
        
        turnoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
              toggleTabs();
			}
		
		});              
        
        setupHeader();

        // The receiver is registered before loadFarmacias, so a broadcast sent after the initial
        // load still updates the list.
        registerFarmaciasReceiver();

        only24h = default24h;
        filtroEdit = (EditText)findViewById(R.id.filtroTexto);

        // A tinted icon means the 24h filter is off, the same convention toggle24hIcon uses.
        if(!only24h) {
            ImageButton veinticuatroButton = (ImageButton)findViewById(R.id.veinticuatro);
            Drawable tinted = tintDrawable(getResources().getDrawable(R.drawable.ic_hacer_salud_farmacias_24h_white));

            veinticuatroButton.setImageDrawable(tinted);
        }

        setupListeners();

	    loadFarmacias();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.salud_inn, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skips unregistering when onPause has already done it.
		if(receiverRegistered) unregisterReceiver(farmaciasReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
            case R.id.action_search:
                Intent buscarIntent = new Intent(getApplicationContext(),BuscarActivity.class);
                buscarIntent.putExtra("capa","todas");
                startActivity(buscarIntent);
                return true;
            case R.id.action_volver_home:
                startActivity(new Intent(getApplicationContext(),MainActivity.class));
                return true;
            case R.id.action_hacer:
                startActivity(new Intent(getApplicationContext(),HacerActivity.class));
                return true;
            case R.id.action_salud:
                startActivity(new Intent(getApplicationContext(),SaludActivity.class));
                return true;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag lets onResume register the receiver again. Broadcasts that arrive
		// while paused are missed.
		if(receiverRegistered) {
            unregisterReceiver(farmaciasReceiver);
            receiverRegistered = false;
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!receiverRegistered) registerFarmaciasReceiver();
	}
	
}
