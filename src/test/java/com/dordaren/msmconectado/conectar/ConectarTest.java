/*
 * Drives the Conectar hub and its phones and social networks screen under Robolectric, checking
 * which screen or dial intent each tap starts. Every expectation about a started screen goes
 * through next(), which reads the newest intent queued on the activity's shadow. tapCard, texts
 * and withText find views by grid position or by the exact text shown, so the tests depend on the
 * order and strings the layouts produce. The offline test replaces the static MunicipalApi.baseUrl
 * and must restore it before it ends.
 */
package com.dordaren.msmconectado.conectar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The Conectar hub and its phones and social networks screen. */
@RunWith(RobolectricTestRunner.class)
public class ConectarTest {

    @Before
    public void setUp() {
        PhoneRun.server();
        PhoneRun.grantPermissions();
    }

    private static Intent next(Activity activity) {
        // Robolectric removes the intent from the activity's queue as it returns it, so each call
        // sees the next one and gets null when nothing else was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the card at this position of the hub's grid. */
    private static Intent tapCard(ConectarActivity hub, int position) {
        AdapterView<?> grid = hub.findViewById(R.id.conectarCards);
        // Asks the adapter for a fresh view with no recycled view and clicks it directly, so no
        // layout pass of the grid is needed.
        grid.getAdapter().getView(position, null, grid).performClick();
        return next(hub);
    }

    /** The TextViews of a layout, in order. */
    private static List<TextView> texts(ViewGroup layout) {
        List<TextView> out = new ArrayList<TextView>();
        // Only direct children are scanned: TextViews nested in further layouts are not collected,
        // and other views take no place in the list.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) {
                out.add((TextView) layout.getChildAt(i));
            }
        }
        return out;
    }

    private static TextView withText(ViewGroup layout, String text) {
        for (TextView view : texts(layout)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        // Failing with the text in the message shows a missing label as an assertion failure, not
        // as a null pointer later.
        throw new AssertionError("no view shows " + text);
    }

    @Test
    public void hubCardsOpenNewsPhonesFaqAndVideosAndDialTheServersNumbers() throws Exception {
        final ConectarActivity hub = PhoneRun.open(ConectarActivity.class, new Intent(PhoneRun.app(), ConectarActivity.class));
        // Six cards in all: positions 0, 1, 2 and 5 open screens, while 3 and 4 dial numbers.
        assertEquals(6, ((AdapterView<?>) hub.findViewById(R.id.conectarCards)).getAdapter().getCount());

        Intent news = tapCard(hub, 0);
        assertEquals(CategoriaActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("Noticias", news.getStringExtra("Categoria"));
        assertEquals("prensa", news.getStringExtra("slug"));
        assertEquals(RedesSocialesActivity.class.getName(), tapCard(hub, 1).getComponent().getClassName());
        assertEquals(PreguntasRespuestasActivity.class.getName(), tapCard(hub, 2).getComponent().getClassName());
        assertEquals(VideosActivity.class.getName(), tapCard(hub, 5).getComponent().getClassName());

        // Card 3's number may not be ready on the first tap, so the check taps again on every poll
        // until the dialed URI matches or ten seconds pass.
        PhoneRun.waitFor(() -> "tel:5555-0100".equals(tapCard(hub, 3).getDataString()), 10000);
        Intent com = tapCard(hub, 4);
        assertEquals(Intent.ACTION_CALL, com.getAction());
        assertEquals("tel:0800-555-0100", com.getDataString());
    }

    @Test
    public void phonesScreenListsTheThreeSectionsDialsANumberAndOpensTheNetworks() throws Exception {
        final RedesSocialesActivity screen = PhoneRun.open(RedesSocialesActivity.class, new Intent(PhoneRun.app(), RedesSocialesActivity.class));
        PhoneRun.waitFor(() -> ((ViewGroup) screen.findViewById(R.id.redes)).getChildCount() > 0, 10000);
        TabHost tabs = screen.findViewById(R.id.tabHost);
        assertEquals("TELÉFONOS", tabs.getCurrentTabTag());
        assertNotNull(shadowOf(tabs).getSpecByTag("REDES SOCIALES"));

        LinearLayout phones = screen.findViewById(R.id.relativeTelefono);
        List<String> shown = new ArrayList<String>();
        for (TextView view : texts(phones)) {
            shown.add(view.getText().toString().trim());
        }
        int emergencias = shown.indexOf("TELÉFONOS DE EMERGENCIA"), municipio = shown.indexOf("TELÉFONOS DEL MUNICIPIO");
        assertEquals(0, shown.indexOf("TELÉFONOS ÚTILES"));
        // Each entry adds two TextViews after its section heading. The useful-phones heading sits
        // at 0 and four entries fill 1 to 8, so the emergency heading is at 1 + 4 * 2 = 9, the
        // municipal one at 9 + 1 + 8 = 18, and three more entries end the list at 18 + 1 + 6 = 25
        // views.
        assertEquals(1 + 4 * 2, emergencias);
        assertEquals(emergencias + 1 + 4 * 2, municipio);
        assertEquals(municipio + 1 + 3 * 2, shown.size());
        // Index 4 is the second view of the first section's second entry; emergencias + 4 and
        // municipio + 6 likewise pick the second view of later entries.
        assertEquals("Atención al vecino", shown.get(4));
        assertEquals("Comisaría 1ª", shown.get(emergencias + 4));
        assertEquals("Dirección de Tránsito", shown.get(municipio + 6));

        withText(phones, "0800-555-0147").performClick();
        Intent call = next(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0800-555-0147", call.getDataString());
        // Only the leading number is dialed: the extension here and, below, everything after the
        // slash are left out of the tel URI.
        withText(phones, "5555-0200 Int: 1 2 ").performClick();
        assertEquals("tel:5555-0200", next(screen).getDataString());
        withText(phones, "100/5555-0110").performClick();
        assertEquals("tel:100", next(screen).getDataString());

        LinearLayout networks = screen.findViewById(R.id.redes);
        withText(networks, "@MunicipioEjemplo").performClick();
        assertEquals("twitter://user?screen_name=MunicipioEjemplo", next(screen).getDataString());
        withText(networks, "/Ciudad-Ejemplo-Oficial").performClick();
        assertEquals("fb://page/123456789", next(screen).getDataString());
        withText(networks, "user/MunicipioEjemplo").performClick();
        assertEquals("https://www.youtube.com/user/MunicipioEjemplo", next(screen).getDataString());

        // These two calls only check that the labels exist; withText fails if either is missing.
        withText(networks, "Secretaría de Cultura");
        withText(networks, "/Cultura-Ejemplo");
        withText(networks, "/SaludEjemplo").performClick();
        // A one-slot array lets the lambda keep the intent it polled, because each next() call
        // consumes one.
        final Intent[] page = new Intent[1];
        PhoneRun.waitFor(() -> (page[0] = next(screen)) != null, 10000);
        assertEquals(Intent.ACTION_VIEW, page[0].getAction());
        assertEquals("https://www.facebook.com/100064512340011", page[0].getDataString());
    }

    @Test
    public void phonesScreenWithoutConnectionSaysSoAndCloses() throws Exception {
        String server = MunicipalApi.baseUrl;
        // Pointing the static base URL at port 1 of the loopback address makes the screen's
        // requests fail to connect.
        MunicipalApi.baseUrl = "http://127.0.0.1:1/";
        try {
            final RedesSocialesActivity screen = PhoneRun.open(RedesSocialesActivity.class, new Intent(PhoneRun.app(), RedesSocialesActivity.class));
            PhoneRun.waitFor(() -> screen.isFinishing(), 10000);
            assertEquals("En este momento no pudimos conectarnos con el servidor, intente más tarde.", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restoring the value in finally leaves the shared static field as it was for later
            // tests, even when an assertion fails.
            MunicipalApi.baseUrl = server;
        }
    }
}
