/*
 * Robolectric tests that walk the courses screen: they reach it through the third Descubrir card,
 * filter the course list by topic spinner, month spinner and free text, then open one course and
 * check its details, action buttons and calendar intent. openCourses, search and openCourse are
 * shared helpers, and each one blocks until an asynchronously loaded adapter or the next activity
 * appears. So a test must call openCourses before search, and search before openCourse. Text
 * lookups and date values come from AgendaScreensTest.
 */
package com.dordaren.msmconectado.descubrir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.hacer.CursoActivity;
import com.dordaren.msmconectado.hacer.CursosActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CoursesScreensTest {

    @Before
    public void setUp() {
        PhoneRun.server();
        PhoneRun.grantPermissions();
    }

    static String cardTitle(ListView cards, int position) {
        // Builds a fresh row view from the adapter, passing no recycled view, and reads its
        // R.id.noticia text. This works even for rows that are not laid out on screen.
        return AgendaScreensTest.text(cards.getAdapter().getView(position, null, cards), R.id.noticia);
    }

    /** Opens the courses from the Descubrir card and waits for the courses and the combos. */
    static CursosActivity openCourses() throws Exception {
        DescubrirActivity hub = PhoneRun.open(DescubrirActivity.class, new Intent());
        // Position 2 is the courses card in the hub's order, which hubCardsOpenTheirScreens pins
        // down. tapCard only returns the recorded intent, and PhoneRun.open then starts the screen
        // from it.
        final CursosActivity courses = PhoneRun.open(CursosActivity.class, DescubrirScreensTest.tapCard(hub, R.id.descubrirCards, 2));
        // The card list and the month spinner fill in separately. Waiting for only one of them
        // could let a search set a month on an empty spinner.
        PhoneRun.waitFor(() -> ((ListView) courses.findViewById(R.id.noticiasCard)).getAdapter() != null
                && ((Spinner) courses.findViewById(R.id.mes)).getAdapter() != null, 10000);
        return courses;
    }

    /** Searches with the chosen topic, month and text, and waits for the new list. */
    static ListView search(CursosActivity courses, int tema, int mes, String text) throws Exception {
        final ListView cards = courses.findViewById(R.id.noticiasCard);
        // Keeps the current adapter object so the wait below can tell when a new one replaces it.
        // search therefore depends on every search installing a new adapter; if one reused the old
        // adapter, the wait would run for its full 10 seconds.
        final Object before = cards.getAdapter();
        ((Spinner) courses.findViewById(R.id.tema)).setSelection(tema);
        ((Spinner) courses.findViewById(R.id.mes)).setSelection(mes);
        ((EditText) courses.findViewById(R.id.busqueda_s)).setText(text);
        // All three filters are set before the click, so a single search applies them together.
        courses.findViewById(R.id.buscarCursos).performClick();
        PhoneRun.waitFor(() -> cards.getAdapter() != before, 10000);
        return cards;
    }

    /**
     * Taps the row at the given position and returns the screen it starts, waiting up to 5 seconds
     * for it. The cast fails if the tap starts any other activity.
     */
    static CursoActivity openCourse(CursosActivity courses, ListView cards, int position) throws Exception {
        DescubrirScreensTest.clickable(cards.getAdapter().getView(position, null, cards)).performClick();
        return (CursoActivity) PhoneRun.openNext(5000);
    }

    @Test
    public void coursesListFilterAndOpenOne() throws Exception {
        CursosActivity courses = openCourses();
        ListView cards = courses.findViewById(R.id.noticiasCard);
        assertEquals(3, cards.getAdapter().getCount());
        assertEquals("Escuela de fútbol femenino", cardTitle(cards, 0));
        Spinner temas = courses.findViewById(R.id.tema);
        assertEquals(4, temas.getAdapter().getCount());
        assertEquals("Tecnología", temas.getAdapter().getItem(3));

        // Topic 3 with the other two filters at index 0 and empty text leaves only one course.
        cards = search(courses, 3, 0, "");
        assertEquals(1, cards.getAdapter().getCount());
        assertEquals("Curso de programación para jóvenes", cardTitle(cards, 0));

        // This month: the football school, and the pottery workshop when it starts before the month ends.
        boolean potteryThisMonth = AgendaScreensTest.day(5).get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH);
        // With month index 1, the expected count depends on whether the pottery start date,
        // day(5), falls in the current month. When it lands in a later month, only the football
        // school remains.
        cards = search(courses, 0, 1, "");
        assertEquals(potteryThisMonth ? 2 : 1, cards.getAdapter().getCount());

        cards = search(courses, 0, 0, "cerámica");
        assertEquals(1, cards.getAdapter().getCount());
        CursoActivity course = openCourse(courses, cards, 0);
        // The course screen receives the whole course as JSON in the curso extra, not just an id.
        assertEquals("Taller de cerámica", new JSONObject(course.getIntent().getStringExtra("curso")).getString("post_title"));

        cards = search(courses, 0, 0, "malabares");
        // A search with no match still installs a new, empty adapter, which ends the wait, and
        // reports the empty result with a toast.
        assertEquals(0, cards.getAdapter().getCount());
        assertEquals("No se encontraron resultados", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void courseShowsItsDetailsButtonsAndAddsToTheCalendar() throws Exception {
        CursosActivity courses = openCourses();
        final CursoActivity course = openCourse(courses, search(courses, 0, 0, "cerámica"), 0);
        // The header picture arrives after the screen opens, so the detail checks wait for it
        // first.
        PhoneRun.waitFor(() -> AgendaScreensTest.showsAFetchedPicture(course.findViewById(R.id.imagenCabecera)), 10000);

        assertEquals("Taller de cerámica", AgendaScreensTest.text(course, R.id.titulo));
        assertEquals("Martes y jueves", AgendaScreensTest.text(course, R.id.dia));
        // The shown day number comes from the course start date, day(5).
        assertEquals(String.valueOf(AgendaScreensTest.day(5).get(Calendar.DAY_OF_MONTH)), AgendaScreensTest.text(course, R.id.numeroDia));
        assertEquals("18 a 20 hs", AgendaScreensTest.text(course, R.id.horario_));
        assertEquals("Sarmiento 2045 - Centro Cultural Las Rosas", AgendaScreensTest.text(course, R.id.direccion));
        assertEquals("Dirección de Cultura", AgendaScreensTest.text(course, R.id.dependencia));

        course.findViewById(R.id.btn_mapa).performClick();
        Intent opened = shadowOf(course).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("142", opened.getStringExtra("id"));
        course.findViewById(R.id.btn_tel).performClick();
        assertEquals("tel:5555-0142", shadowOf(course).getNextStartedActivity().getDataString());
        course.findViewById(R.id.btn_mail).performClick();
        assertEquals("mailto:lasrosas@municipio.example", shadowOf(course).getNextStartedActivity().getDataString());

        // The add-to-calendar menu item sends an ACTION_EDIT intent. Its begin and end times
        // combine day(5) with the 18 to 20 schedule shown above.
        shadowOf(course).clickMenuItem(R.id.action_agregar);
        Intent insert = shadowOf(course).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, insert.getAction());
        assertEquals(AgendaScreensTest.at(5, 18, 0), insert.getLongExtra("beginTime", 0));
        assertEquals(AgendaScreensTest.at(5, 20, 0), insert.getLongExtra("endTime", 0));
        assertEquals("Taller de cerámica", insert.getStringExtra("title"));
    }
}
