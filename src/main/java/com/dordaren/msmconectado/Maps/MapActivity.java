/*
 * Lets the user pick a point on a Google map and hands its coordinates back to the launching
 * activity as the string extras "lat" and "lng". onCreate loads the layout and asks the map
 * fragment for the map asynchronously. onMapReady then wires map taps and the choose button, and,
 * if location permission is already granted, centres the map on the last known device location.
 * placeMarker is the only method that changes latitude and longitude, so the returned values are
 * the last marker placed, or the defaults if none was. Both the button and the back key finish
 * with RESULT_OK.
 */
package com.dordaren.msmconectado.Maps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dordaren.msmconectado.R;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback {
    private MapFragment mapFragment;
    private GoogleMap map;
    private FusedLocationProviderClient locationClient;

    /**
     * Default coordinates, returned unchanged if no marker is ever placed. They are kept as text
     * because they travel as string extras.
     */
    private String latitude = "-34.5450152";
    private String longitude = "-58.7141609";

    /**
     * Back is turned into a normal result instead of a cancel, so the caller gets the current
     * coordinates either way. super.onBackPressed is not called, so finish() is what closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();

        intent.putExtra("lat", latitude);
        intent.putExtra("lng", longitude);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setupActionBar();
        // The map fragment comes from the platform fragment manager. getMapAsync calls onMapReady
        // later, once the map exists, so map stays null until then.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapa);
        mapFragment.getMapAsync(this);
    }

    private void setupActionBar() {
        Drawable background = getResources().getDrawable(R.drawable.header_hacer_collapsed);
        background.setAlpha(255);
        getActionBar().setBackgroundDrawable(background);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Kept in a field so that placeMarker and the location callback can reach the map.
        this.map = googleMap;

        Button ubicacionButton = (Button) findViewById(R.id.elegirUbicacion);

        // Each tap moves the single marker and replaces the coordinates that will be returned.
        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                placeMarker(latLng);
            }
        });

        // Returns the selected coordinates to the caller
        ubicacionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();

                intent.putExtra("lat", latitude);
                intent.putExtra("lng", longitude);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Without location permission the map keeps its default position
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        // The last location can arrive as null, for example when the device has no recent fix. The
        // null check then leaves the camera and the default coordinates as they are.
        locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null && map != null) {
                    LatLng ubicacionUsuario = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
                    cameraPositionBuilder.target(ubicacionUsuario);
                    // At zoom 14 the camera shows streets around the user rather than the whole
                    // region.
                    cameraPositionBuilder.zoom(14);
                    CameraUpdate camara = CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build());
                    map.animateCamera(camara);
                    // A marker is placed at the device position, so pressing the button right away
                    // returns that position.
                    placeMarker(ubicacionUsuario);
                }
            }
        });
    }

    /**
     * Stores the coordinates as decimal text via String.valueOf, so -34.5 becomes "-34.5". It then
     * clears every overlay on the map, so only one marker is ever shown.
     */
    private void placeMarker(LatLng latLng) {
        latitude = String.valueOf(latLng.latitude);
        longitude = String.valueOf(latLng.longitude);

        map.clear();
        map.addMarker(
                new MarkerOptions().position(latLng).title("Reclamo")
        );
    }
}
