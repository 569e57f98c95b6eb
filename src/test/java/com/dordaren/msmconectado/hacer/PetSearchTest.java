/*
 * Drives the pet search screen and a pet's page under Robolectric, checking the listing, the
 * filters from the server, paging, searching and the found request. Pets are published through the
 * same form POST the site uses. BuscadorMascotas is then opened with a tipo extra, and the test
 * polls with PhoneRun.waitFor until the expected card titles appear, because every answer arrives
 * asynchronously. Results are read both from the views and straight from the server's search
 * endpoint through the static http helper. Titles are unique to each test, so one test's pets do
 * not disturb another's exact assertions.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Searching lost and found pets, and a pet's page. */
@RunWith(RobolectricTestRunner.class)
public class PetSearchTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts with the server prepared through PhoneRun and
        // the permissions the screens ask for already granted.
        PhoneRun.server();
        PhoneRun.grantPermissions();
    }

    /** Asks the stand-in over HTTP (a POST when form is not null) and returns its answer, or null when it has none. */
    static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A non-null form turns the request into a POST. setDoOutput makes HttpURLConnection send
        // a body, written here as UTF-8 bytes with the url-encoded content type.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        // Any status other than 200 yields null without reading a body. This is how waitForFile
        // tells a file that is not served yet from one that is.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at the end of the stream. All chunks are collected before
        // decoding, so a multi-byte UTF-8 character split across two 4096-byte reads stays whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Publishes a pet as the site does for a registered user. */
    static void publish(String title, String term, String species, String breed) throws Exception {
        // The pet is one JSON object. Its title, term (perdidas or encontradas), species and breed
        // vary; the owner login, description, sex, colour, size, age, eyes, date, location and a
        // single photo path are fixed. The pet page test later checks some of these fixed values.
        JSONObject pet = new JSONObject().put("user_login", "vecina.gomez").put("title", title).put("term", term)
                .put("content", "Publicado para la prueba.").put("especie", species).put("raza", breed).put("sexo", "macho")
                .put("color", "Gris").put("tamano", "chico").put("edad", "adulto").put("ojos", "verdes").put("fecha", "2026-12-10")
                .put("ubicacion_hdn", "Italia 900, San Miguel, Buenos Aires, Argentina")
                .put("fotos", new JSONArray().put("/wp-content/uploads/mascotas/mora.jpg"));
        // The whole JSON travels URL-encoded as the single reclamo form field. The answer is
        // ignored, so a failed publish only shows up later, when a search does not find the title.
        http(MunicipalApi.getNewPetUrl(), "reclamo=" + URLEncoder.encode(pet.toString(), "UTF-8"));
    }

    /** Waits until the stand-in serves the file at url. */
    static void waitForFile(final String url) throws Exception {
        // Polls for up to 10 seconds. Because http returns null for any non-200 answer, the wait
        // ends only once the file is served with status 200.
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return http(url, null) != null;
            }
        }, 10000);
    }

    /**
     * Builds each row view afresh through the adapter's getView and reads its titulo text. It
     * therefore lists every row the adapter holds, in adapter order, not only those on screen.
     * With no adapter set yet, it returns an empty list.
     */
    static List<String> titles(AdapterView<?> list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titulo)).getText().toString());
        }
        return titles;
    }

    /** Waits until the list shows every one of the titles. */
    static void waitForTitles(final AdapterView<?> list, final String... expected) throws Exception {
        // Recomputes the titles on every poll, so rows added by later pages count as well. Extra
        // titles never make it fail; only a missing one keeps it waiting until the 10 second
        // limit.
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> shown = titles(list);
                for (String title : expected) {
                    if (!shown.contains(title)) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000);
    }

    /** Opens the search as the pets hub does and waits until every page has come, down to the oldest pet. */
    private static BuscadorMascotas search(String tipo, String oldest) throws Exception {
        BuscadorMascotas search = PhoneRun.open(BuscadorMascotas.class, new Intent().putExtra("tipo", tipo));
        // The oldest pet is the last card of the full listing, so seeing its title means the
        // earlier pages have arrived.
        waitForTitles(search.findViewById(R.id.mascotasCards), oldest);
        // A last, empty page may still be on its way (the app asks for one after a full page).
        final long shown = System.currentTimeMillis();
        // The condition turns true about one second after the oldest title showed. The 5 second
        // figure only bounds the poll.
        PhoneRun.waitFor(() -> System.currentTimeMillis() > shown + 1000, 5000);
        return search;
    }

    /** Types the text and presses Buscar; waits for the answer to close the dialog. */
    private static void searchFor(final BuscadorMascotas search, String text) throws Exception {
        ((EditText) search.findViewById(R.id.busqueda)).setText(text);
        // Clicking Buscar shows the activity's progressDialog. The poll ends once the dialog is
        // gone, so it relies on the click showing the dialog before the first poll; list
        // assertions made afterwards then see this search's answer.
        search.findViewById(R.id.buscar).performClick();
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !search.progressDialog.isShowing();
            }
        }, 10000);
    }

    @Test
    public void lostAndFoundPetsWithTheFiltersFromTheServer() throws Exception {
        // Mora and Firulais are both expected in the first, unfiltered lost listing.
        final BuscadorMascotas search = search("perdidas", "Mora");
        final AdapterView<?> list = search.findViewById(R.id.mascotasCards);
        assertTrue(titles(list).contains("Firulais"));
        final Spinner color = search.findViewById(R.id.color);
        // The colour spinner is filled only when the filter options come from the server, so its
        // adapter is polled before the 7 entries are counted.
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return color.getAdapter() != null;
            }
        }, 10000);
        assertEquals(7, color.getAdapter().getCount());

        Button advanced = search.findViewById(R.id.busqueda_avanzada);
        // One click toggles the button's text to Búsqueda Simple and shows the advanced filters,
        // among them eye colour.
        advanced.performClick();
        assertEquals("Búsqueda Simple", advanced.getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.color_ojos).getVisibility());

        ((Spinner) search.findViewById(R.id.especie)).setSelection(2);
        // Picking species position 2 must refill the breed spinner. PhoneRun.idle lets the
        // selection listener run before the breed adapter is read.
        PhoneRun.idle();
        Spinner breed = search.findViewById(R.id.raza);
        // For that species, breed position 2 is Siames. Choosing it with an empty search text must
        // narrow the list to exactly Mora.
        assertEquals("Siames", breed.getAdapter().getItem(2));
        breed.setSelection(2);
        PhoneRun.idle();
        searchFor(search, "");
        assertEquals("[Mora]", titles(list).toString());
        // Returns the breed to its first entry before switching to found pets.
        breed.setSelection(0);
        PhoneRun.idle();

        // Switching to encontradas reloads the list with found pets, so Gatito gris must appear
        // and the lost pet Mora must be gone.
        search.findViewById(R.id.encontradas).performClick();
        waitForTitles(list, "Gatito gris");
        assertFalse(titles(list).contains("Mora"));
        // mostrar_busqueda makes the search panel relativeLayout6 visible again.
        search.findViewById(R.id.mostrar_busqueda).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.relativeLayout6).getVisibility());
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() throws Exception {
        BuscadorMascotas search = search("encontradas", "Gatito gris");
        // A text that no pet matches must show the not_found message and leave an adapter with
        // zero rows, rather than no adapter at all.
        searchFor(search, "unicornio");
        TextView notFound = search.findViewById(R.id.not_found);
        assertEquals(View.VISIBLE, notFound.getVisibility());
        assertEquals("No se han encontrado mascotas que coincidan con tu búsqueda", notFound.getText().toString());
        assertEquals(0, ((AdapterView<?>) search.findViewById(R.id.mascotasCards)).getAdapter().getCount());
    }

    @Test
    public void aSearchWithAnAmpersandLooksForAllItsText() throws Exception {
        publish("Perro blanco", "perdidas", "perro", "Mestizo");
        publish("Perro blanco & negro", "perdidas", "perro", "Mestizo");
        BuscadorMascotas search = search("perdidas", "Mora");
        // Both published titles contain blanco. If the text were cut at the ampersand, both would
        // match, so a single exact result shows the whole text reached the server.
        searchFor(search, "blanco & negro");
        assertEquals("[Perro blanco & negro]", titles(search.findViewById(R.id.mascotasCards)).toString());
    }

    @Test
    public void aFullPageBringsTheNextOne() throws Exception {
        // Publishes 21 pets that share the word paginado, which the test expects to fill more than
        // one page. The list can only hold all of them once the app has asked for the next page.
        for (int i = 1; i <= 21; i++) {
            publish("Loro " + i + " paginado", "perdidas", "otro", "Ave");
        }
        BuscadorMascotas search = search("perdidas", "Mora");
        AdapterView<?> list = search.findViewById(R.id.mascotasCards);
        searchFor(search, "paginado");
        String[] all = new String[21];
        for (int i = 1; i <= 21; i++) {
            all[i - 1] = "Loro " + i + " paginado";
        }
        // Waits for all 21 titles and then requires exactly 21 rows, so a page added twice would
        // also fail.
        waitForTitles(list, all);
        assertEquals(21, list.getAdapter().getCount());
    }

    @Test
    public void aPetsPageSharesItAndTellsTheOwnerItWasFound() throws Exception {
        publish("Cocoliso", "perdidas", "gato", "Persa");
        BuscadorMascotas search = search("perdidas", "Mora");
        AdapterView<?> list = search.findViewById(R.id.mascotasCards);
        searchFor(search, "Cocoliso");
        waitForTitles(list, "Cocoliso");
        // Clicking the first card opens SingleMascota, which openNext returns once started, within
        // 2 seconds.
        list.getAdapter().getView(0, null, list).performClick();
        final SingleMascota pet = (SingleMascota) PhoneRun.openNext(2000);

        // The page shows only the first two comma-separated parts of the stored location, the
        // species with a capital letter, and the date turned from year-month-day into
        // day/month/year.
        assertEquals("Italia 900, San Miguel", ((TextView) pet.findViewById(R.id.direccion)).getText().toString());
        assertEquals("Gato", ((TextView) pet.findViewById(R.id.especie)).getText().toString());
        assertEquals("Persa", ((TextView) pet.findViewById(R.id.raza)).getText().toString());
        assertEquals("10/12/2026", ((TextView) pet.findViewById(R.id.perdida)).getText().toString());
        assertEquals("Publicado para la prueba.", ((TextView) pet.findViewById(R.id.descripcion)).getText().toString());
        // imageUrl is a static on SingleMascota. Only its ending is compared, because the
        // published photo is a path.
        assertTrue(SingleMascota.imageUrl, SingleMascota.imageUrl.endsWith("/wp-content/uploads/mascotas/mora.jpg"));
        // The header image loads asynchronously, so the test polls until the ImageView has a
        // drawable.
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) pet.findViewById(R.id.imagenCabecera)).getDrawable() != null;
            }
        }, 10000);
        // petData is SingleMascota's static JSON for the shown pet. Its id is what the map button
        // must pass on.
        String id = SingleMascota.petData.getString("id");

        // The map button starts BuscarActivity with the pet's id as the id extra.
        pet.findViewById(R.id.btn_mapa).performClick();
        Intent map = shadowOf(pet).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(id, map.getStringExtra("id"));

        // Each share button opens a URL made by appending the pet's url field as it stands. The
        // third button instead starts an activity for a result, with the page as EXTRA_TEXT.
        String page = SingleMascota.petData.getString("url");
        pet.findViewById(R.id.facebook).performClick();
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + page, shadowOf(pet).getNextStartedActivity().getDataString());
        pet.findViewById(R.id.twitter).performClick();
        assertEquals("https://twitter.com/intent/tweet?url=" + page, shadowOf(pet).getNextStartedActivity().getDataString());
        pet.findViewById(R.id.google).performClick();
        assertEquals(page, shadowOf(pet).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));

        // With no user saved under wordpressLogin, the found button starts LoginActivity, whose
        // from extra holds SingleMascota's canonical name.
        Button found = pet.findViewById(R.id.btn_rec);
        assertEquals("Lo Encontré!", found.getText().toString());
        found.performClick();
        Intent login = shadowOf(pet).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(SingleMascota.class.getCanonicalName(), login.getStringExtra("from"));

        // Saving a user in the wordpressLogin preferences counts as logged in, so the same button
        // now sends the found request.
        PhoneRun.app().getSharedPreferences("wordpressLogin", 0).edit().putString("user", "vecino.paz").commit();
        found.performClick();
        // Advances the main looper by 2 seconds, so delayed tasks and the answer's dialog have run
        // before the latest dialog is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("SOLICITUD RECIBIDA!", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        // Queries the server's search endpoint directly. Once the pet is marked found, it drops
        // out of the perdidas listing and the answer becomes an empty JSON array.
        final String stillListed = MunicipalApi.baseUrl + "wp-content/themes/municipio-responsive/api/buscarMascotas.php?term=perdidas&desc=Cocoliso";
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return http(stillListed, null).equals("[]");
            }
        }, 10000);
    }

    @Test
    public void theFoundRequestIsSentWhenItIsTheFirstCallToTheServer() throws Exception {
        publish("Pochoclo", "perdidas", "perro", "Mestizo");
        BuscadorMascotas search = search("perdidas", "Mora");
        AdapterView<?> list = search.findViewById(R.id.mascotasCards);
        searchFor(search, "Pochoclo");
        waitForTitles(list, "Pochoclo");
        list.getAdapter().getView(0, null, list).performClick();
        SingleMascota pet = (SingleMascota) PhoneRun.openNext(2000);
        PhoneRun.app().getSharedPreferences("wordpressLogin", 0).edit().putString("user", "vecino.paz").commit();
        // No request queue yet, as in a process where nothing has called the server before.
        Field queue = MunicipalApi.class.getDeclaredField("requestQueue");
        // requestQueue is a private static of MunicipalApi. Setting it to null by reflection makes
        // the found request the one that must create the queue.
        queue.setAccessible(true);
        queue.set(null, null);

        pet.findViewById(R.id.btn_rec).performClick();
        final String listed = MunicipalApi.baseUrl + "wp-content/themes/municipio-responsive/api/buscarMascotas.php?term=perdidas&desc=Pochoclo";
        // Passes only if the request still went out and the pet left the lost listing.
        PhoneRun.waitFor(() -> http(listed, null).equals("[]"), 10000);
    }

    @Test
    public void aSpeciesPickedBeforeTheFiltersComeStillFiltersTheSearch() throws Exception {
        // baseUrl is a public static that every later test also uses. It is swapped only while the
        // screen opens and is restored in finally, even when opening throws.
        String server = MunicipalApi.baseUrl;
        // While baseUrl points here, the filters cannot come from the server, so the species is
        // picked before any filter options arrive.
        MunicipalApi.baseUrl = "http://127.0.0.1:1/";
        BuscadorMascotas search;
        try {
            search = PhoneRun.open(BuscadorMascotas.class, new Intent().putExtra("tipo", "perdidas"));
            ((Spinner) search.findViewById(R.id.especie)).setSelection(2);
            PhoneRun.idle();
        } finally {
            MunicipalApi.baseUrl = server;
        }
        // The search runs against the real server again and must still apply the species picked
        // earlier: Mora shows and Firulais does not.
        searchFor(search, "");
        List<String> cats = titles(search.findViewById(R.id.mascotasCards));
        assertTrue(cats.toString(), cats.contains("Mora") && !cats.contains("Firulais"));
    }

    @Test
    public void searchingAgainLeavesTheShownListAsItsAdapterHoldsIt() throws Exception {
        BuscadorMascotas search = search("perdidas", "Mora");
        AdapterView<?> list = search.findViewById(R.id.mascotasCards);
        // Clicks Buscar without waiting, so the assertion below runs while the request is still in
        // flight.
        search.findViewById(R.id.buscar).performClick();
        // The user may scroll the list until the answer comes: it must still have every card it shows.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Lets the answer arrive and the dialog close before the test ends.
        PhoneRun.waitFor(() -> !search.progressDialog.isShowing(), 10000);
    }

    @Test
    public void aPetsPageWithoutItsEyeColourShowsTheRest() throws Exception {
        // Takes Mora's record as the server returns it and removes ojos from its custom_fields,
        // giving a pet with no eye colour.
        JSONObject mora = new JSONArray(http(MunicipalApi.baseUrl
                + "wp-content/themes/municipio-responsive/api/buscarMascotas.php?term=perdidas&desc=Mora", null)).getJSONObject(0);
        mora.getJSONObject("custom_fields").remove("ojos");
        // The screen reads its pet from these statics, so they are set before it is opened with an
        // empty Intent.
        SingleMascota.petData = mora;
        SingleMascota.imageUrl = "no tiene imagen";
        SingleMascota pet = PhoneRun.open(SingleMascota.class, new Intent());
        // A missing eye colour shows as empty text, while the description and the found button
        // still fill in.
        assertEquals("", ((TextView) pet.findViewById(R.id.ojos)).getText().toString());
        assertEquals(mora.getString("content"), ((TextView) pet.findViewById(R.id.descripcion)).getText().toString());
        assertEquals("Lo Encontré!", ((Button) pet.findViewById(R.id.btn_rec)).getText().toString());
    }
}
