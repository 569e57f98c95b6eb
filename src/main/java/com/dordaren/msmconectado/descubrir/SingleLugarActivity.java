/*
 * Shows one place that arrives as JSON in the lugar intent extra: onCreate parses it into
 * lugarJson, then fills the header image, logo, title, HTML content, an image gallery padded with
 * icon slots and the contact fields, reading element 0 of each custom_fields array. Upcoming
 * events arrive later by broadcast: onCreate registers eventsReceiver for the action
 * proximos-eventos- plus the place id before asking MunicipalApi to load them, and the receiver
 * parses them into upcomingEvents and calls showUpcomingEvents. Buttons and menu items start other
 * activities with lugarId or lugarJson, and onDestroy unregisters the receiver.
 */
package com.dordaren.msmconectado.descubrir;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MonthFormatter;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.PhoneDialer;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleLugarActivity extends Activity {
    /**
     * Set from the id_lugar extra in onCreate; it forms the broadcast action and extra key for
     * events and is sent to BuscarActivity by the map button.
     */
    private String 							lugarId 			= null;
    /**
     * The id_icono_lugar extra as a string, "0" when the extra is absent; buildGallery compares it
     * with "0" to "4" to pick the placeholder icon, and any other value leaves the placeholder
     * image empty.
     */
    private String 							iconId				= null;
    /**
     * Holds five large icons added in onCreate at indexes 0 to 4; showLogo indexes it with
     * id_icono_lugar, so the list must be filled first and that extra must lie in 0 to 4.
     */
    private ArrayList<Drawable>				iconDrawables		= new ArrayList<Drawable>();
    /**
     * Null until onCreate parses the lugar extra; the view-filling methods and every button
     * listener read from it.
     */
    private JSONObject						lugarJson			= null;
    private JSONObject						upcomingEvents		= null;
    /**
     * Both the action and the extra key are proximos-eventos- followed by lugarId, so only this
     * place's event list is handled; malformed JSON is logged and nothing is shown.
     */
    private BroadcastReceiver				eventsReceiver		= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("proximos-eventos-" + lugarId)) {
                Bundle extras = intent.getExtras();
                try {
                    upcomingEvents = new JSONObject(extras.getString("proximos-eventos-" + lugarId));
                    Log.e("proximosEventos", upcomingEvents.toString());
                    showUpcomingEvents();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Set right after registration so that onDestroy unregisters only a receiver that was actually
     * registered.
     */
    private boolean							receiverRegistered	= false;

    private void showUpcomingEvents() {
        try {
            // Each event i (1-based) fills views named dia_i, mes_i, titulo_i, excerpt_i and
            // evento_i; the layout has them for i up to 3, so at most three events are shown.
            // With count 0, rows evento_1 to evento_3 are hidden instead.
            if(upcomingEvents.getInt("count") > 0) {
                findViewById(R.id.tituloAgenda).setVisibility(View.VISIBLE);
                for(Integer i = 1; i <= Math.min(upcomingEvents.getInt("count"), 3); i++) {
                    // Posts are read at index i - 1, so the posts array needs at least min(count,
                    // 3) entries; a shorter array throws and ends the loop.
                    final JSONObject evento = upcomingEvents.getJSONArray("posts").getJSONObject(i - 1);
                    String fecha = evento.getJSONObject("custom_fields").getString("fecha_inicio_evento");
                    String mes_string = "";
                    // The date is split on the space and then on '-', so part 1 is the month and
                    // part 2 the day; a month of 05 becomes 5 and is passed as 4 because
                    // getMonthAbbreviation takes a zero-based month.
                    String[] datetime = fecha.split(" ");
                    String[] fecha_partes = datetime[0].split("-");
                    Integer mes = Integer.parseInt(fecha_partes[1]);

                    mes_string = MonthFormatter.getMonthAbbreviation(mes - 1);

                    // Views are resolved by name at run time, so for i = 2 this looks up the
                    // identifier named dia_2.
                    TextView dia = (TextView) findViewById(getResources().getIdentifier("dia_" + i, "id", getPackageName()));
                    TextView mesLbl = (TextView) findViewById(getResources().getIdentifier("mes_" + i, "id", getPackageName()));
                    dia.setText(fecha_partes[2]);
                    mesLbl.setText(mes_string);

                    String titulo;
                    String bajada;

                    // If the UTF-8 charset name is rejected, the title falls back to an empty
                    // string; post_content below is handled the same way.
                    try {
                        titulo = new String(evento.getString("post_title").getBytes(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        titulo = "";
                    }

                    try {
                        bajada = new String(evento.getString("post_content").getBytes(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        bajada = "";
                    }
                    TextView tit = (TextView) findViewById(getResources().getIdentifier("titulo_" + i, "id", getPackageName()));
                    // The HTML is turned into plain text before measuring, so a 20-character title
                    // shows its first 15 characters plus " ...", while titles of 15 or fewer show
                    // whole.
                    tit.setText(Html.fromHtml(titulo).toString().length() > 15 ? (Html.fromHtml(titulo).toString().substring(0, 15) + " ...") : Html.fromHtml(titulo).toString());

                    TextView exc = (TextView) findViewById(getResources().getIdentifier("excerpt_" + i, "id", getPackageName()));
                    // Unlike the title, the raw post_content is cut at 50 characters before HTML
                    // conversion, and tags still left in the text are removed by the regex;
                    // content of 50 or fewer characters is converted whole.
                    exc.setText(bajada.length() > 50 ? (Html.fromHtml(bajada.substring(0, 50)).toString().replaceAll("<.*?>", "") + " ...") : Html.fromHtml(bajada).toString().replaceAll("<.*?>", ""));

                    LinearLayout el = (LinearLayout) findViewById(getResources().getIdentifier("evento_" + i, "id", getPackageName()));
                    el.setVisibility(View.VISIBLE);
                    el.setClickable(true);
                    // Each row's listener keeps its own evento and passes it to
                    // SingleEventoActivity as a JSON string in the evento extra.
                    el.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent in = new Intent(getApplicationContext(), SingleEventoActivity.class);
                            in.putExtra("evento", evento.toString());
                            startActivity(in);
                        }
                    });
                }
            } else {
                LinearLayout e1 = (LinearLayout) findViewById(R.id.evento_1);
                LinearLayout e2 = (LinearLayout) findViewById(R.id.evento_2);
                LinearLayout e3 = (LinearLayout) findViewById(R.id.evento_3);

                e1.setVisibility(View.GONE);
                e2.setVisibility(View.GONE);
                e3.setVisibility(View.GONE);

            }
        } catch (JSONException e) {
            // A JSON error stops the loop; rows filled before it stay visible and set up.
            e.printStackTrace();
        }
    }

    /**
     * The first element of galeria is read as the number of gallery images, and image i is taken
     * from element 0 of galeria_i_imagen_gal and shown in a 320 by 220 slot through ImageLoader,
     * which onCreate initialises before calling this.
     */
    private void buildGallery() {
        // Stays 0 when reading galeria throws a JSONException, so the loop below then adds four
        // icon slots.
        Integer galColumns = 0;
        try {
            galColumns = Integer.parseInt(lugarJson.getJSONObject("custom_fields").getJSONArray("galeria").get(0).toString());
            final LinearLayout innerLay = (LinearLayout) findViewById(R.id.innerLay);

            for(int i = 0; i < galColumns; i++) {
                LinearLayout ll = new LinearLayout(getApplicationContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(320,220);
                params.gravity = Gravity.CENTER;
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setId(i);
                ll.setLayoutParams(params);

                // Content
                RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout container = new RelativeLayout(getApplicationContext());
                container.setLayoutParams(lparams);

                String origImageUrl 	= lugarJson.getJSONObject("custom_fields").getJSONArray("galeria_" + i + "_imagen_gal").get(0).toString();
                ImageView iv			= new ImageView(getApplicationContext());
                iv.setScaleType(ScaleType.CENTER);
                container.addView(iv);
                ImageLoader.getInstance().displayImage(origImageUrl, iv);

                ll.addView(container);
                innerLay.addView(ll);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final LinearLayout innerLay = (LinearLayout) findViewById(R.id.innerLay);

        // Fill the slots without a gallery image with the category icon
        for(int i = 3; i >= galColumns; i--) {
            LinearLayout ll = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300,217);
            ll.setBackgroundColor(getResources().getColor(R.color.light_descubrir));
            params.gravity = Gravity.CENTER;
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setId(i + 1);
            ll.setLayoutParams(params);

            // Content
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout container = new RelativeLayout(getApplicationContext());
            container.setLayoutParams(lparams);

            ImageView iv = new ImageView(getApplicationContext());
            iv.setScaleType(ScaleType.FIT_END);
            // The same intent extra selects both the logo in showLogo and this placeholder
            // drawable.
            if(iconId.equals("0")) {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.icono_cultura_teatro));
            } else if(iconId.equals("1")) {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.icono_cultura_centros_culturales));
            } else if(iconId.equals("2")) {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.icono_cultura_biblioteca));
            } else if(iconId.equals("3")) {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.icono_cultura_escuelas));
            } else if(iconId.equals("4")) {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.icono_cultura_salon));
            }

            container.addView(iv);

            ll.addView(container);
            innerLay.addView(ll);
        }
    }

    /**
     * Each field is read in its own try block, so a missing key leaves only that view unchanged
     * while the others are still filled.
     */
    private void fillContactInfo() {
        TextView direccion = (TextView) findViewById(R.id.direccion);
        TextView telefono = (TextView) findViewById(R.id.telefono);
        TextView web = (TextView) findViewById(R.id.web);
        TextView delivery = (TextView) findViewById(R.id.delivery);

        try {
            direccion.setText(lugarJson.getJSONObject("custom_fields").getJSONArray("_VenueAddress").get(0).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            telefono.setText(lugarJson.getJSONObject("custom_fields").getJSONArray("_VenuePhone").get(0).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            web.setText(lugarJson.getJSONObject("custom_fields").getJSONArray("coordinador").get(0).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            delivery.setText(lugarJson.getJSONObject("custom_fields").getJSONArray("descripcion_del_coordinador").get(0).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showLogo() {
        ImageView logo = (ImageView) findViewById(R.id.logo_lugar);
        // Reads the extra again rather than iconId, with 0 as the default when it is absent.
        logo.setImageDrawable(iconDrawables.get(getIntent().getIntExtra("id_icono_lugar", 0)));
    }

    private void showTitle() {
        TextView title = (TextView) findViewById(R.id.tituloLugar);

        try {
            title.setText(StringUtils.stripHtml(lugarJson.getString("title")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupActionBar() {
        Drawable d = getResources().getDrawable(R.drawable.header_descubrir_collapsed);
        // 0xff is full opacity, so the collapsed header drawable is drawn fully opaque as the
        // action bar background.
        d.setAlpha(0xff);
        getActionBar().setBackgroundDrawable(d);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_descubrir));
    }

    private void setupButtons() {
        ((ImageButton) findViewById(R.id.btn_mapa)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(), BuscarActivity.class);
                in.putExtra("capa", "todas");
                in.putExtra("id", lugarId);
                startActivity(in);
            }
        });

        // Kept because inside the anonymous listeners this refers to the listener, while
        // PhoneDialer.call needs the activity.
        final Activity activity = this;

        ((ImageButton) findViewById(R.id.btn_tel)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The number is trimmed of surrounding whitespace before dialling; without
                    // _VenuePhone the JSONException is logged and nothing is dialled.
                    PhoneDialer.call(lugarJson.getJSONObject("custom_fields").getJSONArray("_VenuePhone").get(0).toString().trim(), activity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        ((ImageButton) findViewById(R.id.btn_mail)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    String email =  lugarJson.getJSONObject("custom_fields").getJSONArray("e-mail_lugar").get(0).toString();
                    // Opens a mailto URI for the e-mail_lugar address with subject Consulta and an
                    // empty body; if that key is missing no activity is started.
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
                    in.putExtra(Intent.EXTRA_SUBJECT, "Consulta");
                    in.putExtra(Intent.EXTRA_TEXT, "");

                    startActivity(in);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ((Button) findViewById(R.id.btn_mini_agenda)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(), AgendaCulturalActivity.class);
                // The whole place JSON is forwarded, so AgendaCulturalActivity receives the same
                // data this screen was built from.
                in.putExtra("lugar", lugarJson.toString());
                startActivity(in);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since every later findViewById depends on it.
        setContentView(R.layout.activity_single_lugar);

        NetworkHelper.isNetworkAvailable(getApplicationContext());

        lugarId = getIntent().getStringExtra("id_lugar");
        // getIntExtra falls back to 0, so a missing extra behaves like icon 0 both here and in
        // showLogo.
        iconId = String.valueOf(getIntent().getIntExtra("id_icono_lugar", 0));

        IntentFilter intentFilter = new IntentFilter("proximos-eventos-" + lugarId);
        // From API 33 a receiver flag is required; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventsReceiver, intentFilter);
        }
        receiverRegistered = true;
        // Called only after registration, so a matching broadcast sent at any point after this
        // call is received.
        MunicipalApi.loadUpcomingEvents(getApplicationContext(), lugarId);

        // Must be filled before showLogo below reads it by index.
        iconDrawables.add(0, getResources().getDrawable(R.drawable.ic_descubrir_cultura_tab_teatros_light_big));
        iconDrawables.add(1, getResources().getDrawable(R.drawable.ic_descubrir_cultura_tab_centros_culturales_light_big));
        iconDrawables.add(2, getResources().getDrawable(R.drawable.ic_descubrir_cultura_tab_bibliotecas_light_big));
        iconDrawables.add(3, getResources().getDrawable(R.drawable.ic_descubrir_cultura_tab_escuelas_light_big));
        iconDrawables.add(4, getResources().getDrawable(R.drawable.ic_descubrir_cultura_tab_salon_big));

        setupActionBar();

        // This block runs before every ImageLoader.getInstance().displayImage call in onCreate and buildGallery.
        if(!ImageLoader.getInstance().isInited()) {
            // Loads run at top thread priority with the newest request first (LIFO), one cached
            // size per image in memory, and a 100 MB disk cache whose file names are MD5 hashes of
            // the image URL.
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
            config.threadPriority(Thread.MAX_PRIORITY);
            config.denyCacheImageMultipleSizesInMemory();
            config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
            config.diskCacheSize(1024*1024*100);
            config.tasksProcessingOrder(QueueProcessingType.LIFO);
            ImageLoader.getInstance().init(config.build());
        }

        try {
            // If the lugar extra is not valid JSON, the rest of this block is skipped and the
            // logo, title, content, gallery and contact views stay unfilled, but setupButtons
            // below still runs.
            lugarJson = new JSONObject(getIntent().getStringExtra("lugar"));
            Log.e("lugar", lugarJson.toString());

            final ImageView imagen = (ImageView) findViewById(R.id.imagenCabecera);
            showLogo();
            showTitle();

            WebView wv = (WebView) findViewById(R.id.content);
            wv.getSettings().setLoadWithOverviewMode(true);
            // All img tags are removed from the content and a style rule makes tables full width
            // before it is loaded as UTF-8 HTML with no base URL.
            wv.loadDataWithBaseURL(null, "<style>table {width:100%;}</style>" + lugarJson.getString("content").replaceAll("<img.+?>",""), "text/html; charset=utf-8", "utf-8", null);

            // The header image is loaded only when the place has a thumbnail, and its URL is first
            // passed through MunicipalApi.normalizeUrl.
            if(lugarJson.has("thumbnail")) {
                final String url = MunicipalApi.normalizeUrl(lugarJson.getString("thumbnail"));
                ImageLoader.getInstance().displayImage(url, imagen);
            }

            buildGallery();
            fillContactInfo();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setupButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lugar, menu);

        // Returning true makes the inflated lugar menu show.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(receiverRegistered) {
            unregisterReceiver(eventsReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent in = null;

        // Search opens BuscarActivity with capa todas but, unlike the map button, no id; any other
        // item goes to the superclass and returns before startActivity.
        switch(item.getItemId()) {
            case R.id.action_search:
                in = new Intent(getApplicationContext(), BuscarActivity.class);
                in.putExtra("capa", "todas");
                break;
            case R.id.action_volver_home: in = new Intent(getApplicationContext(), MainActivity.class); break;
            case R.id.action_descubrir: in = new Intent(getApplicationContext(), DescubrirActivity.class); break;
            case R.id.action_lugares: in = new Intent(getApplicationContext(), LugaresActivity.class); break;
            default: return super.onOptionsItemSelected(item);
        }

        startActivity(in);
        return true;
    }

}
