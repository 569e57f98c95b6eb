/*
 * Runs a six-step wizard for reporting a found animal. Steps 1 and 2 collect the name, species,
 * breed, colour and date, step 3 picks a point on a map, and step 4 gathers photos from the camera
 * or the gallery; moving past step 5 submits everything and step 6 thanks the user. Views are
 * built only after the camera and storage permissions are granted and a user name is stored in the
 * login preferences; otherwise the activity requests the permissions or opens the login screen.
 * Spinner options come from a "mascotasInfo" broadcast whose JSON fills the option lists.
 * Submission gathers all state into one JSON object, starts the photo uploads on background
 * threads and posts the object through Volley.
 */
package com.dordaren.msmconectado.hacer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.LocationTracker;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import it.gmariotti.cardslib.library.view.CardGridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The step counter drives the wizard: hideStep and showStep toggle the layout whose id name is
 * "step_" plus the step number, so the layout must define step_1 through step_6.
 */
public class EncontreUnAnimalActivity extends Activity implements OnMapReadyCallback {

    private com.google.android.gms.maps.GoogleMap googleMap = null;
    private Button nextButton;
    private Button previousButton;
    private CardGridView photoGrid;

    /**
     * Set by spinner listeners and by validation, and read later by buildFormData; species is
     * stored lowercased, so "Perro" is kept as "perro".
     */
    private String species = "";
    private String breed = "";
    private String date = "";
    /**
     * Default map centre used until the map sets a point; setupMap replaces it with the device
     * position only when that position lies within 5 km of it.
     */
    private Double latitude = -34.53909577492302;
    private Double longitude = -58.705162906298824;

    /**
     * Filled by infoReceiver and null until the broadcast arrives, which is why the species
     * listener checks it before building the breed list.
     */
    private JSONObject petInfo;

    private List<String> breeds = new ArrayList<>();
    private List<String> sexOptions = new ArrayList<>();
    private List<String> ageOptions = new ArrayList<>();
    private List<String> sizeOptions = new ArrayList<>();
    private List<String> eyeColorOptions = new ArrayList<>();
    private RequestQueue requestQueue;

    /**
     * One object for the whole activity; buildFormData and uploadPhotos overwrite its keys in
     * place rather than building a fresh object.
     */
    private JSONObject formData = new JSONObject();
    /**
     * These four are written only by the listeners that the species listener installs, so they
     * stay null until one of those listeners fires.
     */
    private String sex;
    private String age;
    private String size;
    private String eyeColor;
    private String location;
    /**
     * Runs from 1 to 6; step 6 is the thank-you page reached after submission.
     */
    private int step = 1;
    /**
     * Server URLs the photos will have; each one is added when its upload thread is started, not
     * when the upload completes.
     */
    private ArrayList<String> photoUrls;

