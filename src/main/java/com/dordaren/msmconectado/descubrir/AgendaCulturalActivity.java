/*
 * Shows a month calendar and the list of cultural events for one chosen day. onCreate picks the
 * event source: a JSON array passed in the intent, a request by place id, or paged requests to
 * MunicipalApi. Requested results arrive as broadcasts on eventReceiver, which is registered in
 * onResume and unregistered in onPause. Each result is merged into or replaces eventsArray, after
 * which refreshEvents colours each event's days and rebuilds the list for today. A date tapped on
 * the calendar filters eventsArray into eventsList, the list that backs the ListView adapter, and
 * addEventIfOnDate also sets the title text as a side effect.
 */
package com.dordaren.msmconectado.descubrir;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.EventoAdapter;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class AgendaCulturalActivity extends FragmentActivity{
    private Drawable headerDrawable;
    private DescubrirCalendarFragment calendarFragment;
    private com.roomorama.caldroid.CaldroidFragment dialogCalendarFragment;
    private TextView titleView;
    /**
     * Set by showEventsForDate and formatted into the "fecha" extra when an event row is opened.
     */
    private Date selectedDate;
    private Date clickedDate;
    /**
     * Day label in "dd \n MMM" form: today's date at first, then the last tapped calendar date; it
     * is passed to the list screen.
     */
    private String dateLabel;
    /**
     * Every event received so far: pages are appended to it, and a filter result replaces it.
     */
    private JSONArray eventsArray = new JSONArray();
    /**
     * Events matching the selected day, shared with the adapter; showEventsForDate clears it, and
     * addEventIfOnDate appends to it.
     */
    private ArrayList<JSONObject> eventsList = new ArrayList<>();
    private ProgressDialog loadingDialog;
    private ListView eventsListView = null;
    private ProgressDialog filterProgressDialog = null;

    /**
     * Page counter for MunicipalApi.loadEvents, with pageSize events per request; eventReceiver
     * advances it until the server's "pages" count is reached.
     */
    private int currentPage = 1;
    private int pageSize = 2;

    private IntentFilter intentFilter;

    /**
     * Returns a new array with all elements of the inputs in order, leaving the inputs unchanged;
     * for example [a, b] and [c] give [a, b, c].
     */
    private JSONArray concatArrays(JSONArray ... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    /**
     * Shows a horizontal dialog whose progress is not tied to the filter request. A background
     * thread posts one message every 10 ms, and progressHandler adds 1 per message, so reaching
     * the maximum of 100 takes about one second before the thread dismisses the dialog.
     */
    private void showFilterProgress(){ /** Creating a ProgressDialog */ filterProgressDialog = new ProgressDialog(this);
         filterProgressDialog.setMax(100);
         filterProgressDialog.setMessage("Filtrando eventos ...");
         filterProgressDialog.setTitle("Agenda Cultural");
         filterProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         /** Show Progress Dialog */ filterProgressDialog.show(); // Starting the Background thread to update the Progress Bar
         new Thread(new Runnable() { public void run() { try { while (filterProgressDialog.getProgress() <= filterProgressDialog
         .getMax()) { // Sleep the Background Thread for 0.01 Second
             Thread.sleep(10); // Update The ProgressBar
             progressHandler .sendMessage(progressHandler.obtainMessage()); // Dismiss the ProgressDialog if Background task is complete
             if (filterProgressDialog.getProgress() == filterProgressDialog.getMax()) { filterProgressDialog.dismiss(); break; } } } catch (Exception e) { e .printStackTrace(); } } }).start();
    }

    /**
     * Paints the event's start date white with black text; when that start date is today, the
     * event is also added to eventsList through addEventIfOnDate. A missing custom_fields entry
     * leaves fechaInicio null.
     */
    private void markEventDates(JSONObject evento){
        Date startDate = null;

        String fechaInicio = null;
        try {
            fechaInicio = evento.getJSONObject("custom_fields").getString("fecha_inicio_evento");
        } catch (JSONException e) {
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            startDate = sdf.parse(fechaInicio);

                if(calendarFragment!=null) {
                    calendarFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.white), startDate);
                    calendarFragment.setTextColorForDate(R.color.black, startDate);
                    calendarFragment.refreshView();
                }

            Date nDate= new Date();

            CharSequence currentDate = DateFormat.format("yyyy-MM-dd", nDate.getTime());

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            if(currentDate.toString().equals(format.format(startDate))){
                addEventIfOnDate(evento, nDate);
            }

        } catch (ParseException e) {

        }   }

    /**
     * Called in the filter branch before eventsArray is replaced, so it repaints the dates of the
     * events loaded before the filter.
     */
    private void markAllEvents() throws JSONException {
        for (int i = 0; i < eventsArray.length(); i++) {
            JSONObject evento = null;
            evento = eventsArray.getJSONObject(i);
            markEventDates(evento);
        }

    }

    /**
     * Rebuilds eventsList from every loaded event that covers date. When at least one event
     * matches, the title was already set by addEventIfOnDate; otherwise the "no events" text is
     * used. A new adapter is installed and the list is resized to fit.
     */
    private void showEventsForDate(Date date) throws JSONException {
        int eventos = 0;
        eventsList.clear();
        selectedDate = date;
        for (int i = 0; i < eventsArray.length(); i++) {
            JSONObject evento = eventsArray.getJSONObject(i);
            if (addEventIfOnDate(evento, date)) {
                eventos++;
            }
        }
        if(eventos==0){
            titleView.setText("No hay eventos disponibles");
        }
        ListAdapter adapter = new EventoAdapter(
                getApplicationContext(), eventsList);
        eventsListView.setAdapter(adapter);
        fitListHeight(eventsListView);

    }

    /**
     * Formatting and re-parsing the current time gives today at midnight, so the equals check only
     * matches a date at midnight. Today is painted main_descubrir and any other day
     * light_descubrir, both with white text. With no calendar fragment, nothing is painted.
     */
    private void markDay(Date date) {

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String fecha = format.format(calendar.getTime());
        Date hoy = new Date();
        try {
            hoy = format.parse(fecha);

        if(calendarFragment!=null && !date.equals(hoy)) {

            calendarFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.light_descubrir), date);
            calendarFragment.setTextColorForDate(R.color.white, date);
            calendarFragment.refreshView();

        } else {
            if(calendarFragment==null){
                return;
            }
            calendarFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.main_descubrir), date);
                calendarFragment.setTextColorForDate(R.color.white, date);
                calendarFragment.refreshView();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Colours each day from start to end whose time is not before now, stepping 24 hours at a
     * time. The start day is tested with the next day's timestamp, so a start of today still
     * passes. Example: start D, end D+2, now midday on D: D+1 midnight is after now, so D is
     * marked; the loop marks D+1 and D+2 and stops at D+3. An event starting today is also added
     * to eventsList.
     */
    private void markEventRange(JSONObject evento){
        Log.e("evento", evento.toString());

        Date startDate = null;
        Date nextDay = null;
        String fechaInicio = null;
        String fechaFinal = null;
        try {
            fechaInicio = evento.getJSONObject("custom_fields").getString("fecha_inicio_evento");
            fechaFinal = evento.getJSONObject("custom_fields").getString("fecha_final_evento");
        } catch (JSONException e) {
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            startDate = sdf.parse(fechaInicio);
            nextDay= sdf.parse(fechaInicio);
            nextDay.setTime(nextDay.getTime()+DateUtils.DAY_IN_MILLIS);
            Date endDate = sdf.parse(fechaFinal);

            if(nextDay.getTime()>=Calendar.getInstance().getTime().getTime()){
                markDay(startDate);
            }

            while (nextDay.getTime() <= endDate.getTime()) {
                if(nextDay.getTime()>=Calendar.getInstance().getTime().getTime()){
                    markDay(nextDay);
                }
                nextDay.setTime(nextDay.getTime() + DateUtils.DAY_IN_MILLIS);
            }

            Date nDate= new Date();

            CharSequence currentDate = DateFormat.format("yyyy-MM-dd", nDate.getTime());

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            if(currentDate.toString().equals(format.format(startDate))){
                addEventIfOnDate(evento, nDate);
            }

        } catch (ParseException e) {

        }
    }

    /**
     * Every broadcast first dismisses the loading dialog. For "eventos-agenda", the page's "posts"
     * are appended and the next page is requested while currentPage < "pages". With pages=3, page
     * 1 requests page 2, page 2 requests page 3, and page 3 stops. The calendar and list are
     * refreshed after each page.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            loadingDialog.dismiss();
            if (intent.getAction().equals("eventos-agenda")) {

                try {
                    JSONObject eventsJson  = new JSONObject(intent.getExtras().getString("eventos-agenda"));
                    eventsArray = concatArrays(eventsArray, eventsJson.getJSONArray("posts"));
                    if (currentPage < eventsJson.getInt("pages")) {
                        currentPage += 1;
                        MunicipalApi.loadEvents(getApplicationContext(), currentPage, pageSize);
                    }
                    refreshEvents();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
              }

            // Filter result: selections are cleared and the old events are repainted, then
            // eventsArray is replaced by the filtered posts and refreshed.
            if (intent.getAction().equals("eventos-agenda-filtro")) {

                try {
                    calendarFragment.clearSelectedDates();
                    calendarFragment.refreshView();
                    markAllEvents();

                    JSONObject eventsJson  = new JSONObject(intent.getExtras().getString("eventos-agenda-filtro"));
                    eventsArray = eventsJson.getJSONArray("posts");
                    refreshEvents();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Keeps track of registration so that onPause and onDestroy do not unregister a receiver that
     * is not registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Created without a Looper, so it runs on the thread that builds the activity (the main
     * thread), where it may touch the dialog; each message from showFilterProgress adds 1 to the
     * progress.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            filterProgressDialog.incrementProgressBy(1);
        }

    };

    /**
     * markEventRange colours every event's days; an event whose JSON cannot be read is logged and
     * skipped. showEventsForDate then rebuilds eventsList for today at midnight, so the list ends
     * up showing today's events.
     */
    private void refreshEvents() throws JSONException {


        Log.e("eventos", eventsArray.toString());
        for (int i = 0; i < eventsArray.length(); i++) {
            JSONObject evento = null;
            try {
                evento = eventsArray.getJSONObject(i);
                markEventRange(evento);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        ListAdapter adapter = new EventoAdapter(
                getApplicationContext(), eventsList);
        eventsListView.setAdapter(adapter);
        fitListHeight(eventsListView);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String fecha = format.format(calendar.getTime());

        try {
            Date hoy = format.parse(fecha);
            showEventsForDate(hoy);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * An event matches when its start day equals date's day, or when date lies between the start
     * and end midnights inclusive. For example, with start D and end D+2, a date of D+2 at
     * midnight matches. On a match the title becomes "Hoy en San Miguel" if the event starts
     * today, else "Eventos del" plus the date in Spanish. The method returns true only after the
     * event is appended.
     */
    private Boolean addEventIfOnDate(JSONObject event, Date date) {

        Boolean agregado = false;
        Date startDate = null;
        Date endDate = null;
        String fechaInicio = null;
        String fechaFinal = null;
        try {
            fechaInicio = event.getJSONObject("custom_fields")
                    .getString("fecha_inicio_evento");
            fechaFinal = event.getJSONObject("custom_fields")
                    .getString("fecha_final_evento");
        } catch (JSONException e) {
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String dt = sdf.format(date);

        try {

            startDate = sdf.parse(fechaInicio);
            endDate = sdf.parse(fechaFinal);
            Log.e("inicio", startDate.toString());
            Log.e("fin", endDate.toString());
            if (sdf.format(startDate).equals(dt)
                    || (date.getTime() >= startDate.getTime()
                    && date.getTime() <= endDate.getTime())) {

                Date nDate= new Date();

                CharSequence currentDate = DateFormat.format("yyyy-MM-dd", nDate.getTime());

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

                if(currentDate.toString().equals(format.format(startDate))){
                    titleView.setText("Hoy en San Miguel");
                }  else {


                    SimpleDateFormat fecha = new SimpleDateFormat("dd 'de' MMMM", new Locale("es", "ES"));

                    titleView.setText("Eventos del " + fecha.format(date));
                }


                eventsList.add(event);
                agregado = true;
            } else {
                agregado = false;
            }

        } catch (ParseException e) {
        }
        return agregado;
    }

    // Resizes the list to the total height of its items, with a minimum of 603 px
    private static void fitListHeight(ListView listView) {

        // Each row is measured with an unspecified height spec and the view is reused between
        // rows. The heights are summed and (count - 1) dividers are added. Example: three 200 px
        // rows with 2 px dividers give 604 px, and an empty adapter gives a negative sum that is
        // raised to the minimum.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, listItem, listView);
            // The first row gets WRAP_CONTENT layout params so that measure has params to work
            // with; later rows reuse this same view.
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(width, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        if (params.height < 603) {
            params.height = 603;
        }
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Shows the loading dialog before any request is made; eventReceiver or the "eventos" branch
     * dismisses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = NetworkHelper
                .createProgressDialog(loadingDialog,
                        getTitle().toString(), "Aguarde por favor ...", this);
        loadingDialog.show();

        setContentView(R.layout.activity_agenda_cultural);

        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        final EditText searchBox = (EditText) findViewById(R.id.search_box);
        final ImageButton btnShowList = (ImageButton) findViewById(R.id.show_list);

        Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat format = new SimpleDateFormat("dd \n MMM");
        dateLabel = format.format(calendar.getTime());


        // On low and medium density screens, the search box is narrowed to 170 px and the margins
        // are tightened so the header controls fit.
        if (densityDpi == DisplayMetrics.DENSITY_LOW || densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            RelativeLayout.LayoutParams searchBoxParams = (RelativeLayout.LayoutParams) searchBox.getLayoutParams();
            searchBoxParams.width = 170;
            searchBoxParams.setMargins(20,0,10,50);
            searchBox.setLayoutParams(searchBoxParams);

            RelativeLayout.LayoutParams btnShowListParams = (RelativeLayout.LayoutParams) btnShowList.getLayoutParams();
            btnShowListParams.setMargins(0,0,0,20);
            btnShowList.setLayoutParams(btnShowListParams);

            ImageView calendarImage = (ImageView) findViewById(R.id.imageView5);
            RelativeLayout.LayoutParams calendarImageParams = (RelativeLayout.LayoutParams) calendarImage.getLayoutParams();
            calendarImageParams.setMargins(0,0,0,0);
            calendarImage.setLayoutParams(calendarImageParams);

        }


        // The returned value is ignored here.
        NetworkHelper
                .isNetworkAvailable(getApplicationContext());

        btnShowList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starting a new Intent
                Intent nextScreen = new Intent(getApplicationContext(),
                        ListadoAgendaCulturalActivity.class);
                // Hands every loaded event and the current day label to the list screen as
                // strings.
                if (eventsArray == null) {
                    eventsArray = new JSONArray();
                }

                nextScreen.putExtra("eventos", eventsArray.toString());
                nextScreen.putExtra("fecha", dateLabel);
                startActivity(nextScreen);
            }

        });

        searchBox.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down sends the search text as a filtered request, starts the timed
                // progress dialog and hides the keyboard. Returning false leaves the key event to
                // the default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    MunicipalApi.loadFilteredEvents(getApplicationContext(), searchBox.getText().toString());

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                    showFilterProgress();
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                }
                return false;
            }
        });

        titleView = (TextView) findViewById(R.id.tituloEventos);

        // Get ListView object from xml
        eventsListView = (ListView) findViewById(R.id.eventos);

        ListAdapter adapter = new EventoAdapter(
                getApplicationContext(), eventsList);

        // Assign adapter to ListView
        eventsListView.setAdapter(adapter);

        // ListView Item Click Listener
        eventsListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            final View view, int position, long id) {

                        Intent nextScreen = new Intent(getApplicationContext(),
                                SingleEventoActivity.class);
                        // The tapped row's event JSON goes to the detail screen together with
                        // selectedDate, including its time.
                        nextScreen.putExtra("evento", parent
                                .getItemAtPosition(position).toString());

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Log.v("evento", parent
                                .getItemAtPosition(position).toString());
                        nextScreen.putExtra("fecha", sdf.format(selectedDate));


                        startActivity(nextScreen);

                    }

                });



        calendarFragment = new DescubrirCalendarFragment();

        // Restores the calendar from the same key that onSaveInstanceState writes. Otherwise the
        // fragment opens on the current month; Calendar.MONTH is zero-based, so 1 is added.
        if (savedInstanceState != null) {
            calendarFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");

        } else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
            args.putInt("year", cal.get(Calendar.YEAR));

            args.putBoolean("enableSwipe", true);
            args.putBoolean("sixWeeksInCalendar", true);


            calendarFragment.setArguments(args);
            calendarFragment.clearDisableDates();



            Calendar today = Calendar.getInstance();
            SimpleDateFormat currentFormat = new SimpleDateFormat("yyyy-MM-dd");
            String fecha = currentFormat.format(today.getTime());
            Date hoy = new Date();
            try {
                // Today at midnight, made by formatting and then parsing, is coloured
                // main_descubrir on a fresh start.
                hoy = currentFormat.parse(fecha);

                calendarFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.main_descubrir), hoy);
            } catch (ParseException e) {
                e.printStackTrace();
            }




        }

        // Events passed in the intent are shown at once without a network request. A "lugar" extra
        // requests that place's events by id, and otherwise the first page of the paged feed is
        // requested.
        if (getIntent().hasExtra("eventos")) {
            try {
                loadingDialog.dismiss();
                eventsArray = new JSONArray(getIntent().getStringExtra("eventos"));
                refreshEvents();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            if (getIntent().hasExtra("lugar")) {
                try {
                    JSONObject lugar = new JSONObject(getIntent().getStringExtra("lugar"));


                    MunicipalApi.loadEventsByPlace(getApplicationContext(),lugar.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {

                MunicipalApi.loadEvents(getApplicationContext(), currentPage, pageSize);
            }
        }


        headerDrawable = this.getResources().getDrawable(R.drawable.header_descubrir_collapsed);
        headerDrawable.setAlpha(255);
        getActionBar().setBackgroundDrawable(headerDrawable);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_descubrir));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The calendar fragment is placed into the calendar1 container.
        transaction.replace(R.id.calendar1, calendarFragment);
        transaction.commit();

        final com.roomorama.caldroid.CaldroidListener listener = new com.roomorama.caldroid.CaldroidListener() {

            @Override
            public void onCaldroidViewCreated() {
                calendarFragment.getLeftArrowButton();
            }

            // A tapped date updates the label passed to the list screen and rebuilds the event
            // list for that date.
            @Override
            public void onSelectDate(Date date, View view) {

                try {

                    clickedDate = date;

                    SimpleDateFormat format = new SimpleDateFormat("dd \n MMM");
                    dateLabel = format.format(clickedDate.getTime());

                    showEventsForDate(date);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onLongClickDate(Date date, View view) {

            }

            @Override
            public void onChangeMonth(int month, int year) {


            }

        };

        // Setup listener
        calendarFragment.setCaldroidListener(listener);

        return;

    }

    /**
     * Both actions go to eventReceiver; from API 33 on it is registered as not exported, so
     * broadcasts from other apps are not delivered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        intentFilter = new IntentFilter();
        intentFilter.addAction("eventos-agenda");
        intentFilter.addAction("eventos-agenda-filtro");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventReceiver, intentFilter);
        }
        receiverRegistered = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Results that arrive while the activity is paused are not received, because onResume
        // registers the receiver again.
        if (receiverRegistered) {
            unregisterReceiver(eventReceiver);
            receiverRegistered = false;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(eventReceiver);
        }
    }

    /**
     * The key matches the restore in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (calendarFragment != null) {
            calendarFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }

        if (dialogCalendarFragment != null) {
            dialogCalendarFragment.saveStatesToKey(outState, "DIALOG_CALDROID_SAVED_STATE");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cultura_inn, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent nextScreen;

        // Search opens with "capa" set to "todas"; the other items open the culture, discover or
        // home screens.
        switch (item.getItemId()) {
            case R.id.action_search:
                nextScreen = new Intent(getApplicationContext(), BuscarActivity.class);
                nextScreen.putExtra("capa", "todas");
                startActivity(nextScreen);
                return true;

            case R.id.action_cultura:
                nextScreen = new Intent(getApplicationContext(), CulturaActivity.class);
                startActivity(nextScreen);
                return true;

            case R.id.action_descubrir:
                nextScreen = new Intent(getApplicationContext(), DescubrirActivity.class);
                startActivity(nextScreen);
                return true;

            case R.id.action_volver_home:
                nextScreen = new Intent(getApplicationContext(), MainActivity.class);

                startActivity(nextScreen);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
