/*
 * Opens a WebView that loads a fixed procedures-guide URL with JavaScript enabled.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.dordaren.msmconectado.R;

public class GuiaTramitesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guia_tramites);

		WebView guiaTramitesWebView = (WebView) findViewById(R.id.webview_guia_de_tramites);
		// JavaScript is switched on because a WebView disables it by default.
		guiaTramitesWebView.getSettings().setJavaScriptEnabled(true);
        guiaTramitesWebView.loadUrl("https://guia-tramites.example/?from=app");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
