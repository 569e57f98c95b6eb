package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.model.Claim;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClaimScreensTest {

    private static final String CLAIMS = "[{\"NumeroReclamoInterno\":\"1001\",\"Motivo\":\"Bache\",\"Categoria\":\"Calles\",\"Estado\":\"Pendiente\",\"Direccion\":\"Sarmiento 100\"},"
            + "{\"NumeroReclamoInterno\":\"1002\",\"Motivo\":\"Luminaria apagada\",\"Categoria\":\"Alumbrado\",\"Estado\":\"Resuelto\",\"Direccion\":\"Belgrano 250\"}]";

    private static void opensTheTappedClaim(Class<? extends Activity> screen) {
        Intent intent = new Intent().putExtra("reclamos", CLAIMS);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);

        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleReclamoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1002", ((Claim) opened.getSerializableExtra("Reclamo")).getInternalNumber());
    }

    @Test
    public void claimsListOpensTheTappedClaim() {
        opensTheTappedClaim(ListadoReclamosActivity.class);
    }

    @Test
    public void finesListOpensTheTappedFine() {
        opensTheTappedClaim(ListadoMultasActivity.class);
    }

    @Test
    public void bothListsKeepTheirRowsWhenRecreated() {
        for (Class<? extends Activity> screen : Arrays.asList(ListadoReclamosActivity.class, ListadoMultasActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra("reclamos", CLAIMS)).setup().recreate().get();
            assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        }
    }

    @Test
    public void rowsShowStatusIconCategoryReasonAndNumber() {
        Activity activity = Robolectric.buildActivity(ListadoReclamosActivity.class,
                new Intent().putExtra("reclamos", CLAIMS)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);

        View pending = list.getAdapter().getView(0, null, list);
        assertEquals("Calles - Bache", ((TextView) pending.findViewById(R.id.motivo)).getText().toString());
        assertEquals("1001", ((TextView) pending.findViewById(R.id.numero)).getText().toString());
        assertEquals(R.drawable.ic_hacer_reclamos_en_proceso_small, iconOf(pending, R.id.icono_estado));
        View resolved = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.ic_hacer_reclamos_resuelto_small, iconOf(resolved, R.id.icono_estado));
    }

    private static int iconOf(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

}
