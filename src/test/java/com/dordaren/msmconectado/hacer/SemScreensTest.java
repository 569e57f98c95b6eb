/*
 * Walks through the parking screens: login on SemActivity, the card home in MainSemActivity,
 * starting and finishing parking, last transactions, authorised stores, password change, logout
 * and an expired session. Static helpers log in by typing a phone number and password, open a home
 * card by its position, and wait for views or toasts, because every server answer comes back
 * asynchronously. Session state is kept in SessionPrefs and shared by all the screens; tests check
 * it directly and read started activities from the application's shadow. Several tests pause, stop
 * and resume screens through ActivityController to check that a screen whose session has ended
 * finishes itself on return.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Metered parking (SEM): login, home, parking, transactions, stores, password, session. */
@RunWith(RobolectricTestRunner.class)
public class SemScreensTest {

    @Before
    public void setUp() {
        PhoneRun.server();
    }

    /** Logs in on SemActivity, opened as HacerActivity opens it, and returns the next screen. */
    static Activity login(String phone, String password) throws Exception {
        // Opens SemActivity with an explicit intent, signs in, and waits up to 5 seconds for
        // whatever activity the login starts; on success that is the home.
        Activity login = PhoneRun.open(SemActivity.class, new Intent(PhoneRun.app(), SemActivity.class));
        type(login, phone, password);
        return PhoneRun.openNext(5000);
    }

