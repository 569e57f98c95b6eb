/*
 * Shows a list of courses as cards, with month and topic dropdowns and a text box for filtering
 * them. onCreate shows a progress dialog, starts the MunicipalApi requests for the course list and
 * the dropdown contents, and registers a receiver. The results come back as broadcasts whose extra
 * is keyed by the action name. The receiver dismisses the dialog and then either rebuilds the
 * cards through loadPosts and createCard or fills both spinners through fillList and
 * createSpinner. The search button turns the spinner positions into mesElegido and temaElegido and
 * asks for a filtered list, which arrives through the same broadcast path; tapping a card opens
 * CursoActivity with that course's JSON.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.conectar.ConectarActivity;
import com.dordaren.msmconectado.conectar.NewsCard;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CursosActivity extends Activity {

    /**
     * Shared by onCreate, the search button and the receiver: it is shown before each request and
     * dismissed by the receiver on any broadcast it handles.
     */
    private ProgressDialog progressDialog;
    private Spinner temaSpinner, mesSpinner;
    private EditText searchText;
    private ArrayList<Card> cards;
    private Drawable headerDrawable;
    private List<String> temaNames, mesNames;
    /**
     * Filter values sent with a search; an empty string means no filter on that field.
     */
    String mesElegido = "", temaElegido = "";
    /**
     * Map a zero-based entry index in the combos JSON to its term_id or month number; spinner
     * positions are one higher because of the placeholder at position 0.
     */
    HashMap<Integer, String> temaIds, mesNumbers;

    /**
     * Passes the whole course object as a JSON string extra under "curso", so CursoActivity gets
     * every field without another request.
     */
    private void openCurso(JSONObject course) {
        Intent i = new Intent(getApplicationContext(), CursoActivity.class);
        i.putExtra("curso", course.toString());
        startActivity(i);
    }

    /**
     * Set by registerActions and read by onDestroy.
     */
    private boolean receiverRegistered = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            progressDialog.dismiss();
            // The payload is stored in the extras under the same key as the action name.
            if (arg1.getAction().equals("categorias-posts-cursos-y-talleres")) {
                loadPosts(arg1.getExtras().getString("categorias-posts-cursos-y-talleres"));
                hideKeyboard(searchText);
            } else if (arg1.getAction().equals("cursos-combos")) {
                JSONArray temas;
                try {
                    // The months below are parsed again from the same cursos-combos payload, so
                    // both arrays come from one response.
                    temas = (new JSONObject(arg1.getExtras().getString("cursos-combos"))).getJSONArray("temas");
                    String[] ts = new String[temas.length()];
                    temaIds = new HashMap<Integer, String>();
                    for (int i = 0; i < temas.length(); i++) {
                        temaIds.put(i, temas.getJSONObject(i).getString("term_id"));
                        ts[i] = temas.getJSONObject(i).getString("name");
                    }
                    // With keys null, fillList clears temaNames first, so a second combos
                    // broadcast replaces the labels instead of appending to them.
                    fillList(temas, temaNames, null, "name", "term_id");
                    // createSpinner inserts the placeholder at index 0 of temaNames, which moves
                    // every topic down one position. For temas [{term_id 7, name Arte}], temaNames
                    // becomes [Seleccione un tema, Arte], and picking position 1 maps back to
                    // temaIds.get(0), which is 7.
                    temaSpinner = createSpinner("tema", temaNames, "Seleccione un tema");
                    temaSpinner.setClickable(true);
                    temaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Log.e("se eligió", "tema " + temaIds.get(position));
                            temaElegido = temaIds.get(position - 1);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> view) {

                        }
                    });
                    // Starts with no topic filter; the search button recomputes it from the
                    // spinner position in any case.
                    temaElegido = "";

                    JSONArray meses = (new JSONObject(arg1.getExtras().getString("cursos-combos"))).getJSONArray("meses");
                    String[] ms = new String[meses.length()];
                    mesNumbers = new HashMap<Integer, String>();
                    for (int i = 0; i < meses.length(); i++) {
                        mesNumbers.put(i, meses.getJSONObject(i).getString("number"));
                        ms[i] = meses.getJSONObject(i).getString("mes");
                    }
                    fillList(meses, mesNames, null, "mes", "number");
                    mesSpinner = createSpinner("mes", mesNames, "Seleccione un mes");
                    mesSpinner.setClickable(true);
                    mesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Log.e("se eligió", "mes " + mesNumbers.get(position));
                            mesElegido = mesNumbers.get(position - 1);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> view) {

                        }
                    });
                    mesElegido = "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Finds the spinner by its resource id name (for "tema", the id named tema) and binds items to
     * it through an ArrayAdapter that uses the black-text layout for both the closed view and the
     * dropdown. It changes the caller's list by inserting emptyString at index 0, which is why
     * every selected position must be reduced by one before it is used as a map index.
     */
    private Spinner createSpinner(String name, List items, String emptyString) {
        items.add(0, emptyString);
        Spinner spinner = (Spinner) findViewById(getResources().getIdentifier(name, "id", CursosActivity.this.getPackageName()));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_blacktext, items);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item_blacktext);
        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);
        return spinner;
    }

    /**
     * A single receiver handles both the course list and the combos broadcasts.
     */
    private void registerActions() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("categorias-posts-cursos-y-talleres");
        filter.addAction("cursos-combos");
        registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    /**
     * Copies the labelProperty of every object in array into target. With a keys map it appends
     * and also maps each label to its keyProperty value, so a repeated label keeps the last key;
     * without one it clears target first. A malformed entry stops the loop and leaves target with
     * only the entries read so far.
     */
    private void fillList(JSONArray array, List<String> target, Map<String, String> keys, String labelProperty, String
            keyProperty) {
        try {
            if (keys != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = (JSONObject) array.get(i);
                    target.add(item.getString(labelProperty));
                    keys.put(item.getString(labelProperty), item.getString(keyProperty));
                }
            } else {
                target.clear();
                for (int i = 0; i < array.length(); i++) {
                    target.add(((JSONObject) array.get(i)).getString(labelProperty));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the results from a posts response: a fresh card list and adapter replace whatever
     * was shown before, and then each post becomes a card. An empty posts array shows a no-results
     * toast. A malformed response is only logged, which leaves the list empty or partly filled.
     */
    private void loadPosts(String json) {

        Log.e("cursos", json);

        cards = new ArrayList<Card>();
        CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(getApplicationContext(), cards);
        CardListView cardListView = (CardListView) findViewById(R.id.noticiasCard);
        // If the layout has no list view, the cards are still built but never shown.
        if (cardListView != null) {
            cardListView.setAdapter(mCardArrayAdapter);
        }
        JSONArray posts;
        try {
            posts = (new JSONObject(json)).getJSONArray("posts");
            if (posts.length() > 0) {
                for (int i = 0; i < posts.length(); i++) {
                    // The Bundle gathers the fields createCard reads; slug is always empty here.
                    Bundle b = new Bundle();
                    JSONObject o = (JSONObject) posts.get(i);
                    b.putString("imagen", o.getString("thumbnail"));
                    b.putInt("id", o.getInt("ID"));
                    b.putString("post_content", o.getString("post_content"));
                    b.putString("post_excerpt", o.getString("post_excerpt"));
                    b.putString("categoria", o.getJSONObject("custom_fields").getString("temas_curso"));
                    b.putString("slug", "");
                    b.putString("post_title", o.getString("post_title"));
                    cards.add(createCard(o.getJSONObject("custom_fields").getString("temas_curso"), b, o));
                }
            } else {
                Toast.makeText(getApplicationContext(), "No se encontraron resultados", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the drawable in headerDrawable so that onBackPressed can reset its alpha.
     */
    private void setupHeader() {
        headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        headerDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_conectar));
    }

    /**
     * Builds a NewsCard whose title is cut to 35 words and whose text is cut to 45 words. The text
     * comes from the excerpt, or from the full content when the trimmed excerpt is blank. The
     * header shows the category with capitalized words, or nothing at all. The thumbnail loads the
     * normalized image URL or falls back to por_defecto. Both the content area and the thumbnail
     * open the course.
     */
    private Card createCard(String categoria, final Bundle b, final JSONObject course) {
        String excerpt = StringUtils.truncateWords(b.getString("post_excerpt"), 45);
        if (excerpt.trim().equals("")) {
            excerpt = StringUtils.truncateWords(b.getString("post_content"), 45);
        }
        Card card = new NewsCard(this, StringUtils.truncateWords(b.getString("post_title"), 35), excerpt);
        CardHeader header = new CardHeader(this);
        if (categoria.trim().equals("")) {
            header.setTitle("");

        } else {
            header.setTitle(StringUtils.capitalizeWords(categoria));
        }
        card.addCardHeader(header);
        CardThumbnail mainHeader = new CardThumbnail(this);
        if (!b.getString("imagen").trim().equals("")) {
            mainHeader.setUrlResource(MunicipalApi.normalizeUrl(b.getString("imagen")));
        } else {
            mainHeader.setDrawableResource(R.drawable.por_defecto);
        }
        card.addCardThumbnail(mainHeader);
        card.addPartialOnClickListener(Card.CLICK_LISTENER_CONTENT_VIEW, new Card.OnCardClickListener() {

            @Override
            public void onClick(Card p_card, View p_view) {
                openCurso(course);
            }
        });
        card.addPartialOnClickListener(Card.CLICK_LISTENER_THUMBNAIL_VIEW, new Card.OnCardClickListener() {

            @Override
            public void onClick(Card p_card, View p_view) {
                openCurso(course);
            }
        });
        return card;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Makes the header drawable fully transparent after the back press has been handled.
        headerDrawable.setAlpha(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any request starts, because the receiver fills them.
        temaNames = new ArrayList<String>();
        mesNames = new ArrayList<String>();

        progressDialog = NetworkHelper.createProgressDialog(progressDialog,
                getTitle().toString(), "Aguarde por favor ...", this);

        progressDialog.show();

        // Both requests answer by broadcast, and the receiver dismisses the dialog on the first
        // broadcast it gets.
        MunicipalApi.loadCourses(getApplicationContext(), progressDialog);
        MunicipalApi.loadCourseCombos(getApplicationContext());

        // Registering before setContentView is enough because receiver callbacks run on the main
        // thread, after onCreate has returned.
        registerActions();
        setContentView(R.layout.activity_cursos);

        NetworkHelper.isNetworkAvailable(getApplicationContext());
        Button buscarCursos = (Button) findViewById(R.id.buscarCursos);
        searchText = (EditText) findViewById(R.id.busqueda_s);
        buscarCursos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progressDialog.show();

                Log.e("mes p", String.valueOf(mesSpinner.getSelectedItemPosition()));
                Log.e("tema p", String.valueOf(temaSpinner.getSelectedItemPosition()));

                // Position 0 is the placeholder and means no filter; any other position is reduced
                // by one to reach the map index, so position 3 reads mesNumbers.get(2).
                mesElegido = mesSpinner.getSelectedItemPosition() > 0 ? mesNumbers.get(mesSpinner.getSelectedItemPosition() -
                        1) : "";
                temaElegido = temaSpinner.getSelectedItemPosition() > 0 ? temaIds.get(temaSpinner.getSelectedItemPosition() -
                        1) : "";
                Log.e("mes_elegido", mesElegido);
                Log.e("tema_elegido", temaElegido);

                MunicipalApi.loadCoursesFiltered(getApplicationContext(), mesElegido, temaElegido, searchText.getText()
                        .toString(), progressDialog);
                hideKeyboard(searchText);

            }
        });

        setupHeader();

        hideKeyboard(searchText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.conectar_inn, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        if (receiverRegistered) {
            super.onDestroy();
        }
    }

    /**
     * The search entry opens BuscarActivity with capa set to todas; unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent i;
        switch (id) {
            case R.id.action_conectar:
                i = new Intent(getApplicationContext(), ConectarActivity.class);
                break;
            case R.id.action_search:
                i = new Intent(getApplicationContext(), BuscarActivity.class);
                i.putExtra("capa", "todas");
                break;
            case R.id.action_volver_home:
                i = new Intent(getApplicationContext(), MainActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(i);
        return true;
    }

    /**
     * Hides the soft keyboard attached to the window of the given field; called after each list
     * load and each search.
     */
    protected void hideKeyboard(EditText p_et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(p_et.getWindowToken(), 0);
    }
}
