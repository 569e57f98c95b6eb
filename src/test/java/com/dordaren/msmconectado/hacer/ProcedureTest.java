/*
 * Checks the procedures guide: the web page, the filtered list in ListadoTramitesActivity and a
 * single procedure in SingleTramiteActivity with its questions. The list takes its filters as the
 * intent extras term_id, secretaria and s. It is polled until an adapter exists whose row count
 * matches whether rows are expected. A row click passes a serializable Procedure to the procedure
 * screen, which loads its questions asynchronously into an ExpandableListView. Other tests drive
 * ActivityController through recreate, stop and resume, and send an error broadcast, to check that
 * filters and shown questions survive.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.model.Procedure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProcedureTest {

    @Before
    public void setUp() {
        // Every test needs the server prepared through PhoneRun before a screen asks it for data.
        PhoneRun.server();
    }

    @Test
    public void guidePageLoadsTheProceduresSite() {
        // HacerActivity's and ServiciosActivity's cards open it with no extras (HacerMenuTest, ServicesTest)
        Activity guia = PhoneRun.open(GuiaTramitesActivity.class, new Intent());
        WebView page = guia.findViewById(R.id.webview_guia_de_tramites);

        // The guide page needs JavaScript on, and its WebView loads a fixed guide URL that carries
        // from=app.
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals("https://guia-tramites.example/?from=app", shadowOf(page).getLastLoadedUrl());
    }

    /** Opens the list as a caller would, with its filters as extras, and waits for its rows. */
    private static ListView procedures(Intent filters, final boolean any) throws Exception {
        // setClass keeps the caller's extras and only points the intent at the list screen.
        ListadoTramitesActivity listado = PhoneRun.open(ListadoTramitesActivity.class,
                filters.setClass(PhoneRun.app(), ListadoTramitesActivity.class));
        final ListView list = listado.findViewById(android.R.id.list);
        // any says whether rows are expected. The poll waits for an adapter whose nonzero count
        // matches any, so a test expecting no rows still waits for the server's answer rather than
        // passing on a missing adapter.
        PhoneRun.waitFor(() -> list.getAdapter() != null && (list.getAdapter().getCount() > 0) == any, 10000);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Builds each row through getView to read its titulo text. The adapter must already be
        // set, and every row is listed, not only the visible ones.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.titulo)).getText().toString());
        }
        return titles;
    }

    @Test
    public void aFilteredProcedureShowsItsQuestionsAndAnswers() throws Exception {
        // Category 41 combined with the Gestión Pública secretariat leaves exactly two procedures.
        ListView list = procedures(new Intent().putExtra("term_id", "41").putExtra("secretaria", "Gestión Pública"), true);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(titles(list).contains("Habilitación comercial"));

        // performItemClick with a null view still runs the list's item listener for that position.
        list.performItemClick(null, titles(list).indexOf("Habilitación comercial"), 0);
        Activity tramite = PhoneRun.openNext(5000);
        // The clicked procedure travels as the serializable Tramite extra, with id 131 for this
        // title.
        assertEquals("131", ((Procedure) tramite.getIntent().getSerializableExtra("Tramite")).getId());
        assertEquals("Habilitación comercial", tramite.getTitle().toString());
        assertEquals("Gestión Pública", ((TextView) tramite.findViewById(R.id.secretaria)).getText().toString());
        assertEquals("Dirección de Habilitaciones - Belgrano 1250", ((TextView) tramite.findViewById(R.id.direccion)).getText().toString());

        final ExpandableListView questions = tramite.findViewById(R.id.preguntas);
        // Questions arrive asynchronously, so the expandable adapter is polled before it is read.
        PhoneRun.waitFor(() -> questions.getExpandableListAdapter() != null, 10000);
        ExpandableListAdapter answers = questions.getExpandableListAdapter();
        assertEquals(2, answers.getGroupCount());
        assertEquals("¿Cuánto tarda la habilitación?", answers.getGroup(1));
        // Each answer is a child WebView filled through loadDataWithBaseURL, so the data it was
        // given is the answer's text.
        View answer = answers.getChildView(1, 0, true, null, questions);
        assertEquals("Entre 15 y 30 días hábiles desde la inspección.",
                shadowOf((WebView) answer.findViewById(R.id.laptop)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void filtersLeftAtTheirPromptListEveryProcedureAndASearchNarrowsIt() throws Exception {
        // Filter values left at their prompt texts mean no filter at all, so the list holds all
        // four procedures.
        ListView all = procedures(new Intent().putExtra("term_id", "Seleccione una categoría")
                .putExtra("secretaria", "Seleccione una Secretaría"), true);
        assertEquals(4, all.getAdapter().getCount());

        // With only s given, a text search for licencia finds one procedure.
        ListView found = procedures(new Intent().putExtra("s", "licencia"), true);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Renovación de licencia de conducir", titles(found).get(0));

        // This category has no procedure matching habilitación, so any is false and the wait is
        // for an adapter with zero rows.
        ListView none = procedures(new Intent().putExtra("term_id", "43").putExtra("s", "habilitación"), false);
        assertEquals(0, none.getAdapter().getCount());
    }

    @Test
    public void aRecreatedListKeepsItsFilters() throws Exception {
        // setup runs create, start and resume with the filters as extras.
        ActivityController<ListadoTramitesActivity> listado = Robolectric.buildActivity(ListadoTramitesActivity.class,
                new Intent(PhoneRun.app(), ListadoTramitesActivity.class).putExtra("term_id", "41")
                        .putExtra("secretaria", "Gestión Pública")).setup();
        // Kept in a one-element array so the lambdas can also read the list taken from the
        // recreated screen.
        final ListView[] list = {listado.get().findViewById(android.R.id.list)};
        PhoneRun.waitFor(() -> list[0].getAdapter() != null, 10000);
        // recreate builds a new activity instance from the same intent and saved state. Its list
        // must again reach two rows, which shows the filters were kept.
        list[0] = listado.recreate().get().findViewById(android.R.id.list);
        PhoneRun.waitFor(() -> list[0].getAdapter() != null, 10000);
        assertEquals(2, list[0].getAdapter().getCount());
    }

    /** Opens a procedure as the list does and waits for its questions. */
    private static ActivityController<SingleTramiteActivity> procedure(String title, String id) throws Exception {
        // The screen receives only a Procedure made from a title, an id and "{}", and must fetch
        // its questions itself.
        final ActivityController<SingleTramiteActivity> tramite = Robolectric.buildActivity(SingleTramiteActivity.class,
                new Intent(PhoneRun.app(), SingleTramiteActivity.class).putExtra("Tramite", new Procedure(title, id, "{}"))).setup();
        PhoneRun.waitFor(() -> ((ExpandableListView) tramite.get().findViewById(R.id.preguntas)).getExpandableListAdapter() != null, 10000);
        return tramite;
    }

    private static int questions(Activity tramite) {
        return ((ExpandableListView) tramite.findViewById(R.id.preguntas)).getExpandableListAdapter().getGroupCount();
    }

    @Test
    public void aProcedureOpenedOverAnotherLeavesItsQuestions() throws Exception {
        // The first screen is stopped but not destroyed while the second loads its own questions:
        // one question for procedure 133, two for procedure 131.
        ActivityController<SingleTramiteActivity> first = procedure("Habilitación comercial", "131");
        first.pause().stop();
        ActivityController<SingleTramiteActivity> second = procedure("Renovación de licencia de conducir", "133");
        assertEquals(1, questions(second.get()));
        // Back on the first screen, its two questions must not have been replaced by the second
        // screen's answer.
        first.restart().start().resume();
        assertEquals(2, questions(first.get()));

        // a reply without the posts array leaves the questions shown
        first.get().sendBroadcast(new Intent("preguntasTramite").setPackage(first.get().getPackageName())
                .putExtra("preguntasTramite", "{\"status\":\"error\"}"));
        // idle delivers the preguntasTramite broadcast carrying an error status and no posts
        // array. The first screen must keep its two questions.
        PhoneRun.idle();
        assertEquals(2, questions(first.get()));
    }
}
