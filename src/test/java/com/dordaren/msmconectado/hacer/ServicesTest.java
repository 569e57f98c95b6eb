/*
 * Runs the services screens end to end under Robolectric. Each test opens an activity with
 * PhoneRun.open and waits with PhoneRun.waitFor until the screen has filled from the server, whose
 * base URL is the msm.server system property. It then taps cards, sends broadcasts, types or
 * presses keys, and checks views, started intents, dialogs and download requests. The static
 * helpers drive and read views the same way in every test. askSite queries the server directly to
 * confirm what a registration stored.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void setUp() {
        PhoneRun.server();
    }

    /** Taps the card at a position of a card list, as a user does. */
    static void tap(ListView list, int position) {
        // Builds the row view for that position from the adapter, with a null convertView, and
        // clicks it. So only a click listener set on the row view runs; an item-click listener on
        // the ListView itself is not reached this way.
        list.getAdapter().getView(position, null, list).performClick();
    }

    static String text(Activity activity, int id) {
        // Casts to TextView, so the id must name a TextView or a subclass such as EditText;
        // returns a plain String so callers can compare with equals.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Asks the WordPress stand-in, as the site's API is asked. */
    static JSONObject askSite(String query) throws Exception {
        // The apikey is the MD5 of today's date in pattern y-M-dd (unpadded month, two-digit day),
        // so it changes daily and must match the server's own computation. The query goes in raw
        // after json=, so callers URL-encode any user text themselves.
        String url = System.getProperty("msm.server") + "/?apikey="
                + StringUtils.md5(new SimpleDateFormat("y-M-dd").format(new Date())) + "&json=" + query;
        try (InputStream in = new URL(url).openStream()) {
            // A Scanner with the \A delimiter reads the whole body as one token; an empty body
            // makes next() throw. try-with-resources closes the stream even when parsing fails.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void servicesMenuCardsOpenTheirScreens() {
        ServiciosActivity servicios = PhoneRun.open(ServiciosActivity.class, new Intent());
        ListView cards = servicios.findViewById(R.id.serviciosCards);
        Class<?>[] screens = {GuiaTramitesActivity.class, TasasMuniciaplesActivity.class, ProveedoresActivity.class,
                LicitacionesActivity.class, RegistroNoMeLlamesActivity.class, DirectorioInspectoresActivity.class};

        // Checks the count first so the loop covers every card exactly once, in the order of the
        // screens array.
        assertEquals(screens.length, cards.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            tap(cards, i);
            // getNextStartedActivity removes the queued intent, so each pass sees only its own
            // tap; one extra or missing start would shift every later comparison.
            assertEquals(screens[i].getName(), shadowOf(servicios).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void taxesShowThisYearsTablesByTax() throws Exception {
        final TasasMuniciaplesActivity tasas = PhoneRun.open(TasasMuniciaplesActivity.class, new Intent());
        final TableLayout automotor = tasas.findViewById(R.id.tabla_automotor);
        // The tables fill asynchronously after opening; this allows up to 10000 ms for the first
        // automotor row to appear.
        PhoneRun.waitFor(() -> automotor.getChildCount() > 0, 10000);

        assertEquals(2, automotor.getChildCount());
        // Row 1 carries the plate-ending group in cell 1 and two dates in cells 2 and 3.
        TableRow row = (TableRow) automotor.getChildAt(1);
        assertEquals("Terminadas en 5 a 9", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("12/03/2026", ((TextView) row.getChildAt(2)).getText().toString());
        assertEquals("19/03/2026", ((TextView) row.getChildAt(3)).getText().toString());
        // Every other tax table must be visible and hold more than one row.
        for (int table : new int[] {R.id.tabla_publicidad, R.id.tabla_seguridad, R.id.tabla_servicios}) {
            assertEquals(View.VISIBLE, tasas.findViewById(table).getVisibility());
            assertTrue(((TableLayout) tasas.findViewById(table)).getChildCount() > 1);
        }
        // In the security table, row 0 already holds data, with the label in cell 0 and the date
        // in cell 1, unlike the automotor layout.
        TableRow security = (TableRow) ((TableLayout) tasas.findViewById(R.id.tabla_seguridad)).getChildAt(0);
        assertEquals("Anticipo 1", ((TextView) security.getChildAt(0)).getText().toString());
        assertEquals("20/02/2026", ((TextView) security.getChildAt(1)).getText().toString());
    }

    @Test
    public void aTaxWithAnEmptyRowCountLeavesTheNextTaxShown() throws Exception {
        final TasasMuniciaplesActivity tasas = PhoneRun.open(TasasMuniciaplesActivity.class, new Intent());
        final TableLayout automotor = tasas.findViewById(R.id.tabla_automotor);
        PhoneRun.waitFor(() -> automotor.getChildCount() > 0, 10000);

        // A hand-built "tasas" broadcast limited to the app's own package. The security post's
        // calendar field is an empty string, and the automotor post's field is "1".
        tasas.sendBroadcast(new Intent("tasas").setPackage(tasas.getPackageName()).putExtra("tasas", "{\"posts\":["
                + "{\"title\":\"Seguridad e higiene\",\"custom_fields\":{\"calendario_de_seguridad_e_higiene\":[\"\"]}},"
                + "{\"title\":\"Automotores\",\"custom_fields\":{\"calendario_de_automotores_y_vehiculos\":[\"1\"]}}]}"));
        // Lets the main looper run the receiver before the count is checked.
        PhoneRun.idle();
        // Automotor grows from 2 to 3 children, so the empty security count did not stop
        // processing of the post after it.
        assertEquals(3, automotor.getChildCount());
    }

    @Test
    public void supplierDocumentsAreListed() throws Exception {
        ProveedoresActivity proveedores = PhoneRun.open(ProveedoresActivity.class, new Intent());
        final ListView docs = proveedores.findViewById(R.id.proveedoresCards);
        // The adapter may still be null right after opening, so the wait checks for null before
        // counting.
        PhoneRun.waitFor(() -> docs.getAdapter() != null && docs.getAdapter().getCount() > 0, 10000);

        assertEquals(2, docs.getAdapter().getCount());
        tap(docs, 1);
        Intent pdf = shadowOf(proveedores).getNextStartedActivity();
        assertEquals(SinglePdfFile.class.getName(), pdf.getComponent().getClassName());
        assertEquals("Formulario de alta de proveedor", pdf.getStringExtra("filename"));
        // Only the path suffix is checked, since the host comes from the server property.
        assertTrue(pdf.getStringExtra("url").endsWith("/wp-content/uploads/hacienda/alta-proveedor.pdf"));
    }

    @Test
    public void aTenderOpensInTheViewerAndDownloads() throws Exception {
        LicitacionesActivity licitaciones = PhoneRun.open(LicitacionesActivity.class, new Intent());
        final ListView docs = licitaciones.findViewById(R.id.licitacionesCards);
        PhoneRun.waitFor(() -> docs.getAdapter() != null && docs.getAdapter().getCount() > 0, 10000);

        assertEquals(3, docs.getAdapter().getCount());
        tap(docs, 2);
        // Returns the activity that the tap started, here the PDF viewer, so its menu item can be
        // clicked.
        Activity pdf = PhoneRun.openNext(1000);
        assertEquals("Pliego de bases y condiciones generales", pdf.getTitle().toString());
        shadowOf(pdf).clickMenuItem(R.id.action_descargar);

        DownloadManager downloads = (DownloadManager) pdf.getSystemService(Context.DOWNLOAD_SERVICE);
        // One menu click enqueues exactly one request.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(System.getProperty("msm.server") + "/wp-content/uploads/hacienda/pliego-general.pdf",
                shadowOf(request).getUri().toString());
        // The file is named by the document title alone, with no extension, under a Download
        // directory.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Pliego de bases y condiciones generales"));
    }

    private static ListView inspectors(Activity activity, int id, boolean loaded) throws Exception {
        final ListView list = activity.findViewById(id);
        // Waits until the list's state matches the flag: true waits for at least one row, false
        // for an empty list. getAdapter must already be non-null for the check to run.
        PhoneRun.waitFor(() -> (list.getAdapter().getCount() > 0) == loaded, 10000);
        return list;
    }

    /** The window hands a key to the screen first, as a phone's keyboard does. */
    private static void pressEnter(Activity activity) {
        // Sends both the down and the up event through the activity, so handling on either phase
        // sees a full press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void inspectorDirectoryByTabAndSearch() throws Exception {
        DirectorioInspectoresActivity directorio = PhoneRun.open(DirectorioInspectoresActivity.class, new Intent());
        ListView transito = inspectors(directorio, R.id.inspectoresTransito, true);
        assertEquals(2, transito.getAdapter().getCount());
        // The first tab loads on open, and its title reports the count.
        assertEquals("Se encontraron 2 inspectores.", text(directorio, R.id.tituloTransito2));

        TabHost tabs = directorio.findViewById(R.id.tabHost);
        // Each tab's list is waited on after switching, since each tab loads on its own.
        tabs.setCurrentTabByTag("Obras");
        ListView obras = inspectors(directorio, R.id.inspectoresObra, true);
        assertEquals(2, obras.getAdapter().getCount());

        tabs.setCurrentTabByTag("Comercio");
        ListView comercio = inspectors(directorio, R.id.inspectoresComercio, true);
        EditText search = directorio.findViewById(R.id.search_comercio);
        search.setText("mendez");
        pressEnter(directorio);
        // The expected text is matched exactly, including the double space.
        PhoneRun.waitFor(() -> "Se encontró  1 inspector.".equals(text(directorio, R.id.tituloComercio2)), 10000);
        assertEquals(1, comercio.getAdapter().getCount());
        // After the search, no dialog may still be showing, so any progress dialog has been
        // dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }

        tap(comercio, 0);
        Activity photo = PhoneRun.openNext(1000);
        assertEquals(SingleInspectorActivity.class, photo.getClass());
        // The action bar title is the inspector's name as the server gives it, surname first.
        assertEquals("Méndez, Laura", photo.getActionBar().getTitle().toString());
        assertTrue(photo.getIntent().getStringExtra("link_imagen").endsWith("/wp-content/uploads/inspectores/inspector.jpg"));
    }

    @Test
    public void inspectorSearchThatFindsNobodySaysSo() throws Exception {
        DirectorioInspectoresActivity directorio = PhoneRun.open(DirectorioInspectoresActivity.class, new Intent());
        inspectors(directorio, R.id.inspectoresTransito, true);
        EditText search = directorio.findViewById(R.id.search_transito);
        search.setText("zzzz");
        pressEnter(directorio);
        // A search with no match replaces the title with a message that starts with "Lo siento"
        // and empties the list.
        PhoneRun.waitFor(() -> text(directorio, R.id.tituloTransito2).startsWith("Lo siento"), 10000);

        assertEquals(0, ((ListView) directorio.findViewById(R.id.inspectoresTransito)).getAdapter().getCount());
    }

    /**
     * Sets all six form fields at once. Each phone is split into two parts (tel1 with tel2, cel1
     * with cel2); an empty string leaves a part blank.
     */
    private static void fill(Activity activity, String name, String email, String tel1, String tel2, String cel1, String cel2) {
        ((EditText) activity.findViewById(R.id.name_nml)).setText(name);
        ((EditText) activity.findViewById(R.id.email_nml)).setText(email);
        ((EditText) activity.findViewById(R.id.tel_nml1)).setText(tel1);
        ((EditText) activity.findViewById(R.id.tel_nml2)).setText(tel2);
        ((EditText) activity.findViewById(R.id.cel_nml1)).setText(cel1);
        ((EditText) activity.findViewById(R.id.cel_nml2)).setText(cel2);
    }

    private static CharSequence error(Activity activity, int id) {
        // Returns null when the field has no error, which the tests use to show that a field
        // passed.
        return ((EditText) activity.findViewById(id)).getError();
    }

    @Test
    public void noMeLlamesShowsTheErrorOfEachInvalidField() {
        RegistroNoMeLlamesActivity registro = PhoneRun.open(RegistroNoMeLlamesActivity.class, new Intent());
        // An empty form flags name, email and the first landline part in one submit.
        registro.findViewById(R.id.enviar).performClick();
        assertEquals("Debe ingresar su nombre y apellido", error(registro, R.id.name_nml).toString());
        assertEquals("Debe ingresar un Email válido.", error(registro, R.id.email_nml).toString());
        assertEquals("Ingrese un Telefóno válido (8 dígitos)", error(registro, R.id.tel_nml1).toString());

        // Second round: a valid name, an email without a domain, no landline, and cellphone parts
        // 1534 and 56 (6 digits, not 8). So only the email and the cellphone keep errors.
        fill(registro, "Ana Gómez", "ana@", "", "", "1534", "56");
        registro.findViewById(R.id.enviar).performClick();
        assertNull(error(registro, R.id.name_nml));
        assertEquals("Debe ingresar un Email válido.", error(registro, R.id.email_nml).toString());
        assertNull(error(registro, R.id.tel_nml1));
        assertEquals("Ingrese un Celular válido (8 dígitos)", error(registro, R.id.cel_nml1).toString());
        // No dialog may be showing, so invalid input never starts a send.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noMeLlamesClosesItsDialogWhenTheNonceReplyHasNoNonce() throws Exception {
        RegistroNoMeLlamesActivity registro = PhoneRun.open(RegistroNoMeLlamesActivity.class, new Intent());
        // 4567 plus 0000 makes 8 digits, so the send starts and shows a progress dialog.
        fill(registro, "Mario Vega", "mario@example.com", "4567", "0000", "", "");
        registro.findViewById(R.id.enviar).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // A fake get-nonce reply whose JSON has no nonce field; the activity must dismiss its
        // dialog on it.
        registro.sendBroadcast(new Intent("get-nonce").setPackage(registro.getPackageName())
                .putExtra("get-nonce", "{\"status\":\"error\"}"));
        PhoneRun.idle();
        assertFalse(progress.isShowing());
        // The real nonce still comes and registers the phone: wait for it, so it reaches no later test.
        PhoneRun.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
    }

    @Test
    public void noMeLlamesRegistersAValidPhone() throws Exception {
        final RegistroNoMeLlamesActivity registro = PhoneRun.open(RegistroNoMeLlamesActivity.class, new Intent());
        // 4567 plus 1234 gives 45671234, which both the confirmation and the stored post carry.
        fill(registro, "Julia Ferreyra Test", "julia@example.com", "4567", "1234", "", "");
        ((Spinner) registro.findViewById(R.id.localidad_nml)).setSelection(2);
        registro.findViewById(R.id.enviar).performClick();
        // Done once the latest alert dialog is no longer the progress one, meaning the result
        // dialog has replaced it.
        PhoneRun.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);

        assertEquals("Su Teléfono fijo: 45671234 ha sido registrado con éxito. Muchas gracias!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The form clears after success.
        assertEquals("", text(registro, R.id.name_nml));
        // Searches inscripto posts by the test name. count=-1 asks for every match, and exactly
        // one must exist.
        JSONArray stored = askSite("get_posts&post_type=inscripto&count=-1&s="
                + URLEncoder.encode("Julia Ferreyra Test", "UTF-8")).getJSONArray("posts");
        assertEquals(1, stored.length());
        JSONObject fields = stored.getJSONObject(0).getJSONObject("custom_fields");
        assertEquals("45671234", fields.getJSONArray("telefono").getString(0));
        assertEquals("julia@example.com", fields.getJSONArray("email").getString(0));
        // Spinner position 2 is stored as this locality name.
        assertEquals("Villa Los Tilos", fields.getJSONArray("localidad").getString(0));
        // The spinner resets to position 0 after registering.
        assertEquals(0, ((Spinner) registro.findViewById(R.id.localidad_nml)).getSelectedItemPosition());
    }
}
