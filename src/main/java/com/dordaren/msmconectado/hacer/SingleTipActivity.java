/*
 * Displays one tip passed as the serializable "tip" extra, with its title in a TextView and its
 * HTML content in a WebView. The options menu starts MainActivity, HacerActivity, BuscarActivity
 * with "capa" set to "todas", or ListadoTipsActivity, depending on the item chosen.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.model.Notice;

public class SingleTipActivity extends Activity {
    private void setupActionBar(){
        Drawable drawableActionBar = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        drawableActionBar.setAlpha(255);
        getActionBar().setBackgroundDrawable(drawableActionBar);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    /**
     * The content is loaded as UTF-8 HTML with a null base URL, so relative links and images in it
     * have no base to resolve against.
     */
    private void showTip(){
        Notice tip = (Notice) getIntent().getSerializableExtra("tip");

        ((TextView) findViewById(R.id.title)).setText(tip.getTitle());
        ((WebView) findViewById(R.id.content)).loadDataWithBaseURL(null, tip.getContent(), "text/html; charset=utf-8", "utf-8", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkHelper.isNetworkAvailable(getApplicationContext());

        // showTip looks up its views by id, so the layout must be set before it runs.
        setContentView(R.layout.activity_single_tip);
        NetworkHelper.isNetworkAvailable(getApplicationContext());
        setupActionBar();

        showTip();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tip_inn, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intentObj;

        // Each recognised item builds one intent and reaches the shared startActivity below; any
        // other id is passed to the superclass.
        switch (item.getItemId()) {
            case R.id.action_volver_home:
                intentObj = new Intent(getApplicationContext(), MainActivity.class);
                break;
            case R.id.action_hacer:
                intentObj = new Intent(getApplicationContext(), HacerActivity.class);
                break;
            case R.id.action_search:
                intentObj = new Intent(getApplicationContext(), BuscarActivity.class);
                // Search opens with the "capa" extra set to "todas".
                intentObj.putExtra("capa","todas");
                break;
            case R.id.action_tips:
                intentObj = new Intent(getApplicationContext(), ListadoTipsActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intentObj);
        return true;
    }
}
