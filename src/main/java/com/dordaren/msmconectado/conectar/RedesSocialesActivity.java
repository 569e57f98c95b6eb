/*
 * Shows a two-tab screen of phone numbers and social-network links, built from data that arrives
 * by broadcast. onCreate registers phoneReceiver, shows a progress dialog and asks
 * MunicipalApi.loadPhones for data. The "telefonos" broadcast fills three name lists, with number
 * and icon maps keyed by name, plus the three network URLs, and then asks for the municipal
 * secretaries. The "telefonos-municipio" broadcast unregisters the receiver and passes its array
 * to loadSectorSocials. That method collects sector Facebook pages and only then builds the phone
 * list, the tabs and the social tab, so every view is created once, after both broadcasts.
 */
package com.dordaren.msmconectado.conectar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.PhoneDialer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedesSocialesActivity extends Activity 
{
	
	/**
	 * Each name list keeps display order, and the matching maps are keyed by the same name. A name
	 * that arrives twice is listed twice, but both rows show the last number and icon stored for
	 * it.
	 */
	private List<String> utilesNames = new ArrayList<String>();
	private List<String> emergencyNames = new ArrayList<String>();
	private List<String> municipioNames = new ArrayList<String>();
	
	private Map<String, String> utilesNumbers = new HashMap<String, String>();
	private Map<String, String> emergencyNumbers = new HashMap<String, String>();
	private Map<String, String> municipioNumbers = new HashMap<String, String>();
	
	/**
	 * Sector labels in arrival order, each used as the key into sectorFacebookUrls. A repeated
	 * label behaves like a repeated phone name.
	 */
	private List<String> sectorLabels = new ArrayList<String>();
	private Map<String, String> sectorFacebookUrls = new HashMap<String, String>();
	
	private Map<String, Integer> utilesIcons = new HashMap<String, Integer>();
	private Map<String, Integer> emergencyIcons = new HashMap<String, Integer>();
	private Map<String, Integer> municipioIcons = new HashMap<String, Integer>();
	
	/**
	 * Set in setupActionBar during onCreate, so it exists by the time onBackPressed clears its
	 * alpha.
	 */
	private Drawable headerDrawable;
    private ProgressDialog progressDialog;
    private String facebookUrl;
    private String twitterUrl;
    private String youtubeUrl;
    /**
     * Guards the two unregister paths, the second broadcast and onPause/onDestroy, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private Boolean isReceiverRegistered = false;
    
    private BroadcastReceiver phoneReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// Both actions dismiss the dialog created in onCreate.
        	progressDialog.dismiss();
        	
        	if (intent.getAction().equals("telefonos"))
        	{
        		// Requests the second data set. The views are built only when a
        		// "telefonos-municipio" broadcast arrives, not here.
        		MunicipalApi.loadMunicipalSecretaries(getApplicationContext());
        		
        		try
        		{
        			// The payload is a JSON string in the "telefonos" extra, with three arrays and
        			// a "redes" object. Everything is parsed in one try, so entries read before a
        			// JSONException stay in the lists.
        			JSONObject phones = new JSONObject(intent.getExtras().getString("telefonos"));
        			JSONArray utiles = phones.getJSONArray("utiles");
        			JSONArray emergencias = phones.getJSONArray("emergencias");
        			JSONArray municipio = phones.getJSONArray("municipio");
        			
        			for (int i = 0; i < utiles.length(); i++)
        			{
        				JSONObject obj = utiles.getJSONObject(i);
        				
        				Integer icon;
        				// The icon depends on position. With five useful numbers the icons are
        				// municipalidad, atencion, atencion, op, op.
        				if (i == 0)
        				{
        					icon = R.drawable.ic_conectar_telefonos_municipalidad;
        				}
        				else if (i <= 2)
        				{
        					icon = R.drawable.ic_conectar_telefonos_atencion_al_vecino;
        				}
        				else
        				{
        					icon = R.drawable.ic_conectar_telefonos_op_municipales;
        				}
        				
        				addPhoneEntry(utilesNames, utilesNumbers, utilesIcons, obj.getString("nombre"), formatNumbers(obj), icon);
        			}
        			
        			for (int i = 0; i < emergencias.length(); i++)
        			{
        				JSONObject obj = emergencias.getJSONObject(i);
        				
        				Integer icon;
        				// Index 0 gets the fire-station icon and index 1 the police icon. Every
        				// later entry gets the generic emergency icon.
        				if (i == 0)
        				{
        					icon = R.drawable.ic_conectar_telefonos_bomberos;
        				}
        				else if (i == 1)
        				{
        					icon = R.drawable.ic_conectar_telefonos_comisaria;
        				}
        				else
        				{
        					icon = R.drawable.ic_conectar_telefonos_emergencias;
        				}
        				
        				addPhoneEntry(emergencyNames, emergencyNumbers, emergencyIcons, obj.getString("nombre"), formatNumbers(obj), icon);
        			}
        			
        			for (int i = 0; i < municipio.length(); i++)
        			{
        				JSONObject obj = municipio.getJSONObject(i);
        				
        				// Every municipal entry gets the same icon.
        				Integer icon = R.drawable.ic_conectar_telefonos_op_municipales;
        			
        				addPhoneEntry(municipioNames, municipioNumbers, municipioIcons, obj.getString("nombre"), formatNumbers(obj), icon);
        			}
        			
        			// If any key above is missing, the JSONException skips these three URLs. They
        			// stay null and buildSocialTab leaves their links out.
        			facebookUrl = phones.getJSONObject("redes").getString("facebook");
        			twitterUrl = phones.getJSONObject("redes").getString("twitter");
        			youtubeUrl = phones.getJSONObject("redes").getString("youtube");
        		}           
                catch (JSONException e) 
                {
                    e.printStackTrace();
                }
                
        	}
        	else if (intent.getAction().equals("telefonos-municipio"))
        	{
        		// The flag is cleared before unregistering so onPause and onDestroy skip a second
        		// unregister. From here on no further broadcast of either action reaches this
        		// screen.
        		isReceiverRegistered = false;
        		unregisterReceiver(phoneReceiver);
        		
        		try 
        		{
					// If the extra is not a valid JSON array, loadSectorSocials never runs and
					// none of the tabs or rows are built.
					loadSectorSocials(new JSONArray(intent.getExtras().getString("telefonos-municipio")));
				} 
        		catch (JSONException e) 
        		{
					e.printStackTrace();
				}
        	}
        	
        }
    };
	
	private void setupTabs()
	{
		// setup() must come before addTab when the TabHost comes from findViewById rather than a
		// TabActivity.
		TabHost tab = (TabHost)findViewById(R.id.tabHost);
        tab.setup();
        
        TabHost.TabSpec specs = tab.newTabSpec("TELÉFONOS");
        specs.setIndicator("TELÉFONOS", getResources().getDrawable(R.drawable.tab_indicator_holo));
        specs.setContent(R.id.relativeTelefono);
        tab.addTab(specs);
        
        TabHost.TabSpec specs1 = tab.newTabSpec("REDES SOCIALES");
        specs1.setIndicator("REDES SOCIALES", getResources().getDrawable(R.drawable.tab_indicator_holo));
        specs1.setContent(R.id.redes);
        tab.addTab(specs1);
        
        // Applies the indicator background to each tab view that has a title. Children without
        // android.R.id.title keep their default look.
        TabWidget widget = tab.getTabWidget();
        for (int i = 0; i < widget.getChildCount(); i++) 
        {
            View v = widget.getChildAt(i);
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            if (tv == null) 
            {
                continue;
            }
            v.setBackgroundResource(R.drawable.tab_indicator_holo);
        }
	}
	
	/**
	 * Construye y muestra los controles y elementos correspondientes a la aba Telefonos
	 */
	private void buildPhoneList()
	{
		// Builds three sections with the same row pattern: icon, number, name, then a 1-pixel
		// black spacer. The -55 bottom margin on the right-aligned icon lets the number and name
		// that follow move up beside it instead of below it.
		LinearLayout rl = (LinearLayout) findViewById(R.id.relativeTelefono);
		
		addTitleView(rl, "TELÉFONOS ÚTILES", 0, R.color.verde, 0, 16);
		
		addSpacer(rl, 2, R.color.verde);
		
		// These three LayoutParams objects are shared by every row in all three sections, so
		// changing one changes them all.
		LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		phoneParams.setMargins(0, 30, 0, 0);
		
		LinearLayout.LayoutParams phoneDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		phoneDescParams.setMargins(0, 0, 0, 10);
		
		LinearLayout.LayoutParams phoneIconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		phoneIconParams.gravity = Gravity.END;
		phoneIconParams.setMargins(0, 10, 0, -55);
		
		for (int i = 0; i < utilesNames.size(); i++)
		{
			final String nombre = utilesNames.get(i);
			final String number = utilesNumbers.get(nombre);
			// Never null here, because addPhoneEntry stores name, number and icon together. This
			// matters because setImageResource unboxes the value.
			final Integer icon = utilesIcons.get(nombre);
			
			final TextView phone = new TextView(this);
			phone.setLayoutParams(phoneParams);
			phone.setText(number);
			phone.setTextColor(getResources().getColor(R.color.black));
			phone.setTextSize(16);
			
			final TextView phoneDesc = new TextView(this);
			// The name is parsed as HTML, so entities and simple tags in the server text render as
			// formatted text.
			phoneDesc.setText(Html.fromHtml(nombre));
			phoneDesc.setTextColor(getResources().getColor(R.color.black));
			phoneDesc.setTextSize(13);
			phoneDesc.setLayoutParams(phoneDescParams);
			
			ImageView phoneImage = new ImageView(this);
			phoneImage.setImageResource(icon);
			phoneImage.setLayoutParams(phoneIconParams);
			
			rl.addView(phoneImage);
			rl.addView(phone);
			rl.addView(phoneDesc);
			
			addSpacer(rl, 1, R.color.black);
			
			// The listener needs the activity for PhoneDialer, and `this` inside the anonymous
			// class would be the listener.
			final RedesSocialesActivity activity = this;
			
			phone.setOnClickListener(new View.OnClickListener() 
    		{	
    			public void onClick(View v) 
    			{
    				// Passes the whole displayed text, trimmed. PhoneDialer therefore gets the
    				// formatNumbers output, e.g. "111 Int: 2 3 /222", separators included.
    				String number = phone.getText().toString().trim();
    				PhoneDialer.dial(number, activity);
    			}	
    		});
		}
		
		// Same row construction as the useful-numbers section, reusing the shared params.
		addTitleView(rl, "TELÉFONOS DE EMERGENCIA", 20, R.color.verde, 0, 16);
		
		addSpacer(rl, 2, R.color.verde);
		
		for (int i = 0; i < emergencyNames.size(); i++)
		{
			final String nombre = emergencyNames.get(i);
			final String number = emergencyNumbers.get(nombre);
			final Integer icon = emergencyIcons.get(nombre);
			
			final TextView phone = new TextView(this);
			phone.setLayoutParams(phoneParams);
			phone.setText(number);
			phone.setTextColor(getResources().getColor(R.color.black));
			phone.setTextSize(16);
			
			final TextView phoneDesc = new TextView(this);
			phoneDesc.setText(Html.fromHtml(nombre));
			phoneDesc.setTextColor(getResources().getColor(R.color.black));
			phoneDesc.setTextSize(13);
			phoneDesc.setLayoutParams(phoneDescParams);
			
			ImageView phoneImage = new ImageView(this);
			phoneImage.setImageResource(icon);
			phoneImage.setLayoutParams(phoneIconParams);
			
			rl.addView(phoneImage);
			rl.addView(phone);
			rl.addView(phoneDesc);
			
			addSpacer(rl, 1, R.color.black);
			
			final RedesSocialesActivity activity = this;
			
			phone.setOnClickListener(new View.OnClickListener() 
    		{	
    			public void onClick(View v) 
    			{
    				String number = phone.getText().toString().trim();
    				PhoneDialer.dial(number, activity);
    			}	
    		});
		}
		
		// Same row construction again for the municipal numbers.
		addTitleView(rl, "TELÉFONOS DEL MUNICIPIO", 20, R.color.verde, 0, 16);
		
		addSpacer(rl, 2, R.color.verde);
		
		for (int i = 0; i < municipioNames.size(); i++)
		{
			final String nombre = municipioNames.get(i);
			final String number = municipioNumbers.get(nombre);
			final Integer icon = municipioIcons.get(nombre);
			
			final TextView phone = new TextView(this);
			phone.setLayoutParams(phoneParams);
			phone.setText(number);
			phone.setTextColor(getResources().getColor(R.color.black));
			phone.setTextSize(16);
			
			final TextView phoneDesc = new TextView(this);
			phoneDesc.setText(Html.fromHtml(nombre));
			phoneDesc.setTextColor(getResources().getColor(R.color.black));
			phoneDesc.setTextSize(13);
			phoneDesc.setLayoutParams(phoneDescParams);
			
			ImageView phoneImage = new ImageView(this);
			phoneImage.setImageResource(icon);
			phoneImage.setLayoutParams(phoneIconParams);
			
			rl.addView(phoneImage);
			rl.addView(phone);
			rl.addView(phoneDesc);
			
			addSpacer(rl, 1, R.color.black);
			
			final RedesSocialesActivity activity = this;
			
			phone.setOnClickListener(new View.OnClickListener() 
    		{	
    			public void onClick(View v) 
    			{
    				String number = phone.getText().toString().trim();
    				PhoneDialer.dial(number, activity);
    			}	
    		});
		}
	}
	
	/**
	 * Construye y muestra los controles y elementos correspondientes a la aba Redes
	 */
	private void buildSocialTab()
	{
		// The social tab links each network to its app, falling back to a browser. A sector
		// section follows when any sector page was collected.
		LinearLayout rl = (LinearLayout) findViewById(R.id.redes);
		
		addTitleView(rl, "REDES SOCIALES DEL MUNICIPIO", 20, R.color.verde, 0, 16);
		
		addSpacer(rl, 2, R.color.verde);
		
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// All three links share one LayoutParams object. addTwitterLink sets its gravity and
		// margins, and addFacebookLink depends on that. Keep Twitter first, or give Facebook its
		// own params. A network whose URL did not arrive gets no link.
		if (twitterUrl != null)
			addTwitterLink(rl, iconParams);

		if (facebookUrl != null)
			addFacebookLink(rl, iconParams);

		if (youtubeUrl != null)
			addYoutubeLink(rl, iconParams);
		
		// The sector heading appears only if loadSectorSocials kept at least one entry.
		if (sectorLabels.size() > 0)
		{
			addTitleView(rl, "REDES SOCIALES POR SECTOR", 20, R.color.verde, 0, 16);
			addSpacer(rl, 2, R.color.verde);
			
			for (int i = 0; i < sectorLabels.size(); i++)
			{			
				final String label = sectorLabels.get(i);
				final String url = sectorFacebookUrls.get(label);
				
				// Each sector icon gets its own params with the same gravity and margins as the
				// network icons.
				LinearLayout.LayoutParams facebookIconParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);

				facebookIconParams2.gravity = Gravity.END;
				facebookIconParams2.setMargins(0, 10, 0, -55); 

				addIcon(rl, R.drawable.ic_conectar_redes_facebook, facebookIconParams2);

				addTitleView(rl, label, 30, R.color.black, 0, 16);

				String userName;
				if (url.contains("pages/"))
				{
					String[] segments = url.split("pages/");
					String[] user = segments[1].split("/");
					userName = "/"+user[0];
				}
				else
				{
					String[] user = url.split(".com/");
					userName = ("/").concat(user[1]);
				}

				// The displayed text doubles as the request path when the link is tapped.
				TextView lnkSector = addTitleView(rl, userName, 0, R.color.black, 10, 13);

				addSpacer(rl, 1, R.color.black);

				lnkSector.setOnClickListener(new View.OnClickListener() 
				{	
					public void onClick(View v) 
					{  
						try
						{
							final TextView link = (TextView)v;
							// The link text, e.g. "/Some-Name", is appended to the base URL. The
							// "msm.server" system property replaces the base when set, and
							// graph.facebook.com is used otherwise.
							final String req = link.getText().toString();
							
							// Each tap creates a new Volley queue.
							RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

							int method = Request.Method.GET;
							String uri = System.getProperty("msm.server", "https://graph.facebook.com") + req;

							final Request.Priority priority = Request.Priority.IMMEDIATE;
							int timeout = 30000;

							Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
							{
								public void onResponse(JSONObject response)
								{
									try
									{
										String id = response.getString("id");
										// The "id" field of the JSON response selects the page
										// that openFacebookPage opens. A response without it is
										// logged and nothing opens.
										openFacebookPage(id);
									} 
									catch (JSONException e) 
									{
										e.printStackTrace();
									}
								}
							};

							Response.ErrorListener errorListener = new Response.ErrorListener()
							{
								// Network and HTTP errors are ignored, so a failed lookup leaves
								// the tap with no visible effect.
								public void onErrorResponse(VolleyError error)
								{
								}
							};

							JsonObjectRequest request = new JsonObjectRequest(method, uri, null, listener, errorListener)
							{
								// Overrides the request priority with IMMEDIATE.
								public Request.Priority getPriority()
								{
									return priority;
								}
							};

							// Each attempt waits up to 30000 ms, and there is at most one retry
							// with Volley's default backoff multiplier.
							request.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

							queue.add(request);
						}
						catch (Exception ex)
						{

						}
						
					}
				});
				
			}
		}
	}
	
	/**
	 * Procesa y agrega cada taxonomía que contenga Facebook a la lista sectorLabels.
	 * @param dependencias JSONArray de las dependencias.
	 */
	private void loadSectorSocials(JSONArray dependencias)
	{
		// The outer try covers the loop and the view building. The inner try below covers one
		// entry at a time.
		try
		{
			for (int i = 0; i < dependencias.length(); i++)
    		{
    			final JSONObject obj = (JSONObject)dependencias.get(i);
    			
    			// An entry whose taxonomies cannot be read is skipped, and the others are still listed.
    			try
    			{
    				if (obj.has("taxonomies"))
    				{
    					JSONArray taxonomies = obj.getJSONArray("taxonomies");
    					// Only the first taxonomy's label is used. An empty "taxonomies" array
    					// throws JSONException, and the inner catch skips that entry.
    					JSONObject taxonomy  = new JSONObject(taxonomies.get(0).toString());
    					String label = taxonomy.getString("label");
    				
    					if (obj.has("fb"))
    					{
    						String fb = obj.getString("fb");
    						// Entries whose "fb" field is empty, or missing, are left out of the
    						// sector list.
    						if (!fb.equals(""))
    						{
    							sectorLabels.add(label);
    							sectorFacebookUrls.put(label, fb);
    						}
    					}
    				}
    			}
    			catch (JSONException e)
    			{
    				e.printStackTrace();
    			}
    		}
			
			// Runs only after every entry has been examined, so buildSocialTab sees the complete
			// sector list.
			buildPhoneList();
			
			setupTabs();
			
			buildSocialTab();
		}
		catch (JSONException ex)
		{
			
		}
	}
	
	/**
	 * Formatea una lista de números en un único String
	 * @param entry El JSONObject de la secretaría.
	 * @return String con la lista de números.
	 */
	private String formatNumbers(JSONObject entry)
	{
		// Example: numeros [{numero "111", internos ["2","3"]}, {numero "222", internos []}] gives
		// "111 Int: 2 3 /222". A later blank number adds no "/", but its raw text is still
		// appended.
		String numbers = "";
		
		try
		{
			// A missing "numeros" returns "", and a missing "internos" returns the text built so
			// far, because the catch falls through to the return.
			for (int i = 0; i < entry.getJSONArray("numeros").length(); i++)
			{
				JSONObject number = entry.getJSONArray("numeros").getJSONObject(i);
				
				if (i > 0)
				{
					String num = number.getString("numero").trim();
					
					if (!num.equals(""))
					{
						numbers = numbers.concat("/");
					}
				}
				
				numbers = numbers.concat(number.getString("numero"));
				
				// Agregamos los "internos"
				if (number.getJSONArray("internos").length() > 0)
				{
					numbers = numbers.concat(" Int: ");
					for (int j = 0; j < number.getJSONArray("internos").length(); j++)
					{
						numbers = numbers.concat(number.getJSONArray("internos").getString(j)+" ");
					}
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return numbers;
	}
	
	/**
	 * Inicia el receiver para escuchar los broadcast de las llamdas a la api.
	 */
	private void registerPhoneReceiver() 
	{
        IntentFilter filter = new IntentFilter();
        filter.addAction("telefonos");
        filter.addAction("telefonos-municipio");
        // On API 33 and above the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
        	registerReceiver(phoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
        	registerReceiver(phoneReceiver, filter);
        }
        // Set after registering, so onPause and onDestroy know to unregister.
        isReceiverRegistered = true;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Registered before loadPhones so the answer broadcast cannot arrive before anyone is
		// listening.
		registerPhoneReceiver();
		
		String mensaje = "Aguarde por favor ...";
		String titulo  = this.getTitle().toString();
		
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		
		// The dialog is shown before the request starts and is dismissed by phoneReceiver on
		// either action.
		progressDialog = NetworkHelper.createProgressDialog(progressDialog, titulo, mensaje, this);
		
		progressDialog.show();
		
		MunicipalApi.loadPhones(getApplicationContext(), progressDialog);
		
		// The layout is set here, and phoneReceiver runs on the main thread after onCreate
		// returns, so findViewById in the builders finds these views.
		setContentView(R.layout.activity_redes_telefonos);
		
		setupActionBar();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.menu.conectar_inn, menu);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 
		Intent i;
		
		// finish() runs before the switch, so the screen closes for every menu item, including
		// ones passed to super.
		this.finish();
		
		switch(item.getItemId())
		{
			case R.id.action_search:
				i = new Intent(getApplicationContext(), BuscarActivity.class);
				i.putExtra("capa", "todas");
				startActivity(i);
				return true;
			case R.id.action_volver_home:
				i = new Intent( getApplicationContext(), MainActivity.class);
				startActivity(i);
				return true;
			case R.id.action_conectar:
				i = new Intent( getApplicationContext(), ConectarActivity.class);
				startActivity(i);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Abre el navegador o aplicación correspondiente para Twitter.
	 */
	private void addTwitterLink(LinearLayout rl, LinearLayout.LayoutParams iconParams)
	{
		// Sets gravity and margins on the shared params, which the Facebook and YouTube icons then
		// reuse.
		iconParams.gravity = Gravity.END;
		iconParams.setMargins(0, 10, 0, -55);
		addIcon(rl, R.drawable.ic_conectar_redes_twitter, iconParams);
		addTitleView(rl, "Twitter", 30, R.color.black, 0, 16);
		final String[] temp = twitterUrl.split("com/");

		TextView lnkTwitter = addLinkLine(rl, "@"+temp[1]);

		addSpacer(rl, 1, R.color.black);

		lnkTwitter.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v)
			{  
				try
				{
					Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name="+temp[1]));
					startActivity(twitterIntent);
				} 
				catch (Exception e) 
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(twitterUrl));
					startActivity(i);
				}
			}
		});
	}
	
	/**
	 * Abre el navegador o aplicación correspondiente para Facebook.
	 */
	private void addFacebookLink(LinearLayout rl, LinearLayout.LayoutParams iconLayoutParams)
	{
		addIcon(rl, R.drawable.ic_conectar_redes_facebook, iconLayoutParams);
		addTitleView(rl, "Facebook", 30, R.color.black, 0, 16);
		// The Facebook URL must contain "pages/", or temp[1] throws while the tab is being built.
		// The text up to the next "/" becomes the label.
		String[] temp = facebookUrl.split("pages/");
		String[] user = temp[1].split("/");
		TextView lnkFacebook = addLinkLine(rl, "/"+user[0]);
		addSpacer(rl, 1, R.color.black);
		
		lnkFacebook.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{  	
				try
				{
					String[] temp = facebookUrl.split("Ciudad-Ejemplo-Oficial");
					Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
					facebookIntent.setData(Uri.parse("fb://page"+temp[1]));
					startActivity(facebookIntent);
				} 
				catch (Exception e) 
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(facebookUrl));
					startActivity(i);
				}   
			}
		});
	}
	
	/**
	 * Abre el navegador o aplicación correspondiente para Youtube.
	 */
	private void addYoutubeLink(LinearLayout rl, LinearLayout.LayoutParams iconParams)
	{
		iconParams.gravity = Gravity.END;
		iconParams.setMargins(0, 10, 0, -55);
		addIcon(rl, R.drawable.ic_conectar_videos_2, iconParams);
		addTitleView(rl, "YouTube", 30, R.color.black, 0, 16);
		// The text after "com/", e.g. "user/canal", is shown as the label without changes, and the
		// tap opens the full URL.
		final String[] temp = youtubeUrl.split("com/");

		TextView lnkYoutube = addLinkLine(rl, temp[1]);

		addSpacer(rl, 1, R.color.black);

		lnkYoutube.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{  	
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(youtubeUrl));
				startActivity(i);
			}
		});
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Unregisters only if the second broadcast has not already done so.
		if (isReceiverRegistered)
		{
			isReceiverRegistered = false;
			unregisterReceiver(phoneReceiver);
		}
		
		finish();
	}
	
	@Override
    protected void onPause() 
	{
        super.onPause();
		
		if (isReceiverRegistered)
		{
			isReceiverRegistered = false;
			unregisterReceiver(phoneReceiver);
		}
		
		// The activity ends whenever it leaves the foreground, including when the dialer, browser
		// or a social app opens on top of it.
		finish();
    }
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Clears the action-bar header's alpha as the screen closes.
		headerDrawable.setAlpha(0);
		finish();
	}
	
	/**
	 * Agrega un teléfono con su número e icono a las listas de teléfonos.
	 */
	private void addPhoneEntry(List<String> namesList, Map<String, String> numbersMap, Map<String, Integer> iconsMap, String nombre, String number, Integer icon)
	{
		// The name is the shared key, so a repeated name overwrites the number and icon of the
		// first one.
		namesList.add(nombre);
		numbersMap.put(nombre, number);
		iconsMap.put(nombre, icon);
	}
	
	/**
	 * Agrega un imageview con el icono de cada red social.
	 * @param rl Layout donde agregar la vista.
	 * @param iconDrawable Id de la imagen a agregar.
	 * @param linearParams Parametros linearlayout para la vista.
	 */
	private void addIcon(LinearLayout rl, int iconDrawable, LinearLayout.LayoutParams linearParams)
	{
		ImageView imgIcon = new ImageView(this);
		imgIcon.setImageResource(iconDrawable);
		imgIcon.setLayoutParams(linearParams);
		rl.addView(imgIcon);
	}
	
	/**
	 * Agrega un TextView con estilo de link a un Layout.
	 * @param rl Layout donde agregar la vista.
	 * @param text Texto del link.
	 */
	private TextView addLinkLine(LinearLayout rl, String text)
	{
		TextView lnk = new TextView(this);
		lnk.setText(text);
		lnk.setTextColor(getResources().getColor(R.color.black));
		lnk.setTextSize(13);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 10);
		
		lnk.setLayoutParams(params);
		rl.addView(lnk);
		
		return lnk;
	}
	
	
	/**
	 * Agrega un TextView con un distinto tipo de título a un Layout.
	 * @param rl Layout donde agregar la vista.
	 * @param text Texto del título.
	 * @param topMargin Margen superior
	 * @param textColor Id del color del texto.
	 * @param bottomMargin Margen inferior.
	 * @param textSize Tamaño del texto.
	 */
	private TextView addTitleView(LinearLayout rl, String text, int topMargin, int textColor, int bottomMargin, int textSize)
	{
		TextView tv = new TextView(this);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, topMargin, 0, bottomMargin);
		
		tv.setLayoutParams(params);
		tv.setText(text);
		tv.setTextColor(getResources().getColor(textColor));
		tv.setTextSize(textSize);
		rl.addView(tv);
		
		return tv;
	}
	
	/**
	 * Agrega una línea recta para separar los elementos.
	 * @param rl Layout donde agregar la vista.
	 * @param height Alto de la línea.
	 * @param color Id del color de la línea.
	 */
	private void addSpacer(LinearLayout rl, int height, int color)
	{
		View empty = new View(this);
		// Minimum width is 350 pixels, and height is in pixels as passed, e.g. 2 for section rules
		// and 1 between rows.
		empty.setMinimumWidth(350);
		empty.setMinimumHeight(height);
		empty.setBackgroundColor(getResources().getColor(color));
		rl.addView(empty);
	}
	
	private void setupActionBar()
	{
		headerDrawable = getResources().getDrawable(R.drawable.header_conectar_collapsed);
		// 255 makes the header fully opaque.
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_conectar));
	}
	
	private void openFacebookPage(String id)
	{    	
    	String fbUri = "fb://page/"+id;
    	
    	try
    	{
    		// getPackageInfo throws NameNotFoundException when the Facebook app is not installed,
    		// and control then goes to the browser fallback.
    		getPackageManager().getPackageInfo("com.facebook.katana", 0);
    		
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		i.setData(Uri.parse(fbUri));
    		startActivity(i);
    	}
    	catch(Exception e)
    	{
    		// The web fallback opens the page by its numeric id on facebook.com.
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/"+id));
    		startActivity(intent);
    	}
    }
	
}
