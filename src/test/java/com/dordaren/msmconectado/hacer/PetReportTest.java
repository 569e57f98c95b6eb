/*
 * Robolectric tests walk the found-pet and lost-pet wizards step by step: name and species, looks
 * and date, a map tap, photos, a description and sending. Each then opens the search the finished
 * wizard offers and checks the reported pet there. GeocoderOfThePhone shadows Geocoder so that one
 * point has an address. MediaStoreOfThePhone is registered under the "media" authority, so camera
 * output, gallery picks and image inserts resolve to real files. setUp stores accepted terms and a
 * logged-in user, so the hub's cards 2 and 3 open the wizards directly. The helpers must run in
 * step order: nameAndLooks, tapTheMap, the photo helpers, then send.
 */
package com.dordaren.msmconectado.hacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordaren.msmconectado.PhoneRun;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import it.gmariotti.cardslib.library.internal.Card;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The found-pet and lost-pet wizards: steps, map, photos from the camera and the gallery, the report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PetReportTest.GeocoderOfThePhone.class)
public class PetReportTest {

    /** The phone's geocoder: it knows the address of one spot and none elsewhere. */
    @Implements(Geocoder.class)
    public static class GeocoderOfThePhone {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<Address>();
            // Only a point within 1e-4 of (-34.542, -58.711) in both coordinates gets an address,
            // which is the point tapTheMap clicks; any other point gets an empty list.
            if (Math.abs(latitude + 34.542) < 1e-4 && Math.abs(longitude + 58.711) < 1e-4) {
                Address address = new Address(new Locale("es", "AR"));
                // The found test expects the marker title to be this address line, then " - ",
                // then the locality.
                address.setAddressLine(0, "Paunero 1200, San Miguel, Buenos Aires, Argentina");
                address.setLocality("San Miguel");
                found.add(address);
            }
            return found;
        }
    }

    /** The phone's media store: each image with its file (what the gallery and insertImage use). */
    public static class MediaStoreOfThePhone extends ContentProvider {
        /**
         * Maps each inserted row id to its file; query and openFile look files up here by id.
         */
        private final Map<Long, File> files = new HashMap<Long, File>();
        /**
         * Ids start at 40 and grow by one per insert, so the first image's content Uri ends in /40
         * and the second in /41.
         */
        private long next = 40;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = next++;
            String data = values.getAsString(MediaStore.Images.Media.DATA);
            // An insert with DATA keeps that path, as galleryImage does; without it a cache file
            // is named from the id, such as IMG_40.jpg for the first insert.
            final File file = data != null ? new File(data) : new File(getContext().getCacheDir(), "IMG_" + id + ".jpg");
            files.put(id, file);
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            // Registering an output-stream supplier makes openOutputStream on the returned Uri
            // write into the mapped file.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(image, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    // The supplier cannot throw a checked exception, so the failure is wrapped as
                    // an unchecked one.
                    throw new IllegalStateException(e);
                }
            });
            return image;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The row holds a single value, the file path, so the caller's projection must name
            // one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The first selection argument must be the numeric id; an id never inserted gives an
            // empty cursor.
            File file = files.get(Long.parseLong(args[0]));
            if (file != null) {
                cursor.addRow(new Object[] {file.getAbsolutePath()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The Uri's last segment is the id, and mode strings such as "r" or "rw" are turned
            // into ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(files.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row changed but changes nothing; the file map stays as it was.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports one row deleted but keeps the file and its map entry.
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    @Before
    public void setUp() {
        PhoneRun.server();
        PhoneRun.grantPermissions();
        shadowOf(PhoneRun.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MediaStore content Uris use the "media" authority, so every image read or write by the
        // app comes to this provider.
        Robolectric.setupContentProvider(MediaStoreOfThePhone.class, "media");
        // Stored terms acceptance and a stored user send the hub's wizard cards straight into the
        // wizards, not to terms or login.
        PhoneRun.app().getSharedPreferences("tyc", 0).edit().putString("acepto_tyc", "ok").commit();
        PhoneRun.app().getSharedPreferences("wordpressLogin", 0).edit().putString("user", "vecino.paz").commit();
    }

    /** Opens the wizard from the pets hub card at position, as the user does. */
    private static Activity openWizard(int card) throws Exception {
        AnimalesPerdidosActivity hub = PhoneRun.open(AnimalesPerdidosActivity.class, new Intent());
        // Card 2 opens the found-pet wizard and card 3 the lost-pet wizard.
        PetHubTest.tapCard(hub.findViewById(R.id.animalesCards), card);
        return PhoneRun.openNext(2000);
    }

    private static void next(Activity wizard) {
        wizard.findViewById(R.id.wizard_next_button).performClick();
        PhoneRun.idle();
    }

    private static void pick(Activity wizard, int spinner, int position) {
        ((Spinner) wizard.findViewById(spinner)).setSelection(position);
        PhoneRun.idle();
    }

    /** Steps 1 and 2 with good data, once the options have come from the stand-in. */
    private static void nameAndLooks(final Activity wizard, String name) throws Exception {
        // The species and breed picks below need the options loaded; the sex spinner getting an
        // adapter is the sign they are.
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Spinner) wizard.findViewById(R.id.sexo)).getAdapter() != null;
            }
        }, 10000);
        ((EditText) wizard.findViewById(R.id.nombre)).setText(name);
        pick(wizard, R.id.especie, 1);
        // The breed is picked after the species, since the breed list appears only once a species
        // is chosen.
        pick(wizard, R.id.raza, 2);
        next(wizard);
        ((EditText) wizard.findViewById(R.id.color)).setText("Marrón claro");
        ((DatePicker) wizard.findViewById(R.id.fecha)).updateDate(2026, 11, 14);
        pick(wizard, R.id.sexo, 2);
        pick(wizard, R.id.tamano, 1);
        next(wizard);
    }

    /** Step 3: the map starts where the phone's geocoder knows no address; the user taps a street. */
    private static GoogleMap tapTheMap(Activity wizard) {
        // getMapAsync hands the map to a callback, and this array carries it out; it must be set
        // before onMapClick below, or that call throws.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) wizard.getFragmentManager().findFragmentById(R.id.mapa)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        PhoneRun.idle();
        // Calls the wizard's own click listener at the one point the geocoder knows, so the marker
        // gets an address.
        map[0].getOnMapClickListener().onMapClick(new LatLng(-34.542, -58.711));
        return map[0];
    }

    private static void jpeg(File file, int color) throws Exception {
        // A 60 by 40 JPEG of one color at quality 90; the camera uses red and the gallery blue, so
        // the two sources differ.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static Intent choosePhotoSource(Activity wizard, int button) {
        // camara opens a dialog: its positive button picks the camera and its neutral button the
        // gallery.
        wizard.findViewById(R.id.camara).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        PhoneRun.idle();
        // The started-for-result intent is kept so receiveResult can match it to its request code.
        return shadowOf(wizard).getNextStartedActivityForResult().intent;
    }

    /** "Sacar Foto": the camera app writes its picture where the wizard asked. */
    private static void takePhoto(Activity wizard) throws Exception {
        Intent camera = choosePhotoSource(wizard, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is written to the file at EXTRA_OUTPUT's path before the OK result, as a
        // camera app does.
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.RED);
        // No result data is sent, because the picture goes to EXTRA_OUTPUT.
        shadowOf(wizard).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** An image of the gallery: its content Uri. */
    private static Uri galleryImage(String name) throws Exception {
        File file = new File(PhoneRun.app().getCacheDir(), name + ".jpg");
        jpeg(file, Color.BLUE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // Inserting with DATA makes the provider map the new id to this file, so query and
        // openFile on the returned Uri reach it.
        return PhoneRun.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** "Elegir foto": the gallery app hands back the content Uri of one of its images. */
    private static void choosePhoto(Activity wizard, String name) throws Exception {
        Intent gallery = choosePhotoSource(wizard, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The result carries the image's content Uri as its data, as a single gallery pick does.
        shadowOf(wizard).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(galleryImage(name)));
    }

    /** Sends the report (step 6) and waits for the wizard's two buttons to lead to the searches. */
    private static void send(Activity wizard) throws Exception {
        ((EditText) wizard.findViewById(R.id.descripcion)).setText("Tiene collar azul.");
        next(wizard);
        final Button searchFound = wizard.findViewById(R.id.wizard_next_button);
        PhoneRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each check moves the main looper on by 500 ms, so delayed work the wizard posts
                // after sending gets to run.
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                return searchFound.getText().toString().equals("encontrados");
            }
        }, 10000);
        // After sending, the next button reads "encontrados" and the previous button "Perdidos";
        // resultCard clicks one of these two buttons.
        assertEquals("Perdidos", ((Button) wizard.findViewById(R.id.wizard_previous_button)).getText().toString());
    }

    /** Opens the search the wizard's button leads to and waits for the pet's card; returns it. */
    private static Card resultCard(Activity wizard, int button, String tipo, final String name) throws Exception {
        wizard.findViewById(button).performClick();
        Activity search = PhoneRun.openNext(2000);
        // The search screen must receive the same "tipo" the matching hub card sends.
        assertEquals(tipo, search.getIntent().getStringExtra("tipo"));
        final AdapterView<?> list = search.findViewById(R.id.mascotasCards);
        PetSearchTest.waitForTitles(list, name);
        // The card is taken by the position of its title, so titles must be unique in the list.
        return (Card) list.getAdapter().getItem(PetSearchTest.titles(list).indexOf(name));
    }

    /** Taps the first of two photos and confirms "Borrar". */
    private static void deleteFirstPhoto(Activity wizard) {
        AdapterView<?> photos = wizard.findViewById(R.id.fotos);
        // Exactly two photos are required, so callers add two first.
        assertEquals(2, photos.getAdapter().getCount());
        // Tapping a photo opens a confirm dialog, and its positive button deletes the photo.
        photos.getAdapter().getView(0, null, photos).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneRun.idle();
        assertEquals(1, photos.getAdapter().getCount());
    }

    private static String text(Card card, int view) {
        // A fresh inner layout is inflated for the card to fill, since the card's own view is
        // never built; the parent passed is null.
        View inner = View.inflate(PhoneRun.app(), R.layout.mascotas_inner_layout, null);
        card.setupInnerViewElements(null, inner);
        return ((TextView) inner.findViewById(view)).getText().toString();
    }

    @Test
    public void foundPetReportWithItsPlaceAndPhotosShowsInTheSearch() throws Exception {
        // The camera photo is taken first and then deleted, so the gallery photo is the one that
        // must reach the report.
        Activity wizard = openWizard(2);
        assertTrue(wizard instanceof EncontreUnAnimalActivity);
        nameAndLooks(wizard, "Pichicho");

        GoogleMap map = tapTheMap(wizard);
        // Address line and locality from the geocoder, joined by " - ".
        assertEquals("Paunero 1200, San Miguel, Buenos Aires, Argentina - San Miguel", map.getMarkers().get(0).getTitle());
        next(wizard);

        takePhoto(wizard);
        choosePhoto(wizard, "pichicho_galeria");
        deleteFirstPhoto(wizard);
        next(wizard);

        send(wizard);
        Card card = resultCard(wizard, R.id.wizard_next_button, "encontradas", "Pichicho");
        // Species, then the date picked in nameAndLooks as day/month/year with a one-based month.
        assertEquals("Perro - 14/12/2026", text(card, R.id.subtitulo));
        // The card shows a shorter address than the marker title.
        assertEquals("Paunero 1200, San Miguel", text(card, R.id.direccion));
        String photo = card.getCardThumbnail().getUrlResource();
        // The thumbnail name ends in the gallery file's name with its dot dropped and ".jpg"
        // added: pichicho_galeria.jpg gives _pichicho_galeriajpg.jpg.
        assertTrue(photo, photo.endsWith("_pichicho_galeriajpg.jpg"));
        PetSearchTest.waitForFile(photo);
    }

    @Test
    public void lostPetReportShowsInTheLostSearch() throws Exception {
        Activity wizard = openWizard(3);
        assertTrue(wizard instanceof PerdiUnAnimalActivity);
        nameAndLooks(wizard, "Manchita");
        tapTheMap(wizard);
        next(wizard);
        choosePhoto(wizard, "manchita_borrada");
        choosePhoto(wizard, "manchita");
        // Deleting the first of two gallery photos must leave the second, "manchita", which the
        // thumbnail check proves.
        deleteFirstPhoto(wizard);
        next(wizard);

        send(wizard);
        Card card = resultCard(wizard, R.id.wizard_previous_button, "perdidas", "Manchita");
        assertEquals("Paunero 1200, San Miguel", text(card, R.id.direccion));
        String photo = card.getCardThumbnail().getUrlResource();
        assertTrue(photo, photo.endsWith("_manchitajpg.jpg"));
        PetSearchTest.waitForFile(photo);
    }

    @Test
    public void eachStepChecksItsFields() throws Exception {
        Activity wizard = openWizard(3);
        ((EditText) wizard.findViewById(R.id.nombre)).setText("Yo");
        next(wizard);
        assertEquals("Debe ingresar un nombre/apodo", ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(R.id.nombre)).setText("Bobby");
        next(wizard);
        assertEquals("Debe seleccionar una especie", ShadowToast.getTextOfLatestToast());
        // Step 1 stays on screen while its checks fail.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.step_1).getVisibility());

        pick(wizard, R.id.especie, 3);
        next(wizard);
        ((EditText) wizard.findViewById(R.id.color)).setText("");
        next(wizard);
        assertEquals("Debe indicar el color del animal", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.step_2).getVisibility());
    }

    @Test
    public void backOnTheFirstStepTurnsOffAnteriorInBothWizards() throws Exception {
        for (int card : new int[] {2, 3}) {
            Activity wizard = openWizard(card);
            ((EditText) wizard.findViewById(R.id.nombre)).setText("Bobby");
            pick(wizard, R.id.especie, 1);
            next(wizard);
            View previous = wizard.findViewById(R.id.wizard_previous_button);
            assertTrue(previous.isEnabled());
            previous.performClick();
            assertEquals(View.VISIBLE, wizard.findViewById(R.id.step_1).getVisibility());
            // On the first step the previous button is disabled, in both wizards.
            assertFalse(previous.isEnabled());
        }
    }

    @Test
    public void anotherSpeciesWithPhotosPickedTogetherKeepsItsSexAndPhotos() throws Exception {
        // A phone that does not let the app read its id (any from Android 10 on).
        shadowOf((TelephonyManager) PhoneRun.app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // tipos[i] matches card 2 + i: card 2 is found ("encontradas"), card 3 lost ("perdidas").
        String[] tipos = {"encontradas", "perdidas"};
        for (int i = 0; i < 2; i++) {
            final Activity wizard = openWizard(2 + i);
            PhoneRun.waitFor(() -> ((Spinner) wizard.findViewById(R.id.sexo)).getAdapter() != null, 10000);
            ((EditText) wizard.findViewById(R.id.nombre)).setText("Tortuga " + i);
            pick(wizard, R.id.especie, 3);
            next(wizard);
            ((EditText) wizard.findViewById(R.id.color)).setText("Verde oscuro");
            pick(wizard, R.id.sexo, 2);
            next(wizard);
            // Two clicks leave step 2 and then step 3, with no map tap.
            next(wizard);
            Intent gallery = choosePhotoSource(wizard, DialogInterface.BUTTON_NEUTRAL);
            // Two images come back in ClipData with no data Uri, as a multi-pick gallery returns
            // them, so the wizard must read getClipData.
            ClipData picked = ClipData.newRawUri("fotos", galleryImage("tortuga_a" + i));
            picked.addItem(new ClipData.Item(galleryImage("tortuga_b" + i)));
            Intent result = new Intent();
            result.setClipData(picked);
            shadowOf(wizard).receiveResult(gallery, Activity.RESULT_OK, result);
            next(wizard);
            send(wizard);

            JSONObject pet = new JSONArray(PetSearchTest.http(MunicipalApi.baseUrl
                    + "wp-content/themes/municipio-responsive/api/buscarMascotas.php?term=" + tipos[i] + "&desc=Tortuga+" + i, null)).getJSONObject(0);
            String sex = ((Spinner) wizard.findViewById(R.id.sexo)).getSelectedItem().toString().toLowerCase();
            // The sex shown in the spinner, lowercased, must equal the stored one, so species 3
            // keeps the sex chosen in step 2.
            assertEquals(sex, pet.getJSONObject("custom_fields").getString("sexo"));
            // Both picked images must be attached to the report.
            assertEquals(2, pet.getJSONArray("attachments").length());
        }
    }

    @Test
    public void aSpeciesPickedBeforeTheOptionsComeGetsItsBreedsWhenTheyDo() throws Exception {
        for (int card : new int[] {2, 3}) {
            String server = MunicipalApi.baseUrl;
            MunicipalApi.baseUrl = "http://127.0.0.1:1/";
            Activity wizard;
            try {
                wizard = openWizard(card);
                pick(wizard, R.id.especie, 1);
            } finally {
                MunicipalApi.baseUrl = server;
            }
            // Loading the options after the species was picked must still reveal the breed spinner
            // for that species.
            MunicipalApi.loadPetInfo(PhoneRun.app());
            final View breeds = wizard.findViewById(R.id.raza);
            PhoneRun.waitFor(() -> breeds.getVisibility() == View.VISIBLE, 10000);
        }
    }

    @Test
    public void aReportThatCannotBeSentSaysSoAndClosesItsDialog() throws Exception {
        for (int card : new int[] {2, 3}) {
            Activity wizard = openWizard(card);
            nameAndLooks(wizard, "Sin red");
            // Steps 3 and 4 are passed with no map tap or photo; the URL changes only for the
            // send, so the earlier steps load normally.
            next(wizard);
            next(wizard);
            String server = MunicipalApi.baseUrl;
            MunicipalApi.baseUrl = "http://127.0.0.1:1/";
            try {
                next(wizard);
                // The latest dialog is the one shown while sending; it must close even though the
                // send fails.
                PhoneRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
            } finally {
                MunicipalApi.baseUrl = server;
            }
            // The failed send must end with this connection-failure toast.
            assertEquals("En este momento no pudimos conectarnos con el servidor, intente más tarde.", ShadowToast.getTextOfLatestToast());
        }
    }
}
