/*
 * Looks up fines on the status screen with ClaimStatusTest.lookUp, which takes the screen, a
 * search mode and a value, and returns the intent the screen started or null when it started none.
 * Mode 0 searches by fine number and leads to the detail screen; mode 1 searches by document
 * number and leads to the list. The tests then open those screens with the intent they got and
 * check the values shown, or the toast when nothing is found.
 */
package com.dordaren.msmconectado.hacer;

import static com.dordaren.msmconectado.hacer.ClaimStatusTest.lookUp;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.model.Claim;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FineStatusTest {

    @Before
    public void setUp() {
        PhoneRun.server();
    }

    @Test
    public void fineByNumberOpensItsDetail() throws Exception {
        ConsultaMultaActivity status = PhoneRun.open(ConsultaMultaActivity.class, new Intent());
        // Mode 0 searches by number; a single fine is found, so the detail screen opens directly.
        Intent detailIntent = lookUp(status, 0, "104466");
        assertEquals(SingleMultaActivity.class.getName(), detailIntent.getComponent().getClassName());
        // The detail screen is opened with the exact intent the lookup produced, so it reads the
        // same extras the app would pass to it.
        Activity detail = PhoneRun.open(SingleMultaActivity.class, detailIntent);

        // The detail screen shows fine data in views with the claim ids numeroRegistro,
        // motivoReclamo, direccionReclamo and derivadoReclamo.
        assertEquals("Ticket #104466", ((TextView) detail.findViewById(R.id.numeroRegistro)).getText().toString());
        assertEquals("Vehículo obstruyendo rampa o garaje", ((TextView) detail.findViewById(R.id.motivoReclamo)).getText().toString());
        assertEquals("Dr. Olmedo Ríos 310", ((TextView) detail.findViewById(R.id.direccionReclamo)).getText().toString());
        assertEquals("Dirección de Tránsito", ((TextView) detail.findViewById(R.id.derivadoReclamo)).getText().toString());
    }

    @Test
    public void finesByDocumentOpenTheList() throws Exception {
        ConsultaMultaActivity status = PhoneRun.open(ConsultaMultaActivity.class, new Intent());
        Intent listIntent = lookUp(status, 1, "22876543");
        assertEquals(ListadoMultasActivity.class.getName(), listIntent.getComponent().getClassName());
        // The list screen's rows live in the view with the platform id android.R.id.list.
        ListView rows = PhoneRun.open(ListadoMultasActivity.class, listIntent).findViewById(android.R.id.list);

        // Two fines for that document, in the order they are listed; the first is the same fine
        // the number lookup opened.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("104466", ((Claim) rows.getAdapter().getItem(0)).getInternalNumber());
        assertEquals("104230", ((Claim) rows.getAdapter().getItem(1)).getInternalNumber());
    }

    @Test
    public void aNumberOrDocumentWithoutFinesShowsTheToast() throws Exception {
        ConsultaMultaActivity status = PhoneRun.open(ConsultaMultaActivity.class, new Intent());
        String none = status.getString(R.string.alert_no_denuncias);

        // Neither lookup finds anything: no screen starts, and for both modes the toast shows the
        // same alert_no_denuncias text.
        assertEquals(null, lookUp(status, 0, "104210"));
        assertEquals(none, ShadowToast.getTextOfLatestToast());
        assertEquals(null, lookUp(status, 1, "11222333"));
        assertEquals(none, ShadowToast.getTextOfLatestToast());
    }
}
