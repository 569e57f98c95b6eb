package com.dordaren.msmconectado.api2;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Obtiene la última ubicación conocida del GPS.
 */
public class LocationTracker  {

    private LocationManager locationManager;
    /**
     * Both stay 0 until a fix is read, so 0,0 means no location was ever obtained.
     */
    private double latitude = 0;
    private double longitude = 0;

    /**
     * Inicializa el tracker
     */
    public LocationTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Obtiene la latitud.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Obtiene la longitud.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Actualiza latitud y longitud.
     */
    public void updateLocation() {
        // Reads only the cached GPS fix, which may be stale; no new fix is requested. Requires
        // location permission, otherwise a SecurityException is thrown.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // With no cached fix, the previous values are kept.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    /**
     * Indica si el proveedor GPS está habilitado.
     */
    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
