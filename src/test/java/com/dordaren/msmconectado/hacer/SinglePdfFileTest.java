/*
 * Checks that SinglePdfFile, given url and filename extras, shows a WebView that loads the PDF
 * through an embedded online viewer URL, with the document URL appended unencoded.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SinglePdfFileTest {

    @Test
    public void loadsTheViewerForItsUrl() {
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1/tasas.pdf").putExtra("filename", "Tasas");
        Activity activity = Robolectric.buildActivity(SinglePdfFile.class, intent).setup().get();
        // The WebView must be the first child of the content frame, so the activity sets it
        // directly as its content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=http://127.0.0.1/tasas.pdf",
                shadowOf(webView).getLastLoadedUrl());
    }
}
