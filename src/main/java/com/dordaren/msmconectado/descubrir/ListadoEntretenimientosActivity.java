/*
 * Lists entertainment places from a shared JSON array of map points, filtered by a category chosen
 * in a spinner and by an optional delivery-only toggle. Data comes from the static items array
 * left by an earlier visit, from MunicipalApi.getMapPoints, or from an "entretenimientos"
 * broadcast whose extra replaces items and calls refreshList. Both refreshList and
 * showFilteredItems rebuild a ResultsAdapter from scratch and write a "visible" flag onto every
 * item, and the list button serializes items with those flags for BuscarActivity. The receiver is
 * registered in onCreate and onResume and removed on pause, on destroy or on the first refresh.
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

public class ListadoEntretenimientosActivity extends Activity
{
	/**
	 * Static, so the array and the "visible" flags written into its objects persist across
	 * instances of this activity.
	 */
	public static JSONArray items;
	private List<String> typeNames = new ArrayList<String>();
	private Map<String, String> typeTitles = new HashMap<String, String>();
	private ListView listView;
	/**
	 * Read once in onCreate to seed deliveryEnabled; later toggles change only the instance field.
	 */
	public static boolean deliveryFilter;
	private boolean deliveryEnabled;
	/**
	 * Set true by registerUpdateReceiver and false after each unregister, so the receiver is not
	 * unregistered twice.
	 */
	private Boolean receiverRegistered;
	public static String lastCategory;
	/**
	 * Category objects whose "title" strings fill the spinner; loadCategories reads this and
	 * expects it to be set already.
	 */
	public static JSONArray categories;
	private boolean spinnerReady = false;
	public static String selectedType;
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() 
	{
		@Override  
	    public void onReceive(Context context, Intent intent) 
		{  
			// Only the "entretenimientos" action is handled; its extra of the same name must be a
			// JSON array string, and a parse failure leaves items and the list unchanged.
			if(intent.getAction().equals("entretenimientos"))
			{
				try 
				{
					items = new JSONArray(intent.getExtras().getString("entretenimientos"));
					refreshList();
				} catch (JSONException e) {e.printStackTrace();}
			}
	    }  
	};
	
	private static Drawable tintDrawable(Context ctx, Drawable icon)
	{
        if (icon == null) {
            return null;
        } else {
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // drawables loaded from the same resource; SRC_IN keeps the icon's shape and replaces
            // its color with main_descubrir.
            Drawable wrapped = icon.mutate();
            wrapped.setColorFilter(ctx.getResources().getColor(R.color.main_descubrir), PorterDuff.Mode.SRC_IN);
            return wrapped;
        }
    }
	
	/**
	 * Redraws after a delivery toggle or a user spinner pick. Unlike refreshList it requires
	 * textoTipo to equal selectedType exactly: with "Bar" selected, an item typed "Bar y
	 * Restaurante" is shown by refreshList but not here.
	 */
	private void showFilteredItems()
	{
		findListView();
		ResultsAdapter adapter = new ResultsAdapter(this);
		for(int i=0; i<items.length(); i++)
		{
			try {
				// Every item is hidden first, so the flag ends true only for items added to the
				// adapter in this pass; items of other layers stay hidden.
				items.getJSONObject(i).put("visible", false);
				if(items.getJSONObject(i).getString("capa").equals("entretenimiento"))
				{
					if(!selectedType.trim().equals(""))
					{
						if(items.getJSONObject(i).getString("textoTipo").equals(selectedType))
						{
							// Delivery-only mode accepts an item only when its "delivery" value
							// equals the string "Si"; with the filter off, every item of the type
							// passes.
							if(!deliveryEnabled || (deliveryEnabled  && items.getJSONObject(i).get("delivery").equals("Si")))
					        {
								adapter.addPlace(items.getJSONObject(i));
								items.getJSONObject(i).put("visible", true);
					        }
						}
					} else {
						if(!deliveryEnabled || (deliveryEnabled  && items.getJSONObject(i).get("delivery").equals("Si")))
				        {
							adapter.addPlace(items.getJSONObject(i));
							items.getJSONObject(i).put("visible", true);
				        }
					}
				}
			} catch (JSONException e) {e.printStackTrace();}
		}
	    
	    listView.setOnItemClickListener(
	        new AdapterView.OnItemClickListener()
	        {
	            @Override
	            public void onItemClick(AdapterView<?> adapter,final View component, int position, long id) 
	            {
	            }
	    });
		
	    listView.setAdapter(adapter);
	    
	    // The adapter's count decides whether the list or the not_found text is visible.
	    int resultsCount = adapter.getCount();
	    if(resultsCount==0)
	    {
			showEmptyState();
	    } else {
	    	showResults();
	    }
	}
	
	private void registerUpdateReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("entretenimientos");
		registerReceiver(updateReceiver, intentFilter);
		receiverRegistered = true;
	}
		
	private void showResults()
	{
		((TextView)findViewById(R.id.not_found)).setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
	
	private void showEmptyState()
	{
		TextView noResultsView = (TextView)findViewById(R.id.not_found);
		listView.setVisibility(View.GONE);
		noResultsView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Items kept from an earlier visit are drawn at once; otherwise the map points are only parsed
	 * into items, without drawing.
	 */
	private void loadInitialData()
	{
		if(items!=null)
		{
			refreshList();
		} else {
			try 
			{
				items = new JSONArray(MunicipalApi.getMapPoints(this.getApplicationContext()));
			} catch (JSONException e) {e.printStackTrace();}
		}
	}
	
	private void setupSpinner()
	{
		Spinner spinner = (Spinner) findViewById(R.id.filtroTexto);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, typeNames);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		
		// Restores the selection kept in the static selectedType from an earlier visit.
		if(selectedType!=null){spinner.setSelection(dataAdapter.getPosition(selectedType));}
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position,long id) 
		    {
		    	selectedType = parent.getItemAtPosition(position).toString();
		    	selectedType = selectedType.replace("Todos", "");
		    	
		    	// the first selection comes from setting up the spinner, not from the user
		    	if(spinnerReady){showFilteredItems();}
		    	spinnerReady = true;
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) 
		    {
		    }
		});
	}
	
	/**
	 * The icon is tinted when the filter was on before the flip. A tinted icon therefore means
	 * delivery filtering is off and the plain white icon means it is on, matching what onCreate
	 * sets up.
	 */
	private void toggleDeliveryIcon(Context ctx, ImageButton btn)
	{
		Drawable icon = ctx.getResources().getDrawable(R.drawable.ic_descubrir_entretenimiento_delivery_white);
        if(deliveryEnabled)
        {
        	icon = tintDrawable(ctx, icon);
        }
        deliveryEnabled = !deliveryEnabled;
        btn.setImageDrawable(icon);
	}
	
	private void setupButtons()
	{
		ImageButton verListaMapaBtn = (ImageButton) findViewById(R.id.show_list);
		ImageButton deliveryBtn = (ImageButton) findViewById(R.id.veinticuatro);
		
    	verListaMapaBtn.setOnClickListener(new ImageButton.OnClickListener()
		{
			public void onClick(View v)
			{
				// The serialized items, with the "visible" flags from the last redraw, go through
				// a static field of BuscarActivity rather than the intent.
				BuscarActivity.cachedResults = items.toString();
				
				Intent buscarActivityIntent = new Intent(getApplicationContext(), BuscarActivity.class);
			    buscarActivityIntent.putExtra("capa", "todas");
			    buscarActivityIntent.putExtra("filtro-por-tipo", true);
			    startActivity(buscarActivityIntent);
			}
		});
    	
    	deliveryBtn.setOnClickListener(new ImageButton.OnClickListener()
		{
			public void onClick(View v)
			{
				// The toggle runs before the redraw because the filter passes read
				// deliveryEnabled.
				toggleDeliveryIcon(getApplicationContext(), deliveryBtn);
				showFilteredItems();
			}
		});
	}
	
	private void setupActionBar()
	{
		Drawable colorDrawable = getResources().getDrawable(R.drawable.header_descubrir_collapsed);
		colorDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(colorDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_descubrir));
	}
	
	private void findListView()
	{
		this.listView = (ListView)this.findViewById(R.id.resultados);
	}
	
	private void loadCategories()
	{
		if(typeNames.size()==0)
		{
			typeNames.add("Todos");
			typeTitles.put("Todos", "");
			
			try {
				for(int i=0; i<categories.length(); i++)
				{
					typeNames.add(categories.getJSONObject(i).getString("title"));
					typeTitles.put(categories.getJSONObject(i).getString("title"), categories.getJSONObject(i).getString("title"));
				}
				
				setupSpinner();
			} catch (JSONException e1) {e1.printStackTrace();}
		}
	}
	
	private void refreshList()
	{
		// The receiver is dropped on each refresh, so at most one broadcast update is applied until
		// onResume registers it again.
		if(receiverRegistered)
		{
			unregisterReceiver(updateReceiver);
			receiverRegistered = false;
		}
		
		findListView();
		loadCategories();
		
	    ResultsAdapter adapter = new ResultsAdapter(this);
		for(int i=0; i<items.length(); i++)
		{
			try {
				items.getJSONObject(i).put("visible", false);
				if(items.getJSONObject(i).getString("capa").equals("entretenimiento"))
				{
					if(!selectedType.trim().equals(""))
					{
						// Here the type matches when textoTipo contains selectedType as a
						// substring.
						if(items.getJSONObject(i).getString("textoTipo").contains(selectedType))
						{
							if(!deliveryEnabled || (deliveryEnabled  && items.getJSONObject(i).get("delivery").equals("Si")))
					        {
								adapter.addPlace(items.getJSONObject(i));
								items.getJSONObject(i).put("visible", true);
					        }
						}
					} else {
						if(!deliveryEnabled || (deliveryEnabled  && items.getJSONObject(i).get("delivery").equals("Si")))
				        {
							adapter.addPlace(items.getJSONObject(i));
							items.getJSONObject(i).put("visible", true);
				        }
					}
				}
			} catch (JSONException e) {e.printStackTrace();}
		}
	    
	    listView.setOnItemClickListener(
	        new AdapterView.OnItemClickListener()
	        {
	            @Override
	            public void onItemClick(AdapterView<?> adapter,final View component, int position, long id) 
	            {
	
	            }
	    });
		
	    listView.setAdapter(adapter);
	    
	    int resultsCount = adapter.getCount();
	    if(resultsCount==0)
	    {
			showEmptyState();
	    } else {
	    	showResults();
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listado_entretenimientos);
		setupActionBar();
		// Registered before loading, so a broadcast sent from this point on refreshes the list.
		registerUpdateReceiver();
		
		// The static filter state is copied in before the icon is chosen; when the filter is off,
		// the icon starts tinted.
		deliveryEnabled = deliveryFilter;
		if(!deliveryEnabled)
		{
			ImageButton deliveryBtn = (ImageButton) findViewById(R.id.veinticuatro);
			Drawable icon = getResources().getDrawable(R.drawable.ic_descubrir_entretenimiento_delivery_white);
        	icon = tintDrawable(getApplicationContext(), icon);
			deliveryBtn.setImageDrawable(icon);
		}
		
		setupButtons();
		loadInitialData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.entretenimientos_inn, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if(receiverRegistered)
		{
			unregisterReceiver(updateReceiver);
			receiverRegistered = false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent activityIntent = null;
		// matched records whether one of the four menu actions built an intent; other items go to
		// the superclass.
		boolean matched = false;
		
		switch (item.getItemId()) 
		{
			case R.id.action_cultura:
				// CulturaActivity
				matched = true;
				activityIntent = new Intent(getApplicationContext(), CulturaActivity.class);
				break;
			case R.id.action_entretenimientos:
				// EntretenimientosActivity
				matched = true;
				activityIntent = new Intent(getApplicationContext(), EntretenimientosActivity.class);
				break;
			case R.id.action_search:
				// Search
				matched = true;
				activityIntent = new Intent(getApplicationContext(), BuscarActivity.class);
				activityIntent.putExtra("capa", "todas");
				break;
			case R.id.action_volver_home:
				// Volver a la Home
				matched = true;
				activityIntent = new Intent(getApplicationContext(), MainActivity.class);
				break;
			default:
				break;
		}
		
		if(matched)
		{
			startActivity(activityIntent);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// While paused, broadcasts are not received; onResume registers the receiver again.
		if(receiverRegistered)
		{
			unregisterReceiver(updateReceiver);
			receiverRegistered = false;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(!receiverRegistered)
		{
			registerUpdateReceiver();
		}
	}
}
