/*
 * Shows a PDF named by the intent's "url" extra inside a full-screen WebView, which loads it
 * through Google Drive's embedded viewer, and lets the user save the same URL to the public
 * Downloads folder. onCreate reads the "url" and "filename" extras into fields before doing
 * anything else, because the viewer address, the action bar title and the download destination all
 * read them later. The download menu item hands the raw URL to the system DownloadManager, which
 * shows a notification when the file is complete.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.DownloadManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordaren.msmconectado.R;

public class SinglePdfFile extends Activity {

    private String url;
    private String fileName;

    private void setupActionBar() {
        Drawable drawableActionBar = getResources().getDrawable(R.drawable.header_hacer_collapsed);

        // The bar is styled and the title set only when the header drawable resolves; otherwise
        // the activity keeps its default bar and title.
        if (drawableActionBar != null) {
            drawableActionBar.setAlpha(255);
            getActionBar().setBackgroundDrawable(drawableActionBar);
            getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));

            setTitle(fileName);
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.url = getIntent().getStringExtra("url");
        this.fileName = getIntent().getStringExtra("filename");

        WebView webView;

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new PdfWebViewClient());
        webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + this.url);
        setContentView(webView);

        // The layout params only exist once setContentView has attached the WebView, so this cast
        // must come after it; the top margin moves the viewer 100 pixels down.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) webView
                .getLayoutParams();
        layoutParams.topMargin = 100;
        webView.setBackgroundColor(getResources().getColor(R.color.white));
        webView.setLayoutParams(layoutParams);

        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single_pdf_file, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_descargar) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The file is saved in the public Downloads directory under the "filename" extra, and
            // the media scanner call lets it be indexed once it is complete.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(request);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false keeps every link the viewer follows inside this WebView rather than passing
     * it to another app.
     */
    private class PdfWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }
}
