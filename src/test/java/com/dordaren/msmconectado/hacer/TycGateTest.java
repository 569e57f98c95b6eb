/*
 * Robolectric tests that some menu cards pass through TycActivity before their form opens, while
 * other cards open their screen directly. tapCard clicks a card's view and returns the intent it
 * started. accept checks that this intent is for TycActivity and names the expected destino. It
 * then opens the terms screen, checks which page the WebView loaded and presses the accept button.
 * Finally it returns the intent that the press started.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TycGateTest {

    /** Taps the card at position in the screen's card list, as a user does. */
    static Intent tapCard(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // The click goes to a view built by getView rather than through performItemClick. So this
        // works only for cards whose adapter puts a click listener on the card view itself.
        list.getAdapter().getView(position, null, list).performClick();
        // This is null when the click started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Accepts the terms the intent opens and returns the screen they lead to. */
    private static Intent accept(Intent terms, String destino) {
        assertEquals(TycActivity.class.getName(), terms.getComponent().getClassName());
        // destino holds the target screen's simple class name, for example
        // FormularioReclamoActivity.
        assertEquals(destino, terms.getStringExtra("destino"));
        // The terms intent is passed on unchanged, so its destino extra reaches TycActivity.
        TycActivity tyc = PhoneRun.open(TycActivity.class, terms);
        assertEquals("https://www.municipality.example/terminos-y-condiciones/",
                shadowOf((WebView) tyc.findViewById(R.id.textterms)).getLastLoadedUrl());
        // Pressing button2 must both close the terms screen and start the destination.
        tyc.findViewById(R.id.button2).performClick();
        assertTrue(tyc.isFinishing());
        return shadowOf(tyc).getNextStartedActivity();
    }

    @Test
    public void claimCardOpensTheTermsOnceThenGoesStraight() {
        ReclamosActivity menu = PhoneRun.open(ReclamosActivity.class, new Intent());

        Intent form = accept(tapCard(menu, R.id.reclamosCards, 0), "FormularioReclamoActivity");
        assertEquals(FormularioReclamoActivity.class.getName(), form.getComponent().getClassName());

        // The second card opens ConsultaReclamoActivity directly, without the terms.
        Intent status = tapCard(menu, R.id.reclamosCards, 1);
        assertEquals(ConsultaReclamoActivity.class.getName(), status.getComponent().getClassName());
    }

    @Test
    public void fineCardOpensTheFineFormThroughTheTerms() {
        MultasActivity menu = PhoneRun.open(MultasActivity.class, new Intent());
        Intent form = accept(tapCard(menu, R.id.reclamosCards, 0), "FormularioMultaActivity");
        assertEquals(FormularioMultaActivity.class.getName(), form.getComponent().getClassName());
    }

    @Test
    public void lostPetCardOpensTheLostPetFormThroughTheTerms() {
        AnimalesPerdidosActivity menu = PhoneRun.open(AnimalesPerdidosActivity.class, new Intent());
        // On this screen the lost-pet form is the card at position 3.
        Intent form = accept(tapCard(menu, R.id.animalesCards, 3), "PerdiUnAnimalActivity");
        assertEquals(PerdiUnAnimalActivity.class.getName(), form.getComponent().getClassName());
    }
}