    /**
     * Fills both fields and clicks sign in without waiting for the answer, so callers wait for a
     * toast or for the next screen themselves.
     */
    static void type(Activity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.etUserName)).setText(phone);
        ((EditText) login.findViewById(R.id.etPass)).setText(password);
        login.findViewById(R.id.btnSingIn).performClick();
    }

    /** Taps the card at the position on the SEM home and returns the screen it opens. */
    static Activity openCard(Activity home, int position) throws Exception {
        // Positions follow the home's card order, which the home test checks: 0 parking, 1 last
        // transactions, 2 authorised stores, 3 credit top-up.
        ListView cards = home.findViewById(R.id.semsCards);
        cards.getAdapter().getView(position, null, cards).performClick();
        return PhoneRun.openNext(5000);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns a condition for waitFor instead of checking at once, so each poll reads the
     * visibility again.
     */
    static Callable<Boolean> shown(final Activity screen, final int id) {
        return () -> screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Waits for any toast together with the extra condition. The latest toast in the test counts,
     * so an earlier toast satisfies it unless ShadowToast.reset is called first.
     */
    static String toastAfter(Callable<Boolean> condition) throws Exception {
        PhoneRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && condition.call(), 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Removes and returns the next activity start recorded on the application, or null when none
     * is left, so repeated calls drain the record.
     */
    static String nextScreen() {
        Intent next = shadowOf(PhoneRun.app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loginFromHacerOpensTheSemHomeAndAWrongPasswordShowsTheServersMessage() throws Exception {
        // Marks the terms as accepted before Hacer opens, so its first card leads straight to
        // SemActivity, as the next assertion checks.
        PhoneRun.app().getSharedPreferences("tyc", 0).edit().putString("acepto_tyc", "ok").commit();
        Activity hacer = PhoneRun.open(HacerActivity.class, new Intent(PhoneRun.app(), HacerActivity.class));
        AdapterView<?> hacerCards = hacer.findViewById(R.id.hacerCards);
        hacerCards.getAdapter().getView(0, null, hacerCards).performClick();
        Activity login = PhoneRun.openNext(5000);
        assertEquals(SemActivity.class, login.getClass());

        // A wrong password shows the server's message as a toast, leaves the session logged out
        // and starts no screen.
        type(login, "1155550101", "equivocada");
        assertEquals("El celular o la contraseña son incorrectos.", toastAfter(() -> true));
        assertFalse(SessionPrefs.isLoggedIn(PhoneRun.app()));
        assertNull(nextScreen());

        // The same phone with the right password opens MainSemActivity and saves the user info
        // JSON, holding the phone number and the name, in SessionPrefs.
        type(login, "1155550101", "clave123");
        Activity home = PhoneRun.openNext(5000);
        assertEquals(MainSemActivity.class, home.getClass());
        JSONObject session = new JSONObject(SessionPrefs.getUserInfo(PhoneRun.app()));
        assertEquals("1155550101", session.getString("celular"));
        assertEquals("Martín", session.getString("nombre"));
    }

    @Test
    public void forgottenPasswordOpensThePortalAndTheLoginStillAnswersOnReturn() throws Exception {
        ActivityController<SemActivity> screen = Robolectric.buildActivity(SemActivity.class,
                new Intent(PhoneRun.app(), SemActivity.class)).setup();
        // The forgotten password link starts an ACTION_VIEW intent for the portal's password
        // recovery page.
        screen.get().findViewById(R.id.olvideContrasena).performClick();
        Intent browser = shadowOf(PhoneRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://portal.example/#/recoverPassword", browser.getDataString());

        // Goes away and comes back through the full lifecycle; the login must still react to a
        // click after resume.
        screen.pause().stop().restart().start().resume();
        type(screen.get(), "1155550303", "aldana77");
        assertEquals(MainSemActivity.class, PhoneRun.openNext(5000).getClass());
    }

    @Test
    public void semHomeOpensItsFourServicesAndLogoutReturnsToTheLogin() throws Exception {
        Activity home = login("1155550303", "aldana77");
        Class<?>[] services = {EstacionamientoActivity.class, UltimasTransacionesActivity.class,
                PuntosAutorizadosActivity.class, CargaCreditoActivity.class};
        ListView cards = home.findViewById(R.id.semsCards);
        assertEquals(services.length, cards.getAdapter().getCount());
        // Each card click must start its own service in this order, and nextScreen removes one
        // recorded start per click.
        for (int i = 0; i < services.length; i++) {
            cards.getAdapter().getView(i, null, cards).performClick();
            assertEquals(services[i].getName(), nextScreen());
        }

        // A home built through a controller, so its lifecycle can be driven after logout.
        ActivityController<MainSemActivity> screen = Robolectric.buildActivity(MainSemActivity.class,
                new Intent(PhoneRun.app(), MainSemActivity.class)).setup();
        // Logout clears the session and starts SemActivity.
        shadowOf(screen.get()).clickMenuItem(R.id.action_logout);
        assertFalse(SessionPrefs.isLoggedIn(PhoneRun.app()));
        Activity login = PhoneRun.openNext(5000);
        assertEquals(SemActivity.class, login.getClass());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnSingIn).getVisibility());
        // back from the login and from Hacer brings the user back to the home, which closes
        screen.pause().stop().restart().start().resume();
        // On resume with no session, the home finishes itself.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void parkingShowsTheStateStartsWithAPlateAndFinishesWithTheCharge() throws Exception {
        // Logs in and opens card 0, parking. A visible iniciar button means no parking is active.
        Activity parking = openCard(login("1155550101", "clave123"), 0);
        PhoneRun.waitFor(shown(parking, R.id.iniciar), 5000);
        assertEquals("No tiene estacionamientos activos.", text(parking, R.id.mensaje));
        // The balance before parking, parsed as a whole number, is kept for the charge check
        // later.
        int balance = Integer.parseInt(text(parking, R.id.saldo));

        ((EditText) parking.findViewById(R.id.matricula)).setText("ab 123 cd");
        // The plate is typed as ab 123 cd. The screen must upper-case it and drop the spaces, and
        // reports AB123CD.
        parking.findViewById(R.id.iniciar).performClick();
        PhoneRun.waitFor(shown(parking, R.id.finalizar), 5000);
        assertTrue(text(parking, R.id.mensaje).startsWith("Estacionamiento iniciado para AB123CD"));
        assertEquals(View.GONE, parking.findViewById(R.id.iniciar).getVisibility());

        // Leaving and opening the card again must load the active parking from the server, since
        // this is a new activity.
        parking.onBackPressed();
        Activity again = openCard(PhoneRun.openNext(5000), 0);
        PhoneRun.waitFor(shown(again, R.id.finalizar), 5000);
        assertTrue(text(again, R.id.mensaje).startsWith("Estacionamiento activo de la matrícula AB123CD"));

        again.findViewById(R.id.finalizar).performClick();
        PhoneRun.waitFor(shown(again, R.id.iniciar), 5000);
        // Finishing reports a charge of 60, and the balance shown drops by exactly that much; a
        // balance of 500, for example, would become 440.
        assertTrue(text(again, R.id.mensaje), text(again, R.id.mensaje).endsWith("Importe: $ 60."));
        assertEquals(String.valueOf(balance - 60), text(again, R.id.saldo));

        // A third visit reads the balance again and must show the reduced value.
        again.onBackPressed();
        Activity later = openCard(PhoneRun.openNext(5000), 0);
        PhoneRun.waitFor(shown(later, R.id.iniciar), 5000);
        assertEquals(String.valueOf(balance - 60), text(later, R.id.saldo));
    }

    @Test
    public void parkingAnswersAfterTheUserCameBackAndFinishingOpensThePlateAgain() throws Exception {
        Activity parking = openCard(login("1155550101", "clave123"), 0);
        PhoneRun.waitFor(shown(parking, R.id.iniciar), 5000);
        // the menu's "Cambiar contraseña", then Back
        shadowOf(parking).clickMenuItem(R.id.action_change_passwd);
        assertEquals(SemChangePassActivity.class.getName(), nextScreen());
        // Pausing and resuming through Instrumentation stands for coming back from the password
        // screen, so the answers that follow arrive at a resumed screen.
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(parking);
        phone.callActivityOnResume(parking);

        // Starting and finishing after the return must still update the screen: the plate field is
        // disabled while parked and enabled again once parking is finished.
        EditText plate = parking.findViewById(R.id.matricula);
        plate.setText("AB123CD");
        parking.findViewById(R.id.iniciar).performClick();
        PhoneRun.waitFor(shown(parking, R.id.finalizar), 5000);
        assertFalse(plate.isEnabled());
        parking.findViewById(R.id.finalizar).performClick();
        PhoneRun.waitFor(shown(parking, R.id.iniciar), 5000);
        assertTrue(plate.isEnabled());
    }

    @Test
    public void parkingRefusesABadPlate() throws Exception {
        Activity parking = openCard(login("1155550303", "aldana77"), 0);
        PhoneRun.waitFor(shown(parking, R.id.iniciar), 5000);
        EditText plate = parking.findViewById(R.id.matricula);

        // 12 fits neither plate form, so a toast names both formats and the screen stays ready to
        // start.
        plate.setText("12");
        parking.findViewById(R.id.iniciar).performClick();
        assertEquals("La matrícula ingresada no es válida (ABC123 o AB123CD).", toastAfter(() -> true));
        assertEquals(View.VISIBLE, parking.findViewById(R.id.iniciar).getVisibility());
        assertEquals(View.GONE, parking.findViewById(R.id.finalizar).getVisibility());
    }

    @Test
    public void lastTransactionsListsTheUsersTransactions() throws Exception {
        Activity list = openCard(login("1155550101", "clave123"), 1);
        final ListView transactions = list.findViewById(R.id.list);
        PhoneRun.waitFor(() -> transactions.getAdapter() != null, 5000);
        // This user has at least three transactions. The last row is checked, and each of its
        // labels carries a prefix.
        assertTrue(transactions.getAdapter().getCount() >= 3);
        View row = transactions.getAdapter().getView(transactions.getAdapter().getCount() - 1, null, transactions);
        assertEquals("Nro. Control : 300412", ((TextView) row.findViewById(R.id.numero_control)).getText().toString());
        assertEquals("Matrícula : AB123CD", ((TextView) row.findViewById(R.id.matricula)).getText().toString());
        assertEquals("Monto : $ 120", ((TextView) row.findViewById(R.id.monto)).getText().toString());
    }

    @Test
    public void lastTransactionsOfAUserWithoutAnyShowTheServersMessage() throws Exception {
        // A user with no transactions gets the server's message as a toast, and the list is never
        // given an adapter.
        Activity list = openCard(login("1155550303", "aldana77"), 1);
        assertEquals("No registra transacciones.", toastAfter(() -> true));
        assertNull(((ListView) list.findViewById(R.id.list)).getAdapter());
    }

    @Test
    public void authorisedStoresListsTheStores() throws Exception {
        // Card 2 lists four stores. The second row's name and address each carry a label prefix.
        Activity stores = openCard(login("1155550101", "clave123"), 2);
        final ListView list = stores.findViewById(R.id.list);
        PhoneRun.waitFor(() -> list.getAdapter() != null, 5000);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Nombre : Librería Aldana", ((TextView) row.findViewById(R.id.nombre)).getText().toString());
        assertEquals("Dirección : Coronel Aldana 980", ((TextView) row.findViewById(R.id.direccion)).getText().toString());
    }

    @Test
    public void authorisedStoresStillListTheStoresWhenTheUserLeftBeforeThemAndIsBack() throws Exception {
        // Only logs in; the stores screen is built directly so its lifecycle can be driven.
        login("1155550303", "aldana77");
        ActivityController<PuntosAutorizadosActivity> screen = Robolectric.buildActivity(PuntosAutorizadosActivity.class,
                new Intent(PhoneRun.app(), PuntosAutorizadosActivity.class)).create().start().resume();
        // Pausing and resuming before the stores arrive must still end with all four in the list.
        screen.pause().resume();
        final ListView list = screen.get().findViewById(R.id.list);
        PhoneRun.waitFor(() -> list.getAdapter() != null, 5000);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void changePasswordChecksTheOldOneKeepsTheSessionAndTheNewOneLogsIn() throws Exception {
        Activity home = login("1155550202", "tilos2024");
        shadowOf(home).clickMenuItem(R.id.action_change_passwd);
        Activity change = PhoneRun.openNext(5000);
        assertEquals(SemChangePassActivity.class, change.getClass());
        // The token before the change, kept to show that a successful change stores a new one.
        String token = new JSONObject(SessionPrefs.getUserInfo(PhoneRun.app())).getString("token");

        changePassword(change, "otra", "nueva2024");
        assertEquals("La contraseña actual es incorrecta.", toastAfter(() -> true));
        // Clears the recorded toasts so the next wait cannot be satisfied by the error toast just
        // shown.
        ShadowToast.reset();
        changePassword(change, "tilos2024", "clave+2026");
        assertEquals("Su contraseña fue modificada.", toastAfter(() -> true));
        // A successful change replaces the saved token and still keeps the session logged in.
        assertFalse(token.equals(new JSONObject(SessionPrefs.getUserInfo(PhoneRun.app())).getString("token")));
        assertTrue(SessionPrefs.isLoggedIn(PhoneRun.app()));

        // logged out, the user logs in with the new password, whose "+" the URL keeps
        shadowOf(change).clickMenuItem(R.id.action_logout);
        // Logout from the password screen opens SemActivity, where only the new password must sign
        // in.
        type(PhoneRun.openNext(5000), "1155550202", "clave+2026");
        assertEquals(MainSemActivity.class, PhoneRun.openNext(5000).getClass());
    }

    private static void changePassword(Activity change, String old, String next) {
        ((EditText) change.findViewById(R.id.oldPass)).setText(old);
        ((EditText) change.findViewById(R.id.newPass)).setText(next);
        change.findViewById(R.id.btnChangePass).performClick();
    }

    @Test
    public void anExpiredSessionLogsTheUserOutFromEverySemScreen() throws Exception {
        login("1155550303", "aldana77");
        // the same user logs in on another phone: this phone's token expires
        URL other = new URL(System.getProperty("msm.server") + "/mobile/login?celular=1155550303&password=aldana77");
        HttpURLConnection connection = (HttpURLConnection) other.openConnection();
        connection.setRequestMethod("POST");
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();

        Class<?>[] screens = {EstacionamientoActivity.class, UltimasTransacionesActivity.class,
                PuntosAutorizadosActivity.class, SemChangePassActivity.class, CargaCreditoActivity.class,
                DecidirActivity.class};
        for (Class<?> screen : screens) {
            // Marks the session logged in again before each screen, because the previous screen
            // logged it out. The saved token is still the expired one.
            SessionPrefs.setLoggedIn(PhoneRun.app());
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) screen, new Intent(PhoneRun.app(), screen).putExtra("metodoPago", "1")).setup();
            // The screen's first request must meet the expired token and log the user out within 5
            // seconds.
            PhoneRun.waitFor(() -> !SessionPrefs.isLoggedIn(PhoneRun.app()), 5000);
            List<String> started = new ArrayList<String>();
            // Drains every recorded start. The screen must have sent the user to SemActivity and
            // never to the home.
            for (String next = nextScreen(); next != null; next = nextScreen()) {
                started.add(next);
            }
            assertTrue(screen.getSimpleName() + started, started.contains(SemActivity.class.getName()));
            assertFalse(screen.getSimpleName() + started, started.contains(MainSemActivity.class.getName()));
            // Any toast shown must be the expiry message, and showing no toast is also accepted.
            assertTrue(screen.getSimpleName(), ShadowToast.getTextOfLatestToast() == null
                    || ShadowToast.getTextOfLatestToast().startsWith("Su sesión ha expirado"));
            // a screen left open closes when the user comes back to it
            if (!controller.get().isFinishing() && screen != SemChangePassActivity.class) {
                // Screens that already finished, and the password screen, are not driven through a
                // return.
                controller.pause().stop().restart().start().resume();
                assertTrue(screen.getSimpleName(), controller.get().isFinishing());
            }
        }
    }

    @Test
    public void logoutFromTheMenuOfEverySemScreenClosesItWhenTheUserComesBack() throws Exception {
        login("1155550303", "aldana77");
        Class<?>[] screens = {EstacionamientoActivity.class, UltimasTransacionesActivity.class,
                PuntosAutorizadosActivity.class, CargaCreditoActivity.class, DecidirActivity.class};
        for (Class<?> screen : screens) {
            // logged in again: logging out is kept on the phone, the server's session stays open
            SessionPrefs.setLoggedIn(PhoneRun.app());
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) screen, new Intent(PhoneRun.app(), screen).putExtra("metodoPago", "1")).setup();
            // idle lets the screen's start-up tasks run before the menu is used.
            PhoneRun.idle();
            shadowOf(controller.get()).clickMenuItem(R.id.action_logout);
            assertFalse(SessionPrefs.isLoggedIn(PhoneRun.app()));
            // Logout from every screen must clear the session and start SemActivity, and the
            // screen must then finish when the user comes back to it.
            assertEquals(screen.getSimpleName(), SemActivity.class.getName(), nextScreen());
            controller.pause().stop().restart().start().resume();
            assertTrue(screen.getSimpleName(), controller.get().isFinishing());
        }
    }

    @Test
    public void semWhileLoggedInGoesOnToTheParkingHomeWithoutStayingBehind() throws Exception {
        login("1155550303", "aldana77");
        // With a session saved, opening SemActivity goes straight on to MainSemActivity and
        // finishes itself.
        Activity sem = PhoneRun.open(SemActivity.class, new Intent(PhoneRun.app(), SemActivity.class));
        assertEquals(MainSemActivity.class.getName(), nextScreen());
        assertTrue(sem.isFinishing());
    }

    @Test
    public void forgottenPasswordScreenShowsItsPage() {
        // The text has no id, so the test reads the first child of the root of the content view.
        Activity page = PhoneRun.open(olvideContrasenaActivity.class, new Intent(PhoneRun.app(), olvideContrasenaActivity.class));
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) layout.getChildAt(0)).getText().toString().startsWith("Para recuperar tu contraseña"));
    }
}
