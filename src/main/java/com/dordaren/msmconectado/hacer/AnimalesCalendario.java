/*
 * Shows the pets' vaccination calendar as HTML in a WebView. onCreate registers a receiver for the
 * "calendario-mascotas" action, shows a progress dialog and calls
 * MunicipalApi.loadVaccinationCalendar. When the matching broadcast arrives, the receiver
 * dismisses the dialog, reads the "content" field of the JSON extra and loads it behind a fixed
 * style block. The options menu adds a close-session item that blanks the stored user and finishes
 * the screen.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimalesCalendario extends Activity {

    private ProgressDialog progressDialog;

    /**
     * onReceive runs on the main thread, so it cannot run before onCreate returns. That is why
     * setContentView may come after the load request and the WebView is still found here.
     */
    private BroadcastReceiver calendarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("calendario-mascotas")) {
                // Here the dialog is dismissed only for the expected action.
                progressDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(intent.getExtras().getString("calendario-mascotas"));
                    String content = response.getString("content");
                    WebView webView = (WebView) findViewById(R.id.content);
                    // The CSS is put in front of the server's HTML: header cells are upper-cased,
                    // body cells lower-cased, even body rows (2n+0) get a light grey background
                    // and h2 is centred. No base URL and no history URL are given.
                    webView.loadDataWithBaseURL(null, "<style>" +
                            "thead td {\n" +
                            "  padding: 7px 15px;\n" +
                            "  text-transform: uppercase;\n" +
                            "  font-size: 15px;\n" +
                            "}" +
                            "tbody td {\n" +
                            "  padding: 12px 15px;\n" +
                            "  font-size: 13px;\n" +
                            "  text-transform: lowercase;\n" +
                            "  background: transparent;\n" +
                            "}" +
                            "tbody tr:nth-child(2n+0) {background-color: #F5F5F5;\n" +
                            "}" +
                            "h2{" +
                            "  font-size: 16px;\n" +
                            "  text-transform: uppercase;\n" +
                            "  text-align:center;\n" +
                            "}</style>" +
                            content, "text/html; charset=utf-8", "utf-8", null);
                } catch (JSONException e) {
                    // If the extra has no parsable "content" string, the WebView stays empty with
                    // the dialog already closed.
                    e.printStackTrace();
                }
            }
        }
    };

    private void registerCalendarReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("calendario-mascotas");
        // On Android 13 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
        // app; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(calendarReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(calendarReceiver, filter);
        }
    }

    private void setupHeader() {
        Drawable d = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        // The null check guards the whole header setup, so without the drawable the action bar
        // keeps its default look and icon.
        if (d != null) {
            d.setAlpha(255);
            getActionBar().setBackgroundDrawable(d);
            getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkHelper.isNetworkAvailable(getApplicationContext());
        // Registered before the calendar is requested, and paired with the unregister in
        // onDestroy.
        registerCalendarReceiver();
        progressDialog = NetworkHelper.createProgressDialog(progressDialog, getTitle().toString(), "Aguarde por favor ...", this);
        progressDialog.show();
        MunicipalApi.loadVaccinationCalendar(getApplicationContext(), progressDialog);
        setContentView(R.layout.activity_animales_calendario);
        setupHeader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The close-session item is added with group, id and order all set to 99 before the menu
        // is inflated; onOptionsItemSelected matches it by the id 99.
        menu.add(99, 99, 99, "Cerrar Sesi\u00f3n");
        getMenuInflater().inflate(R.menu.animales_inn, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(calendarReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_animales:
                intent = new Intent(getApplicationContext(), AnimalesPerdidosActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_hacer:
                intent = new Intent(getApplicationContext(), HacerActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_volver_home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa", "todas");
                startActivity(intent);
                return true;
            case 99:
                // The stored user is blanked by writing an empty string to "user" in
                // "wordpressLogin", not by removing the key. apply() writes asynchronously, and
                // finish then closes this screen.
                SharedPreferences sharedPreferences = getSharedPreferences("wordpressLogin", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("user", "");
                editor.apply();
                finish();
        }
        // Reached by the close-session item after finish, and by any id not handled above.
        return super.onOptionsItemSelected(item);
    }
}
