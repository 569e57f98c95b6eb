/*
 * Checks the grid of cards on the hacer screen and the header above it. The first test maps each
 * card's header title, with its line breaks and padding spaces, to the activity a click must
 * start, then clicks every card and compares the intent that was started. The second test scrolls
 * the page by a quarter of the header height and reads the alpha of the collapsed header drawable.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.actionBar.NotifyingScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardGridView;

@RunWith(RobolectricTestRunner.class)
public class HacerMenuTest {

    @Test
    public void eachCardOpensItsScreen() {
        HacerActivity hacer = PhoneRun.open(HacerActivity.class, new Intent());
        // Titles must match exactly, trailing newlines and spaces included, because HashMap looks
        // up whole strings; a title missing from the map fails the assertNotNull, which names it.
        Map<String, Class<?>> screens = new HashMap<String, Class<?>>();
        screens.put("SEM\n", TycActivity.class);
        screens.put("Reclamos \n On-Line!", ReclamosActivity.class);
        screens.put(hacer.getString(R.string.salud) + "\n", SaludActivity.class);
        // Some titles join two string resources with a newline, so changing either resource
        // changes the key.
        screens.put(hacer.getString(R.string.denuncias_de) + "\n" + hacer.getString(R.string.transito), MultasActivity.class);
        screens.put(hacer.getString(R.string.servicios) + "\n" + hacer.getString(R.string.on_line), ServiciosActivity.class);
        screens.put(hacer.getString(R.string.smconsciente_title), SMConscienteActivity.class);
        screens.put(hacer.getString(R.string.transporte_title) + "\n          ", TransporteActivity.class);
        screens.put(hacer.getString(R.string.guia_de) + "\n" + hacer.getString(R.string.tramites), GuiaTramitesActivity.class);
        screens.put(hacer.getString(R.string.alertas) + "\n", AlertasActivity.class);
        screens.put("Animales\nPerdidos", AnimalesPerdidosActivity.class);

        CardGridView grid = hacer.findViewById(R.id.hacerCards);
        ListAdapter cards = grid.getAdapter();
        // The grid must have at least nine cards, while the map has ten titles; every card shown
        // must be known, but not every title has to appear.
        assertTrue(cards.getCount() >= 9);
        for (int i = 0; i < cards.getCount(); i++) {
            String title = ((Card) cards.getItem(i)).getCardHeader().getTitle();
            assertNotNull(title, screens.get(title));
            // getView builds a new view for the card, and clicking it runs the card's listener.
            // getNextStartedActivity takes the intent off Robolectric's queue of started
            // activities, so each pass of the loop reads only its own intent.
            cards.getView(i, null, grid).performClick();
            Intent next = shadowOf(hacer).getNextStartedActivity();
            assertEquals(title, screens.get(title).getName(), next.getComponent().getClassName());
            // The SEM card goes through TycActivity, which gets 'SemActivity' in its destino
            // extra.
            if (next.getComponent().getClassName().equals(TycActivity.class.getName())) {
                assertEquals("SemActivity", next.getStringExtra("destino"));
            }
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void headerFadesInAsThePageScrolls() {
        HacerActivity hacer = PhoneRun.open(HacerActivity.class, new Intent());
        NotifyingScrollView scroll = hacer.findViewById(R.id.scroll_view);
        int header = hacer.getResources().getDimensionPixelSize(R.dimen.header_height);

        // Alpha runs from 0 to 255; a quarter of the header height gives 63, which is a quarter of
        // 255 (63.75) with the fraction dropped.
        scroll.scrollTo(0, header / 4);
        assertEquals(63, headerAlpha(hacer));
        // Back at the top the header is fully transparent again, so the fade follows the scroll
        // position in both directions.
        scroll.scrollTo(0, 0);
        assertEquals(0, headerAlpha(hacer));
    }

    /** The header drawable's state is shared by every drawable of that resource. */
    private static int headerAlpha(HacerActivity hacer) {
        // Loading the drawable from resources lets the test read the alpha without a reference to
        // the view the activity set it on.
        return hacer.getResources().getDrawable(R.drawable.header_hacer_collapsed).getAlpha();
    }
}
