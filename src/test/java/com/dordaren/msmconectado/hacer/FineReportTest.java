/*
 * Drives the fine-report form under Robolectric: openForm waits until the motive spinner and
 * street field have their adapters, the helpers fill fields and pick a street the way a tap would,
 * and each test presses send. The success test reads the fine's number out of the answer dialog's
 * message and fetches that fine back through the server's JSON API with fineByNumber, so it checks
 * what was stored and not only what the form showed. The validation test presses send again after
 * each step and expects the errors in a fixed order: motive, street, document, height.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FineReportTest {

    @Before
    public void setUp() {
        PhoneRun.server();
    }

    /** Opens the form as the fines menu does (no extras) and waits for the motives and streets. */
    private static FormularioMultaActivity openForm() throws Exception {
        FormularioMultaActivity form = PhoneRun.open(FormularioMultaActivity.class, new Intent());
        // Each adapter is set only once its list has loaded, and either list can arrive last, so
        // the wait covers both before any test touches the form.
        PhoneRun.waitFor(() -> ((Spinner) form.findViewById(R.id.motivo)).getAdapter() != null
                && ((AutoCompleteTextView) form.findViewById(R.id.calle)).getAdapter() != null, 10000);
        return form;
    }

    /**
     * setText replaces whatever the field held, so typing into the same field twice keeps only the
     * last text.
     */
    private static void type(FormularioMultaActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Picks the street at position in the dropdown, as a tap on it does. */
    private static void pickStreet(FormularioMultaActivity form, int position) {
        // Typing a street's text alone does not count as choosing it, as the 'Debe elegir la calle
        // de la lista.' error in the validation test shows; the item-click listener is what
        // records the choice, so this helper calls it directly.
        AutoCompleteTextView street = form.findViewById(R.id.calle);
        // The listener receives a ListView holding the street adapter as its parent, so it can
        // read the item at position from it the way a real dropdown would supply it.
        ListView dropDown = new ListView(form);
        dropDown.setAdapter(street.getAdapter());
        // Passing false turns filtering off, so setting the text opens no dropdown over the field.
        street.setText(street.getAdapter().getItem(position).toString(), false);
        // The position is also passed as the row id, matching adapters whose item ids are their
        // positions.
        street.getOnItemClickListener().onItemClick(dropDown, null, position, position);
    }

    /**
     * Reads the fine with the obtenerMultaPorNumero action of the server's JSON API, without going
     * through the app.
     */
    private static JSONObject fineByNumber(String number) throws Exception {
        InputStream in = new URL(System.getProperty("msm.server")
                + "/wp-content/themes/city-responsive/api/jsonApi.php?action=obtenerMultaPorNumero&nro=" + number).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop; it does not return 0 for
        // a non-empty buffer.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // The whole body is decoded as UTF-8 in one go, so accented text such as the motive stays
        // intact; decoding each buffer separately could split a multi-byte character.
        return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void sendingStoresTheFineReportAndShowsItsNumber() throws Exception {
        FormularioMultaActivity form = openForm();
        Spinner motive = form.findViewById(R.id.motivo);
        // Five entries: the 'Motivo' placeholder, selected at the start, plus the motives that
        // were loaded.
        assertEquals(5, motive.getCount());
        assertEquals("Motivo", motive.getSelectedItem());

        // Position 1 is the first real motive, stored below as 'Estacionamiento en doble fila';
        // position 0 is the placeholder, which send rejects.
        motive.setSelection(1);
        type(form, R.id.NumeroDocumento, "33444555");
        type(form, R.id.nombre, "Lucía");
        type(form, R.id.apellido, "Giménez");
        type(form, R.id.email, "lgimenez@correo.example");
        type(form, R.id.telefonoDeContacto, "11 4111-2222");
        type(form, R.id.descripcion, "Auto en doble fila frente al colegio.");
        // Street 1 with height 1500 becomes the stored Direccion: the street name followed by the
        // height.
        pickStreet(form, 1);
        type(form, R.id.altura, "1500");
        form.findViewById(R.id.enviar).performClick();

        // A ProgressDialog is the latest dialog while sending, so the answer has come once some
        // other dialog has replaced it.
        PhoneRun.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The number is taken from the Spanish message text; if that wording changes, the match
        // fails and the assertTrue shows the whole message.
        Matcher number = Pattern.compile("con el número (\\d+)").matcher(message);
        assertTrue(message, number.find());

        JSONObject fine = fineByNumber(number.group(1));
        assertEquals("Estacionamiento en doble fila", fine.getString("Motivo"));
        assertEquals("Coronel Aldana 1500", fine.getString("Direccion"));
        assertEquals("33444555", fine.getString("NumeroDocumento"));
        assertEquals("Auto en doble fila frente al colegio.", fine.getString("Descripcion"));

        // Pressing the positive button finishes the form, and idle runs the posted work first so
        // isFinishing reflects the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneRun.idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void eachMissingFieldShowsItsError() throws Exception {
        FormularioMultaActivity form = openForm();
        View send = form.findViewById(R.id.enviar);

        // With nothing filled, the motive is checked first, and its error shows as a toast rather
        // than as a field error.
        send.performClick();
        assertEquals("Debe elegir un motivo.", ShadowToast.getTextOfLatestToast());

        ((Spinner) form.findViewById(R.id.motivo)).setSelection(2);
        // With a motive chosen, the street is checked next and must have been picked from the
        // list.
        send.performClick();
        assertEquals("Debe elegir la calle de la lista.", ((EditText) form.findViewById(R.id.calle)).getError());

        pickStreet(form, 3);
        send.performClick();
        assertEquals("Debe ingresar su nro. de documento.", ((EditText) form.findViewById(R.id.NumeroDocumento)).getError());

        // The height error is reported even though email, phone and description are still empty,
        // so height comes before them in the order of checks.
        type(form, R.id.NumeroDocumento, "33444555");
        type(form, R.id.nombre, "Lucía");
        type(form, R.id.apellido, "Giménez");
        send.performClick();
        assertEquals("Debe ingresar la altura.", ((EditText) form.findViewById(R.id.altura)).getError());
        // The latest dialog is still a ProgressDialog, so none of these failed sends produced an
        // answer dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }
}
