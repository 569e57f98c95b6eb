/*
 * Lists health centers filtered by type, specialty and 24-hour service, with a specialty spinner
 * and a 24-hour toggle. The filters and the center array live in static fields, so they outlive
 * one instance and are shared across visits. onCreate styles the header, registers a receiver,
 * sets the 24-hour icon and buttons, then loadCenters either draws the cached centers through
 * filterAndShow or waits for a "centros-de-salud" broadcast whose handler does the same.
 * filterAndShow rebuilds the spinner and the list, while refreshList re-filters on later spinner
 * or toggle changes. Both rewrite a "visible" flag on every center in the shared array.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.ResultsAdapter;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoCentrosSaludActivity extends Activity {
	
	
	/**
	 * Both string filters are read with trim(), so they must be non-null whenever filtering runs;
	 * a blank value means no filter on that field.
	 */
	public static String selectedType;
	public static String selectedSpecialty;
	/**
	 * Starting value for filter24h, copied in onCreate; later toggles change only the instance
	 * field.
	 */
	public static boolean open24Hours;
	/**
	 * Specialty names read by loadSpecialties; while this is null the spinner is never set up.
	 */
	public static JSONArray specialties;
	/**
	 * Cached center array shared across instances; the filters write a "visible" flag into each
	 * object.
	 */
	public static JSONArray centers;

	private boolean filter24h;

	private ListView resultsList;
	private BroadcastReceiver centersReceiver;
	/**
	 * Set true by registerCentersReceiver and false by onPause; onResume registers again only when
	 * it is false.
	 */
	private Boolean receiverRegistered;
	private List<String> specialtyNames = new ArrayList<String>();
	private Map<String, String> specialtyMap = new HashMap<String, String>();
	/**
	 * False until the spinner's first selection callback has run.
	 */
	private boolean spinnerReady = false;

	private Drawable tintDrawable(Drawable icon) {
		if (icon == null)
			return null;

		// mutate gives this drawable its own state, so tinting it with hacer_dark leaves other
		// uses of the same resource untouched.
		icon = icon.mutate();
		icon.setColorFilter(getResources().getColor(R.color.hacer_dark), PorterDuff.Mode.SRC_IN);

		return icon;
	}

	/**
	 * Re-filters by type, specialty and the 24-hour flag. Each center's "visible" flag is rewritten
	 * in the shared centers array.
	 */
	private void refreshList() {
		findResultsList();
		
		ResultsAdapter resultsAdapter = new ResultsAdapter(this);
		// Each center is first marked hidden. It is then kept only if its "capa" is
		// "centro-de-salud", its "tipo" equals a set selectedType, its "especialidades" text
		// contains a set selectedSpecialty, and, when the 24-hour filter is on, its "at24" equals
		// "Si". For example, "Pediatría" keeps a center listing "Clínica, Pediatría", because the
		// specialty test is a substring match.
		for (int i = 0; i < centers.length(); i++) {
			JSONObject center_json;
			try {
				centers.getJSONObject(i).put("visible", false);
				String capa = centers.getJSONObject(i).getString("capa");
				if (!capa.equals("centro-de-salud")) {
					continue;
				}
				if (!selectedType.trim().equals("") && !selectedType.equals(centers.getJSONObject(i).getString("tipo"))) {
					continue;
				}
				
				if (!selectedSpecialty.trim().equals("")) {
					if (centers.getJSONObject(i).has("especialidades") && centers.getJSONObject(i).getString("especialidades").contains(selectedSpecialty)) {
						if (filter24h) {
							if (!(filter24h && centers.getJSONObject(i).get("at24").equals("Si")))
								continue;
						}
						
						center_json = centers.getJSONObject(i);
						resultsAdapter.addHealthCenter(center_json);
						center_json.put("visible", true);
					} else {
						continue;
					}
				} else {
					if (filter24h) {
						if (!(filter24h && centers.getJSONObject(i).get("at24").equals("Si")))
							continue;	
					}
					
					center_json = centers.getJSONObject(i);
					resultsAdapter.addHealthCenter(center_json);
					center_json.put("visible", true);
				}
			} catch (JSONException e) {
				// A missing key such as "capa" or "at24" throws here, so that center stays hidden
				// and the loop moves on.
				e.printStackTrace();
			}
		}
		
		
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			  }
		});
		
		resultsList.setAdapter(resultsAdapter);
		
		// An empty result swaps the list for the not_found text.
		if (resultsAdapter.getCount() == 0) {
			showNotFound();
		} else {
			showList();
		}
	}
	
	private void registerCentersReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("centros-de-salud");
			
		// Replaces the cached array with the one in the "centros-de-salud" extra and redraws
		// through filterAndShow; a parse error leaves the screen unchanged.
		centersReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	String action = intent.getAction();
	        	if (action.equals("centros-de-salud")) {
	        		try {
						centers = new JSONArray(intent.getExtras().getString("centros-de-salud"));
						filterAndShow();
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		
	        	}
	        }
	    };
	    // On Android 13 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by
	    // this app.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        registerReceiver(centersReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
	        registerReceiver(centersReceiver, filter);
	    }
	    receiverRegistered = true;
	}

	private void showList() {
		TextView tx = (TextView) findViewById(R.id.not_found);
		tx.setVisibility(View.GONE);
		resultsList.setVisibility(View.VISIBLE);
	}
	
	private void showNotFound() {
		TextView tx = (TextView) findViewById(R.id.not_found);
		resultsList.setVisibility(View.GONE);
		tx.setVisibility(View.VISIBLE);
	}
	
	private void loadCenters() {
		// With cached centers the list is drawn at once. Otherwise the getMapPoints text is parsed
		// and stored, and drawing waits for the receiver.
		if (centers != null) {
			filterAndShow();
		} else {
			try {
				centers = new JSONArray(MunicipalApi.getMapPoints(getApplicationContext()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void setupSpinner() {
		Spinner filtroSpinner = (Spinner) findViewById(R.id.filtroTexto);

		// The spinner shows specialtyNames, which loadSpecialties filled just before this call.
		ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, specialtyNames);
		spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		filtroSpinner.setAdapter(spinner_adapter);

		if (ListadoCentrosSaludActivity.selectedSpecialty != null) {
			filtroSpinner.setSelection(spinner_adapter.getPosition(ListadoCentrosSaludActivity.selectedSpecialty));
		}

		filtroSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ListadoCentrosSaludActivity.selectedSpecialty = parent.getItemAtPosition(position).toString();
				// The placeholder "Especialidad" becomes "" after the replace, which turns the
				// specialty filter off.
				ListadoCentrosSaludActivity.selectedSpecialty = ListadoCentrosSaludActivity.selectedSpecialty.replace("Especialidad", "");
				// Setting the adapter triggers an initial selection callback, which only records
				// the value; later choices re-filter the list.
				if (spinnerReady) {
					refreshList();
				}
				spinnerReady = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Flips filter24h and swaps the icon. Turning the filter on shows the white icon, and turning
	 * it off shows the tinted one, matching the tinted icon onCreate sets for the off state.
	 */
	private void toggle24hIcon(Context context, ImageButton button) {
		Drawable d = context.getResources().getDrawable(R.drawable.ic_hacer_salud_farmacias_24h_white);

		if (filter24h) {
			d = tintDrawable(d);
		}

		filter24h = !filter24h;
		button.setImageDrawable(d);
	}

	private void setupButtons() {
		ImageButton show_list 		= (ImageButton) findViewById(R.id.show_list);
		final ImageButton veinticuatro 	= (ImageButton) findViewById(R.id.veinticuatro);
		
		show_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The whole center array, "visible" flags included, reaches the search screen
				// through BuscarActivity's static cachedResults rather than through the intent.
				BuscarActivity.cachedResults = centers.toString();

				Intent i = new Intent(getApplicationContext(), BuscarActivity.class);
				i.putExtra("capa", "todas");
				i.putExtra("filtro-por-tipo", true);
				startActivity(i);
			}
		});
		
		veinticuatro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The toggle runs before the refresh, so the list is filtered with the new flag
				// value.
				toggle24hIcon(getApplicationContext(), veinticuatro);
				refreshList();
			}
		});
	}
	
	private void applyHeaderStyle() {
		Drawable headerDrawable = this.getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		this.getActionBar().setBackgroundDrawable(headerDrawable);
        
		this.getActionBar().setIcon(this.getResources().getDrawable(R.drawable.ic_hacer));
	}
	
	private void findResultsList() {
		this.resultsList = (ListView) this.findViewById(R.id.resultados);
	}

	private void loadSpecialties(){
		// Rebuilds the names with "Especialidad" first as the no-filter entry, mapped to "".
		// setupSpinner runs only after every name is added.
		specialtyNames.clear();
		specialtyNames.add("Especialidad");
		specialtyMap.put("Especialidad", "");

		try {
			if (specialties == null) {
				return;
			}

			for (int i = 0; i < specialties.length(); i++) {
				specialtyNames.add(specialties.getString(i));

				specialtyMap.put(specialties.getString(i), specialties.getString(i));
			}

			setupSpinner();
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Applies the same rules as refreshList, and also reloads the specialties and the spinner.
	 */
	private void filterAndShow() {
		findResultsList();
		loadSpecialties();

		ResultsAdapter resultsAdapter = new ResultsAdapter(this);

		for (int i = 0; i < centers.length(); i++) {
			JSONObject center_json;
			try {
				// "tipo" is read before the layer check, so any entry without it throws and stays
				// out of the list, whatever its layer.
				String tipo = centers.getJSONObject(i).getString("tipo");
				centers.getJSONObject(i).put("visible", false);
				
				String capa = centers.getJSONObject(i).getString("capa");
				if (!capa.equals("centro-de-salud")) {
					continue;
				}


				if (!selectedSpecialty.trim().equals("")) {
					if (!selectedType.trim().equals("")) {
						if (centers.getJSONObject(i).has("especialidades") && selectedType.equals(tipo) && centers.getJSONObject(i).getString("especialidades").contains(selectedSpecialty)) {
							if (filter24h) {
								if (!(filter24h && centers.getJSONObject(i).get("at24").equals("Si")))
									continue;
							}

							center_json = centers.getJSONObject(i);
							resultsAdapter.addHealthCenter(center_json);
							center_json.put("visible", true);
						} else {
							continue;
						}
					} else {
						if (centers.getJSONObject(i).has("especialidades") && centers.getJSONObject(i).getString("especialidades").contains(selectedSpecialty)) {
							if (filter24h) {
								if (!(filter24h && centers.getJSONObject(i).get("at24").equals("Si")))
									continue;
							}

							center_json = centers.getJSONObject(i);
							resultsAdapter.addHealthCenter(center_json);
							center_json.put("visible", true);
						} else {
							continue;
						}
					}
				} else {
					if (!selectedType.trim().equals("")) {
						if (selectedType.equals(tipo)) {
							if (filter24h) {
								if (!(filter24h && centers.getJSONObject(i).get("at24").equals("Si")))
									continue;
							}

							center_json = centers.getJSONObject(i);
							resultsAdapter.addHealthCenter(center_json);
							center_json.put("visible", true);
						} else {
							continue;
						}
					} else {
						if (filter24h) {
							if (!(filter24h && centers.getJSONObject(i).get("at24").equals("Si")))
								continue;
						}

						center_json = centers.getJSONObject(i);
						resultsAdapter.addHealthCenter(center_json);
						center_json.put("visible", true);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			}
		});

		resultsList.setAdapter(resultsAdapter);

		if (resultsAdapter.getCount() == 0) {
			showNotFound();
		} else {
			showList();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listado_centros_salud);

		applyHeaderStyle();		
		registerCentersReceiver();
		
		// The static value seeds the toggle for this instance.
		filter24h = open24Hours;
		// The filter is off, so the tinted icon is shown, matching toggle24hIcon.
		if (!filter24h) {
			ImageButton veinticuatro = (ImageButton) findViewById(R.id.veinticuatro);
			Drawable d = getResources().getDrawable(R.drawable.ic_hacer_salud_farmacias_24h_white);
			d = tintDrawable(d);
			veinticuatro.setImageDrawable(d);
		}
		
		setupButtons();
		// Runs after setupButtons, so the buttons are wired before any list appears.
		loadCenters();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.salud_inn, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only if onPause has not already done so.
		if (receiverRegistered)
			unregisterReceiver(centersReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
	    Intent i = null;
		
	    switch (item.getItemId()) {
	    case R.id.action_salud:
	    	i = new Intent(getApplicationContext(), SaludActivity.class);	    	
	    	break;
	    case R.id.action_hacer:
	    	i = new Intent(getApplicationContext(), HacerActivity.class);	    	
	    	break;
	    case R.id.action_volver_home: 
			i = new Intent(getApplicationContext(), MainActivity.class);
			break;
	    case R.id.action_search:
	    	i = new Intent(getApplicationContext(), BuscarActivity.class);
	    	i.putExtra("capa", "todas");
			break;
	    default: 
			return super.onOptionsItemSelected(item);
		}
		
		startActivity(i);
		
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver listens only while the screen is in the foreground; clearing the flag lets
		// onResume and onDestroy know it is gone.
		if (receiverRegistered) {
			unregisterReceiver(centersReceiver);
			receiverRegistered = false;
		}
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate already registered the receiver, so the first onResume finds the flag true and
		// does not register it twice.
		if (!receiverRegistered) {
			registerCentersReceiver();
		}
	}
}
