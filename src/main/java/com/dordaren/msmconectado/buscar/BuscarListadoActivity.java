/*
 * Shows search results as a list grouped under section headers, adds posts fetched page by page,
 * and sends taps to detail or search screens. onCreate reads the starting items from the intent or
 * from the static resultados and sorts them by capa plus tipo. With an empty query it draws them
 * at once; otherwise it asks MunicipalApi.searchPosts for page 1. Replies come back as broadcasts
 * to receiver: "busqueda-listado" goes to addResults, which appends to items and rebuilds the list
 * through populateList. The two click actions open detail screens, and the scroll listener
 * requests further pages while the user scrolls down.
 */
package com.dordaren.msmconectado.buscar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.ResultsAdapter;
import com.dordaren.msmconectado.api2.JsonArraySorter;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.conectar.ConectarActivity;
import com.dordaren.msmconectado.conectar.NoticiaActivity;
import com.dordaren.msmconectado.descubrir.DescubrirActivity;
import com.dordaren.msmconectado.descubrir.SingleLugarActivity;
import com.dordaren.msmconectado.hacer.HacerActivity;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscarListadoActivity extends Activity {

    private ListView        resultsList;

    /**
     * Static input, read by onCreate when the intent has no "resultados". It must be set before this
     * activity starts, because onCreate then calls toString on it without a null check.
     */
    public static ArrayList<JSONObject> resultados;

    /**
     * Working array that populateList renders and addResults appends to. It stays null until
     * onCreate parses the intent data, and populateList writes visible flags into it in place.
     */
    private JSONArray items = null;
    /**
     * Holds the array parsed in onCreate, taken before sorting replaces items. dispatchKeyEvent
     * filters this array by title and hands it to a new instance of this activity.
     */
    private JSONArray allItems = null;

    /**
     * Search text, replaced in onCreate by the "busqueda" extra. An empty value means no remote
     * search is started and the intent items are drawn directly.
     */
    private String query = "";

    /**
     * Next page to request. It starts at 1 and goes up after each searchPosts call, so it is 2
     * once onCreate has sent the first request.
     */
    private int currentPage = 1;
    private int pageSize = 20;
    /**
     * Page count taken from the first search reply. While it is 0 the scroll listener sends no
     * requests, because currentPage (at least 1) exceeds it.
     */
    private int totalPages = 0;
    /**
     * With pageSize 20 the first fetch fires once row 18 is the first visible row, two rows before
     * a page's end. Each trigger then moves the threshold by 20, to 38, 58 and so on; header rows
     * count toward these positions.
     */
    private int scrollThreshold = pageSize - 2;

    /**
     * Each payload arrives as a JSON string stored in an extra named the same as the action. The
     * three checks are separate ifs, but only the branch whose action matches runs.
     */
    private BroadcastReceiver receiver =   new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("busqueda-listado"))
            {
                try
                {
                    // Only the first reply sets the page count; later replies keep it. Each reply
                    // string is parsed twice, once here and once for its posts.
                    if (totalPages == 0)
                    {
                        totalPages  = new JSONObject(intent.getExtras().getString("busqueda-listado")).getInt("pages");
                    }
                    addResults(new JSONObject(intent.getExtras().getString("busqueda-listado")).getJSONArray("posts"));
                } catch (JSONException e)
                {

                    e.printStackTrace();
                }

            }

            if (intent.getAction().equals("click-lugar-cultura"))
            {
                try
                {
                    // Only the first post in the reply is used. A reply with no posts throws
                    // JSONException here, so no screen opens.
                    JSONObject lugar = new JSONObject(intent.getExtras().getString("click-lugar-cultura")).getJSONArray("posts").getJSONObject(0);
                    Intent intentLugar = new Intent(getApplicationContext(), SingleLugarActivity.class);

                    intentLugar.putExtra("lugar", lugar.toString());

                    // If the place has no id, the JSON has already been attached but the activity
                    // is not started.
                    try
                    {
                        intentLugar.putExtra("id_lugar", lugar.getString("id"));
                        startActivity(intentLugar);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }

            if (intent.getAction().equals("click-noticia"))
            {
                try
                {
                    // As with places, only the first post of the reply is opened, and an empty
                    // posts array ends in the catch.
                    openNoticia(new JSONObject(intent.getExtras().getString("click-noticia")).getJSONArray("posts").getJSONObject(0));
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The threshold test needs firstVisibleItem to reach it, so a fling past it still triggers,
     * and each threshold value triggers at most once. The threshold moves on by pageSize even when
     * no page is left to fetch.
     */
    private void setupScrollListener()
    {
        resultsList = (ListView) findViewById(R.id.resultados);
        resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {
                    // load the next page once the list scrolls to the threshold
                    if(firstVisibleItem>=scrollThreshold)
                    {
                        scrollThreshold = scrollThreshold + pageSize;

                        // Example: with totalPages 3 and currentPage 2 after onCreate, the first
                        // two threshold hits request pages 2 and 3. currentPage then becomes 4, so
                        // later hits only move the threshold forward.
                        if (currentPage <= totalPages)
                        {
                            // The dialog closes after 2.7 seconds whether or not the reply has
                            // arrived.
                            showProgressDialog("Buscando contenido ... ", 2700);
                            MunicipalApi.searchPosts(getApplicationContext(), query, pageSize, currentPage);
                            currentPage = currentPage + 1;
                        }
                    }
            }
        });
    }

    private void populateList()
    {
        // Looks up resultsList again and replaces the scroll listener on every rebuild.
        // scrollThreshold and currentPage are fields, so paging progress carries over.
        setupScrollListener();

        // Collects the ids added during this pass. A later object with the same id is skipped, so
        // the first one in items order is the one shown.
        ArrayList<String> listedIds = new ArrayList();
        ResultsAdapter adapter = new ResultsAdapter(this);
        // Holds the layer of the previous row, and a header is added whenever capa changes. The
        // list therefore relies on items being grouped by capa. For example, layers cultura,
        // cultura, prensa give two headers, but cultura, prensa, cultura give three. Rows that
        // addResults appends after the sorted ones are not regrouped.
        String capaPasada = "";

        for (int i = 0; i < items.length(); i++) {
            try {

                    if (!items.getJSONObject(i).has("id"))
                    {
                        // ALLOW
                    }else
                    {
                        if (listedIds.contains(items.getJSONObject(i).getString("id")))
                        {
                            // already listed
                            continue;
                        }
                    }

                    // Rows whose visible is false, or that carry an address, are marked false on
                    // items itself. The mark therefore persists into later rebuilds and into the
                    // array the list button passes on. A row with no visible key throws and is
                    // left out.
                    if (!items.getJSONObject(i).getBoolean("visible") || items.getJSONObject(i).has("address")) {
                        items.getJSONObject(i).put("visible", false);
                        continue;
                    }
                    listedIds.add(items.getJSONObject(i).getString("id"));

                    // tipo takes precedence over capa: any tipo containing wifi, then tren,
                    // charter or micro-municipal, picks the row kind first. Only other tipos are
                    // placed by capa, with addItem as the fallback. Route rows also need horarios
                    // and tarifas strings, and schedule rows need horarios; if one is missing the
                    // row goes to the catch.
                    String tipo =  items.getJSONObject(i).getString("tipo");
                    String capa = items.getJSONObject(i).getString("capa");


                    if (!capa.equals(capaPasada))
                    {
                        capaPasada  =   capa;
                        adapter.addHeader(capaPasada);
                    }


                    if (tipo.contains("wifi")) {
                        adapter.addPlainItem(items.getJSONObject(i));
                    }
                    else if (tipo.equals ("tren")){
                        adapter.addRoute(items.getJSONObject(i), items.getJSONObject(i).getString("horarios"), items.getJSONObject(i).getString("tarifas"));
                    }
                    else if (tipo.equals ("charter") || tipo.equals("micro-municipal")) {
                        adapter.addSchedule(items.getJSONObject(i), items.getJSONObject(i).getString("horarios"));
                    }
                    else
                    {
                        if (capa.equals("transporte"))
                        {
                            adapter.addTransport(items.getJSONObject(i));
                        }
                        else if (capa.equals("cultura"))
                        {
                            adapter.addCulture(items.getJSONObject(i));
                        }
                        else if (capa.equals("puntosverdes"))
                        {
                            adapter.addGreenPoint(items.getJSONObject(i));
                        }
                        else if (capa.equals("entretenimiento"))
                        {
                            adapter.addPlace(items.getJSONObject(i));
                        }
                        else
                        {
                            adapter.addItem(items.getJSONObject(i));
                        }
                    }


            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // After onCreate's request currentPage is 2, so the first reply renders from the top. From
        // the page 2 reply on (currentPage 3) the scroll position is saved before the adapter swap
        // and restored after it, so the user stays where they were.
        if (currentPage>2)
        {
            Parcelable state = resultsList.onSaveInstanceState();
            resultsList.setAdapter(adapter);
            resultsList.onRestoreInstanceState(state);
        }else
        {
            this.resultsList.setAdapter(adapter);
        }


        // The tapped row is read back through its string form and parsed again. Any row whose
        // toString is not JSON is dropped in the catch and nothing happens.
        this.resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    JSONObject selected = new JSONObject(resultsList.getItemAtPosition(position).toString());

                    handleItemClick(selected);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Starts BuscarActivity with capa "todas" and the item id. openSearchByTipo below does the
     * same and also sends the tipo.
     */
    private void openSearchById(String id) {
        Intent intentBuscar = new Intent(getApplicationContext(), BuscarActivity.class);
        intentBuscar.putExtra("capa", "todas");
        intentBuscar.putExtra("id", id);
        startActivity(intentBuscar);
    }

    private void openSearchByTipo(String id, String tipo) {
        Intent intentBuscar = new Intent(getApplicationContext(), BuscarActivity.class);
        intentBuscar.putExtra("capa", "todas");
        intentBuscar.putExtra("tipo", tipo);
        intentBuscar.putExtra("id", id);
        startActivity(intentBuscar);
    }


    /**
     * Copies a post's fields into extras for NoticiaActivity. An empty image URL is replaced with
     * a fixed text, and both categoria and slug carry the post type. Any missing field throws
     * before startActivity, so nothing opens.
     */
    private void openNoticia(JSONObject noticiaObject) {
        Bundle bundle = new Bundle();
        try {
            String imagen = getImageUrl(noticiaObject);

            if (imagen.equals("")){
                imagen = "no tiene imagen";
            }

            bundle.putString("imagen", imagen);
            bundle.putInt("id", noticiaObject.getInt("id"));
            bundle.putString("content", noticiaObject.getString("content"));
            bundle.putString("excerpt", noticiaObject.getString("excerpt"));
            bundle.putString("categoria", noticiaObject.getString("type"));
            bundle.putString("slug", noticiaObject.getString("type"));
            bundle.putString("titulo", noticiaObject.getString("title"));

            Intent intentNoticia = new Intent(getApplicationContext(), NoticiaActivity.class);
            intentNoticia.putExtras(bundle);
            startActivity(intentNoticia);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void registerBroadcastActions()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("busqueda-listado");
        intentFilter.addAction("click-lugar-cultura");
        intentFilter.addAction("click-noticia");
        // From API 33 on, the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it. Older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Shows an indeterminate dialog that the user cannot cancel. A background thread closes it
     * after time milliseconds, so how long it shows is set by the caller and not by when the data
     * arrives.
     */
    private void showProgressDialog (String text, final long time)
    {
        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "Esper\u00e1 ...", text, true);
        ringProgressDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ringProgressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Builds the image URL for one news post. For the listed news types it reads the first
     * attachment: if that attachment's images value is an array, it uses the attachment's own url.
     * If it is an object, it tests the size keys in the order thumbnail, medium, large, full.
     * Inspectors use custom_fields.foto_thumb. faq, guia-tramite, unknown types and any
     * JSONException leave the result empty.
     */
    private String getImageUrl (JSONObject item)
    {
        String image    =   "";

        try
        {

            if
            (
                item.getString("type").equals("cultura")||
                item.getString("type").equals("deporte")||
                item.getString("type").equals("desarrollo-social")||
                item.getString("type").equals("gestion-publica")||
                item.getString("type").equals("obras")||
                item.getString("type").equals("prensa")||
                item.getString("type").equals("salud")||
                item.getString("type").equals("secretaria-gobierno")||
                item.getString("type").equals("seguridad")||
                item.getString("type").equals("sm-consciente")
            )
            {
                    // A post with no attachments keeps the empty string.
                    if (item.getJSONArray("attachments").length()==0)
                    {

                    } else
                    {
                        // BUG EN ALGUNAS IMAGENES SE ENVIA UN ARRAY

                        if (item.getJSONArray("attachments").getJSONObject(0).get("images").getClass().getName().equals("org.json.JSONArray"))
                        {
                            image = item.getJSONArray("attachments").getJSONObject(0).getString("url");
                        } else if (item.getJSONArray("attachments").getJSONObject(0).get("images").getClass().getName().equals("org.json.JSONObject")) {

                            if (item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").has("thumbnail"))
                            {
                                image = item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").getJSONObject("full").getString("url");
                            }
                            else if (item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").has("medium"))
                            {
                                image = item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").getJSONObject("large").getString("url");
                            }
                            else if (item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").has("large"))
                            {
                                image = item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").getJSONObject("medium").getString("url");
                            }
                            else if (item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").has("full"))
                            {
                                image = item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").getJSONObject("thumbnail").getString("url");
                            }

                        }
                    }
            }
            else
            if (item.getString("type").equals("inspector"))
            {
                image = item.getJSONObject("custom_fields").getString("foto_thumb");
            }
            else
            if (item.getString("type").equals("faq"))
            {
            }
            else
            if (item.getString("type").equals("guia-tramite"))
            {
            }
        }catch (JSONException e){e.printStackTrace();}

        // Rewrites the numeric host in the URL to the host name. This runs on every result,
        // including an empty one, which stays empty.
        image  = image.replace("203.0.113.11", "municipio.example");

        return image;
    }

    /**
     * Uses the same type and attachment rules as getImageUrl, and reads the first size present
     * among thumbnail, medium, large and full. addResults calls it to fill each row's thumb.
     */
    private String getThumbnailUrl (JSONObject item) {
        String image = "";

        try {

            if (item.getString("type").equals("cultura") ||
                    item.getString("type").equals("deporte") ||
                    item.getString("type").equals("desarrollo-social") ||
                    item.getString("type").equals("gestion-publica") ||
                    item.getString("type").equals("obras") ||
                    item.getString("type").equals("prensa") ||
                    item.getString("type").equals("salud") ||
                    item.getString("type").equals("secretaria-gobierno") ||
                    item.getString("type").equals("seguridad") ||
                    item.getString("type").equals("sm-consciente")) {
                if (item.getJSONArray("attachments").length() == 0) {

                } else {
                    // BUG EN ALGUNAS IMAGENES SE ENVIA UN ARRAY

                    if (item.getJSONArray("attachments").getJSONObject(0).get("images").getClass().getName().equals("org.json.JSONArray")) {
                        image = item.getJSONArray("attachments").getJSONObject(0).getString("url");
                    } else if (item.getJSONArray("attachments").getJSONObject(0).get("images").getClass().getName().equals("org.json.JSONObject")) {

                        if (item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").has("thumbnail")) {
                            image = item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").getJSONObject("thumbnail").getString("url");
                        } else if (item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").has("medium")) {
                            image = item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").getJSONObject("medium").getString("url");
                        } else if (item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").has("large")) {
                            image = item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").getJSONObject("large").getString("url");
                        } else if (item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").has("full")) {
                            image = item.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").getJSONObject("full").getString("url");
                        }

                    }
                }
            } else if (item.getString("type").equals("inspector")) {
                image = item.getJSONObject("custom_fields").getString("foto_thumb");
            } else if (item.getString("type").equals("faq")) {
            } else if (item.getString("type").equals("guia-tramite")) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        image  = image.replace("203.0.113.11", "municipio.example");

        return image;
    }

    /**
     * Picks the action by capa and tipo in this order. A cultura-layer row whose tipo is not
     * cultura loads the place, which opens through the click-lugar-cultura broadcast. puntosverdes
     * rows, transporte rows other than micro-municipal, charter and tren, and wifi rows open
     * BuscarActivity by id. micro-municipal opens it by id and tipo, and the news tipos load the
     * post for click-noticia. Rows without capa, and transporte tren or charter rows, do nothing.
     */
    private void handleItemClick (JSONObject selected)  {

        try {
            String tipo = selected.getString("tipo");

            if (selected.has("capa")){

                // Search results built by addResults have capa equal to tipo. A cultura post
                // therefore skips this branch and is opened as news further down.
                if (selected.getString("capa").equals("cultura") && !tipo.equals("cultura")) {
                    // This dialog and the news dialog below stay up for 7.5 seconds, longer than
                    // the page-fetch dialog.
                    showProgressDialog("Obteniendo informaci\u00f3n de  " + selected.getString("title"), 7500);

                    MunicipalApi.loadPosts(getApplicationContext(), "click-lugar-cultura", selected.getString("id"));
                }
                else
                if (selected.getString("capa").equals("puntosverdes")) {
                    String id = selected.getString("id");
                    openSearchById(id);
                }
                else
                if (selected.getString("capa").equals("transporte") && (!selected.getString("tipo").equals("micro-municipal") && (!selected.getString("tipo").equals("charter") && (!selected.getString("tipo").equals("tren"))))) {
                    String id = selected.getString("id");
                    openSearchById(id);
                }
                else
                if (selected.getString("capa").equals("transporte") && (selected.getString("tipo").equals("micro-municipal"))) {
                    String id = selected.getString("id");
                    openSearchByTipo(id, selected.getString("tipo"));
                }
                else
                if (selected.getString("tipo").contains("wifi")) {
                    String id = selected.getString("id");
                    openSearchById(id);
                }
                else
                if (tipo.equals("cultura")||
                    tipo.equals("deporte")||
                    tipo.equals("desarrollo-social")||
                    tipo.equals("gestion-publica")||
                    tipo.equals("obras")||
                    tipo.equals("prensa")||
                    tipo.equals("salud")||
                    tipo.equals("secretaria-gobierno")||
                    tipo.equals("seguridad")||
                    tipo.equals("sm-consciente")
                  )
                {
                    showProgressDialog(" Accediendo a la nota ... ", 7500);

                    MunicipalApi.loadPosts(getApplicationContext(), "click-noticia", selected.getString("id"));
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns posts from one reply into the row shape populateList reads, appends them to items, and
     * rebuilds the whole list. seenIds removes duplicates only within this reply. A post already
     * in items from an earlier page is still appended, and populateList then drops the later copy.
     */
    private void addResults (JSONArray passedData)
    {
        ArrayList<String> seenIds = new ArrayList<String>();
        for (int i = 0; i < passedData.length(); i++)
        {
            try {
                JSONObject post = passedData.getJSONObject(i);

                if (seenIds.contains(post.getString("id"))) {
                    continue;
                }

                seenIds.add(post.getString("id"));

                JSONObject item = new JSONObject();

                item.put("title", post.getString("title"));
                item.put("excerpt", post.getString("excerpt"));
                item.put("id", post.getString("id"));

                if (post.getString("type").equals("inspector")) {
                    // An inspector's direc is the first legajo entry. A missing custom_fields or
                    // an empty legajo throws, and that post is skipped whole.
                    JSONArray legajo = post.getJSONObject("custom_fields").getJSONArray("legajo");
                    item.put("direc", legajo.getString(0));
                } else {
                    item.put("direc", "");
                }

                item.put("textoTipo", "");
                item.put("capa", post.getString("type"));
                // The post type fills both capa and tipo. That puts each type under its own header
                // and lets handleItemClick recognise news types.
                item.put("tipo", post.getString("type"));
                item.put("thumb", getThumbnailUrl(post));

                item.put("visible", true);

                // The row is appended after the rows already loaded and is not sorted in.
                items.put(item);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
        populateList();
    }

    /**
     * Reads the searchBox field, so onCreate must assign it before calling this method.
     */
    private void setupShowListButton ()
    {
        ImageButton showListButton = (ImageButton) findViewById(R.id.show_list);
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // On low and medium density screens the search box gets a fixed width of 170 pixels and
        // both views get a bottom margin of 50.
        if(densityDpi == DisplayMetrics.DENSITY_LOW || densityDpi == DisplayMetrics.DENSITY_MEDIUM)
        {
            RelativeLayout.LayoutParams searchBoxParams = (RelativeLayout.LayoutParams)searchBox.getLayoutParams();
            searchBoxParams.width = 170;
            searchBoxParams.setMargins(20,0,10, 50);
            searchBox.setLayoutParams(searchBoxParams);

            RelativeLayout.LayoutParams listButtonParams = (RelativeLayout.LayoutParams)showListButton.getLayoutParams();
            listButtonParams.setMargins(0,0,0, 50);
            showListButton.setLayoutParams(listButtonParams);

        }

        showListButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String busqueda = searchBox.getText().toString().toLowerCase().trim();

                // With an empty box the button just closes this screen.
                if (busqueda.equals(""))
                {
                    finish();
                }
                else
                {
                    Intent intentBuscar = new Intent(getApplicationContext(), BuscarActivity.class);
                    intentBuscar.putExtra("busqueda", searchBox.getText().toString().toLowerCase().trim());
                    intentBuscar.putExtra("capa", "todas");

                    // Passes items including the visible flags populateList wrote, so
                    // BuscarActivity gets the same rows hidden.
                    intentBuscar.putExtra("resultados", items.toString());
                    startActivity(intentBuscar);
                }


            }
        });
    }

    private void setupActionBar()
    {
            // Alpha 255 makes the header drawable fully opaque. onCreate calls this before
            // setContentView.
            Drawable mActionBarBackgroundDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
            mActionBarBackgroundDrawable.setAlpha(255);
            getActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);

            getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_launcher));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Runs only on the release of Enter. It hides the keyboard and sets visible on each
        // allItems entry whose lowercased, trimmed title contains the typed text. It then starts a
        // new instance of this activity with that text and array, leaving the current one on the
        // back stack. For example, "plaza" keeps "Plaza Central" and hides "Museo". An empty box
        // matches every title, since contains("") is true.
        if (event.getKeyCode()==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_UP)
        {
            // Looks up the view locally instead of using the searchBox field.
            EditText searchBox = (EditText) findViewById(R.id.search_box);

            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

            for (int i = 0; i < allItems.length(); i++)
            {
                try
                {
                    boolean visible = allItems.getJSONObject(i).getString("title").toLowerCase().trim().contains(searchBox.getText().toString().toLowerCase().trim());
                    allItems.getJSONObject(i).put("visible", visible);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // The new instance receives a non-empty query, so its onCreate starts a fresh remote
            // search for page 1.
            Intent intentScreen = new Intent(getApplicationContext(), BuscarListadoActivity.class);
            intentScreen.putExtra("busqueda", searchBox.getText().toString().toLowerCase().trim());
            intentScreen.putExtra("resultados", allItems.toString());
            startActivity(intentScreen);

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    private EditText     searchBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The receiver is registered before any searchPosts call, so the reply to page 1 cannot
        // arrive while nothing is listening.
        showProgressDialog("Buscando contenido ... ", 2500);

        registerBroadcastActions();

        setupActionBar();
        setContentView(R.layout.activity_buscar_listado);

        NetworkHelper.isNetworkAvailable(getApplicationContext());

        searchBox = (EditText) findViewById(R.id.search_box);

        setupShowListButton();
        setupScrollListener();

        Intent intent = getIntent();

        try {
            // An intent extra takes precedence over the static resultados.
            items = new JSONArray(intent.hasExtra("resultados") ? intent.getStringExtra("resultados") : resultados.toString());
            allItems = items;
            query   = intent.getStringExtra("busqueda");
            searchBox.setText(query);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Orders rows by capa followed by tipo, joined into one string and lowercased; a missing
        // key counts as empty. For example, "cultura"+"museo" sorts before
        // "transporte"+"colectivo". This ordering gives populateList its header grouping. allItems
        // keeps the array from before this call.
        items = JsonArraySorter.sort(items, new Comparator()
        {
            @Override
            public int compare(Object lhs, Object rhs)
            {
                JSONObject a = (JSONObject) lhs;
                JSONObject b = (JSONObject) rhs;

                String aLiteral = a.optString("capa", "") + a.optString("tipo", "");
                String bLiteral = b.optString("capa", "") + b.optString("tipo", "");

                return aLiteral.toLowerCase().compareTo(bLiteral.toLowerCase());
            }
        });

        // With a query, nothing is drawn until the page 1 reply reaches addResults, which adds the
        // results after the intent items. Without one, the intent items are drawn right away.
        if (!query.equals(""))
        {
            MunicipalApi.searchPosts(getApplicationContext(), query, pageSize, currentPage);
            currentPage = currentPage + 1;
        }else
        {
            populateList();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_buscar_listado, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver gets no broadcasts after the
        // activity is destroyed.
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each handled menu item sets intentNew and starts it after the switch. BuscarActivity
        // also gets capa "todas", and unknown items go to the superclass without starting
        // anything.
        Intent intentNew = null;

        switch (item.getItemId())
        {
            case R.id.action_conectar:
            {
                intentNew = new Intent(getApplicationContext(), ConectarActivity.class);
                break;
            }

            case R.id.action_descubrir:
            {
                intentNew = new Intent(getApplicationContext(), DescubrirActivity.class);
                break;
            }

            case R.id.action_hacer:
            {
                intentNew = new Intent(getApplicationContext(), HacerActivity.class);
                break;
            }

            case R.id.action_search:
            {
                intentNew = new Intent(getApplicationContext(), BuscarActivity.class);
                intentNew.putExtra("capa", "todas");
                break;
            }

            case R.id.action_volver_home:
            {
                intentNew = new Intent(getApplicationContext(), MainActivity.class);
                break;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }

        }//end switch

        startActivity(intentNew);

        return true;
    }//end onOptionsItemSelected
}//end class
