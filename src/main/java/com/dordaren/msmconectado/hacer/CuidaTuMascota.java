/*
 * Shows pet-care posts in a WebView. onCreate shows a progress dialog, asks MunicipalApi to load
 * the tips and registers a receiver for the "cuida-tu-mascota" action. When that broadcast
 * arrives, the receiver dismisses the dialog and parses the JSON string carried under the same key
 * as the action. It turns each entry of the posts array into an HTML article and loads them with
 * an inline stylesheet. The receiver is unregistered in onDestroy, and the options menu either
 * navigates to other screens or clears a stored user and closes the activity.
 */
package com.dordaren.msmconectado.hacer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CuidaTuMascota extends Activity {

    /**
     * Matches only the "cuida-tu-mascota" action; it is built in onCreate before the receiver is
     * registered.
     */
    private IntentFilter intentFilter;
    /**
     * Created and shown in onCreate, then dismissed first thing in onReceive, before the payload
     * is checked or parsed, so a bad payload still clears it.
     */
    private ProgressDialog progressDialog;

    private Drawable headerDrawable;

    /**
     * Our Broadcast Receiver. We get notified that the data is ready this way.
     */
    private BroadcastReceiver postsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.dismiss();

            //make sure we use the correct event/message to determine the result
            if (intent.getAction().equals("cuida-tu-mascota")) {
                try {
                    //create the JSONObject from the data delivered by the Broadcast Event
                    JSONObject jsonResponse = new JSONObject(intent.getExtras().getString("cuida-tu-mascota"));
                    JSONArray posts = jsonResponse.getJSONArray("posts");

                    String html = "";
                    // Example: two posts produce two article blocks concatenated in order, while
                    // an empty posts array produces only the stylesheet. Title, content and
                    // thumbnail are inserted as they are, so markup inside content renders as
                    // HTML.
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject post = posts.getJSONObject(i);
                        String thumbnail = post.getString("thumbnail");
                        html = html + "<article><div class='pad'><figure><img src='"+thumbnail+"'/></figure>";
                        html = html + "<div class='infoMasc'><h3>" + post.getString("title") + "</h3>";
                        html = html + "<p>" + post.getString("content") + "</p></div></div></article>";
                    }

                    // Looked up only when data arrives, which relies on setContentView having run
                    // in onCreate.
                    WebView webView = (WebView) findViewById(R.id.content);
                    webView.getSettings();
                    // No base URL and no history URL. The stylesheet floats each picture at 30%
                    // width on the left and moves the picture of alternating articles to the right
                    // through nth-child(2n+1).
                    webView.loadDataWithBaseURL(null, "<style>" +
                            "article {\n" +
                            "    display: inline-block;\n" +
                            "    width: 100%;\n" +
                            "    margin-bottom: 10px;\n" +
                            "    }" +
                            "article figure img {\n" +
                            "    width: 100%;\n" +
                            "    height: auto;\n" +
                            "    }" +
                            "article .pad {\n" +
                            "    padding: 20px 30px;\n" +
                            "    }" +
                            "article figure {\n" +
                            "    float: left;\n" +
                            "    position: relative;\n" +
                            "    bottom: -25px;\n" +
                            "    width: 30%;\n" +
                            "    margin-bottom: 20px;\n" +
                            "    }" +
                            "article:nth-child(2n+1) figure {\n" +
                            "    float: right;\n" +
                            "    margin-right: 0;\n" +
                            "\n" +
                            "    }" +
                            ".infoMasc{  \n" +
                            "    }" +
                            ".infoMasc p {\n" +
                            "    font-size: 14px;\n" +
                            "    line-height: 30px;\n" +
                            "    }" +
                            "</style>" + html, "text/html; charset=utf-8", "utf-8", null);
                } catch (JSONException e) {
                    e.printStackTrace();                }
            }
        }

    };

    /**
     * The null check skips all action-bar styling if the drawable is unavailable; alpha 255 keeps
     * the header fully opaque.
     */
    private void setupHeaderBar() {
        headerDrawable = getResources().getDrawable(
                R.drawable.header_hacer_collapsed);
        if (headerDrawable != null) {
            headerDrawable.setAlpha(255);
            getActionBar().setBackgroundDrawable(headerDrawable);
            getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
        }
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkHelper.isNetworkAvailable(getApplicationContext());

        //create and register a broadcast receiver to receive the api data on
        intentFilter = new IntentFilter();
        intentFilter.addAction("cuida-tu-mascota");
        // The field is still null here; the helper's returned dialog is stored back so the
        // receiver can dismiss it later.
        progressDialog = NetworkHelper.createProgressDialog(progressDialog, this.getTitle().toString(), "Aguarde por favor ...", this);
        progressDialog.show();
        // Receives the application context and the progress dialog; its result reaches this screen
        // as the broadcast handled by postsReceiver.
        MunicipalApi.loadPetCareTips(this.getApplicationContext(), progressDialog);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(postsReceiver, intentFilter);

        setContentView(R.layout.activity_cuida_tu_mascota);

        setupHeaderBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.animales_inn, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so it no longer touches this activity's
        // views after destruction.
        unregisterReceiver(postsReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
           case R.id.action_search:
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa", "todas");
                startActivity(intent);
                return true;
            case R.id.action_volver_home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_hacer:
                intent = new Intent(getApplicationContext(), HacerActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_animales:
                intent = new Intent(getApplicationContext(), AnimalesPerdidosActivity.class);
                startActivity(intent);
                return true;
            // Menu id 99 blanks "user" in the wordpressLogin preferences and finishes the
            // activity. It has no return, so it continues into default and returns the superclass
            // result.
            case 99:
                SharedPreferences settings = getSharedPreferences("wordpressLogin", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("user", "");
                editor.commit();
                finish();
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
