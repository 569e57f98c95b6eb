package com.dordaren.msmconectado.hacer;

import static com.dordaren.msmconectado.hacer.SemScreensTest.login;
import static com.dordaren.msmconectado.hacer.SemScreensTest.openCard;
import static com.dordaren.msmconectado.hacer.SemScreensTest.shown;
import static com.dordaren.msmconectado.hacer.SemScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.session.SessionPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.Decidir;

/** Credit top-up (CargaCreditoActivity) and its card payment (DecidirActivity). */
@RunWith(RobolectricTestRunner.class)
public class CreditTopUpTest {

    @Before
    public void setUp() {
        PhoneRun.server();
    }

    /** Opens the top-up from the SEM home and waits for the last transaction's check. */
    private static Activity openTopUp(Activity home) throws Exception {
        final Activity topUp = openCard(home, 3);
        PhoneRun.waitFor(() -> shown(topUp, R.id.form_container).call() || shown(topUp, R.id.pendiente_container).call(), 5000);
        return topUp;
    }

    private static void charge(Activity topUp, String amount, String method) {
        ((EditText) topUp.findViewById(R.id.monto)).setText(amount);
        Spinner methods = topUp.findViewById(R.id.TipoPago);
        for (int i = 0; i < methods.getAdapter().getCount(); i++) {
            if (methods.getAdapter().getItem(i).toString().equals(method)) {
                methods.setSelection(i);
            }
        }
        PhoneRun.idle();
        topUp.findViewById(R.id.cargar).performClick();
    }

    private static String page(Activity payment) throws Exception {
        final WebView web = payment.findViewById(R.id.wb);
        PhoneRun.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void topUpStartsATransactionThatOpensTheCardPaymentAndAPendingOneCanBeCancelled() throws Exception {
        Activity topUp = openTopUp(login("1155550101", "clave123"));
        assertEquals(View.VISIBLE, topUp.findViewById(R.id.form_container).getVisibility());

        charge(topUp, "150", "DINERS");
        Activity payment = PhoneRun.openNext(5000);
        assertEquals(DecidirActivity.class, payment.getClass());
        assertEquals("8", payment.getIntent().getStringExtra("metodoPago"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("La carga de crédito fue iniciada. Su nro. de transacción es : "));

        // the user leaves the payment unpaid and comes back to the top-up
        payment.onBackPressed();
        Activity again = openTopUp(PhoneRun.openNext(5000));
        assertEquals(View.VISIBLE, again.findViewById(R.id.pendiente_container).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.form_container).getVisibility());

        // the user leaves the screen and comes back before cancelling; the answer is still heard
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(again);
        phone.callActivityOnResume(again);
        again.findViewById(R.id.cancelar).performClick();
        PhoneRun.waitFor(shown(again, R.id.form_container), 5000);
        assertEquals("La carga de crédito fue cancelada.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, again.findViewById(R.id.pendiente_container).getVisibility());
    }

    @Test
    public void cardPaymentStaysUnpaidUntilTheBankPaysItAndThenTheCreditShows() throws Exception {
        Activity home = login("1155550101", "clave123");
        int balance = new JSONObject(SessionPrefs.getUserInfo(PhoneRun.app())).getInt("saldo");
        charge(openTopUp(home), "200", "VISA");
        Activity payment = PhoneRun.openNext(5000);

        String form = page(payment);
        assertTrue(form, form.contains("Monto: $ 200,00<br/>Medio de pago: VISA"));
        assertTrue(form, form.contains("Estado: <b id=\"estado\">Pendiente de pago</b>"));
        Matcher operation = Pattern.compile("Operación: ([0-9]+)").matcher(form);
        assertTrue(operation.find());

        // posting the form again does not pay it, and the top-up stays pending; the form comes
        // even when the user left the screen before it and is back
        ActivityController<DecidirActivity> again = Robolectric.buildActivity(DecidirActivity.class,
                payment.getIntent()).create().start().resume();
        again.pause().resume();
        assertTrue(page(again.get()).contains("Pendiente de pago"));
        payment.onBackPressed();
        Activity topUp = openTopUp(PhoneRun.openNext(5000));
        assertEquals(View.VISIBLE, topUp.findViewById(R.id.pendiente_container).getVisibility());

        assertTrue(Decidir.markPaid(operation.group(1)));
        topUp.onBackPressed();
        Activity parking = openCard(PhoneRun.openNext(5000), 0);
        PhoneRun.waitFor(shown(parking, R.id.iniciar), 5000);
        assertEquals(String.valueOf(balance + 200), text(parking, R.id.saldo));
    }

    @Test
    public void topUpChecksTheAmount() throws Exception {
        Activity topUp = openTopUp(login("1155550303", "aldana77"));

        charge(topUp, " ", "VISA");
        assertEquals("Debe ingresar un monto válido", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(PhoneRun.app()).getNextStartedActivity());
        assertEquals(View.VISIBLE, topUp.findViewById(R.id.form_container).getVisibility());

        // an amount whose hundredths pass an int's limit is refused, not sent wrapped around
        ShadowToast.reset();
        charge(topUp, "50000000", "VISA");
        assertEquals("Debe ingresar un monto válido", ShadowToast.getTextOfLatestToast());
    }
}
