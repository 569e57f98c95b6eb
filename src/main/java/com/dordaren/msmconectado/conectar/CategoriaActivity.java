/*
 * Shows one news category as a list of cards that grows page by page. onCreate shows a progress
 * dialog and asks MunicipalApi for the first page of the category slug. The answer arrives as a
 * "posts-categoria" broadcast, which the receiver passes to loadPosts. loadPosts turns each post
 * into a card holding a Bundle of that post's data, appends it to the shared cards list, then
 * advances page and requests the next page until the server's page count is reached. All pages
 * therefore load one after another without any scrolling. Tapping a card opens NoticiaActivity
 * with that post's Bundle.
 */
package com.dordaren.msmconectado.conectar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriaActivity extends Activity {

    /**
     * Display name from the "Categoria" extra; it is shown capitalized in the header and copied
     * into each post's Bundle.
     */
    private String categoryName;
    /**
     * Category key sent with every page request.
     */
    private String slug;
    private ProgressDialog progressDialog;
    /**
     * Holds the cards of every page loaded so far. Each loadPosts call wraps this same list in a
     * new adapter, so earlier pages stay above the new ones.
     */
    private ArrayList<Card> cards = new ArrayList<Card>();
    /**
     * The 1-based page to request next. It starts at 1 for the request in onCreate, and loadPosts
     * increments it after each answer.
     */
    private Integer page = 1;
    private Integer perPage = 10;

    private BroadcastReceiver postsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The dialog is dismissed before the action and JSON are checked, so a malformed
            // answer still removes it; the parse error is only printed and the list stays
            // unchanged.
            progressDialog.dismiss();

            if (intent.getAction().equals("posts-categoria")) {

                try {

                    // The extra carries the raw JSON text of one page under the same name as the
                    // action.
                    JSONObject jObj = new JSONObject(intent.getExtras().
                            getString("posts-categoria"));

                    loadPosts(jObj, categoryName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void registerPostsReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("posts-categoria");
        // From API 33 the receiver only takes broadcasts from this app; older versions register
        // without a flag. It is registered in onResume and unregistered in onPause, so only the
        // list in front takes the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(postsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(postsReceiver, intentFilter);
        }
    }

    /**
     * Reads "pages", "count" and "posts" from one page and builds a card for each post. Each
     * card's thumbnail comes from custom_fields.foto_thumb if present. Otherwise it comes from the
     * first attachment, when its mime type contains "image" and its "images" value is an object.
     * Otherwise the post gets the "no tiene imagen" marker.
     */
    private void loadPosts(JSONObject postList, String categoryName) {
        CardArrayAdapter cardArrayAdapter = new CardArrayAdapter(getApplicationContext(), this.cards);
        CardListView listView = (CardListView) this.findViewById(R.id.categoriaCards);

        try {

            Integer totalPages = postList.getInt("pages");
            Integer count = postList.getInt("count");
            JSONArray posts = postList.getJSONArray("posts");

            // Any post missing a key read below throws JSONException. That jumps to the catch at
            // the end, so the rest of the page, the page increment and the next request are all
            // skipped.
            for (int i = 0; i < count; i++) {

                Bundle bundle = new Bundle();

                JSONObject post = (JSONObject) posts.get(i);
                JSONArray attachments = post.getJSONArray("attachments");

                // Marker meaning "no image". createCard and NoticiaActivity compare against this
                // exact text.
                String imagenNoticia = "no tiene imagen";
                String title;
                String content;
                String excerpt;

                // foto_thumb wins even when the post also has image attachments.
                if (post.getJSONObject("custom_fields").has("foto_thumb")) {

                    imagenNoticia = post.getJSONObject("custom_fields").getString("foto_thumb");
                    imagenNoticia = StringUtils.encodeLastPathSegment(imagenNoticia);


                } else if ( attachments.length() != 0) {

                    JSONObject imagen = (JSONObject) attachments.get(0);

                    // A post whose "images" value is not a JSONObject keeps the marker, even if
                    // its mime type is an image.
                    if ( imagen.getString("mime_type").contains("image") &&
                            imagen.get("images") instanceof JSONObject ){

                        imagenNoticia = imagen.getJSONObject("images").getJSONObject("thumbnail").getString("url");
                        imagenNoticia = StringUtils.encodeLastPathSegment(imagenNoticia);

                    }
                }

                bundle.putString("imagen", imagenNoticia);
                // The card title is shortened with StringUtils.truncateWords and limit 40. The
                // full title is stored under "titulo" for the detail screen.
                title = StringUtils.truncateWords(post.getString("title"), 40);
                content = post.getString("content");
                excerpt = post.getString("excerpt");
                bundle.putInt("id", post.getInt("id"));
                bundle.putString("content", content);
                bundle.putString("excerpt", excerpt);
                bundle.putString("categoria", categoryName);
                bundle.putString("titulo", post.getString("title"));

                // A post whose shortened title is blank after trimming gets no card, but the page
                // still counts as loaded.
                if(!title.trim().equals("")) {
                    cards.add(createCard(title, bundle));
                }
            }

            // Example with pages = 3: the first answer moves page to 2 and requests page 2; the
            // second moves it to 3 and requests page 3; the third moves it to 4, and no further
            // request is made.
            page += 1;

            if (page <= totalPages) {
                MunicipalApi.loadPostsByCategory(getApplicationContext(), slug, perPage, page, progressDialog);
            }

            // keep the scroll position when further pages are appended
            if (page > 2) {

                Parcelable state = listView.onSaveInstanceState();
                // The new adapter resets the list to the top, so the state saved just before it is
                // restored afterwards.
                listView.setAdapter(cardArrayAdapter);
                listView.onRestoreInstanceState(state);

            } else {

                listView.setAdapter(cardArrayAdapter);
            }

        } catch (JSONException ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Opaque collapsed Conectar header plus the Conectar icon, the same styling NoticiaActivity
     * applies.
     */
    private void styleActionBar() {


        Drawable background = getResources().getDrawable(R.drawable.header_conectar_collapsed);
        background.setAlpha(255);
        getActionBar().setBackgroundDrawable(background);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_conectar));
    }

    /**
     * The card text is the excerpt shortened with truncateWords and limit 40. The thumbnail uses
     * the stored URL, or the por_defecto drawable when the marker is present. The Bundle is final
     * so the click listener can pass that post's data to NoticiaActivity.
     */
    private Card createCard(String title, final Bundle bundle) {

        String text = StringUtils.truncateWords(bundle.getString("excerpt"), 40);
        Card card = new NewsCard(this, title, text);

        String thumbnailURL = bundle.getString("imagen");
        CardThumbnail cardThumbnail = new CardThumbnail(this);

        if (!thumbnailURL.equals("no tiene imagen")) {

            cardThumbnail.setUrlResource(thumbnailURL);

        } else {

            cardThumbnail.setDrawableResource(R.drawable.por_defecto);
        }

        card.addCardThumbnail(cardThumbnail);

        card.setOnClickListener(new Card.OnCardClickListener() {

            @Override
            public void onClick(Card card, View view) {

                Intent intent = new Intent(getApplicationContext(), NoticiaActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });

        return card;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The "Categoria" and "slug" extras must be present; both are read from the launching
        // Intent.
        Bundle bundle = getIntent().getExtras();
        categoryName = bundle.getString("Categoria");
        setTitle(getResources().getString(R.string.noticia_title));
        slug = getIntent().getExtras().getString("slug");

        // The same dialog is handed to MunicipalApi with the request.
        progressDialog = NetworkHelper.createProgressDialog(
                progressDialog, "Noticias", "Aguarde por favor ...", this);
        progressDialog.show();
        // The first page is requested before the layout is set. Its result arrives only through
        // the receiver, which onResume registers.
        MunicipalApi.loadPostsByCategory(getApplicationContext(), slug, perPage, page, progressDialog);
        setContentView(R.layout.activity_categoria);
        NetworkHelper.isNetworkAvailable(getApplicationContext());

        // The header text view shows the category name capitalized word by word.
        TextView title = (TextView) this.findViewById(R.id.categoriaTitle);

        title.setText(StringUtils.capitalizeWords(categoryName));

        styleActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.noticias_inn, menu);
        return true;
    }

    /**
     * Registration here pairs with unregistration in onPause.
     */
    protected void onResume() {

        super.onResume();
        registerPostsReceiver();
    }

    protected void onPause() {

        super.onPause();
        unregisterReceiver(postsReceiver);
    }

    /**
     * Home returns to MainActivity. Search opens BuscarActivity with "capa" set to "todas".
     * Noticias opens a new CategoriaActivity for the "prensa" slug, using the same extras as
     * ConectarActivity's Noticias card.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {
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
