/*
 * Exercises the FAQ screen, where a category spinner or a search box fills an expandable list
 * whose groups are questions and whose first child holds the answer. setUp opens the screen and
 * waits for the spinner's adapter, as the categories must be loaded before a selection can be
 * made. A finished request is detected by the list getting a different adapter object, which
 * waitForQuestions compares with the one seen before.
 */
package com.dordaren.msmconectado.conectar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The FAQ: categories, questions by category or by query, and their answers. */
@RunWith(RobolectricTestRunner.class)
public class PreguntasRespuestasTest {

    private PreguntasRespuestasActivity faq;

    @Before
    public void setUp() throws Exception {
        PhoneRun.server();
        faq = PhoneRun.open(PreguntasRespuestasActivity.class, new Intent(PhoneRun.app(), PreguntasRespuestasActivity.class));
        PhoneRun.waitFor(() -> spinner().getAdapter() != null, 10000);
    }

    private Spinner spinner() {
        return faq.findViewById(R.id.buscarCategoria);
    }

    private ExpandableListAdapter questions() {
        return ((ExpandableListView) faq.findViewById(R.id.myList)).getExpandableListAdapter();
    }

    /** Waits for the answer to a new request: a new adapter on the list. */
    private void waitForQuestions(final ExpandableListAdapter before) throws Exception {
        // Comparing identity, not contents, means a reply with the same questions still counts
        // once a new adapter is installed; with null as before, any adapter does.
        PhoneRun.waitFor(() -> questions() != null && questions() != before, 10000);
    }

    private void search(String text) throws Exception {
        ExpandableListAdapter before = questions();
        EditText box = faq.findViewById(R.id.buscador);
        box.setText(text);
        // Only the key-down of Enter is sent, so the search has to start on that event alone.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForQuestions(before);
    }

    private String heading(int group) {
        ExpandableListView list = faq.findViewById(R.id.myList);
        // Builds the group's row fresh from the adapter, without a recycled view, and reads its
        // heading.
        return ((TextView) questions().getGroupView(group, false, null, list).findViewById(R.id.heading)).getText().toString();
    }

    private String answer(int group) {
        ExpandableListView list = faq.findViewById(R.id.myList);
        // The group is expanded first, as a user would, and the answer is read from its first
        // child.
        list.expandGroup(group);
        return ((TextView) questions().getChildView(group, 0, true, null, list).findViewById(R.id.sequence)).getText().toString();
    }

    @Test
    public void aCategoryListsItsQuestionsAndAQuestionOpensItsAnswer() throws Exception {
        assertEquals("Seleccione una categoria", spinner().getItemAtPosition(0));
        assertTrue(spinner().getCount() > 2);
        int tramites = -1;
        for (int i = 0; i < spinner().getCount(); i++) {
            // Keeps the last position whose label is Trámites; position 0 is the prompt, not a
            // category.
            tramites = "Trámites".equals(spinner().getItemAtPosition(i)) ? i : tramites;
        }
        spinner().setSelection(tramites);
        // No adapter existed before this selection, so waiting against null accepts the first one
        // installed.
        waitForQuestions(null);

        assertEquals(2, questions().getGroupCount());
        assertEquals("¿Cómo pido un certificado de libre deuda?", heading(0));
        assertEquals("Se solicita en la Secretaría de Hacienda con el número de partida del inmueble. "
                + "Se entrega en 48 hs hábiles.", answer(0));
    }

    @Test
    public void aQueryListsTheMatchingQuestionsAndNoMatchShowsNoResults() throws Exception {
        search("turno");
        assertEquals(2, questions().getGroupCount());
        assertEquals("¿Dónde renuevo la licencia de conducir?", heading(0));
        assertEquals("¿Cómo saco turno en una salita?", heading(1));

        search("colectivo nocturno");
        // A query with no match still installs a new adapter, with no groups, and a toast reports
        // that nothing was found.
        assertEquals(0, questions().getGroupCount());
        assertEquals("No se encontraron resultados", ShadowToast.getTextOfLatestToast());
    }
}
