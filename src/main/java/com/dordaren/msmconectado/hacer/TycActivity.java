/*
 * Shows a terms page in a WebView and styles it with CSS from assets once the page has loaded. The
 * accept button stores acceptance in private preferences, then opens the activity named by the
 * "destino" extra and finishes. onCreate reads "destino", wires the button and the page-finished
 * callback, then starts loading the page.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dordaren.msmconectado.R;

import java.io.InputStream;

public class TycActivity extends Activity {

    private WebView webView ;
    /**
     * Read from the launching intent's "destino" extra in onCreate, and compared against the fixed
     * names in the accept listener.
     */
    private String destino ;

    private View.OnClickListener acceptListener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            // The preference is written asynchronously with apply() into the "tyc" file, key
            // "acepto_tyc", value "ok".
            if (view.getId() == R.id.button2) {
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("tyc",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("acepto_tyc", "ok");
                editor.apply();
                Intent intent = null;
                // For example, "SemActivity" opens SemActivity. An unrecognised value returns
                // without navigating or finishing, but only after acceptance has already been
                // stored.
                if (destino.equals("EncontreUnAnimalActivity")) {
                    intent = new Intent(getApplicationContext(),
                            EncontreUnAnimalActivity.class);
                } else if (destino.equals("PerdiUnAnimalActivity")) {
                    intent = new Intent(getApplicationContext(),
                            PerdiUnAnimalActivity.class);
                } else if (destino.equals("SemActivity")) {
                    intent = new Intent(getApplicationContext(), SemActivity.class);
                } else if (destino.equals("FormularioReclamoActivity")) {
                    intent = new Intent(getApplicationContext(), FormularioReclamoActivity.class);
                } else if (destino.equals("ConsultaReclamoActivity")) {
                    intent = new Intent(getApplicationContext(), ConsultaReclamoActivity.class);
                } else if (destino.equals("FormularioMultaActivity")) {
                    intent = new Intent(getApplicationContext(), FormularioMultaActivity.class);
                } else if (destino.equals("ConsultaMultaActivity")) {
                    intent = new Intent(getApplicationContext(), ConsultaMultaActivity.class);
                }else {
                    return;
                }
                startActivity(intent);
                // Finishing removes the terms screen, so going back from the destination does not
                // return to it.
                finish();
            }
        }
    };

    /**
     * Reads tyc.css in one read, sized by available(), and Base64-encodes it. The CSS can then sit
     * inside a single-quoted JavaScript string without escaping quotes or newlines. The script
     * decodes it with atob and appends a style element to the page head.
     */
    private void loadTermsStyle() {
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("tyc.css");

            int size = inputStream.available();
            byte[] buffer = new byte[size];

            inputStream.read(buffer);
            inputStream.close();

            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    // Tell the browser to BASE64-decode the stylesheet
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(style)" +
                    "})()");
            // Reached only if reading the asset succeeds. On an exception the WebView keeps
            // whatever visibility the layout gives it.
            webView.setVisibility(View.VISIBLE);
        } catch( Exception e ) {
            e.printStackTrace();
        }

    }

    private void setupActionBar()
    {
        Drawable backgroundImage = getResources().getDrawable(R.drawable.header_hacer_collapsed);

        backgroundImage.setAlpha(255);

        getActionBar().setBackgroundDrawable(backgroundImage);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the listener can run, because the listener dereferences it.
        destino = getIntent().getStringExtra("destino");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tyc);
        webView = (WebView) findViewById(R.id.textterms);
        setupActionBar() ;
        super.onCreate(savedInstanceState);
        Button btn = (Button) findViewById( R.id.button2 ) ;
        btn.setOnClickListener( acceptListener );
        // JavaScript must be enabled for the javascript: URL in loadTermsStyle to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url){
                // Runs each time a page finishes loading, so the style is injected after the
                // page's DOM and head exist.
                loadTermsStyle();
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl("https://www.municipality.example/terminos-y-condiciones/");
    }
}
