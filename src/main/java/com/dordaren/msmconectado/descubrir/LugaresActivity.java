/*
 * Shows five categories of cultural places as pager tabs, where each page is a list of cards built
 * from posts fetched over Volley. loadPlaces fills three parallel lists with a header image, title
 * and description per page, and PageChangeListener copies the selected page's entries into the
 * header. On low and medium density screens a reduced layout is used, and only the title is shown,
 * as the activity title. Each page is a PlaceCardsFragment that fetches its posts once from
 * MunicipalApi.getPlaceTypeUrl for its page index, keeps them for later view rebuilds, and opens
 * SingleLugarActivity for a tapped card.
 */
package com.dordaren.msmconectado.descubrir;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LugaresActivity extends FragmentActivity
{
	/**
	 * Parallel lists indexed by page position 0 to 4. Their size must match the 5 returned by getCount().
	 */
	private ArrayList<Drawable> placeImages = new ArrayList<Drawable>();
	private ArrayList<String> placeTitles = new ArrayList<String>();
	private ArrayList<String> placeDescriptions = new ArrayList<String>();
	
	/**
	 * Updates the header image, title and description for the newly selected page.
	 */
	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener
	{
		@Override
		public void onPageSelected(int position)
		{
			DisplayMetrics dm = getResources().getDisplayMetrics();
	    	int density = dm.densityDpi;
			
			// On low and medium density the header image is left untouched.
			if(density!=DisplayMetrics.DENSITY_LOW && density!=DisplayMetrics.DENSITY_MEDIUM)
	    	{
			    findViewById(R.id.myImageView).setBackground(placeImages.get(position));
	    	}
			
	    	showTitle(position);
	    	showDescription(position);
		}
	}
	
	private void showDescription(Integer position)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
    	int density = dm.densityDpi;
		
		// Low and medium density screens get no description text.
		if(density!=DisplayMetrics.DENSITY_LOW && density!=DisplayMetrics.DENSITY_MEDIUM)
    	{
		    ((TextView)findViewById(R.id.lugaresBajada)).setText(placeDescriptions.get(position));
    	}
	}
	
	private void showTitle(Integer position)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
    	int density = dm.densityDpi;
		
		if(density!=DisplayMetrics.DENSITY_LOW && density!=DisplayMetrics.DENSITY_MEDIUM)
    	{
		    ((TextView)findViewById(R.id.lugaresTitle)).setText(placeTitles.get(position));
    	} else {
    		// Without the header title view, the page title goes to the activity's title instead.
    		setTitle(placeTitles.get(position));
    	}
	}
	
	private void setupActionBar()
	{
		Drawable colorDrawable = getResources().getDrawable(R.drawable.header_descubrir_collapsed);
		colorDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(colorDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_descubrir));
	}
	
	private void loadPlaces()
	{
		// The order here must match the tab icons in getPageTitle and the page index passed to
		// getPlaceTypeUrl.
		placeImages.add(0,getResources().getDrawable(R.drawable.bg_descubrir_cultura));
		placeTitles.add(0,"Teatros");
		placeDescriptions.add(0,"Nuestro Teatro a lo largo del tiempo, se ha constituido en un lugar de referencia para la expresión cultural de alto nivel");
		placeImages.add(1,getResources().getDrawable(R.drawable.bg_descubrir_lugares_centros));
		placeTitles.add(1,"Centros Culturales");
		placeDescriptions.add(1,"En ellos se aprenden distintas disciplinas artísticas como Violín,Guitarra, Teclado, Canto, Dibujo, Escultura, Teatro, Folklore, entre otras.");
		placeImages.add(2,getResources().getDrawable(R.drawable.bg_descubrir_lugares_bibliotecas));
		placeTitles.add(2,"Bibliotecas");
		placeDescriptions.add(2,"Nuestra Biblioteca recibe de Lunes a Viernes gran cantidad de vecinos de San Miguel y cuenta con cuarenta mil volúmenes en su catálogo");
		placeImages.add(3,getResources().getDrawable(R.drawable.bg_descubrir_lugares_escuelas));
		placeTitles.add(3,"Escuelas de Arte");
		placeDescriptions.add(3,"Las Escuelas Superiores de Arte, forman docentes de dichas áreas artísticas con títulos reconocidos a nivel nacional.");
		placeImages.add(4,getResources().getDrawable(R.drawable.bg_descubrir_lugares_salon));
		placeTitles.add(4,"Exposiciones y Eventos");
		placeDescriptions.add(4,"Aquí podrá encontrar la información sobre los lugares para Exposiciones y Eventos, conocelos!");
	}
	
	private void setupPager()
	{
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(new PageChangeListener());
		PlacesPagerAdapter mAdapter = new PlacesPagerAdapter();
		pager.setAdapter(mAdapter);
	}
	
	public static class PlaceCardsFragment extends Fragment
	{
		/**
		 * Static and shared by all pages: the first onCreate call creates it and later ones reuse it.
		 */
		private static RequestQueue requestQueue;
	    private int pageIndex;
	    private CardListView cardList;
	    /**
	     * The parsed "posts" array, null until the first successful response; it stays on the
	     * fragment so a rebuilt view reuses it instead of fetching again.
	     */
	    public JSONArray posts = null;
	    private ProgressDialog loadingDialog;

	    /**
	     * The page index travels in the arguments bundle under "ARG_PAGE", which onCreate reads
	     * back; the framework restores arguments when it recreates the fragment.
	     */
	    public static PlaceCardsFragment newInstance(int page)
	    {
	        Bundle args = new Bundle();
	        args.putInt("ARG_PAGE", page);
	        PlaceCardsFragment fragment = new PlaceCardsFragment();
	        fragment.setArguments(args);
	        return fragment;
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        // The dialog is dismissed when the response or an error arrives.
	        loadingDialog = NetworkHelper.createProgressDialog(loadingDialog, "Lugares", "Aguarde por favor ...", getActivity());
	        loadingDialog.show();
	        pageIndex = getArguments().getInt("ARG_PAGE");
	        if(requestQueue==null){requestQueue = Volley.newRequestQueue(getActivity());}
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
	        View rootView = inflater.inflate(R.layout.tab_lugares, container, false);
	        cardList = (CardListView) rootView.findViewById(R.id.cards);
	        
	        // A fragment that the pager detaches and reattaches keeps posts, so only a view
	        // created while posts is null sends a request.
	        if(posts==null)
	        {
	        	fetchPosts();
	        } else {
	        	showCards();
	        }

	        return rootView;
	    }
	    
	    public void fetchPosts() 
	    {
	        String url = MunicipalApi.getPlaceTypeUrl(pageIndex);
	        // The getPriority override below returns this value, which places the request ahead of
	        // lower-priority ones in the queue.
	        Request.Priority priority = Request.Priority.IMMEDIATE;

	        Request<JSONObject> req = new JsonObjectRequest(Request.Method.GET, url, null, 
	        		new Response.Listener<JSONObject>() 
	        		{
						@Override
						public void onResponse(JSONObject response) 
						{
							try 
							{
								// Dismissed first, so a response without a "posts" key still
								// removes the dialog; posts then stays null, and the next view
								// creation requests again.
								loadingDialog.dismiss();
								posts = response.getJSONArray("posts");
								showCards();
							} catch (JSONException e) {e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() 
					{
						@Override
						public void onErrorResponse(VolleyError error) 
						{
							loadingDialog.dismiss();
							Toast.makeText(getActivity(), "En este momento no pudimos conectarnos con el servidor, intente más tarde.", Toast.LENGTH_LONG).show();
						}
					}
		    ) {
	        @Override
	        public Request.Priority getPriority() {
	            return priority;
	        }
	    };

	    int socketTimeout = 30000; // 30 seconds
	    // Only the per-attempt timeout is raised; the retry count and backoff multiplier stay at
	    // Volley's defaults.
	    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	    req.setRetryPolicy(policy);
	    requestQueue.add(req);
	 }
	    
	    private void showCards()
	    {
	    	// An empty posts array leaves the list without an adapter.
	    	if(posts.length()>0)
	    	{
	    		ArrayList<Card> cards = new ArrayList<Card>();
		    	CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(getActivity(),cards);
		    	// The adapter is backed by the same list the loop below appends to; if the view
		    	// does not exist yet, the cards are built but not attached.
		    	if(cardList!=null){cardList.setAdapter(mCardArrayAdapter);}
		    	Integer index = 0;
		    	while(index<posts.length())
		    	{
		    		try 
		    		{
		    			JSONObject item = (JSONObject)posts.get(index);
		    			String imageURL = "";
		    			
		    			// Image source order: thumbnail_images.thumbnail.url, or the first gallery
		    			// image when that URL has an accented letter, else a top-level "thumbnail"
		    			// string. When none applies the URL stays empty, and createCard falls back
		    			// to bg_card_descubrir.
		    			if (item.has("thumbnail_images"))
		    			{
		    				// thumbnail URLs with accented characters are replaced by the first gallery image
		    				if(item.getJSONObject("thumbnail_images").getJSONObject("thumbnail").getString("url").trim().matches(".*[éèàùóíúñ].*"))
		    				{
		    					if(item.getJSONObject("custom_fields").has("galeria_0_imagen_gal"))
		    					{
			    					imageURL = item.getJSONObject("custom_fields").getJSONArray("galeria_0_imagen_gal").getString(0);
		    					}
		    				} else {
		    					imageURL = item.getJSONObject("thumbnail_images").getJSONObject("thumbnail").getString("url").trim();
		    				}
		    			} else if(item.has("thumbnail")){
		    				imageURL = item.getString("thumbnail");
		    			}
		    			
		    			cards.add(createCard(StringUtils.stripHtml(item.getString("title")), 
										     MunicipalApi.normalizeUrl(imageURL),
										     item));
		    		} catch (JSONException e) {e.printStackTrace();}
		    		// The increment sits outside the try, so an item that fails to parse is
		    		// skipped instead of stopping the loop.
		    		index++;
		    	}
	    	}
	    }
	    
	    private Card createCard(String text, String imgURL, final JSONObject item)
	    {
	    	CardThumbnail thumbnail = new CardThumbnail(getActivity());
	    	Card card = new LugarTitleAdapter(getActivity(), text);
	    	
	    	// A null or empty URL means the post gave no usable image.
	    	if(imgURL==null || imgURL.equals(""))
	        {
	    	    thumbnail.setDrawableResource(R.drawable.bg_card_descubrir);
	        } else {
	        	thumbnail.setUrlResource(MunicipalApi.normalizeUrl(imgURL.toString()));
	        }

	        card.addCardThumbnail(thumbnail);
	        card.setOnClickListener(new Card.OnCardClickListener()
	        {
	            @Override
	            public void onClick(Card card, View view)
	            {
	                Intent lugarActivity = new Intent(getActivity(),SingleLugarActivity.class);
	                // The whole post goes along as a JSON string, with its "id" sent separately; a
	                // post without "id" still opens, just without that extra.
	                lugarActivity.putExtra("lugar", item.toString());
	                
	                try{
						lugarActivity.putExtra("id_lugar", item.getString("id"));
					} catch (JSONException e){e.printStackTrace();}
	                
	                // The receiving activity gets the same index from 0 to 4 that chose the fetch
	                // URL.
	                lugarActivity.putExtra("id_icono_lugar", pageIndex);
	                startActivity(lugarActivity);
	            }
	        });
	    	
	    	return card;
	    }
	}
	
	public class PlacesPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Grows by five entries on each getPageTitle call; each call inserts fresh icons at
		 * indices 0 to 4, so get(position) reads the ones just inserted.
		 */
		ArrayList<Drawable> pageIcons = new ArrayList<Drawable>();
		
		public PlacesPagerAdapter()
		{
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int index)
		{
			// FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
			return PlaceCardsFragment.newInstance(index);
		}
		
		@Override
		public int getCount()
		{
			// Must equal the size of the three lists filled by loadPlaces.
			return 5;
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			// The single "." is a placeholder that the ImageSpan over the range 0 to 1 draws over,
			// so the tab shows only the icon.
			SpannableStringBuilder tabTitle = new SpannableStringBuilder(".");
			
			pageIcons.add(0, getResources().getDrawable(R.drawable.ic_descubrir_cultura_tab_teatros_light));
			pageIcons.add(1, getResources().getDrawable(R.drawable.ic_descubrir_cultura_tab_centros_culturales_light));
			pageIcons.add(2, getResources().getDrawable(R.drawable.ic_descubrir_cultura_tab_bibliotecas_light));
			pageIcons.add(3, getResources().getDrawable(R.drawable.ic_descubrir_cultura_tab_escuelas_light));
			pageIcons.add(4, getResources().getDrawable(R.drawable.ic_descubrir_cultura_tab_salon));

			Drawable drawable = pageIcons.get(position);
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
	    	int density = dm.densityDpi;
	    	
	    	// Icon edge in pixels: 75 at high density, 95 at xhigh, 110 above that, and 35 on low
	    	// and medium density screens.
	    	if(density!=DisplayMetrics.DENSITY_LOW && density!=DisplayMetrics.DENSITY_MEDIUM)
	    	{
		    	Integer tabIconSizeInPx;
		    	if(density==DisplayMetrics.DENSITY_HIGH)
		    	{
		    		tabIconSizeInPx = 75;
		    	} else if(density==DisplayMetrics.DENSITY_XHIGH)
		    	{
		    		tabIconSizeInPx = 95;
		    	} else {
		    		tabIconSizeInPx = 110;
		    	}
	    		drawable.setBounds(0, 0, tabIconSizeInPx, tabIconSizeInPx);
	    	} else {
	    		drawable.setBounds(0, 0, 35, 35);
	    	}

	    	ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			tabTitle.setSpan(imageSpan, 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			return tabTitle;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    loadPlaces();

	    DisplayMetrics dm = getResources().getDisplayMetrics();
		int density = dm.densityDpi;
	    // Low and medium density screens get the ldpi layout, which the density checks elsewhere
	    // in this class assume.
	    if(density!=DisplayMetrics.DENSITY_LOW && density!=DisplayMetrics.DENSITY_MEDIUM)
    	{
    	    setContentView(R.layout.activity_lugares);
    	} else {
    		setContentView(R.layout.activity_lugares_ldpi);
    	}
	    
	    NetworkHelper.isNetworkAvailable(getApplicationContext());
	    
	    // loadPlaces and setContentView must come first, since these calls read the lists and look
	    // up header views. Page 0 needs this call because onPageSelected does not fire for the
	    // initial page.
	    showTitle(0);
	    showDescription(0);
	    
	    setupActionBar();
	    setupPager();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.cultura_inn, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent activityIntent = null;
		// Only the four listed actions start an activity; any other item falls to the superclass.
		boolean matched = false;
		
		switch (item.getItemId()) 
		{
			case R.id.action_descubrir:
				// DescubrirActivity
				matched = true;
				activityIntent = new Intent(getApplicationContext(), DescubrirActivity.class);
				break;
			case R.id.action_cultura:
				// CulturaActivity
				matched = true;
				activityIntent = new Intent(getApplicationContext(), CulturaActivity.class);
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
}
