/*
 * Robolectric tests for the pets hub: the hacer grid's "Animales\nPerdidos" card opens
 * AnimalesPerdidosActivity, whose seven cards each start a search, a terms screen, a wizard or a
 * plain screen. The plain screens either put a page into a WebView or list campaign cards. Taps go
 * through tapCard, and each started intent is read back from the activity's shadow. page waits
 * until the WebView has been given data by either load method, then returns the HTML.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.conectar.NoticiaActivity;

import it.gmariotti.cardslib.library.internal.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The pets hub and its plain screens: vaccination calendar, care tips, campaigns, logout. */
@RunWith(RobolectricTestRunner.class)
public class PetHubTest {

    @Before
    public void setUp() {
        PhoneRun.server();
        PhoneRun.grantPermissions();
    }

    /** Taps the card at position in a card list or grid, as a user does. */
    static void tapCard(AdapterView<?> cards, int position) {
        // The adapter builds a fresh view for position and that view is clicked, so the listener
        // the card sets on its own view fires without the grid being laid out; position must be
        // below getCount.
        cards.getAdapter().getView(position, null, cards).performClick();
    }

    private static Intent tapAndGetNext(Activity screen, int cards, int position) {
        tapCard(screen.findViewById(cards), position);
        // The started intent is taken off the shadow's queue, so the next tap is read on its own;
        // if the tap started nothing, this is null.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Waits for the screen's WebView to be given its page and returns what a phone shows of it. */
    private static String page(Activity screen) throws Exception {
        final WebView content = screen.findViewById(R.id.content);
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either load method counts, since a screen may use loadData or
                // loadDataWithBaseURL.
                return shadowOf(content).getLastLoadData() != null || shadowOf(content).getLastLoadDataWithBaseURL() != null;
            }
        }, 10000);
        if (shadowOf(content).getLastLoadDataWithBaseURL() != null) {
            // With a base URL the data is the page unchanged, so this method is checked first.
            return shadowOf(content).getLastLoadDataWithBaseURL().data;
        }
        // loadData makes a data: URL of the page, which ends at its first '#' (a fragment).
        return shadowOf(content).getLastLoadData().data.split("#")[0];
    }

    @Test
    public void hacerOpensThePetsHubWhoseCardsOpenEachJob() throws Exception {
        HacerActivity hacer = PhoneRun.open(HacerActivity.class, new Intent());
        AdapterView<?> grid = hacer.findViewById(R.id.hacerCards);
        Adapter hacerCards = grid.getAdapter();
        for (int i = 0; i < hacerCards.getCount(); i++) {
            // The card is found by its header title, line break included, not by position, so
            // reordering the grid does not affect this test.
            if (((Card) hacerCards.getItem(i)).getCardHeader().getTitle().equals("Animales\nPerdidos")) {
                tapCard(grid, i);
            }
        }
        Activity hub = PhoneRun.openNext(2000);
        assertTrue(hub instanceof AnimalesPerdidosActivity);
        // Seven cards, as the taps below check: 0 and 1 the found and lost searches, 2 and 3 the
        // two wizards, 4 to 6 the calendar, care tips and campaigns.
        assertEquals(7, ((AdapterView<?>) hub.findViewById(R.id.animalesCards)).getAdapter().getCount());

        Intent found = tapAndGetNext(hub, R.id.animalesCards, 0);
        assertEquals(BuscadorMascotas.class.getName(), found.getComponent().getClassName());
        // Both search cards start BuscadorMascotas and differ only in the "tipo" extra.
        assertEquals("encontradas", found.getStringExtra("tipo"));
        assertEquals("perdidas", tapAndGetNext(hub, R.id.animalesCards, 1).getStringExtra("tipo"));
        Class<?>[] plain = {AnimalesCalendario.class, CuidaTuMascota.class, CampanasAnimales.class};
        for (int i = 0; i < plain.length; i++) {
            // 4 + i maps positions 4, 5 and 6 to plain[0], plain[1] and plain[2].
            assertEquals(plain[i].getName(), tapAndGetNext(hub, R.id.animalesCards, 4 + i).getComponent().getClassName());
        }

        Intent terms = tapAndGetNext(hub, R.id.animalesCards, 2);
        assertEquals(TycActivity.class.getName(), terms.getComponent().getClassName());
        // Until the terms are accepted, the wizard cards start TycActivity with the wizard's
        // simple class name in "destino".
        assertEquals("EncontreUnAnimalActivity", terms.getStringExtra("destino"));
        terms = tapAndGetNext(hub, R.id.animalesCards, 3);
        assertEquals("PerdiUnAnimalActivity", terms.getStringExtra("destino"));
        TycActivity tyc = PhoneRun.open(TycActivity.class, terms);
        // button2 accepts the terms and starts the screen named by "destino", here
        // PerdiUnAnimalActivity.
        tyc.findViewById(R.id.button2).performClick();
        assertEquals(PerdiUnAnimalActivity.class.getName(), shadowOf(tyc).getNextStartedActivity().getComponent().getClassName());
        // Terms accepted through card 3 also let card 2 start its wizard directly, so a single
        // acceptance covers both wizards.
        assertEquals(EncontreUnAnimalActivity.class.getName(), tapAndGetNext(hub, R.id.animalesCards, 2).getComponent().getClassName());

        // NavUtils reads the parent declared for the hub, which up navigation uses.
        assertEquals(HacerActivity.class.getName(), NavUtils.getParentActivityIntent(hub).getComponent().getClassName());
    }

    @Test
    public void vaccinationCalendarShowsItsPageAndItsMenuLogsOut() throws Exception {
        // A stored user gives the logout something to clear.
        PhoneRun.app().getSharedPreferences("wordpressLogin", 0).edit().putString("user", "vecina.gomez").commit();
        AnimalesCalendario calendar = PhoneRun.open(AnimalesCalendario.class, new Intent());
        assertTrue(page(calendar).contains("Antirrábica"));

        shadowOf(calendar).clickMenuItem(99);
        // The read defaults to null, so this passes only if the user is set to "" rather than
        // removed.
        assertEquals("", PhoneRun.app().getSharedPreferences("wordpressLogin", 0).getString("user", null));
        assertTrue(calendar.isFinishing());
    }

    @Test
    public void careTipsShowEveryTip() throws Exception {
        String tips = page(PhoneRun.open(CuidaTuMascota.class, new Intent()));
        // The message argument prints the whole page when a tip is missing.
        assertTrue(tips, tips.contains("<h3>Paseos con correa y bolsita</h3>"));
        assertTrue(tips, tips.contains("<h3>Agua fresca y sombra</h3>"));
    }

    @Test
    public void campaignsListOpensTheCampaignNews() throws Exception {
        CampanasAnimales campaigns = PhoneRun.open(CampanasAnimales.class, new Intent());
        final AdapterView<?> cards = campaigns.findViewById(R.id.categoriaCards);
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is read fresh on each check, since it may not be set yet when the
                // wait starts; exactly two campaign cards are expected.
                return cards.getAdapter() != null && cards.getAdapter().getCount() == 2;
            }
        }, 10000);

        // Position 1 is the second campaign; its news screen must show that campaign's title.
        tapCard(cards, 1);
        Activity news = PhoneRun.openNext(2000);
        assertTrue(news instanceof NoticiaActivity);
        assertEquals("Vacunación antirrábica en plazas", ((TextView) news.findViewById(R.id.textView2)).getText().toString());
    }
}
