/*
 * Shows one news post opened from a CategoriaActivity card. It reads the title, content, category
 * and image from the Intent extras, strips markup from the content and renders the text in a
 * WebView under the category and title. The shared Universal Image Loader singleton is configured
 * on first use, then loads the post image. A post carrying the "no tiene imagen" marker hides the
 * image view instead.
 */
package com.dordaren.msmconectado.conectar;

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
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;

public class NoticiaActivity extends Activity {

    /**
     * Needs the extras "titulo", "content", "categoria" and "imagen" written by
     * CategoriaActivity.loadPosts. "content" and "imagen" are dereferenced, so they must be
     * present.
     */
    private void loadNoticia() {

        Bundle bundle = getIntent().getExtras();

        String titulo = bundle.getString("titulo");

        String contenido = bundle.getString("content");
        // Removes complete tags that sit on one line; for example "<p>Hola</p>" becomes "Hola".
        contenido = contenido.replaceAll("<(.*?)>", "");
        // Removes a tag that opens but does not close on its line, from "<" through the line
        // break.
        contenido = contenido.replaceAll("<(.*?)\n", "");
        // Removes text up to the first remaining ">" on its line, which takes away the tail of a
        // tag split across lines; for example "ref=x>Texto" becomes "Texto".
        contenido = contenido.replaceFirst("(.*?)>", "");
        // The entities &nbsp; and &amp; are dropped outright rather than replaced, before the
        // final pass through StringUtils.stripHtml.
        contenido = contenido.replaceAll("&nbsp;", "");
        contenido = contenido.replaceAll("&amp;", "");
        contenido = StringUtils.stripHtml(contenido);

        String categoria = bundle.getString("categoria");
        String imagen = bundle.getString("imagen");

        TextView tituloGenero = (TextView) this.findViewById(R.id.textView);
        TextView tituloNoticia = (TextView) this.findViewById(R.id.textView2);
        ImageView imagenNoticia = (ImageView) this.findViewById(R.id.imagenNoticia);
        WebView contenidoNoticia = (WebView) this.findViewById(R.id.contentNoticia);

        // Transparent, so the layout background shows behind the text.
        contenidoNoticia.setBackgroundColor(Color.TRANSPARENT);

        // The category is shown capitalized word by word; the title is shown in full, not
        // shortened like on the card.
        tituloGenero.setText(StringUtils.capitalizeWords(categoria));
        tituloNoticia.setText(titulo);

        // The image loader is configured only once per process, and later screens reuse it. It
        // uses MD5-named disk files, a 100 MB disk cache and LIFO order, so the most recent
        // request is served first.
        if(!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
            config.threadPriority(Thread.MAX_PRIORITY);
            config.denyCacheImageMultipleSizesInMemory();
            config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
            config.diskCacheSize(100 * 1024 * 1024);
            config.tasksProcessingOrder(QueueProcessingType.LIFO);
            ImageLoaderConfiguration imageConfig = config.build();
            ImageLoader.getInstance().init(imageConfig);
        }

        contenido = contenido + "\n\n <br/><br/> \n\n <br/><br/>\n\n <br><br>";
        // The text is loaded as UTF-8 HTML with no base URL, so relative links have nothing to
        // resolve against.
        contenidoNoticia.loadDataWithBaseURL(null, contenido, "text/html; charset=utf-8", "utf-8", null);

        // The marker check must come before normalizeUrl, because only real URLs are normalized
        // and displayed.
        if (!imagen.equals("no tiene imagen")) {
            imagen = MunicipalApi.normalizeUrl(imagen);
            ImageLoader.getInstance().displayImage(imagen, imagenNoticia);

        } else {

            imagenNoticia.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticia);
        NetworkHelper.isNetworkAvailable(getApplicationContext());

        Drawable background = getResources().getDrawable(R.drawable.header_conectar_collapsed);
        background.setAlpha(255);
        getActionBar().setBackgroundDrawable(background);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_conectar));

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

        switch (item.getItemId()) {
            case R.id.action_volver_home:

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_search:

                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa", "todas");
                startActivity(intent);
                return true;

            case R.id.action_noticias:

                Bundle bundle = new Bundle();
                bundle.putString("Categoria", "Noticias");
                bundle.putString("slug", "prensa");
                intent = new Intent(getApplicationContext(), CategoriaActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
