/*
 * Wraps the Android LocationManager in one shared listener that keeps the latest GPS fix and, when
 * enabled, a short history of network fixes. requestUpdates subscribes it to GPS and network
 * updates every 5 seconds, and onLocationChanged filters fixes by accuracy and swaps a mock GPS
 * fix for a 0,0 point. getLocation returns the GPS fix, or else a network fix backed by at least
 * three recent nearby readings. Admin users can substitute generated debug positions. Setting a
 * new GPS fix first copies the old one into prevLoc.
 */
package com.melnelio.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.melnelio.application.App;
import com.melnelio.check.Check;
import com.melnelio.db.Settings;
import com.melnelio.log.Log;
import com.melnelio.utils.MapUtils;

import java.util.ArrayList;
import java.util.Random;

public class MLocation implements LocationListener {
    // Debug section
    private static final int DEBUG_LOCATION_DISABLE = 0;
    /**
     * Values of the DEBUG_LOCATION_MODE setting, which getLocation reads for admin users and which
     * defaults to STATIC.
     */
    private static final int DEBUG_LOCATION_STATIC  = 1;
    private static final int DEBUG_LOCATION_DYNAMIC = 2;
    private static final int DEBUG_LOCATION_LINEAR = 3;

    private LocationManager locationManager;
    private Location gpsLoc;
    private Location netLoc;
    /**
     * Holds a copy rather than a reference, so later changes to the current fix object don't alter
     * it.
     */
    private Location prevLoc;
    private Context ctx;

    /**
     * Holds network fixes with accuracy under 500 m, oldest first, capped at 10.
     */
    private ArrayList<Location> netLocations = new ArrayList<>();
    /**
     * Network fixes are stored, and used as a fallback, only while this is true, and removeUpdates
     * resets it.
     */
    private boolean withNetLocations = false;
    private boolean isRequredUpdates = false;
    private boolean isMockLocationEnabled = false;

    private static MLocation instance;

