package com.google.android.gms.maps.model;

/**
 * Stand-in for Play Services' LatLng (maps), which is served only by Google's own repository,
 * not here. Only the members the app uses: a point with latitude and longitude in degrees.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
