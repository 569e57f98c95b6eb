/*
 * Covers the cultural agenda: the calendar screen, its list screen, and a single event with its
 * map, phone, mail and add-to-calendar actions. day() builds dates relative to today, so expected
 * marks and times move with the clock the tests run on, and dateTime() turns such a day into the
 * midnight value the calendar fragment keys its marked days by. openAgenda and openList return
 * only after events have arrived. The static helpers have package access, like
 * PlacesScreensTest.tapPlace, which this class calls.
 */
package com.dordaren.msmconectado.descubrir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.roomorama.caldroid.CaldroidGridAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import hirondelle.date4j.DateTime;

@RunWith(RobolectricTestRunner.class)
public class AgendaScreensTest {

    @Before
    public void setUp() {
        PhoneRun.server();
        PhoneRun.grantPermissions();
    }

    static Calendar day(int offset) {
        // Adding to DAY_OF_MONTH rolls over month and year ends, so an offset of 3 on the last day
        // of a month gives the 3rd of the next one.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        return day;
    }

    static long at(int offset, int hour, int minute) {
        Calendar time = day(offset);
        // Seconds and milliseconds are cleared so the value equals a begin or end time built from
        // hour and minute alone, such as 20:00 today.
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    static DateTime dateTime(int offset) {
        Calendar day = day(offset);
        // Calendar months start at 0 and DateTime months at 1, hence the +1; the time fields are
        // zeroed so the value matches the keys of the calendar's background map.
        return new DateTime(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The stand-in's pictures are 96 px wide; the layouts' placeholder is not. */
    static boolean showsAFetchedPicture(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 96;
    }

    static JSONObject row(ListView list, int position) {
        return (JSONObject) list.getAdapter().getItem(position);
    }

    /** Opens the agenda with the caller's intent and waits for its events. */
    static AgendaCulturalActivity openAgenda(Intent intent) throws Exception {
        final AgendaCulturalActivity agenda = PhoneRun.open(AgendaCulturalActivity.class, intent);
        // The screen is returned only once its event list holds at least one row.
        PhoneRun.waitFor(() -> ((ListView) agenda.findViewById(R.id.eventos)).getAdapter().getCount() > 0, 10000);
        return agenda;
    }

    static ListadoAgendaCulturalActivity openList(AgendaCulturalActivity agenda) throws Exception {
        agenda.findViewById(R.id.show_list).performClick();
        // The list button starts a new screen, which openNext is given five seconds to bring up.
        return (ListadoAgendaCulturalActivity) PhoneRun.openNext(5000);
    }

    static DescubrirCalendarFragment calendar(AgendaCulturalActivity agenda) {
        return (DescubrirCalendarFragment) agenda.getSupportFragmentManager().findFragmentById(R.id.calendar1);
    }

    static boolean marked(AgendaCulturalActivity agenda, int offset) {
        // A day counts as marked when the calendar keeps a background for its midnight DateTime.
        return calendar(agenda).getBackgroundForDateTimeMap().containsKey(dateTime(offset));
    }

    /** Taps the day's cell in the month shown. */
    static void tapDay(AgendaCulturalActivity agenda, int offset) {
        DescubrirCalendarFragment calendar = calendar(agenda);
        // The pager's item index can run past the number of month fragments, so the modulo maps it
        // to the fragment showing the current page; with 4 fragments, item 1001 is fragment 1.
        int page = calendar.getDateViewPager().getCurrentItem() % calendar.getFragments().size();
        GridView grid = calendar.getFragments().get(page).getGridView();
        // The cell's position is taken from where the day sits in the adapter's date list, so no
        // weekday arithmetic is needed.
        int position = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().indexOf(dateTime(offset));
        grid.performItemClick(grid.getChildAt(position), position, position);
        // PhoneRun.idle() is called so the screen's response to the click has run before the
        // caller checks it.
        PhoneRun.idle();
    }

    /** Types the words and presses Enter. */
    static void search(Activity activity, String words) {
        EditText box = activity.findViewById(R.id.search_box);
        box.setText(words);
        // Enter is sent as a full press, down then up.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void calendarMarksTheEventDaysAndListsTheDaysEvents() throws Exception {
        AgendaCulturalActivity agenda = openAgenda(new Intent());
        ListView list = agenda.findViewById(R.id.eventos);

        // With no extras the agenda opens on today's events: four are expected, the last of them
        // the concert.
        assertEquals("Hoy en San Miguel", text(agenda, R.id.tituloEventos));
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Concierto de la Orquesta Juvenil", row(list, 3).getString("post_title"));
        // Day 3 is marked, while 61 days ahead and yesterday are not.
        assertTrue(marked(agenda, 3));
        assertFalse(marked(agenda, 61));
        assertFalse(marked(agenda, -1));

        tapDay(agenda, 3);
        // The heading is built from the two-digit day, the word de and the Spanish month name.
        assertEquals("Eventos del " + new SimpleDateFormat("dd 'de' MMMM", new Locale("es", "ES")).format(day(3).getTime()),
                text(agenda, R.id.tituloEventos));
        int last = list.getAdapter().getCount() - 1;
        assertEquals("Obra de teatro familiar: El viaje de Pepa", row(list, last).getString("post_title"));

        list.performItemClick(null, last, last);
        Intent opened = shadowOf(agenda).getNextStartedActivity();
        assertEquals(SingleEventoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Obra de teatro familiar: El viaje de Pepa", new JSONObject(opened.getStringExtra("evento")).getString("post_title"));
        // The fecha extra is the tapped day as yyyy-MM-dd followed by midnight.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day(3).getTime()) + " 00:00:00", opened.getStringExtra("fecha"));

        agenda.findViewById(R.id.show_list).performClick();
        opened = shadowOf(agenda).getNextStartedActivity();
        assertEquals(ListadoAgendaCulturalActivity.class.getName(), opened.getComponent().getClassName());
        // The list screen receives all five events as a JSON array string, not only the tapped
        // day's.
        assertEquals(5, new JSONArray(opened.getStringExtra("eventos")).length());
    }

    @Test
    public void calendarSearchReplacesTheEvents() throws Exception {
        AgendaCulturalActivity agenda = openAgenda(new Intent());
        final ListView list = agenda.findViewById(R.id.eventos);

        search(agenda, "campaña");
        // Each search replaces the list: two results for this word, then none for the next, with a
        // heading saying no events are available.
        PhoneRun.waitFor(() -> list.getAdapter().getCount() == 2, 10000);
        assertEquals("Campaña de vacunación antigripal", row(list, 0).getString("post_title"));

        search(agenda, "malabares");
        PhoneRun.waitFor(() -> list.getAdapter().getCount() == 0, 10000);
        assertEquals("No hay eventos disponibles", text(agenda, R.id.tituloEventos));
    }

    @Test
    public void calendarOfAPlaceShowsItsEvents() throws Exception {
        Intent place = PlacesScreensTest.tapPlace(PhoneRun.open(LugaresActivity.class, new Intent()), 0, "Teatro Municipal Ejemplo");
        // Only the place's lugar extra is passed on, so the agenda shows that venue's single event
        // and marks day 4 but not day 10.
        AgendaCulturalActivity agenda = openAgenda(new Intent().putExtra("lugar", place.getStringExtra("lugar")));
        ListView list = agenda.findViewById(R.id.eventos);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Concierto de la Orquesta Juvenil", row(list, 0).getString("post_title"));
        assertTrue(marked(agenda, 4));
        assertFalse(marked(agenda, 10));
    }

    @Test
    public void listOpensTheEventAndSearches() throws Exception {
        ListadoAgendaCulturalActivity listado = openList(openAgenda(new Intent()));
        final ListView list = listado.findViewById(R.id.eventos);
        // The list screen shows the same five events the agenda handed to it.
        assertEquals(5, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(listado).getNextStartedActivity();
        assertEquals(SingleEventoActivity.class.getName(), opened.getComponent().getClassName());
        // The event extra is the row's JSON as toString renders it, so the two strings match
        // exactly.
        assertEquals(row(list, 1).toString(), opened.getStringExtra("evento"));

        search(listado, "campaña");
        PhoneRun.waitFor(() -> list.getAdapter().getCount() == 2, 10000);
        assertEquals("Campaña de prevención del dengue", row(list, 1).getString("post_title"));
    }

    @Test
    public void eventShowsItsDetailsAndButtons() throws Exception {
        AgendaCulturalActivity agenda = openAgenda(new Intent());
        ((ListView) agenda.findViewById(R.id.eventos)).performItemClick(null, 3, 3);
        // Row 3 of today's list is opened, then the test waits until the header shows a fetched
        // picture instead of the layout's placeholder.
        final SingleEventoActivity evento = (SingleEventoActivity) PhoneRun.openNext(5000);
        PhoneRun.waitFor(() -> showsAFetchedPicture(evento.findViewById(R.id.imagenCabecera)), 10000);

        assertEquals("Concierto de la Orquesta Juvenil", text(evento, R.id.titulo));
        // The event is today, so the label reads Hoy and the number is today's day of the month.
        assertEquals("Hoy", text(evento, R.id.dia));
        assertEquals(String.valueOf(day(0).get(Calendar.DAY_OF_MONTH)), text(evento, R.id.numeroDia));
        assertEquals("20:00 hs", text(evento, R.id.horario_));
        assertEquals("Belgrano 1320 - Teatro Municipal Ejemplo", text(evento, R.id.direccion));
        assertEquals("Dirección de Cultura", text(evento, R.id.organiza));
        // Only that some HTML body reached the WebView is checked.
        assertTrue(shadowOf((WebView) evento.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.length() > 0);

        evento.findViewById(R.id.btn_mapa).performClick();
        Intent opened = shadowOf(evento).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), opened.getComponent().getClassName());
        // The map button opens the search screen with an id extra given as a string.
        assertEquals("141", opened.getStringExtra("id"));
        evento.findViewById(R.id.btn_tel).performClick();
        assertEquals("tel:5555-0141", shadowOf(evento).getNextStartedActivity().getDataString());
        evento.findViewById(R.id.btn_mail).performClick();
        assertEquals("mailto:teatro@municipio.example", shadowOf(evento).getNextStartedActivity().getDataString());

        shadowOf(evento).clickMenuItem(R.id.action_agregar);
        Intent insert = shadowOf(evento).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, insert.getAction());
        // Adding to the calendar starts ACTION_EDIT with begin and end in epoch milliseconds, here
        // 20:00 and 22:00 today.
        assertEquals(at(0, 20, 0), insert.getLongExtra("beginTime", 0));
        assertEquals(at(0, 22, 0), insert.getLongExtra("endTime", 0));
        assertEquals("Concierto de la Orquesta Juvenil", insert.getStringExtra("title"));
        assertEquals("Belgrano 1320 - Teatro Municipal Ejemplo", insert.getStringExtra("eventLocation"));
    }

    @Test
    public void eventWithoutADayOrVenueUsesItsStartAndDashes() throws Exception {
        ListadoAgendaCulturalActivity listado = openList(openAgenda(new Intent()));
        ((ListView) listado.findViewById(R.id.eventos)).performItemClick(null, 4, 4);
        Intent opened = shadowOf(listado).getNextStartedActivity();
        // The captured intent is opened directly with PhoneRun.open instead of through openNext.
        SingleEventoActivity evento = PhoneRun.open(SingleEventoActivity.class, opened);
        assertEquals("Obra de teatro familiar: El viaje de Pepa", text(evento, R.id.titulo));
        shadowOf(evento).clickMenuItem(R.id.action_agregar);
        // This event's start is three days ahead at 17:00, and that becomes the calendar begin
        // time.
        assertEquals(at(3, 17, 0), shadowOf(evento).getNextStartedActivity().getLongExtra("beginTime", 0));

        JSONObject noVenue = new JSONObject(opened.getStringExtra("evento"));
        // The venue list and the schedule are emptied; both fields then show a dash, the map
        // intent carries no id and the calendar intent an empty location.
        noVenue.getJSONObject("custom_fields").put("lugares_eventos", new JSONArray()).put("horario_evento", "");
        evento = PhoneRun.open(SingleEventoActivity.class, new Intent().putExtra("evento", noVenue.toString()));
        assertEquals("-", text(evento, R.id.direccion));
        assertEquals("-", text(evento, R.id.horario_));
        evento.findViewById(R.id.btn_mapa).performClick();
        assertFalse(shadowOf(evento).getNextStartedActivity().hasExtra("id"));
        shadowOf(evento).clickMenuItem(R.id.action_agregar);
        assertEquals("", shadowOf(evento).getNextStartedActivity().getStringExtra("eventLocation"));
    }
}
