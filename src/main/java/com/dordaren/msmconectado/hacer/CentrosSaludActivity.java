/*
 * Runs the health-center screen: a specialty spinner, a 24-hour toggle, a list button and one card
 * per center type, each opening a results screen. Center, type and specialty data sit in three
 * static JSON arrays, so a later onCreate draws them at once; otherwise they arrive as broadcasts
 * that the receiver parses and renders. The spinner, the 24-hour button and each card copy the
 * same static fields into ListadoCentrosSaludActivity before starting it, so that screen reads its
 * filters from there and not from Intent extras. The receiver is registered in onCreate, dropped
 * in onPause and registered again in onResume.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;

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

public class CentrosSaludActivity extends Activity {

	/**
	 * Static, so shared by all instances and kept after the activity is destroyed; onCreate reuses
	 * these arrays when they are already set.
	 */
	public static JSONArray healthCenters;
	public static JSONArray centerTypes;
	public static JSONArray specialties;
	/**
	 * Boxed and null until registerCentersReceiver sets it; onCreate always calls that first, so
	 * the unboxing in onPause, onResume and onDestroy finds a value.
	 */
	private Boolean receiverRegistered;
	/**
	 * State of the 24-hour filter; only toggle24hIcon flips it, and every hand-off passes it as
	 * open24Hours.
	 */
	private boolean show24hOnly = false;
	private List<String> spinnerItems = new ArrayList();
	private Map<String, String> specialtyLabels = new HashMap();
	/**
	 * Spinner choice with "Especialidad" removed; empty means no specialty filter. Cards and the
	 * 24-hour button read it again when they open the results screen.
	 */
	private String selectedSpecialty = "";
	
	/**
	 * Handles three actions, each carrying its JSON payload as a string extra whose key equals the
	 * action name.
	 */
	private BroadcastReceiver centersReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("centros-de-salud")) {
				try {
					// Centers are parsed only once; later broadcasts are ignored while an array is
					// held, including one loaded from MunicipalApi in onCreate.
					if (healthCenters == null) {
						healthCenters = new JSONArray(intent.getExtras().getString("centros-de-salud"));
						setupButtons();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("especialidades")) {
				try {
					// Unlike centers, specialties are replaced on each broadcast and the spinner
					// is rebuilt.
					specialties = new JSONArray(intent.getExtras().getString("especialidades"));
					loadSpecialties();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("tipos-de-centro-de-salud-ok")) {
				try {
					JSONObject types = new JSONObject(intent.getExtras().getString(
							"tipos-de-centro-de-salud-ok"));
					// The payload is an object; only its "terms" array is kept, and
					// loadCenterTypeCards needs "slug" and "title" in each entry.
					centerTypes = types.getJSONArray("terms");
					loadCenterTypeCards();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * mutate() gives this drawable its own state, so the tint does not reach other drawables
	 * loaded from the same resource; SRC_IN keeps the icon's shape and alpha and replaces its
	 * color with hacer_dark.
	 */
	private static Drawable tintDrawable(Context context, Drawable drawable) {
		if (drawable == null)
			return null;

		drawable = drawable.mutate();
		drawable.setColorFilter(context.getResources().getColor(R.color.hacer_dark), PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	private void registerCentersReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("centros-de-salud");
		filter.addAction("especialidades");
		filter.addAction("tipos-de-centro-de-salud-ok");
		// One registration covers all three actions; receiverRegistered tracks it so onPause and
		// onDestroy never unregister twice.
		CentrosSaludActivity.this.registerReceiver(centersReceiver, filter);
		receiverRegistered = true;
	}

	private void setupSpecialtySpinner() {
		Spinner filtro = (Spinner) this.findViewById(R.id.filtroTexto);
		// The adapter wraps spinnerItems itself, so loadSpecialties must fill that list before
		// calling this.
		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, spinnerItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filtro.setAdapter(adapter);

		filtro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Object item = parent.getItemAtPosition(position);
                selectedSpecialty = item.toString();
                selectedSpecialty = selectedSpecialty.replace("Especialidad", "");
                
            	// The spinner also reports its initial selection: the placeholder "Especialidad"
            	// becomes "" after the replace above, so it never navigates, while a real
            	// specialty opens the results screen with no type filter.
            	if (!selectedSpecialty.equals("Especialidad") && !selectedSpecialty.equals("")) {
            		// The results screen reads these static fields, so they must be set before
            		// startActivity.
            		ListadoCentrosSaludActivity.specialties = CentrosSaludActivity.specialties;
            		ListadoCentrosSaludActivity.centers = CentrosSaludActivity.healthCenters;
            		ListadoCentrosSaludActivity.selectedType = "";
            		ListadoCentrosSaludActivity.selectedSpecialty = selectedSpecialty;
            		ListadoCentrosSaludActivity.open24Hours = show24hOnly;

					Intent intent = new Intent(getApplicationContext(), ListadoCentrosSaludActivity.class);
					startActivity(intent);
            	}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

	}

	/**
	 * Chooses the icon for the new state and then flips the flag: from false it shows the tinted
	 * icon and sets true; from true it shows the plain white icon and sets false.
	 */
	private void toggle24hIcon(Context context, ImageButton btn) {
		Drawable btnIcon = context.getResources().getDrawable(R.drawable.ic_hacer_salud_farmacias_24h_white);
		
		// set color if icon should be active
		if (!show24hOnly)
			btnIcon = tintDrawable(context, btnIcon);
		
		// toggle boolean
		show24hOnly = !show24hOnly;
		
		btn.setImageDrawable(btnIcon);
		
	}

	/**
	 * The list button walks healthCenters, so onCreate and the receiver call this only after that
	 * array is set.
	 */
	private void setupButtons() {

		// setup buttons
		ImageButton listadoBtn = (ImageButton) this.findViewById(R.id.show_list);
		final ImageButton btn24h = (ImageButton) this.findViewById(R.id.veinticuatro);

		Drawable btn24hIcon = getResources().getDrawable(
				R.drawable.ic_hacer_salud_farmacias_24h_white);
		// Starts tinted while show24hOnly is false, so the first tap keeps the tint and turns the
		// filter on.
		btn24h.setImageDrawable(tintDrawable(this, btn24hIcon));

		listadoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// hide non-centro-de-salud items
				for (int i = 0; i < healthCenters.length(); i++) {
					try {
						healthCenters.getJSONObject(i).put("visible",
								healthCenters.getJSONObject(i).getString("capa").equals("centro-de-salud"));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}

				// The marked array goes to BuscarActivity as a JSON string in a static field
				// rather than an extra, with all layers requested and filtering by type switched
				// on.
				BuscarActivity.cachedResults = healthCenters.toString();
				Intent intent = new Intent(getApplicationContext(),
						BuscarActivity.class);
				intent.putExtra("capa", "todas");
				intent.putExtra("filtro-por-tipo", true);
				startActivity(intent);
			}
		});

		btn24h.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The toggle runs first, so the results screen gets the new state; each tap opens
				// that screen again.
				toggle24hIcon(getApplicationContext(), btn24h);

				ListadoCentrosSaludActivity.specialties = CentrosSaludActivity.specialties;
				ListadoCentrosSaludActivity.centers = CentrosSaludActivity.healthCenters;
				ListadoCentrosSaludActivity.selectedType = "";
				ListadoCentrosSaludActivity.selectedSpecialty = selectedSpecialty;
				ListadoCentrosSaludActivity.open24Hours = show24hOnly;

				Intent intent = new Intent(getApplicationContext(), ListadoCentrosSaludActivity.class);
				startActivity(intent);

			}
		});

	}

	private void setupActionBar() {
		Drawable colorDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		colorDrawable.setAlpha(255);

		getActionBar().setBackgroundDrawable(colorDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
	}

	/**
	 * Builds the card for one center type; a click opens the results screen filtered by this slug
	 * plus the current specialty and 24-hour state.
	 */
	private Card createSpecialtyCard(String text,  final String slug, int icon) {
		Card card = new ServiceCard(this, text, "");

		CardThumbnail cardHeader = new CardThumbnail(this);
		cardHeader.setDrawableResource(icon);
		card.addCardThumbnail(cardHeader);

        card.setOnClickListener(new Card.OnCardClickListener() {
                   @Override
                   public void onClick(Card card, View view) {
                   	ListadoCentrosSaludActivity.specialties = CentrosSaludActivity.specialties;
            		ListadoCentrosSaludActivity.centers = CentrosSaludActivity.healthCenters;
            		ListadoCentrosSaludActivity.selectedType = slug;
            		selectedSpecialty = selectedSpecialty.replace("Especialidad", "");
            		ListadoCentrosSaludActivity.selectedSpecialty = selectedSpecialty;
            		ListadoCentrosSaludActivity.open24Hours = show24hOnly;

					Intent intent = new Intent(getApplicationContext(), ListadoCentrosSaludActivity.class);
					startActivity(intent);
                   }
               });
		return card;

	}
	
	private void loadSpecialties() {

		// The placeholder is always the first spinner item and maps to an empty label. The list
		// is built anew on each call, from the saved data and again from the answer.
		spinnerItems.clear();
		spinnerItems.add("Especialidad");
		specialtyLabels.put("Especialidad", "");
		
		try {

			// Each specialty string is both the spinner entry and its label; an exception ends the
			// loop and skips setupSpecialtySpinner.
			for (int i = 0; i < specialties.length(); i++) {
				spinnerItems.add(specialties.getString(i));
				specialtyLabels.put(specialties.getString(i), specialties.getString(i));
			}

			setupSpecialtySpinner();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds one card per center type; the adapter wraps the same list that the loop below fills.
	 */
	private void loadCenterTypeCards() {

		ArrayList<Card> cards = new ArrayList<Card>();
		CardArrayAdapter cardsAdapter = new CardArrayAdapter(getApplicationContext(), cards);

		final CardListView listView = (CardListView) this.findViewById(R.id.centrosCards);
		// Without this view the cards are still built but never shown.
		if (listView != null) {
			listView.setAdapter(cardsAdapter);
		}
		
		for (int i = 0; i < centerTypes.length(); i++) {
			try {
				JSONObject jsonobject = centerTypes.getJSONObject(i);
				String slug = jsonobject.getString("slug");
				
				// A slug not matched below keeps this default, the same icon as
				// "centros-de-atencion-especializada".
				int icon = R.drawable.ic_hacer_salud_centros_especializados;
				
				if (slug.equals("centros-de-atencion-especializada")) {
					icon = R.drawable.ic_hacer_salud_centros_especializados;
				} else if (slug.equals("centros-de-atencion-primaria")) {
					icon = R.drawable.ic_hacer_salud_centros_primarios;
				} else if (slug.equals("hospitales")) {
					icon = R.drawable.ic_hacer_salud_hospitales;
				} else if (slug.equals("salud-mental-y-adicciones")) {
					icon = R.drawable.ic_hacer_salud_salud_mental;
				}
				
				cards.add(createSpecialtyCard(jsonobject.getString("title"), slug, icon));
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Registering here sets receiverRegistered, so the onResume that follows does not register
		// again.
		registerCentersReceiver();
		setupActionBar();

		setContentView(R.layout.activity_centros_salud);

		// Data from an earlier instance is drawn at once; otherwise the spinner and cards wait for
		// the receiver.
		if (specialties != null)
			loadSpecialties();

		if (centerTypes != null)
			loadCenterTypeCards();
		
		NetworkHelper.isNetworkAvailable(getApplicationContext());

		if (CentrosSaludActivity.healthCenters == null) {
			try {
				// Reads the map points and parses them as an array; if parsing fails, setupButtons
				// does not run and the buttons get no listeners until a "centros-de-salud"
				// broadcast arrives.
				healthCenters = new JSONArray(MunicipalApi.getMapPoints(getApplicationContext()));
				setupButtons();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else {
			setupButtons();
		}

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
		// After onPause the flag is false, so the receiver is not unregistered a second time here.
		if (receiverRegistered)
			CentrosSaludActivity.this.unregisterReceiver(centersReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = null;

		// Each handled item sets an intent that is started below; other ids go to the superclass.
		switch (item.getItemId()) {

		case R.id.action_search:
            intent = new Intent(getApplicationContext(), BuscarActivity.class);
            intent.putExtra("capa", "todas");
            break;

		case R.id.action_hacer:
            intent = new Intent(getApplicationContext(), HacerActivity.class);
            break;

        case R.id.action_salud:
            intent = new Intent(getApplicationContext(), SaludActivity.class);
            break;

		case R.id.action_volver_home:
            intent = new Intent(getApplicationContext(), MainActivity.class);
            break;

        default:
            return super.onOptionsItemSelected(item);

		}

        startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // No broadcasts are handled between onPause and the next onResume.
        if (receiverRegistered) {
            CentrosSaludActivity.this.unregisterReceiver(centersReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            registerCentersReceiver();
        }
    }
	
}
