package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.model.Claim;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClaimStatusTest {

    @Before
    public void setUp() {
        PhoneRun.server();
    }

    /**
     * Looks up the number on the status screen (fines or claims: both have the same views) and
     * returns the screen it opens, or null once the no-result toast shows.
     */
    static Intent lookUp(final Activity screen, int type, String number) throws Exception {
        ((Spinner) screen.findViewById(R.id.tipoconsulta)).setSelection(type);
        ((EditText) screen.findViewById(R.id.numero)).setText(number);
        ShadowToast.reset();
        screen.findViewById(R.id.envio_consulta).performClick();
        final Intent[] next = new Intent[1];
        PhoneRun.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            next[0] = shadowOf(screen).getNextStartedActivity();
            return next[0] != null || ShadowToast.getLatestToast() != null;
        }, 10000);
        return next[0];
    }

    @Test
    public void claimByNumberOpensItsDetail() throws Exception {
        ConsultaReclamoActivity status = PhoneRun.open(ConsultaReclamoActivity.class, new Intent());
        Activity detail = PhoneRun.open(SingleReclamoActivity.class, lookUp(status, 0, "104388"));

        assertEquals("Ticket #104388", ((TextView) detail.findViewById(R.id.numeroRegistro)).getText().toString());
        assertEquals("Bache en la calzada", ((TextView) detail.findViewById(R.id.motivoReclamo)).getText().toString());
        assertEquals("Las Glicinas 820", ((TextView) detail.findViewById(R.id.direccionReclamo)).getText().toString());
        assertEquals("ESTADO DE TU RECLAMO", ((TextView) detail.findViewById(R.id.subtituloReclamo)).getText().toString());
        TextView state = detail.findViewById(R.id.estadoReclamo);
        assertEquals("Pendiente", state.getText().toString());
        assertEquals(detail.getResources().getColor(R.color.pendiente), state.getCurrentTextColor());
        assertEquals(R.drawable.ic_hacer_reclamos_en_proceso_small,
                shadowOf(((ImageView) detail.findViewById(R.id.iconoEstadoReclamo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void claimsByDocumentOpenTheList() throws Exception {
        ConsultaReclamoActivity status = PhoneRun.open(ConsultaReclamoActivity.class, new Intent());
        Intent listIntent = lookUp(status, 1, "27345678");
        assertEquals(ListadoReclamosActivity.class.getName(), listIntent.getComponent().getClassName());
        ListView rows = PhoneRun.open(ListadoReclamosActivity.class, listIntent).findViewById(android.R.id.list);

        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("104388", ((Claim) rows.getAdapter().getItem(0)).getInternalNumber());
        assertEquals("104210", ((Claim) rows.getAdapter().getItem(1)).getInternalNumber());
    }

    @Test
    public void aNumberOrDocumentWithoutClaimsShowsTheToast() throws Exception {
        ConsultaReclamoActivity status = PhoneRun.open(ConsultaReclamoActivity.class, new Intent());
        String none = status.getString(R.string.alert_no_reclamos);

        assertEquals(null, lookUp(status, 0, "104230"));
        assertEquals(none, ShadowToast.getTextOfLatestToast());
        assertEquals(null, lookUp(status, 1, "11222333"));
        assertEquals(none, ShadowToast.getTextOfLatestToast());
    }
}