    /**
     * Requested together in onCreate under request code 400; the views are built only if every one
     * of them is granted.
     */
    public String[] permissions = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Turns the "mascotasInfo" JSON into the option lists and rebuilds the four option spinners
     * with a prompt at position 0.
     */
    private BroadcastReceiver infoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("mascotasInfo")) {
                try {
                    petInfo = new JSONObject(intent.getExtras().getString("mascotasInfo"));
                    // The last argument is the view id name that setupSpinner resolves, so
                    // "color_ojos" must match the layout id R.id.color_ojos.
                    setupOptionsSpinner(petInfo.getJSONArray("sexo"), sexOptions, "Seleccione el sexo", "sexo");
                    setupOptionsSpinner(petInfo.getJSONArray("tamano"), sizeOptions, "Seleccione el tamaño", "tamano");
                    setupOptionsSpinner(petInfo.getJSONArray("edad"), ageOptions, "Seleccione la edad", "edad");
                    setupOptionsSpinner(petInfo.getJSONArray("ojos"), eyeColorOptions, "Seleccione el color de ojos", "color_ojos");
                    // A species picked before petInfo came gets its breeds and its spinners' listeners now.
                    Spinner especieSpinner = (Spinner) findViewById(R.id.especie);
                    especieSpinner.getOnItemSelectedListener().onItemSelected(especieSpinner, null, especieSpinner.getSelectedItemPosition(), 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * photoCards and photoPaths are parallel lists, so index i in each refers to the same photo;
     * removePhoto depends on this. photoCount tracks their size and drives both the grid height
     * and the upload loop.
     */
    private ArrayList<Card> photoCards = new ArrayList<>();
    private ArrayList<String> photoPaths = new ArrayList<>();
    private Integer photoCount = 0;
    private MapFragment mapFragment;

    /**
     * Moves the camera to the given point, replaces any marker with one titled by the
     * reverse-geocoded address and city, and records the point in latitude, longitude and location
     * for buildFormData.
     */
    private void showLocationMarker(LatLng center, com.google.android.gms.maps.GoogleMap mMap, float zoom) {
        double lat = center.latitude;
        double lng = center.longitude;
        latitude = center.latitude;
        longitude = center.longitude;
        // Clearing first keeps a single marker, so every map tap replaces the previous choice.
        mMap.clear();
        String address = "";
        String cityName = "";

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;

        try {

            // Asks for one result only; when the lookup throws or finds nothing, address and city
            // stay empty, the marker title becomes " - " and location is set to an empty string.
            addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0).getAddressLine(0);
                cityName = addresses.get(0).getLocality();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        CameraPosition.Builder cameraPosition = new CameraPosition.Builder();
        cameraPosition.target(center);
        cameraPosition.zoom(zoom);

        mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition.build()));

        com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
        markerOptions.position(center);
        markerOptions.title(address + " - " + cityName);
        mMap.addMarker(markerOptions).showInfoWindow();

        latitude = center.latitude;
        longitude = center.longitude;
        // Only the address line is kept for the "ubicacion_hdn" field; the city appears in the
        // marker title but is not sent.
        location = address;
    }

    /**
     * Set when "Sacar Foto" is pressed and read back in onActivityResult to locate the camera
     * output, so it must not change between those two calls.
     */
    private String photoFileName = "";
    /**
     * Offers camera, gallery or cancel. The chosen source goes into the static photoSource, which
     * onActivityResult checks together with the request code to tell the two results apart.
     */
    private void showPhotoDialog() {
        LayoutInflater factory = getLayoutInflater();

        final View dialogView = factory.inflate(R.layout.dialog_edititem_photo, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setPositiveButton("Sacar Foto", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                photoSource = 1;
                DateFormat dateFormat = new SimpleDateFormat("MMddyyyyHHmmss");
                Date date = Calendar.getInstance().getTime();

                // The timestamp runs down to the second, so each capture gets its own file name:
                // "mascotas_" followed by month, day, year, hour, minute and second.
                photoFileName = "mascotas_" + dateFormat.format(date) + ".jpg";
                final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // "output" is the value of MediaStore.EXTRA_OUTPUT, so the camera writes the
                // full-size image to this external-storage file instead of returning a small
                // thumbnail.
                intent.putExtra("output", Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + photoFileName)));

                startActivityForResult(intent, 1);
            }
        });
        builder.setNeutralButton("Elegir foto", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                photoSource = 2;
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 2 marks the gallery result; the camera uses request code 1.
                startActivityForResult(intent, pickRequestCode);
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Card thumbnail that draws a bitmap already in memory. createPhotoCard turns on external
     * usage, so the image is set here in setupInnerViewElements.
     */
    public class PhotoCard extends CardThumbnail {

        private Bitmap bitmap;

        public PhotoCard(Context context) {
            super(context);
        }

        @Override
        public void setupInnerViewElements(ViewGroup viewGroup, View view) {
            // The cast assumes the card library hands this method the thumbnail's ImageView.
            ImageView imageView = (ImageView)view;
            imageView.setImageBitmap(bitmap);
        }

        public void setBitmap(Bitmap b) {
            bitmap = b;
        }
    }


    /**
     * Inserts the prompt at index 0 of the caller's list, which therefore grows by one. The
     * spinner is found by its id name at runtime, so "sexo" resolves to R.id.sexo.
     */
    private Spinner setupSpinner(String spinner_id, List<String> options, String message) {
        options.add(0, message);
        Spinner spinner = (Spinner) findViewById(getResources().getIdentifier(spinner_id, "id", getPackageName()));
        ArrayAdapter<String> dataAdapter;
        dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);
        return spinner;
    }

    private Spinner setupOptionsSpinner(JSONArray jsonOptions, List<String> options, String message, String viewId) {
        // fillList clears the list first, so rebuilding a spinner on a later broadcast does not
        // stack a second prompt.
        fillList(jsonOptions, options);
        Spinner spinner = setupSpinner(viewId, options, message);

        spinner.setClickable(true);
        // This placeholder listener records nothing; the species listener replaces it with
        // listeners that store the choice.
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return spinner;
    }

    private static int pickRequestCode = 2;
    /**
     * Being static, the value is shared by every instance and survives until the next dialog
     * choice.
     */
    private static int photoSource = 0; // 1 = camera, 2 = gallery
    /**
     * Both the camera path and the gallery path end with a file path in photoPaths and a card in
     * photoCards. The grid adapter is created anew each time over the same photoCards list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && photoSource == 1) {
            super.onActivityResult(requestCode, resultCode, data);

            CardGridArrayAdapter mCardArrayAdapter =
                    new CardGridArrayAdapter(getApplicationContext(), photoCards);

            photoGrid = (CardGridView)findViewById(R.id.fotos);
            photoGrid.setAdapter(mCardArrayAdapter);

            // The camera file is decoded down to roughly 700 by 1000 pixels and then inserted into
            // the MediaStore so it gets an id. The last segment of the returned content URI is
            // that id, which getImagePath turns back into a file path.
            Bitmap thumbnail = decodeScaledBitmap(new File(Environment.getExternalStorageDirectory() + File.separator + photoFileName).getAbsolutePath());

            Uri uri = saveBitmapToGallery(getApplicationContext(), thumbnail);

            String[] splitPath = uri.toString().split("/");
            String fileId = splitPath[splitPath.length - 1];
            String path = getImagePath(fileId);
            photoPaths.add(path);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            // The stored copy is decoded again at a quarter of each side to keep the grid cards
            // light.
            thumbnail = BitmapFactory.decodeFile(path, options);

            // Sizes the grid to hold completed rows of three. With photoCount 5 before the
            // increment, rows = (5 - 2) / 3 = 1, giving 440 pixels; at 6, rows = 2, giving 880.
            if (photoCount > 2) {
                Integer rows = (photoCount - photoCount % 3) / 3;
                Integer photoGridHeight = rows * 440;

                ViewGroup.LayoutParams layoutParams = photoGrid.getLayoutParams();
                layoutParams.height = photoGridHeight;
                photoGrid.setLayoutParams(layoutParams);
            }

            // On this path the count rises before the card is created, so the first camera photo
            // is titled "Foto 0001".
            photoCount++;

            Card photoCard = createPhotoCard("Foto 000" + photoCount, thumbnail);
            photoCards.add(photoCard);

        } else if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK && data != null && photoSource == 2) {

            CardGridArrayAdapter mCardArrayAdapter =
                    new CardGridArrayAdapter(getApplicationContext(), photoCards);

            photoGrid = (CardGridView)findViewById(R.id.fotos);
            photoGrid.setAdapter(mCardArrayAdapter);

            // A single picked image arrives in getData, while a multiple selection arrives in
            // getClipData.
            if (data.getClipData() == null) {
                String uri = data.getData().toString();
                String fileid = "";

                // Document URIs carry the media id after a percent-encoded colon ("%3A"); for
                // other URIs the id is taken from the last path segment.
                if (uri.contains("%3A")) {
                    String[] splitUri = uri.split("%3A");
                    fileid = splitUri[1];
                } else {
                    String[] splitUri = uri.split("/");
                    fileid = splitUri[splitUri.length -1];
                }
                String path = getImagePath(fileid);

                photoPaths.add(path);

                // Scale large images so the photogrid does not slow down as the user adds more
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                Bitmap thumbnail = BitmapFactory.decodeFile(path, options);

                // Here the card is created before the count rises, so the first gallery photo is
                // titled "Foto 0000".
                Card photoCard = createPhotoCard("Foto 000" + photoCount, thumbnail);
                photoCards.add(photoCard);

                if (photoCount > 2) {
                    Integer rows = (photoCount - photoCount % 3) / 3;
                    Integer photoGridHeight = rows * 440;

                    ViewGroup.LayoutParams layoutParams = photoGrid.getLayoutParams();
                    layoutParams.height = photoGridHeight;
                    photoGrid.setLayoutParams(layoutParams);
                }
                photoCount++;

            } else {
                ClipData clipData = data.getClipData();

                // Each item raises photoCount first and titles its card with photoCount - 1, so a
                // batch added to an empty grid is titled "Foto 0000", "Foto 0001" and so on.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    photoCount++;

                    Uri uri = clipData.getItemAt(i).getUri();

                    String[] splitUri = uri.toString().split("%3A");

                    // Same id rule as the single-pick branch, with getLastPathSegment as the
                    // fallback.
                    String fileid = uri.toString().contains("%3A") ? splitUri[1] : uri.getLastPathSegment();

                    String path = getImagePath(fileid);

                    photoPaths.add(path);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap thumbnail = BitmapFactory.decodeFile(path, options);

                    Card photoCard = createPhotoCard("Foto 000" + String.valueOf(photoCount - 1), thumbnail);
                    photoCards.add(photoCard);

                    if (photoCount > 2) {
                        Integer rows = (photoCount - photoCount % 3) / 3;
                        Integer photoGridHeight = rows * 440;

                        ViewGroup.LayoutParams layoutParams = photoGrid.getLayoutParams();
                        layoutParams.height = photoGridHeight;
                        photoGrid.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    /**
     * Removes the photo from the lists, then renumbers the titles of the remaining cards by
     * position.
     */
    private void removePhoto(Card card) {
        CardGridArrayAdapter cardsAdapter = (CardGridArrayAdapter)photoGrid.getAdapter();
        // Must run before the adapter removes the card, because indexOf only finds the card while
        // it is still in photoCards.
        photoPaths.remove(photoCards.indexOf(card));
        cardsAdapter.remove(card);
        photoCount--;

        // Titles are rewritten by position: removing the first of three photos leaves "Foto 0000"
        // and "Foto 0001".
        if (photoCount > 0) {
            // Refresh indexes
            for (Integer i = 0; i < photoCount; i++) {
                Card c = cardsAdapter.getItem(i);
                c.getCardHeader().setTitle("Foto 000" + i);
            }
        }

        cardsAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a card with a header title and an in-memory thumbnail. Tapping the card asks for
     * confirmation, and only the positive button calls removePhoto; cancel just closes the dialog.
     */
    private Card createPhotoCard(String headerText, Bitmap thumbnail) {
        Card card = new Card(this);

        CardHeader cardHeader = new CardHeader(this);
        cardHeader.setTitle(headerText);

        card.addCardHeader(cardHeader);

        final PhotoCard thumbnailView = new PhotoCard(this);
        thumbnailView.setExternalUsage(true);
        thumbnailView.setBitmap(thumbnail);

        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(final Card card, View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EncontreUnAnimalActivity.this);
                builder.setTitle("Borrar Foto");
                builder.setMessage("Queres borrar esta foto?");

                builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                builder.setPositiveButton(R.string.borrar, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        removePhoto(card);
                        Toast.makeText(EncontreUnAnimalActivity.this, "La foto fue borrada", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.create().show();
            }
        });

        card.addCardThumbnail(thumbnailView);

        return card;
    }

    /**
     * Copies the wizard state into formData. Text fields are read from the views by id name at
     * call time, while the spinner values, date, location and breed come from fields set earlier.
     * The user login is the name stored in the login preferences, "term" is always "encontradas",
     * and coordinates are sent as strings.
     */
    private void buildFormData() {
        SharedPreferences settings = getSharedPreferences("wordpressLogin", MODE_PRIVATE);

        try {
            formData.put("user_login", settings.getString("user", ""));
            formData.put("title", getEditTextValue("nombre"));
            formData.put("content", getEditTextValue("descripcion"));
            formData.put("term", "encontradas");
            formData.put("especie", species);
            formData.put("sexo", sex);
            formData.put("color", getEditTextValue("color"));
            formData.put("tamano", size);
            formData.put("edad", age);
            formData.put("ojos", eyeColor);
            formData.put("fecha", date);
            formData.put("altura_a_la_grupa", getEditTextValue("altura_grupa"));
            formData.put("altura_a_la_cruz", getEditTextValue("altura_cruz"));
            formData.put("distancia_entre_ojos", getEditTextValue("distancia_ojos"));
            formData.put("ubicacion_hdn", location);
            formData.put("lat", latitude.toString());
            formData.put("lng", longitude.toString());
            formData.put("raza", breed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a MediaStore image's file path by its _id and returns an empty string when no row
     * matches.
     */
    private String getImagePath(String imageId) {

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = this.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn,
                "_id=?",
                new String[]{imageId}, null);

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String imagePath = "";

        if (cursor.moveToFirst()) {
            imagePath = cursor.getString(columnIndex);
        }
        cursor.close();

        return imagePath;
    }

    /**
     * Reads only the image bounds first, then picks a sample size. Height 2100 and width 3000 give
     * scale 3; 3000 / 3 = 1000 is not over 1000, so 3 stays. Height 1400 and width 4000 give scale
     * 2; 4000 / 2 = 2000 is over 1000, so scale becomes round(4000 / 1000) = 4. RGB_565 uses two
     * bytes per pixel.
     */
    private static Bitmap decodeScaledBitmap(String filePath) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        int scale = 1;
        // Read only the image size first
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int height = options.outHeight;
        int width = options.outWidth;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if (height > 700) {
            // Scale to max height
            scale = Math.round((float) height / (float) 700);
        }
        // The width test divides by the height-based scale, and when it applies it replaces that
        // scale rather than combining with it.
        if (width / scale > 1000) {
            // Scale to max width
            scale = Math.round((float) width / (float) 1000);
        }

        options.inSampleSize = scale;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Stores the bitmap in the MediaStore under the title "Title" and returns its content URI. The
     * caller reads the new image's id from the URI's last segment.
     */
    private Uri saveBitmapToGallery(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Resolves the EditText by id name at runtime, so the name must match a layout id or
     * findViewById returns null.
     */
    private String getEditTextValue(String id) {
        EditText editText = (EditText) findViewById(getResources().getIdentifier(id, "id", getPackageName()));
        return editText.getText().toString();
    }

    /**
     * Clears the list first, so a repeated broadcast replaces its contents instead of appending to
     * them; a JSON error midway leaves only the entries added so far.
     */
    private void fillList(JSONArray jsonList, List<String> dataList) {
        try {
            dataList.clear();

            for (int i = 0; i < jsonList.length(); i++) {
                dataList.add(jsonList.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the wizard moves past step 5. Photo uploads run on their own threads and
     * sendPetData is queued right after them, so the pet data carries photo URLs computed up front
     * rather than confirmation that the uploads finished.
     */
    private void finishSubmission() {
        photoUrls = new ArrayList<>();
        buildFormData();

        if (photoPaths.size() > 0) {
            uploadPhotos();
        } else {
            photoUrls.clear();
            try {
                formData.put("fotos", new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sendPetData();

        TextView excerpt = (TextView)findViewById(R.id.excerpt);
        excerpt.setText("Gracias por colaborar con la comunidad! La inclusión del animal está en curso podes chequear más tarde la sección \"encontrados\"");
    }

    /**
     * Loops over photoCount entries of photoPaths, so the two must stay equal. Each uploadPhoto
     * call appends its URL synchronously, so jsonUrls holds every URL before any upload thread
     * completes.
     */
    private void uploadPhotos() {
        photoUrls.clear();

        for (Integer i = 0; i < photoCount; i++) {
            uploadPhoto(photoPaths.get(i));
        }

        try {
            JSONArray jsonUrls = new JSONArray();
            for (int j = 0; j < photoUrls.size(); j++) {
                jsonUrls.put(j, photoUrls.get(j));
            }
            formData.putOpt("fotos", jsonUrls);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only called from initViews, so the receiver exists only once the user is logged in and the
     * permissions are granted.
     */
    private void registerInfoReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mascotasInfo");
        registerReceiver(infoReceiver, intentFilter);
    }

    /**
     * Makes step_N visible. Entering step 3 requests the map asynchronously, and onMapReady
     * continues with setupMap.
     */
    private void showStep() {
        RelativeLayout currentStep = (RelativeLayout) findViewById(getResources().getIdentifier("step_" + this.step, "id", getPackageName()));
        currentStep.setVisibility(View.VISIBLE);

        if (step == 3) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapa);
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Runs before the step changes, so the intro text is chosen by the step being left: leaving 3
     * or 4 sets their own texts, and any other step sets the default text.
     */
    private void hideStep() {
        RelativeLayout currentStep = (RelativeLayout) findViewById(getResources().getIdentifier("step_" + step, "id", getPackageName()));
        currentStep.setVisibility(View.GONE);

        TextView excerpt = (TextView)findViewById(R.id.excerpt);
        excerpt.setText(step == 3 ? R.string.perdi_mapa_excerpt : (step == 4 ? R.string.foto_mascota_excerpt : R.string.perdi_excerpt));
    }

    /**
     * On step 6 this button opens the search screen for "perdidas" instead of going back.
     * Otherwise it steps back and disables itself on reaching step 1.
     */
    private void goToPreviousStep() {
        if (step == 6) {
            Intent intent = new Intent(getApplicationContext(), BuscadorMascotas.class);
            intent.putExtra("tipo", "perdidas");
            startActivity(intent);
        } else {
            hideStep();
            step = step - 1;
            if (step == 1) previousButton.setEnabled(false);
            showStep();
        }
    }

    /**
     * Advances only when validateStep passes. Leaving step 1 enables the back button and labels it
     * "Anterior". Passing step 5 submits before step_6 is shown, and on step 6 the button opens
     * the search screen for "encontradas".
     */
    private void goToNextStep() {
        if (step == 6) {
            Intent intent = new Intent(getApplicationContext(), BuscadorMascotas.class);
            intent.putExtra("tipo", "encontradas");
            startActivity(intent);
        } else if (this.validateStep()) {
            if (this.step == 1) {
                previousButton.setText("Anterior");
                previousButton.setEnabled(true);
            }
            hideStep();
            step = step + 1;
            if (step > 5) {
                finishSubmission();
            }
            showStep();
        }
    }

    /**
     * Only steps 1 and 2 have checks; steps 3 to 5 always pass.
     */
    private boolean validateStep() {
        Boolean isValid = true;
        if (step == 1) {
            isValid = validateNameAndSpecies();
        } else if (step == 2) {
            isValid = validateColorAndDate();
        }

        return isValid;
    }

    private void openLogin() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // Tells the login screen which activity sent it, using this class's canonical name under
        // "from".
        intent.putExtra("from", this.getClass().getCanonicalName());
        startActivity(intent);
    }

    private void setupActionBar() {
        Drawable newBackground = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        newBackground.setAlpha(255);
        getActionBar().setBackgroundDrawable(newBackground);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    /**
     * Shows a non-cancellable progress dialog; the caller holds the dialog and must dismiss it.
     */
    private void showProgress(ProgressDialog pd, String title, String message)
    {
        pd.setTitle(title);
        pd.setMessage(message);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    /**
     * When GPS is on, asks the tracker for a fresh fix; the device position replaces the current
     * centre only if it lies within 5000 m of it. Then it centres the map at zoom 14, places the
     * marker, and makes each map tap move the marker while keeping the current zoom.
     */
    private void setupMap() {
        LocationTracker locationTracker = new LocationTracker(getApplicationContext());
        if (locationTracker.isGpsEnabled()) {
            locationTracker.updateLocation();

            Location pointLocation = new Location("");
            pointLocation.setLatitude(this.latitude);
            pointLocation.setLongitude(this.longitude);

            Location deviceLocation = new Location("");
            deviceLocation.setLatitude(locationTracker.getLatitude());
            deviceLocation.setLongitude(locationTracker.getLongitude());

            // Less than 5 km
            if (pointLocation.distanceTo(deviceLocation) < 5000) {
                this.latitude = locationTracker.getLatitude();
                this.longitude = locationTracker.getLongitude();
            }
        }

        // Uses the current fields, which may hold a point chosen earlier if step 3 is entered
        // again.
        LatLng currentLocation = new LatLng(this.latitude, this.longitude);
        if (googleMap != null) {
            CameraPosition.Builder cameraPosition = new CameraPosition.Builder();
            cameraPosition.target(currentLocation);
            cameraPosition.zoom(14);

            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition.build());
            googleMap.moveCamera(cameraUpdate);
            showLocationMarker(currentLocation, googleMap, 14);

            googleMap.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    showLocationMarker(latLng, googleMap, googleMap.getCameraPosition().zoom);
                }
            });
        }
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        this.googleMap = map;
        setupMap();
    }

    /**
     * Sends formData as JSON both in the "reclamo" query parameter and as the "reclamo" form field
     * of the POST body. On success it waits 2 seconds, then dismisses the progress dialog and
     * relabels the buttons to match their step-6 targets.
     */
    private void sendPetData() {
        String url = MunicipalApi.getNewPetUrl() + "?reclamo=" + this.formData.toString();

        final ProgressDialog pd = new ProgressDialog(this);

        showProgress(pd, getResources().getString(R.string.generando_mascota), getResources().getString(R.string.enviando_datos));

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        pd.dismiss();
                        previousButton.setText("Perdidos");
                        nextButton.setText("encontrados");
                    }
                }, 2000);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "En este momento no pudimos conectarnos con el servidor, intente más tarde.", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("reclamo", formData.toString());

                return params;
            }
        };

        // Sets a 30-second timeout, one retry and a backoff multiplier of 1.0, so the retry also
        // waits 30 seconds.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 1, 1.0F));

        requestQueue.add(request);
    }


    /**
     * Decodes the image at full size, re-encodes it as JPEG at quality 100, Base64-encodes it and
     * posts "filename" and "image" as form fields on a new thread. The file name joins a
     * timestamp, the device ANDROID_ID and the original name with its dots removed, so "IMG_1.jpg"
     * ends as "IMG_1jpg.jpg".
     */
    private void uploadPhoto(String imagePath)
    {
        String[] array = imagePath.split("/");
        String imageName = array[array.length - 1].replace(".", "");

        //get the device id as part of the image name
        final String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        //encode image to base 64 string
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap image = BitmapFactory.decodeFile(imagePath, options);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();

        final String uploadUrl = MunicipalApi.getPetPhotoUploadUrl();
        final String imageUrl = MunicipalApi.getPetImageBaseUrl() ;
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        final List<NameValuePair> params = new ArrayList<>();

        Date dNow = new Date();
        SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHks");

        String finalImageName = ft.format(dNow) + "_" + deviceID + "_" + imageName + ".jpg";

        params.add(new BasicNameValuePair("filename", finalImageName));
        params.add(new BasicNameValuePair("image", encodedImage));
        // The URL is recorded before the post is sent and stays in the list whatever the post
        // returns.
        photoUrls.add(imageUrl + finalImageName);

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    //Post Data
                    HttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(uploadUrl);

                    UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params);
                    post.setEntity(ent);
                    client.execute(post);

                    EncontreUnAnimalActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                } catch (Exception e) {
                    EncontreUnAnimalActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        });

        thread.start();

    }

    /**
     * Requires at least three non-blank characters in the name and a species other than the
     * prompt, which is detected by "seleccione" appearing in the lowercased text.
     */
    private Boolean validateNameAndSpecies() {
        EditText nameEdit = (EditText) findViewById(R.id.nombre);
        if (nameEdit.getText().toString().trim().length() < 3) {
            Toast.makeText(getApplicationContext(), "Debe ingresar un nombre/apodo", Toast.LENGTH_LONG).show();
            return false;
        } else if (species.toLowerCase().contains("seleccione")) {
            Toast.makeText(getApplicationContext(), "Debe seleccionar una especie", Toast.LENGTH_LONG).show();
            return false;
        }


        // Use the first breed of the species when none was selected (except for "otra")
        if (!(species.trim().toLowerCase().contains("otra")) && breed.toLowerCase().contains("seleccione")) {
            try {
                // For "perro" this reads the array "razas_perros" and takes its first entry.
                breed = petInfo.getJSONArray("razas_" + species + "s").getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * The colour needs more than three trimmed characters, while the name needs three. The date is
     * built as day/month/year without padding; DatePicker months start at 0, hence the +1, so day
     * 9 of the first month gives "9/1/" followed by the year.
     */
    private Boolean validateColorAndDate() {
        EditText colorEdit = (EditText) findViewById(R.id.color);
        if (colorEdit.getText().toString().trim().length() <= 3) {
            Toast.makeText(getApplicationContext(), "Debe indicar el color del animal", Toast.LENGTH_LONG).show();
            return false;
        }

        DatePicker dateField = (DatePicker) findViewById(R.id.fecha);
        int month_i = dateField.getMonth();
        int day_i = dateField.getDayOfMonth();
        int year_i = dateField.getYear();
        date = String.valueOf(day_i) + "/" + String.valueOf(month_i + 1) + "/" + String.valueOf(year_i);

        return true;
    }

    private void initViews() {

        SharedPreferences settings = getSharedPreferences("wordpressLogin", MODE_PRIVATE);
        // Any non-empty stored user counts as logged in.
        Boolean isLoggedIn = settings.getString("user", "").equals("") ? false: true;

        if (!isLoggedIn) {
            openLogin();
        } else {
            MunicipalApi.loadPetInfo(getApplicationContext());
            registerInfoReceiver();

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // Low, medium and high density screens get the mdpi layout, and all other densities
            // get the default layout.
            if(metrics.densityDpi == DisplayMetrics.DENSITY_LOW || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
                    metrics.densityDpi == DisplayMetrics.DENSITY_HIGH){
                setContentView(R.layout.activity_encontre_un_animal_mdpi);
            }
            else{
                setContentView(R.layout.activity_encontre_un_animal);
            }

            // The queue is created only in this branch; sendPetData relies on it being set.
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
            nextButton = (Button) findViewById(R.id.wizard_next_button);
            previousButton = (Button) findViewById(R.id.wizard_previous_button);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToNextStep();
                }
            });

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToPreviousStep();
                }
            });

            ImageButton cameraButton = (ImageButton)findViewById(R.id.camara);

            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPhotoDialog();
                }
            });

            setupActionBar();

            // Spinner interaction listener
            final Spinner especieSpinner = (Spinner) findViewById(R.id.especie);
            especieSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Stores the lowercased item and hides the breed spinner; it becomes visible
                    // again only for "perro" or "gato", and only once petInfo has arrived.
                    species =  adapterView.getItemAtPosition(i).toString().toLowerCase();
                    Spinner breedSpinner = (Spinner) findViewById(R.id.raza);
                    breedSpinner.setVisibility(View.INVISIBLE);

                    if ((species.trim().toLowerCase().equals("perro") || species.trim().toLowerCase().equals("gato")) && petInfo != null) {
                        // For example, "gato" reads the array "razas_gatos".
                        String breedsField = "razas_" + species + "s";
                        try {
                            breedSpinner = setupOptionsSpinner(petInfo.getJSONArray(breedsField), breeds, "Seleccione una raza",  "raza");
                            breedSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    breed = adapterView.getItemAtPosition(i).toString();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                            breedSpinner.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Replaces the placeholder listeners on the option spinners with ones that
                    // store the lowercased choice. They are installed again on every species
                    // change.
                    Spinner sexoSpinner = (Spinner) findViewById(R.id.sexo);
                    sexoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            sex = adapterView.getItemAtPosition(i).toString().toLowerCase();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    Spinner tamanoSpinner = (Spinner) findViewById(R.id.tamano);
                    tamanoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            size = adapterView.getItemAtPosition(i).toString().toLowerCase();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    Spinner edadSpinner = (Spinner) findViewById(R.id.edad);
                    edadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            age = adapterView.getItemAtPosition(i).toString().toLowerCase();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    Spinner ojosSpinner = (Spinner) findViewById(R.id.color_ojos);
                    ojosSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            eyeColor = adapterView.getItemAtPosition(i).toString().toLowerCase();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        // The back key navigates up to the parent activity instead of returning to the previous
        // screen.
        androidx.core.app.NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are built right away only if the permissions are already held; otherwise
        // onRequestPermissionsResult calls initViews once they are granted.
        if (!MainActivity.hasPermissions(this, permissions)) {
            androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 400);
        } else {
            initViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds a logout item with group, id and order 99, handled by case 99 in
        // onOptionsItemSelected.
        menu.add(99, 99, 99, "Cerrar Sesión");

        getMenuInflater().inflate(R.menu.animales_inn, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            this.unregisterReceiver(this.infoReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver is only registered once the user is logged in and permissions are granted
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {
            case R.id.action_animales:
                intent = new Intent(getApplicationContext(), AnimalesPerdidosActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), BuscarActivity.class);
                intent.putExtra("capa", "todas");
                startActivity(intent);
                return true;
            case R.id.action_hacer:
                intent = new Intent(getApplicationContext(), HacerActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_volver_home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                return true;
            // Clearing the stored user makes initViews open the login screen next time, and finish
            // closes the wizard; the break then falls through to the superclass call.
            case 99:
                SharedPreferences myPrefs;
                SharedPreferences.Editor editor;
                String prefsName = "wordpressLogin";
                myPrefs = getSharedPreferences(prefsName, MODE_PRIVATE);
                editor = myPrefs.edit();
                editor.putString("user", "");
                editor.apply();
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Request code 400 matches onCreate. Every result must be granted, and an empty result array
     * counts as a refusal. A refusal shows a dialog whose button closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.e("requestCode", String.valueOf(requestCode));
        Log.e("grantResults", String.valueOf(grantResults.length));
        switch (requestCode) {
            case 400: {
                Boolean grant = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        grant = false;
                    }
                    Log.e("i", String.valueOf(grantResults[i]));
                }
                if (grantResults.length > 0 && grant) {
                    initViews();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("ERROR");
                    builder.setMessage("La aplicación necesita del permiso para funcionar correctamente.").setCancelable(false).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();
                        }

                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            }
        }
    }
}