    private MLocation(Context ctx)
    {
        if(ctx == null)
            this.ctx = App.getInstance().getContext();
        else
            this.ctx = ctx;

        locationManager = (LocationManager) this.ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isMockLocationEnabled()
    {
        return isMockLocationEnabled;
    }

    /**
     * The context matters only on first creation, and later calls ignore it.
     */
    public static MLocation getInstance(Context ctx) {
        if (instance == null)
            instance = new MLocation(ctx);

        return instance;
    }

    public void requestUpdates() {
        // Without GPS or network fallback nothing is requested and isRequredUpdates keeps its
        // value.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || withNetLocations)
        {
            Log.i("LOG_LOCATION", "Request updates");

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);

            // A device may lack the network provider, and a failed network registration is
            // swallowed so the GPS registration stands.
            if(locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);
                }
                catch (Exception ex) {
                }
            }
            isRequredUpdates = true;
        }
    }

    /**
     * Also turns off network fallback, so setWithNetLocations must be set again before the next
     * requestUpdates.
     */
    public void removeUpdates() {
        Log.d("LOG_LOCATION", "Remove updates");
        locationManager.removeUpdates(this);
        withNetLocations = false;
        isRequredUpdates = false;
    }

    public boolean isGPSEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        switch (location.getProvider()) {
            case  LocationManager.GPS_PROVIDER:
                Log.d("LOG_LOCATION", "GPS location getting");
                // A mock fix is not dropped but becomes a 0,0 location, so getLocation still
                // returns something, and the flag clears on the next non-mock GPS fix.
                isMockLocationEnabled = Check.isMockLocation(ctx, location);
                if(isMockLocationEnabled)
                {
                    Log.d("LOG_LOCATION", "MOCK LOCATION ENABLED");
                    Location fake = new Location(LocationManager.GPS_PROVIDER);
                    fake.setLatitude(0.0);
                    fake.setLongitude(0.0);
                    if(gpsLoc != null)
                        prevLoc = new Location(gpsLoc);

                    gpsLoc = fake;
                }
                else {
                    // Fixes with accuracy of 1000 m or worse leave gpsLoc unchanged.
                    if (location.getAccuracy() < 1000f) {
                        Log.i("LOG_LOCATION", "GPS location OK");
                        if (gpsLoc != null)
                            prevLoc = new Location(gpsLoc);

                        gpsLoc = location;
                    }
                }
                break;
            case LocationManager.NETWORK_PROVIDER:
                if(withNetLocations) {
                    if (location.getAccuracy() < 500f) {
                        Log.d("LOG_LOCATION", "Network location getting Accuracy < 500");
                        netLocations.add(location);
                        // Removing from index 0 keeps the 10 newest, so an 11th add evicts the
                        // oldest.
                        while (netLocations.size() > 10)
                            netLocations.remove(0);
                    }
                    else
                    {
                        Log.d("LOG_LOCATION", "Network location getting Accuracy > 500");
                    }
                }
                break;
            default:Log.i("LOG_LOCATION", "DEF GETTING");
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("LOG_LOCATION", "onProviderEnabled " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("LOG_LOCATION", "onProviderDisabled " + provider);
    }

    /**
     * Scans the history newest first, considering only fixes under 60 s old. If netLoc is null,
     * the newest recent fix becomes netLoc and counts as 1, and each other recent fix within 0.5
     * of netLoc by MapUtils.distanceMap adds 1. A netLoc left from an earlier call stays the
     * reference and is not counted itself. With recent nearby fixes A, B and C and no netLoc, the
     * count reaches 3 and A is returned. A count below 3 clears netLoc and returns null.
     */
    private Location getNetworkBestLocation()
    {
        if(netLoc != null)
            prevLoc = new Location(netLoc);

        int cnt_valid = 0;
        for(int i = netLocations.size() - 1 ; i >= 0 ; i--) {
            if((System.currentTimeMillis() - netLocations.get(i).getTime()) / 1000 < 60 ) {
                if (netLoc == null) {
                    netLoc = netLocations.get(i);
                    cnt_valid++;
                }
                else
                if (MapUtils.distanceMap(netLoc.getLatitude(), netLoc.getLongitude(), netLocations.get(i).getLatitude(), netLocations.get(i).getLongitude()) < 0.5) {
                    cnt_valid++;
                }
            }
        }
        // Too few consistent fixes within the last minute
        if(cnt_valid < 3) {
            Log.i("LOG_LOCATION", "NETLoc < 3 in min");
            netLoc = null;
        }

        return netLoc;
    }

    public void setWithNetLocations(boolean withNetLocations)
    {
        this.withNetLocations = withNetLocations;
    }

    public Location getLocation()
    {
        // With the setting absent, an admin gets the static debug point.
        if(Check.isAdmin(ctx, Check.ADMIN_ROLE.ADMIN)) {
            int debugLocationMode = Settings.getInt("DEBUG_LOCATION_MODE", DEBUG_LOCATION_STATIC);
            if (debugLocationMode != DEBUG_LOCATION_DISABLE)
            {
                if(gpsLoc != null)
                    prevLoc = new Location(gpsLoc);

                Log.d("LOG_LOCATION", "Location mode " + debugLocationMode);
                // A mode outside 1 to 3 yields a fix with only the time set. The debug fix
                // overwrites gpsLoc, so it becomes the base for the next LINEAR step.
                gpsLoc = new Location(getDebugLocation(LocationManager.GPS_PROVIDER, debugLocationMode));
            }
        }

        Location out = null;
        // A GPS fix takes priority, and network fixes are consulted only without one and with
        // withNetLocations true.
        if(gpsLoc != null)
            out = gpsLoc;
        else
        if(withNetLocations)
        {
            out = getNetworkBestLocation();
        }

        Log.d("LOG_LOCATION", "-> Service get location " + (out != null?(out.getLatitude() + " " + out.getLongitude() + " t=" + out.getTime()):"NULL"));
        return out;
    }

    public Location getPrevLocation()
    {
        return prevLoc;
    }

    public boolean isRequredUpdates() {
        return isRequredUpdates;
    }

    public void clearLocation()
    {
        gpsLoc = null;
        prevLoc = null;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private Location getDebugLocation(String provider, int mode)
    {
        Location out = null;
        if(mode != DEBUG_LOCATION_DISABLE) {
            out = new Location(provider);
            out.setTime(System.currentTimeMillis());
            if(mode == DEBUG_LOCATION_STATIC) {
                out.setLatitude(59.947164);
                out.setLongitude(30.333494);
            }
            else if(mode == DEBUG_LOCATION_DYNAMIC) {
                Random r = new Random();
                // nextInt(99) gives 0 to 98, so each coordinate moves by up to 0.0098 degrees.
                out.setLatitude(59.947164 + r.nextInt(99) / 10000f);
                out.setLongitude(30.333494 + r.nextInt(99) / 10000f);
            }
            else if(mode == DEBUG_LOCATION_LINEAR) {

                Random r = new Random();
                // Each call steps down from the current gpsLoc by up to 0.00098 degrees per axis.
                // Without a fix, or with latitude at or below 0 as for the 0,0 mock fix, it
                // restarts at the static point.
                if (gpsLoc != null && gpsLoc.getLatitude() > 0) {

                    out.setLatitude(gpsLoc.getLatitude() - r.nextInt(99) / 100000f);
                    out.setLongitude(gpsLoc.getLongitude() - r.nextInt(99) / 100000f);
                }
                else
                {
                    out.setLatitude(59.947164);
                    out.setLongitude(30.333494);
                }
            }
        }
        return out;
    }
}
