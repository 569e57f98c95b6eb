/*
 * Robolectric tests drive the pets area's login, sign-up and password-recovery screens by typing
 * into their fields, clicking buttons and checking error texts, field errors, the stored "user"
 * preference and the next activity started. Most tests reach the login screen through loginFrom:
 * it opens a wizard, captures the intent the wizard starts, checks that its "from" extra names
 * that wizard, and opens LoginActivity with that same intent. A successful login or sign-up must
 * then start that same wizard. The helpers next, waitForText and waitForError each hand
 * PhoneRun.waitFor a condition and a 10000 limit, so checks can follow answers that come after a
 * click.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The pets area's account: log-in for reporting, sign-up and password recovery. */
@RunWith(RobolectricTestRunner.class)
public class PetAccountTest {

    /**
     * JUnit runs this before every test; the camera and external-storage grants go on the
     * application's shadow, so screens opened later see them as granted.
     */
    @Before
    public void setUp() {
        PhoneRun.server();
        PhoneRun.grantPermissions();
        shadowOf(PhoneRun.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The cast needs field to be the id of an EditText on this screen. setText replaces any
     * earlier text, which lets a test retype only the password or only the user name.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String user() {
        // The "" default makes a key never written and a logged-out user read the same, which is
        // what the failed-login checks compare against.
        return PhoneRun.app().getSharedPreferences("wordpressLogin", 0).getString("user", "");
    }

    /** Waits for the screen the app starts next and returns its intent. */
    private static Intent next(final Activity screen) throws Exception {
        // A one-element array lets the anonymous Callable pass the intent it finds back out, since
        // it can only capture final locals.
        final Intent[] next = new Intent[1];
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns from the shadow's queue, so
                // each call sees only starts not yet read, and the condition turns true once one
                // appears.
                next[0] = shadowOf(screen).getNextStartedActivity();
                return next[0] != null;
            }
        }, 10000);
        return next[0];
    }

    private static void waitForText(final TextView view, final String text) throws Exception {
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.valueOf turns a null text into "null", so the check never throws and
                // matches only the exact whole text.
                return text.equals(String.valueOf(view.getText()));
            }
        }, 10000);
    }

    private static void waitForError(final EditText field, final String error) throws Exception {
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getError is null while no error is set; String.valueOf makes that "null", which
                // never equals an expected message.
                return error.equals(String.valueOf(field.getError()));
            }
        }, 10000);
    }

    /** The wizard sends a guest to log in; the login screen as it opens. */
    private static LoginActivity loginFrom(Class<? extends Activity> wizard) throws Exception {
        // The wizard gets no extras, and setUp stores no user here, so the wizard is expected to
        // send the guest on to log in.
        Activity opened = PhoneRun.open(wizard, new Intent());
        Intent login = next(opened);
        // "from" carries the wizard's canonical name; later checks compare with getName, which
        // gives the same string for these top-level classes.
        assertEquals(wizard.getCanonicalName(), login.getStringExtra("from"));
        // The captured intent is reused whole, so the login screen sees the same "from" extra the
        // wizard set.
        return PhoneRun.open(LoginActivity.class, login);
    }

    @Test
    public void aRegisteredUserGoesOnToTheWizardThatSentHim() throws Exception {
        // Three attempts run in order: empty fields fail at once, a wrong password fails after a
        // reply and stores no user, and the right password stores the user and starts the wizard
        // that sent the guest.
        LoginActivity login = loginFrom(EncontreUnAnimalActivity.class);
        TextView error = login.findViewById(R.id.errorMsg);
        login.findViewById(R.id.btnSingIn).performClick();
        // This reads the message right after the click with no wait, so the empty-user check must
        // run synchronously on the click.
        assertEquals("Debe ingresar un usuario", error.getText().toString());

        type(login, R.id.etUserName, "vecina.gomez");
        type(login, R.id.etPass, "otra-clave");
        login.findViewById(R.id.btnSingIn).performClick();
        // The wrong-password message follows a reply, hence the wait; the user staying "" shows
        // that a failed login writes nothing.
        waitForText(error, "Usuario y/o clave incorrectos");
        assertEquals("", user());

        // Only the password is retyped; the user name keeps its earlier text.
        type(login, R.id.etPass, "clave1234");
        login.findViewById(R.id.btnSingIn).performClick();
        assertEquals(EncontreUnAnimalActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("vecina.gomez", user());
    }

    @Test
    public void signUpShowsEachWrongFieldOnIt() throws Exception {
        // Each row holds the field to fill, its value, the field expected to carry the error after
        // register, and that message. Each row fixes one more field, so the error moves to the
        // first field still wrong: "Ana" gets the short-name error on its own field, then "Ana
        // Sosa" passes and the error moves to the still-empty phone field.
        Intent intent = new Intent().putExtra("from", PerdiUnAnimalActivity.class.getCanonicalName());
        RegistrarUsuarioActivity signUp = PhoneRun.open(RegistrarUsuarioActivity.class, intent);
        String[][] steps = {
                {"nombreYApellido", "Ana", "nombreYApellido", "Nombre muy corto"},
                {"nombreYApellido", "Ana Sosa", "tel", "El teléfono ingresado es inválido"},
                {"tel", "1155550789", "email", "Ha ingresado un email inválido"},
                {"email", "ana@correo.example", "usuario", "El nombre de usuario ingresado es muy corto"},
                {"usuario", "ana.sosa", "contrasena", "la contraseña ingresada es muy corta (mínimo 7 caracteres)"},
                {"contrasena", "sosa2026", "repetir_contrasena", "las contraseñas no coinciden"},
        };
        for (String[] step : steps) {
            // Ids are looked up by resource name, so the row strings must match the layout's id
            // names; an unknown name gives 0 and findViewById gives null.
            EditText field = signUp.findViewById(signUp.getResources().getIdentifier(step[0], "id", signUp.getPackageName()));
            field.setText(step[1]);
            signUp.findViewById(R.id.btnRegister).performClick();
            EditText wrong = signUp.findViewById(signUp.getResources().getIdentifier(step[2], "id", signUp.getPackageName()));
            // The check comes right after the click with no wait, so sign-up validation must run
            // synchronously.
            assertEquals(step[3], String.valueOf(wrong.getError()));
            // The field that was wrong in one row is the field filled in the next, so clearing its
            // error keeps an old message from passing the next check.
            wrong.setError(null);
        }
    }

    @Test
    public void signUpRefusesATakenNameThenLogsTheNewUserIn() throws Exception {
        // Sign-up is reached from the login screen's btnSingOn, which must pass the wizard's
        // "from" on.
        LoginActivity login = loginFrom(PerdiUnAnimalActivity.class);
        login.findViewById(R.id.btnSingOn).performClick();
        // Read straight from the shadow with no wait, so this button starts sign-up synchronously.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(PerdiUnAnimalActivity.class.getCanonicalName(), intent.getStringExtra("from"));
        RegistrarUsuarioActivity signUp = PhoneRun.open(RegistrarUsuarioActivity.class, intent);
        type(signUp, R.id.nombreYApellido, "Lucía Ferreyra");
        type(signUp, R.id.tel, "1155550999");
        type(signUp, R.id.email, "lucia.ferreyra@correo.example");
        type(signUp, R.id.usuario, "vecino.paz");
        type(signUp, R.id.contrasena, "ferreyra26");
        type(signUp, R.id.repetir_contrasena, "ferreyra26");
        signUp.findViewById(R.id.btnRegister).performClick();
        // The taken-name error follows a reply, so it is awaited on the user field itself.
        waitForError((EditText) signUp.findViewById(R.id.usuario), "El usuario ya existe");

        // Only the user name changes; the other fields keep their valid values.
        type(signUp, R.id.usuario, "lucia.ferreyra");
        signUp.findViewById(R.id.btnRegister).performClick();
        assertEquals(PerdiUnAnimalActivity.class.getName(), next(signUp).getComponent().getClassName());
        assertEquals("lucia.ferreyra", user());

        // Clearing the stored user makes the next wizard treat the phone as a guest again, so
        // loginFrom gets its login intent; the new account must then log in from the other wizard.
        PhoneRun.app().getSharedPreferences("wordpressLogin", 0).edit().putString("user", "").commit();
        login = loginFrom(EncontreUnAnimalActivity.class);
        type(login, R.id.etUserName, "lucia.ferreyra");
        type(login, R.id.etPass, "ferreyra26");
        login.findViewById(R.id.btnSingIn).performClick();
        assertEquals(EncontreUnAnimalActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void passwordRecoveryTellsAKnownEmailFromAnUnknownOne() throws Exception {
        // Recovery is reached through the login screen's olvideContrasena link.
        LoginActivity login = loginFrom(PerdiUnAnimalActivity.class);
        login.findViewById(R.id.olvideContrasena).performClick();
        RecuperoPass recovery = PhoneRun.open(RecuperoPass.class, shadowOf(login).getNextStartedActivity());

        type(recovery, R.id.etMail, "nadie@correo.example");
        recovery.findViewById(R.id.btnRecuperoPass).performClick();
        // An unknown mail starts ErrorRecuperoPass; the recovery screen stays open, so it can be
        // used again below.
        assertEquals(ErrorRecuperoPass.class.getName(), next(recovery).getComponent().getClassName());

        type(recovery, R.id.etMail, "gomez@correo.example");
        recovery.findViewById(R.id.btnRecuperoPass).performClick();
        Activity thanks = PhoneRun.open(GraciasRecuperoPass.class, next(recovery));
        // The text is compared with the string resource rather than a literal, so only the
        // screen's choice of message is tested.
        assertEquals(thanks.getString(R.string.recupero_pass_enviado), ((TextView) thanks.findViewById(R.id.mensaje)).getText().toString());
        thanks.findViewById(R.id.btnVolver).performClick();
        assertEquals(PerdiUnAnimalActivity.class.getName(), shadowOf(thanks).getNextStartedActivity().getComponent().getClassName());
        // isFinishing shows that the back button also calls finish after starting the wizard.
        assertTrue(thanks.isFinishing());
    }

    @Test
    public void aMailWithAPlusSignsUpAndGetsThePasswordBack() throws Exception {
        // The recovery below must find the address this sign-up stored, plus sign included; if the
        // plus were lost on the way, recovery would start the error screen instead.
        RegistrarUsuarioActivity signUp = PhoneRun.open(RegistrarUsuarioActivity.class,
                new Intent().putExtra("from", PerdiUnAnimalActivity.class.getCanonicalName()));
        type(signUp, R.id.nombreYApellido, "Marta Ríos");
        type(signUp, R.id.tel, "1155550888");
        type(signUp, R.id.email, "marta+mascotas@correo.example");
        type(signUp, R.id.usuario, "marta.rios");
        type(signUp, R.id.contrasena, "rios2026");
        type(signUp, R.id.repetir_contrasena, "rios2026");
        signUp.findViewById(R.id.btnRegister).performClick();
        assertEquals(PerdiUnAnimalActivity.class.getName(), next(signUp).getComponent().getClassName());

        // Opened with an empty intent, so reaching the thanks screen does not depend on a "from"
        // extra.
        RecuperoPass recovery = PhoneRun.open(RecuperoPass.class, new Intent());
        type(recovery, R.id.etMail, "marta+mascotas@correo.example");
        recovery.findViewById(R.id.btnRecuperoPass).performClick();
        assertEquals(GraciasRecuperoPass.class.getName(), next(recovery).getComponent().getClassName());
    }
}
