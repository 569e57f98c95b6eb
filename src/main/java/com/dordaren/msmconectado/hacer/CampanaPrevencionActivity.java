/*
 * Shows one post passed as JSON in the "nota" extra. The title goes to a TextView, the content is
 * stripped of markup and rendered in a transparent WebView, and the thumbnail is loaded through
 * Universal Image Loader or hidden. The options menu opens home, search, or the news category.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.conectar.CategoriaActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CampanaPrevencionActivity extends Activity {
    private void styleActionBar() {
        Drawable background = getResources().getDrawable(R.drawable.header_conectar_collapsed);
        background.setAlpha(255);

        this.getActionBar().setBackgroundDrawable(background);
        this.getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    private void loadNoticia() {
        try {
            JSONObject nota = new JSONObject(getIntent().getStringExtra("nota"));
            String noticiaTitulo = nota.getString("post_title");

            // Complete tags on a single line go first, then tags left open at a line end, then the
            // text before the first remaining '>'. For "<p a\nb>Hola", the second step leaves
            // "b>Hola" and the third leaves "Hola". The &nbsp; and &amp; entities are removed
            // outright rather than turned into characters.
            String noticiaContenido = nota.getString("post_content").replaceAll("<(.*?)>", "").replaceAll("<(.*?)\n", "").replaceFirst("(.*?)>", "").replaceAll("&nbsp;", "");
            noticiaContenido = noticiaContenido.replaceAll("&amp;", "");
            noticiaContenido = StringUtils.removeGalleryShortcodes(noticiaContenido);

            String noticiaImagen = nota.getString("thumbnail");
            TextView titulo = (TextView) findViewById(R.id.textView2);
            ImageView imagenNoticia = (ImageView) findViewById(R.id.imagenNoticia);
            WebView contenido = (WebView) findViewById(R.id.contentNoticia);
            contenido.setBackgroundColor(Color.TRANSPARENT);

            // Seteamos los datos
            titulo.setText(noticiaTitulo);

            // The loader is a process-wide singleton, so it is configured only once. That
            // configuration uses a 100 MiB disk cache with MD5 file names and serves the newest
            // request first.
            if(!ImageLoader.getInstance().isInited()) {
                ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
                config.threadPriority(Thread.MAX_PRIORITY);
                config.denyCacheImageMultipleSizesInMemory();
                config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
                config.diskCacheSize(100 * 1024 * 1024);
                config.tasksProcessingOrder(QueueProcessingType.LIFO);
                ImageLoaderConfiguration configuration = config.build();
                ImageLoader.getInstance().init(configuration);
            }

            // No base URL is given, and the trailing breaks pad the end of the rendered text.
            contenido.loadDataWithBaseURL(null, noticiaContenido+"\n" +
                    "\n" +
                    " <br/><br/> \n" +
                    "\n" +
                    " <br/><br/>\n" +
                    "\n" +
                    " <br>" +
                    "<br>", "text/html; charset=utf-8",
                    "utf-8", null);
            // "no tiene imagen" is the sentinel for a post without a picture. In that case the
            // ImageView is removed from the layout.
            if(!noticiaImagen.equals("no tiene imagen"))
                ImageLoader.getInstance().displayImage(noticiaImagen, imagenNoticia);
            else
                imagenNoticia.setVisibility(View.GONE);
        } catch (JSONException e) {
            // If a field is missing, the views set up before the failing read keep their content
            // and the rest stay empty.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campana_prevencion);
        NetworkHelper.isNetworkAvailable(this.getApplicationContext());
        styleActionBar();
        loadNoticia();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.noticias_inn, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        Intent intent;
        Bundle bundle;
        switch(id) {
            case R.id.action_volver_home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa", "todas");
                startActivity(intent);
                return true;
            case R.id.action_noticias:
                // The news category is opened with the display name "Noticias" and the slug
                // "prensa".
                bundle = new Bundle();
                bundle.putString("Categoria", "Noticias");
                bundle.putString("slug", "prensa");
                intent = new Intent(getApplicationContext(), CategoriaActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
