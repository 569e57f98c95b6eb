/*
 * Robolectric tests of the online appointment flow, from TurnosOnlineActivity's login to
 * MainTurnosOnlineActivity's request, my appointments, my data and exit tabs. login fills the
 * document and birth date, and loginAndOpen opens whatever activity the login started and waits
 * for its lists. choose drives an autocomplete field the way a tap does. tapAvailableDayAfter
 * walks the calendar's view tree for an enabled day, paging months and waiting on a broadcast each
 * time. firstTime picks the first offered time. Within one test, the logged-in state in
 * UserPreferences carries over between screens, so later checks such as appointmentsCardOpens
 * depend on the steps before them.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.RegistrationStore;
import com.dordaren.msmconectado.model.UserPreferences;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import it.gmariotti.cardslib.library.internal.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The online appointments: login, request, my appointments, my data, exit and push. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentScreensTest {

    @Before
    public void setUp() {
        PhoneRun.server();
        // Grants permissions as well, besides calling PhoneRun.server().
        PhoneRun.grantPermissions();
    }

    /** Logs in on TurnosOnlineActivity (as SaludActivity opens it) and returns that screen. */
    private static Activity login(String document, int year, int month, int day) throws Exception {
        TurnosOnlineActivity login = PhoneRun.open(TurnosOnlineActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.documento)).setText(document);
        ((DatePicker) login.findViewById(R.id.fecha_nacimiento)).updateDate(year, month - 1, day);
        // Clears earlier toasts so a leftover one cannot end the wait below early.
        ShadowToast.reset();
        login.findViewById(R.id.ingresar).performClick();
        // A successful login finishes the screen and a refused one shows a toast, so the wait ends
        // on either outcome within 10000 ms.
        PhoneRun.waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null, 10000);
        return login;
    }

    private static MainTurnosOnlineActivity loginAndOpen(String document, int year, int month, int day) throws Exception {
        Activity login = login(document, year, month, day);
        // Opens the exact intent the login started, so its extras and action reach the
        // appointments screen.
        MainTurnosOnlineActivity screen = (MainTurnosOnlineActivity) PhoneRun.open(MainTurnosOnlineActivity.class,
                shadowOf(login).getNextStartedActivity());
        // Both the loading view being gone and the specialty adapter being set are needed before
        // the tests start choosing entries.
        PhoneRun.waitFor(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE
                && ((AutoCompleteTextView) screen.findViewById(R.id.especialidades)).getAdapter() != null, 10000);
        return screen;
    }

    /** Picks an entry of an autocomplete field's drop-down, as a tap on it does. */
    private static void choose(final AutoCompleteTextView input, String text) throws Exception {
        // The entries arrive asynchronously, so this waits until the text is in the adapter.
        // Otherwise position() returns -1 and setListSelection gets an invalid index.
        PhoneRun.waitFor(() -> position(input.getAdapter(), text) >= 0, 10000);
        input.showDropDown();
        PhoneRun.idle();
        // The position is looked up again on the adapter as it stands after the drop-down opened.
        // performCompletion then takes the entry at the list selection.
        input.setListSelection(position(input.getAdapter(), text));
        PhoneRun.idle();
        input.performCompletion();
        PhoneRun.idle();
    }

    /**
     * Returns the first position whose item's toString equals the text exactly. It returns -1 when
     * there is no match or when the adapter is null.
     */
    private static int position(ListAdapter adapter, String text) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    private static void tapFirstAvailableDay(MainTurnosOnlineActivity screen) throws Exception {
        // Only days strictly after today count, so today itself is never tapped.
        tapAvailableDayAfter(screen, CalendarDay.today());
    }

    /**
     * Taps the first enabled day after the given one in the shown month, moving to the next month
     * when it has none.
     */
    private static void tapAvailableDayAfter(MainTurnosOnlineActivity screen, CalendarDay after) throws Exception {
        MaterialCalendarView calendar = screen.findViewById(R.id.calendario);
        PhoneRun.waitFor(() -> calendar.getVisibility() == View.VISIBLE, 10000);
        // Collects the actions of "fechas_disponibles_turnosonline" broadcasts. A new entry shows
        // that an answer came after a month change.
        final List<String> dates = new ArrayList<String>();
        BroadcastReceiver answers = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dates.add(intent.getAction());
            }
        };
        PhoneRun.app().registerReceiver(answers, new IntentFilter("fechas_disponibles_turnosonline"));
        // Searches at most three months: the shown one and the next two. After that it fails with
        // "no available day".
        for (int month = 0; month < 3; month++) {
            View day = availableDay(calendar, calendar.getCurrentDate(), after);
            if (day != null) {
                // The receiver is unregistered before the day is tapped and the method returns.
                PhoneRun.app().unregisterReceiver(answers);
                day.performClick();
                PhoneRun.idle();
                return;
            }
            // After moving a month ahead, waits for a dates broadcast before the next search.
            calendar.goToNext();
            PhoneRun.waitFor(() -> dates.size() > 0, 10000);
            // Clearing the list makes the next month wait for a fresh broadcast, not one already
            // counted.
            dates.clear();
        }
        throw new AssertionError("no available day");
    }

    /**
     * Depth-first search of the view tree. A match is an enabled view whose class simple name is
     * DayView; its date is read by reflection. The date must be in the shown month and year, so
     * other months' days in the grid are skipped, and strictly after `after`. Example: shown month
     * with after on the 10th; the 10th is rejected, the 11th is accepted if enabled. A DayView
     * that fails the checks returns null at once.
     */
    private static View availableDay(View view, CalendarDay month, CalendarDay after) throws Exception {
        if (view.getClass().getSimpleName().equals("DayView") && view.isEnabled()) {
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            CalendarDay day = (CalendarDay) getDate.invoke(view);
            return day.getMonth() == month.getMonth() && day.getYear() == month.getYear()
                    && day.isAfter(after) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = availableDay(((ViewGroup) view).getChildAt(i), month, after);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RadioButton firstTime(MainTurnosOnlineActivity screen) throws Exception {
        final ViewGroup times = screen.findViewById(R.id.horarios_container);
        // Times come in RadioGroups inside horarios_container. This waits until the first group
        // has a button and returns that button.
        PhoneRun.waitFor(() -> times.getChildCount() > 0 && ((RadioGroup) times.getChildAt(0)).getChildCount() > 0, 10000);
        return (RadioButton) ((RadioGroup) times.getChildAt(0)).getChildAt(0);
    }

    /** Checks a time, then taps another day and confirms: no time is chosen on that day. */
    private static void confirmAnotherDayAfterCheckingATime(MainTurnosOnlineActivity screen) throws Exception {
        // Checks a time and saves the day's times header. The next day tapped is after the
        // currently selected date.
        firstTime(screen).performClick();
        String times = text(screen, R.id.horarios_dia);
        tapAvailableDayAfter(screen, ((MaterialCalendarView) screen.findViewById(R.id.calendario)).getSelectedDate());
        // A changed header shows the other day's times have loaded before confirm is pressed.
        PhoneRun.waitFor(() -> !text(screen, R.id.horarios_dia).equals(times), 10000);
        screen.findViewById(R.id.confirmar).performClick();
        PhoneRun.idle();
        assertEquals("Debe seleccionar un horario", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.turno_confirmado_container).getVisibility());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Inflates a new row view with no recycled view on each call, not the child currently on
        // screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The screen the health menu's "Turnos online" card opens. */
    private static String appointmentsCardOpens() {
        SaludActivity menu = PhoneRun.open(SaludActivity.class, new Intent());
        ListView cards = menu.findViewById(R.id.saludCards);
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            if (((Card) cards.getAdapter().getItem(i)).getTitle().equals("Turnos online")) {
                row(cards, i).performClick();
            }
        }
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean hasRow(ListView list, String specialty, String button) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Both texts must match in the same row. Each check builds its own row view.
            if (text(row(list, i), R.id.especialidad).equals(specialty) && text(row(list, i), R.id.boton).equals(button)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginOpensTheAppointmentsOfAKnownPatient() throws Exception {
        MainTurnosOnlineActivity screen = loginAndOpen("30111222", 1984, 5, 17);
        // A matching document and birth date log the patient in. Greeting and document are filled
        // from the patient's data.
        assertTrue(UserPreferences.isLoggedIn(screen));
        assertEquals("Hola, Lucia", text(screen, R.id.hola2));
        assertEquals("30111222", text(screen, R.id.dni_tv));
    }

    @Test
    public void loginTellsAnUnknownPatient() throws Exception {
        // Same document with a different birth date: the login stays open, shows the not-found
        // toast, and nothing is saved as logged in.
        Activity login = login("30111222", 1990, 1, 1);
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.turnos_paciente_no_encontrado), ShadowToast.getTextOfLatestToast());
        assertFalse(UserPreferences.isLoggedIn(login));
    }

    @Test
    public void requestBySpecialtyFirstIsStoredAndASecondOneIsRefused() throws Exception {
        MainTurnosOnlineActivity screen = loginAndOpen("30111222", 1984, 5, 17);
        ListView appointments = screen.findViewById(R.id.listView);
        PhoneRun.waitFor(() -> appointments.getAdapter() != null, 10000);
        // Count before the request. After it the list must be exactly one longer.
        int before = appointments.getAdapter().getCount();
        choose((AutoCompleteTextView) screen.findViewById(R.id.especialidades), "CLINICA MEDICA");
        AutoCompleteTextView locations = screen.findViewById(R.id.ubicaciones2);
        assertEquals(View.VISIBLE, locations.getVisibility());
        choose(locations, "HOSPITAL MUNICIPAL DR. R. LOZANO");
        // The professionals of that specialty and location replace the list of all of them.
        AutoCompleteTextView professionals = screen.findViewById(R.id.especialistas);
        // Once specialty and location are chosen, the professionals list narrows to a single
        // entry.
        PhoneRun.waitFor(() -> professionals.getAdapter().getCount() == 1, 10000);
        choose(professionals, "GOMEZ, ANALIA");
        tapFirstAvailableDay(screen);
        RadioButton time = firstTime(screen);
        String hour = time.getText().toString();
        time.performClick();
        screen.findViewById(R.id.confirmar).performClick();

        PhoneRun.waitFor(() -> screen.findViewById(R.id.turno_confirmado_container).getVisibility() == View.VISIBLE, 10000);
        assertEquals("CLINICA MEDICA", text(screen, R.id.nombre_esp_turno));
        assertEquals("GOMEZ, ANALIA", text(screen, R.id.nombre_prof_turno));
        // The confirmed date text ends with " - " followed by the chosen time's label.
        assertTrue(text(screen, R.id.nombre_fec_turno).endsWith(" - " + hour));

        // The stand-in keeps it: the appointments reloaded from it list it as a future one.
        screen.findViewById(R.id.misturnos_btn).performClick();
        ListView list = screen.findViewById(R.id.listView);
        PhoneRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == before + 1, 10000);
        assertTrue(hasRow(list, "Especialidad: CLINICA MEDICA", "Cancelar Turno"));

        // A second appointment for the same specialty is refused.
        screen.findViewById(R.id.solicitar_btn).performClick();
        // The request button starts a new MainTurnosOnlineActivity, taken within 5000 ms. The same
        // choices are made again on it.
        MainTurnosOnlineActivity again = (MainTurnosOnlineActivity) PhoneRun.openNext(5000);
        PhoneRun.waitFor(() -> ((ListView) again.findViewById(R.id.listView)).getAdapter() != null, 10000);
        choose((AutoCompleteTextView) again.findViewById(R.id.especialidades), "CLINICA MEDICA");
        choose((AutoCompleteTextView) again.findViewById(R.id.ubicaciones2), "HOSPITAL MUNICIPAL DR. R. LOZANO");
        AutoCompleteTextView professionalsAgain = again.findViewById(R.id.especialistas);
        PhoneRun.waitFor(() -> professionalsAgain.getAdapter().getCount() == 1, 10000);
        choose(professionalsAgain, "GOMEZ, ANALIA");
        tapFirstAvailableDay(again);
        firstTime(again).performClick();
        again.findViewById(R.id.confirmar).performClick();
        PhoneRun.idle();
        // With a pending appointment in that specialty, confirming gives this toast and no
        // confirmation panel.
        assertEquals("Usted ya cuenta con un turno a cumplir para la especialidad seleccionada", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, again.findViewById(R.id.turno_confirmado_container).getVisibility());
    }

    @Test
    public void requestByProfessionalFirstAndItsMissingChoices() throws Exception {
        MainTurnosOnlineActivity screen = loginAndOpen("30111222", 1984, 5, 17);
        // Confirming checks, in this order, specialty, location and time. Each missing one gives
        // its own toast.
        screen.findViewById(R.id.confirmar).performClick();
        assertEquals("Debe seleccionar una especialidad para continuar", ShadowToast.getTextOfLatestToast());

        // ROLDAN has one specialty, chosen for the user; her locations come next.
        choose((AutoCompleteTextView) screen.findViewById(R.id.especialistas), "ROLDAN, MARIA INES");
        assertEquals("GINECOLOGIA", text(screen, R.id.especialidades));
        AutoCompleteTextView locations = screen.findViewById(R.id.ubicaciones);
        assertEquals(View.VISIBLE, locations.getVisibility());
        // Two locations are offered for this professional, so none is chosen automatically and the
        // location toast follows.
        PhoneRun.waitFor(() -> locations.getAdapter().getCount() == 2, 10000);
        screen.findViewById(R.id.confirmar).performClick();
        assertEquals("Debe seleccionar una ubicación para continuar", ShadowToast.getTextOfLatestToast());

        choose(locations, "CAPS LAS GLICINAS");
        tapFirstAvailableDay(screen);
        screen.findViewById(R.id.confirmar).performClick();
        // A day without a chosen time is refused.
        assertEquals("Debe seleccionar un horario", ShadowToast.getTextOfLatestToast());

        firstTime(screen).performClick();
        screen.findViewById(R.id.confirmar).performClick();
        PhoneRun.waitFor(() -> screen.findViewById(R.id.turno_confirmado_container).getVisibility() == View.VISIBLE, 10000);
        assertEquals("GINECOLOGIA", text(screen, R.id.nombre_esp_turno));
        assertEquals("CAPS LAS GLICINAS", text(screen, R.id.nombre_ubi_turno));
    }

    @Test
    public void anotherDayAsksForTheTimeAgain() throws Exception {
        MainTurnosOnlineActivity screen = loginAndOpen("30111222", 1984, 5, 17);
        choose((AutoCompleteTextView) screen.findViewById(R.id.especialistas), "ROLDAN, MARIA INES");
        choose((AutoCompleteTextView) screen.findViewById(R.id.ubicaciones), "CAPS LAS GLICINAS");
        tapFirstAvailableDay(screen);
        // Professional and location are chosen first, then a day. The shared helper then checks
        // that a new day clears the chosen time.
        confirmAnotherDayAfterCheckingATime(screen);
    }

    @Test
    public void myAppointmentsListFutureFirstAndCancelOne() throws Exception {
        // This patient has three appointments, ordered future first. The cancelable one is first,
        // the one at position 1 has no button, and the past one shows "Volver a solicitar".
        MainTurnosOnlineActivity screen = loginAndOpen("14222333", 1958, 12, 1);
        screen.findViewById(R.id.misturnos_btn).performClick();
        ListView list = screen.findViewById(R.id.listView);
        PhoneRun.waitFor(() -> list.getAdapter() != null, 10000);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Cancelar Turno", text(row(list, 0), R.id.boton));
        assertEquals("Especialidad: ODONTOLOGIA", text(row(list, 1), R.id.especialidad));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.boton).getVisibility());
        assertEquals("Especialidad: CARDIOLOGIA", text(row(list, 2), R.id.especialidad));
        assertEquals("Volver a solicitar", text(row(list, 2), R.id.boton));

        row(list, 0).findViewById(R.id.boton).performClick();
        // the shown rows move up at once, before the answer, so no button keeps a gone position
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals("Especialidad: CARDIOLOGIA", text(list.getChildAt(1), R.id.especialidad));
        // The success toast is waited for, and then the adapter holds one fewer item, 3 down to 2.
        PhoneRun.waitFor(() -> "El turno fue cancelado exitosamente.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(2, list.getAdapter().getCount());

        // Opened again (as the push action does), the stand-in no longer lists it.
        MainTurnosOnlineActivity reopened = PhoneRun.open(MainTurnosOnlineActivity.class,
                new Intent(PhoneRun.app(), MainTurnosOnlineActivity.class).setAction("turnos_online"));
        ListView again = reopened.findViewById(R.id.listView);
        PhoneRun.waitFor(() -> again.getAdapter() != null, 10000);
        assertEquals(2, again.getAdapter().getCount());
        assertEquals("Volver a solicitar", text(row(again, 1), R.id.boton));
    }

    @Test
    public void requestAPastAppointmentAgain() throws Exception {
        MainTurnosOnlineActivity screen = loginAndOpen("52310998", 2016, 9, 3);
        screen.findViewById(R.id.misturnos_btn).performClick();
        ListView list = screen.findViewById(R.id.listView);
        PhoneRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
        assertEquals("Volver a solicitar", text(row(list, 0), R.id.boton));

        // The past appointment's button switches to the request tab with specialty, professional
        // and location filled from that appointment.
        row(list, 0).findViewById(R.id.boton).performClick();
        PhoneRun.waitFor(() -> screen.findViewById(R.id.solicitar).getVisibility() == View.VISIBLE, 10000);
        assertEquals("PEDIATRIA", text(screen, R.id.especialidades));
        assertEquals("FERNANDEZ, PABLO", text(screen, R.id.especialistas));
        assertEquals("CAPS LAS GLICINAS", text(screen, R.id.ubicaciones));
        firstTime(screen).performClick();
        screen.findViewById(R.id.confirmar).performClick();
        PhoneRun.waitFor(() -> screen.findViewById(R.id.turno_confirmado_container).getVisibility() == View.VISIBLE, 10000);
        assertEquals("FERNANDEZ, PABLO", text(screen, R.id.nombre_prof_turno));

        // The list gets the new appointment first, as a cancelable one.
        PhoneRun.waitFor(() -> list.getAdapter().getCount() == 2, 10000);
        assertEquals("Cancelar Turno", text(row(list, 0), R.id.boton));
    }

    @Test
    public void requestAgainOnAnotherDayAsksForTheTimeAgain() throws Exception {
        MainTurnosOnlineActivity screen = loginAndOpen("52310998", 2016, 9, 3);
        // Chosen on the request tab first; a later day's times come for this choice.
        choose((AutoCompleteTextView) screen.findViewById(R.id.especialistas), "FERNANDEZ, PABLO");
        choose((AutoCompleteTextView) screen.findViewById(R.id.ubicaciones), "CAPS LAS GLICINAS");
        screen.findViewById(R.id.misturnos_btn).performClick();
        ListView list = screen.findViewById(R.id.listView);
        PhoneRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
        // The last row is the past appointment, as the list puts future ones first.
        row(list, list.getAdapter().getCount() - 1).findViewById(R.id.boton).performClick();
        PhoneRun.waitFor(() -> screen.findViewById(R.id.solicitar).getVisibility() == View.VISIBLE, 10000);
        confirmAnotherDayAfterCheckingATime(screen);
    }

    @Test
    public void myDataShowsMaskedContactAndSavesTheEdits() throws Exception {
        MainTurnosOnlineActivity screen = loginAndOpen("52310998", 2016, 9, 3);
        screen.findViewById(R.id.misdatos_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.misdatos).getVisibility());
        // The shown phone and mail must not contain the full stored values. The contact data
        // appears masked.
        String phone = text(screen, R.id.tel_tv), mail = text(screen, R.id.email_tv);
        assertFalse(phone, phone.contains("1155503301"));
        assertFalse(mail, mail.contains("familia.bravo@"));

        // Each edit button is clicked twice: the first opens the field for editing, the second
        // closes it with the typed text.
        screen.findViewById(R.id.tel_edit).performClick();
        ((EditText) screen.findViewById(R.id.tel_et)).setText("1155509999");
        screen.findViewById(R.id.tel_edit).performClick();
        screen.findViewById(R.id.email_edit).performClick();
        ((EditText) screen.findViewById(R.id.email_et)).setText("tomas.bravo@correo.example");
        screen.findViewById(R.id.email_edit).performClick();
        screen.findViewById(R.id.guardarDatos).performClick();
        PhoneRun.waitFor(() -> "Se actualizaron los datos correctamente".equals(ShadowToast.getTextOfLatestToast()), 10000);

        // Logged in again, the patient comes back from the stand-in with the new contact data.
        MainTurnosOnlineActivity again = loginAndOpen("52310998", 2016, 9, 3);
        assertEquals("1155509999", text(again, R.id.tel_et));
        assertEquals("tomas.bravo@correo.example", text(again, R.id.email_et));
    }

    @Test
    public void myDataSavesAPhoneWithAPlusAndAOneLetterMail() throws Exception {
        MainTurnosOnlineActivity screen = loginAndOpen("14222333", 1958, 12, 1);
        screen.findViewById(R.id.misdatos_btn).performClick();
        ((EditText) screen.findViewById(R.id.tel_et)).setText("+5491155507777");
        screen.findViewById(R.id.email_edit).performClick();
        ((EditText) screen.findViewById(R.id.email_et)).setText("r@correo.example");
        screen.findViewById(R.id.email_edit).performClick();
        screen.findViewById(R.id.guardarDatos).performClick();
        PhoneRun.waitFor(() -> "Se actualizaron los datos correctamente".equals(ShadowToast.getTextOfLatestToast()), 10000);

        MainTurnosOnlineActivity again = loginAndOpen("14222333", 1958, 12, 1);
        assertEquals("+5491155507777", text(again, R.id.tel_et));
        assertEquals("r@correo.example", text(again, R.id.email_tv));
    }

    @Test
    public void appointmentsStillAnswerAfterTheUserLeftAndCameBack() throws Exception {
        Activity login = login("30111222", 1984, 5, 17);
        // Built through a controller so the lifecycle can be driven by hand. setup() creates,
        // starts and resumes it.
        ActivityController<MainTurnosOnlineActivity> controller = Robolectric.buildActivity(MainTurnosOnlineActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        MainTurnosOnlineActivity screen = controller.get();
        PhoneRun.waitFor(() -> ((AutoCompleteTextView) screen.findViewById(R.id.especialidades)).getAdapter() != null, 10000);
        // Home, then back to the app.
        controller.pause().stop().restart().start().resume();

        choose((AutoCompleteTextView) screen.findViewById(R.id.especialidades), "CARDIOLOGIA");
        AutoCompleteTextView locations = screen.findViewById(R.id.ubicaciones2);
        // After returning, choosing a specialty must still fill its location list, here with one
        // entry.
        PhoneRun.waitFor(() -> locations.getAdapter().getCount() == 1, 10000);
        // Ends the controller's lifecycle.
        controller.pause().stop().destroy();
    }

    @Test
    public void exitClearsThePatientAndPushOpensMyAppointments() throws Exception {
        // Registered before login so the answer to the push-id registration, sent as an
        // "update_turnos" broadcast, is not missed.
        final List<String> pushAnswers = new ArrayList<String>();
        PhoneRun.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushAnswers.add(intent.getStringExtra("update_turnos"));
            }
        }, new IntentFilter("update_turnos"));
        MainTurnosOnlineActivity screen = loginAndOpen("30111222", 1984, 5, 17);
        // Waits until a registration id is stored after login.
        PhoneRun.waitFor(() -> !RegistrationStore.getRegistrationId(screen).isEmpty(), 10000);
        // While logged in, the health menu card opens the appointments screen directly.
        assertEquals(MainTurnosOnlineActivity.class.getName(), appointmentsCardOpens());

        // The push action opens the appointments tab; the push id is registered.
        MainTurnosOnlineActivity pushed = PhoneRun.open(MainTurnosOnlineActivity.class,
                new Intent(PhoneRun.app(), MainTurnosOnlineActivity.class).setAction("turnos_online"));
        // The push action shows the my-appointments tab and hides the request tab.
        assertEquals(View.VISIBLE, pushed.findViewById(R.id.misturnos).getVisibility());
        assertEquals(View.GONE, pushed.findViewById(R.id.solicitar).getVisibility());
        // The collected answers must include a result code of OK.
        PhoneRun.waitFor(() -> pushAnswers.toString().contains("\"CodigoResultado\":\"OK\""), 10000);

        pushed.findViewById(R.id.salir_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PhoneRun.idle();
        assertFalse(pushed.isFinishing());
        assertTrue(UserPreferences.isLoggedIn(pushed));
        pushed.findViewById(R.id.salir_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneRun.idle();
        assertTrue(pushed.isFinishing());
        assertEquals(TurnosOnlineActivity.class.getName(), appointmentsCardOpens());
    }
}
