/*
 * Checks the news screens: one category's cards with thumbnails and a detail screen, the Conectar
 * feed whose cards open either a post or its category, and the videos screen with a featured card
 * above a list. Lists are read through their adapters, and count() reports 0 until an adapter
 * exists, so PhoneRun.waitFor can poll for loaded content. Cards are built fresh from the adapter
 * and clicked directly; a started screen is read from the shadow's intent queue or brought up by
 * PhoneRun.openNext. Image URLs are built from the base URL of PhoneRun.server(), so the
 * expectations follow wherever it listens.
 */
package com.dordaren.msmconectado.conectar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import it.gmariotti.cardslib.library.view.CardView;

/** News by category, the news detail, the Conectar feed and the videos. */
@RunWith(RobolectricTestRunner.class)
public class NoticiasTest {

    @Before
    public void setUp() {
        PhoneRun.server();
    }

    private static int count(Activity screen, int list) {
        AdapterView<?> view = screen.findViewById(list);
        // A list without an adapter counts as empty, so a poll can start before the screen has
        // loaded anything.
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
    }

    /** The card at this position as its list shows it. */
    private static CardView card(Activity screen, int list, int position) {
        AdapterView<?> view = screen.findViewById(list);
        // The cast relies on the list's adapter building CardViews; no recycled view is passed in.
        return (CardView) view.getAdapter().getView(position, null, view);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String image(String path) {
        // Expected thumbnail URLs are the server's base URL followed by the upload path.
        return PhoneRun.server().url() + path;
    }

    private static ImageButton button(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first: an ImageButton child wins at once, otherwise a child group is searched
            // before later siblings; null means none exists anywhere below.
            ImageButton found = child instanceof ImageButton ? (ImageButton) child
                    : child instanceof ViewGroup ? button((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void newsOfACategoryShowThumbnailsAndATapOpensTheDetail() throws Exception {
        final CategoriaActivity news = PhoneRun.open(CategoriaActivity.class, new Intent(PhoneRun.app(), CategoriaActivity.class)
                .putExtra("Categoria", "Noticias").putExtra("slug", "prensa"));
        PhoneRun.waitFor(() -> count(news, R.id.categoriaCards) == 4, 10000);
        assertEquals("Noticias", text(news, R.id.categoriaTitle));
        CardView first = card(news, R.id.categoriaCards, 0);
        // The category list shortens titles and ends them with two spaces and an ellipsis.
        assertEquals("Inauguramos la nueva plaza del Barrio  ...", text(first, R.id.noticia));
        assertEquals(image("/wp-content/uploads/noticias/plaza.jpg"), first.getCard().getCardThumbnail().getUrlResource());
        assertEquals(image("/wp-content/uploads/noticias/bacheo.jpg"),
                card(news, R.id.categoriaCards, 1).getCard().getCardThumbnail().getUrlResource());

        card(news, R.id.categoriaCards, 1).performClick();
        // The click starts the detail through the activity; openNext(1000) returns that started
        // screen as a live Activity.
        final Activity detail = PhoneRun.openNext(1000);
        assertEquals(NoticiaActivity.class, detail.getClass());
        assertEquals("Noticias", text(detail, R.id.textView));
        assertEquals("Avanza el plan de bacheo en 40 cuadras", text(detail, R.id.textView2));
        // The body reaches the WebView through loadDataWithBaseURL; only its opening words are
        // compared, with the whole text as the failure message.
        String shown = shadowOf((WebView) detail.findViewById(R.id.contentNoticia)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.startsWith("Las cuadrillas municipales avanzan con el plan de bacheo"));
        // The header image is set later than the text, so the test waits until a drawable is
        // present.
        PhoneRun.waitFor(() -> ((ImageView) detail.findViewById(R.id.imagenNoticia)).getDrawable() != null, 10000);
    }

    @Test
    public void aNewsListOpenedFromTheMenuLeavesTheListBelowAsItWas() throws Exception {
        final ActivityController<CategoriaActivity> news = Robolectric.buildActivity(CategoriaActivity.class,
                new Intent(PhoneRun.app(), CategoriaActivity.class).putExtra("Categoria", "Noticias").putExtra("slug", "prensa")).setup();
        PhoneRun.waitFor(() -> count(news.get(), R.id.categoriaCards) == 4, 10000);

        shadowOf(news.get()).clickMenuItem(R.id.action_noticias);
        // The first list is paused and stopped while the second opens over it, as when it goes to
        // the background; after it restarts it must still hold its four cards.
        news.pause().stop();
        final Activity over = PhoneRun.openNext(1000);
        PhoneRun.waitFor(() -> count(over, R.id.categoriaCards) == 4, 10000);
        news.restart().start().resume();
        assertEquals(4, count(news.get(), R.id.categoriaCards));
    }

    @Test
    public void conectarFeedShowsTheLatestPostsEachOpeningItsDetailOrItsCategory() throws Exception {
        final NoticiasActivity feed = PhoneRun.open(NoticiasActivity.class, new Intent(PhoneRun.app(), NoticiasActivity.class));
        PhoneRun.waitFor(() -> count(feed, R.id.noticiasCard) > 0, 10000);
        // Seven posts in the feed; its cards shorten titles earlier than the category list does.
        assertEquals(7, count(feed, R.id.noticiasCard));
        CardView first = card(feed, R.id.noticiasCard, 0);
        assertEquals("Inauguramos la nueva plaza del  ...", text(first, R.id.noticia));
        String thumbnail = first.getCard().getCardThumbnail().getUrlResource();
        assertTrue(thumbnail, thumbnail.endsWith("/wp-content/uploads/noticias/plaza.jpg"));
        // Opening the thumbnail URL and expecting HTTP 200 shows the link points at an image the
        // server actually serves.
        assertEquals(200, ((HttpURLConnection) new URL(thumbnail).openConnection()).getResponseCode());
        assertEquals("Más de 3.000 chicos y chicas recibirán útiles  ...", text(card(feed, R.id.noticiasCard, 6), R.id.excerpt2));

        ((View) first.findViewById(R.id.noticia).getParent()).performClick();
        // Clicking the title's parent opened the detail, with title and category passed as extras.
        Intent detail = shadowOf(feed).getNextStartedActivity();
        assertEquals(NoticiaActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Inauguramos la nueva plaza del Barrio Norte", detail.getStringExtra("titulo"));
        assertEquals("Noticias", detail.getStringExtra("categoria"));

        // The first ImageButton inside the second card opens that post's category rather than the
        // post.
        button(card(feed, R.id.noticiasCard, 1)).performClick();
        final Activity category = PhoneRun.openNext(1000);
        assertEquals(CategoriaActivity.class, category.getClass());
        assertEquals("Cultura", text(category, R.id.categoriaTitle));
        PhoneRun.waitFor(() -> count(category, R.id.categoriaCards) == 1, 10000);
        assertEquals("Ciclo de cine nacional en la Biblioteca", text(card(category, R.id.categoriaCards, 0), R.id.noticia));
    }

    @Test
    public void videosShowTheFirstFeaturedThenTheRestPageByPageAndATapOpensTheVideo() throws Exception {
        final VideosActivity videos = PhoneRun.open(VideosActivity.class, new Intent(PhoneRun.app(), VideosActivity.class));
        PhoneRun.waitFor(() -> count(videos, R.id.videosCards) == 5, 10000);
        CardView featured = videos.findViewById(R.id.videosCards2);
        assertEquals("Inauguramos la nueva plaza del Barrio Norte", text(featured, R.id.titulo));
        assertEquals(image("/wp-content/uploads/noticias/plaza.jpg"), featured.getCard().getCardThumbnail().getUrlResource());
        assertEquals("Ciclo de cine nacional en la Biblioteca", text(card(videos, R.id.videosCards, 0), R.id.titulo));
        // The list's height is expected to fit its five rows at 220 px each, 5 * 220 = 1100.
        assertEquals(5 * 220, videos.findViewById(R.id.videosCards).getLayoutParams().height);

        featured.performClick();
        // The featured card and each listed card open a vnd.youtube URI; card 3 is not checked.
        assertEquals("vnd.youtube://plazaNorte01", shadowOf(videos).getNextStartedActivity().getDataString());
        card(videos, R.id.videosCards, 1).performClick();
        assertEquals("vnd.youtube://maratonAniv3", shadowOf(videos).getNextStartedActivity().getDataString());
        card(videos, R.id.videosCards, 2).performClick();
        assertEquals("vnd.youtube://vacunaPlaza2", shadowOf(videos).getNextStartedActivity().getDataString());
        card(videos, R.id.videosCards, 4).performClick();
        assertEquals("vnd.youtube://sarmiento06", shadowOf(videos).getNextStartedActivity().getDataString());
    }
}
