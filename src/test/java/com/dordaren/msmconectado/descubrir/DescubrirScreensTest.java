/*
 * Tests for the Descubrir hub and the Cultura sub-hub, plus two helpers that the other screen
 * tests reuse. tapCard taps a card by its position and returns the intent Robolectric recorded.
 * clickable finds the view inside a card that actually holds the click listener. The tests check
 * which activity each card position opens, which fixes the card order the other tests depend on.
 */
package com.dordaren.msmconectado.descubrir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.hacer.CursosActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DescubrirScreensTest {

    @Before
    public void setUp() {
        PhoneRun.server();
    }

    /** Taps the card at the position of the card list or grid and returns the screen it starts. */
    static Intent tapCard(Activity activity, int listId, int position) {
        AbsListView list = activity.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        // Builds the card view straight from the adapter instead of finding it on screen, so cards
        // outside the visible area can be tapped too. The click only records the intent; it does
        // not start the activity.
        clickable(adapter.getView(position, null, list)).performClick();
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so
        // repeated taps each yield their own intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The view, or its first descendant, that answers a tap. */
    static View clickable(View view) {
        // The search is depth-first in child order: the view itself wins over its children, and
        // the first child subtree with a listener wins. When nothing in the tree has a listener it
        // returns null, and a caller clicking the result then throws NullPointerException.
        if (view.hasOnClickListeners()) {
            return view;
        }
        // The instanceof check in the loop condition lets leaf views skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void hubCardsOpenTheirScreens() {
        DescubrirActivity hub = PhoneRun.open(DescubrirActivity.class, new Intent());
        assertEquals(5, ((AbsListView) hub.findViewById(R.id.descubrirCards)).getAdapter().getCount());

        // Lists the expected activity for each card position, 0 to 4.
        Class<?>[] screens = {LugaresActivity.class, AgendaCulturalActivity.class, CursosActivity.class,
                CulturaActivity.class, EntretenimientosActivity.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), tapCard(hub, R.id.descubrirCards, i).getComponent().getClassName());
        }
    }

    @Test
    public void culturaCardsOpenTheAgendaAndThePlaces() {
        DescubrirActivity hub = PhoneRun.open(DescubrirActivity.class, new Intent());
        CulturaActivity cultura = PhoneRun.open(CulturaActivity.class, tapCard(hub, R.id.descubrirCards, 3));
        assertEquals(2, ((AbsListView) cultura.findViewById(R.id.culturaCards)).getAdapter().getCount());

        assertEquals(AgendaCulturalActivity.class.getName(), tapCard(cultura, R.id.culturaCards, 0).getComponent().getClassName());
        assertEquals(LugaresActivity.class.getName(), tapCard(cultura, R.id.culturaCards, 1).getComponent().getClassName());
    }
}
