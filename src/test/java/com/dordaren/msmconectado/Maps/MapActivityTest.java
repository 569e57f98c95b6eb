/*
 * Checks that tapping the map and then pressing the choose-location button ends MapActivity with
 * RESULT_OK and the tapped latitude and longitude as the string extras "lat" and "lng".
 */
package com.dordaren.msmconectado.Maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dordaren.msmconectado.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void returnsTheTappedPoint() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapa);
        // The tap goes through the click listener that MapActivity set on its map, so the test
        // depends on that listener being in place once the map is ready.
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.getOnMapClickListener().onMapClick(new LatLng(-34.6, -58.4));
            }
        });
        // Running the main looper lets any posted ready callback deliver the tap before the button
        // is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.elegirUbicacion).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The extras are compared as strings, so -34.6 must come back as exactly "-34.6".
        assertEquals("-34.6", shadowOf(activity).getResultIntent().getStringExtra("lat"));
        assertEquals("-58.4", shadowOf(activity).getResultIntent().getStringExtra("lng"));
    }
}
