/*
 * Tracks the device location through the platform LocationManager as a process-wide singleton.
 * start picks the best enabled low-power coarse provider and seeds the cache from that provider's
 * last known fix if it is under a minute old. Unless the provider is the passive one, start then
 * registers a listener. The listener prefers GPS: once a GPS fix arrives, fixes from other
 * providers are ignored until stop clears the flags. Provider enable and disable events restart
 * updates, so the provider choice is made again.
 */
package jp.co.dradania.exilimcore.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class LocationUpdater {

    private static final String TAG = LocationUpdater.class.getSimpleName();

    private static LocationUpdater sInstance = null;

    /**
     * Only the first call builds the instance; getInstance returns null before it.
     */
    public static void create(Context context) {
        if (sInstance == null) {
            sInstance = new LocationUpdater(context);
        }
    }

    public static LocationUpdater getInstance() {
        return sInstance;
    }

    /**
     * True only between a start that registered the listener and the next stop. A start that
     * chooses the passive provider leaves it false.
     */
    private boolean mLocationUpdatesStarted;

    /**
     * Set when any fix is accepted and cleared by stop. mLocation itself keeps its old value after
     * stop.
     */
    private boolean mIsLocationValid;

    /**
     * Once set, non-GPS fixes are dropped by the listener until stop.
     */
    private boolean mIsGPSLocationValid;

    private LocationManager mLocationManager;

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "Location changed: " + location);
            // A GPS fix always passes. A fix from another provider passes only while no GPS fix
            // has been seen since the last stop.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                mIsGPSLocationValid = true;
            } else if (mIsGPSLocationValid) {
                return;
            }
            updateLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "Provider disabled: " + provider);
            // reStart does nothing unless updates are currently running.
            reStart();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "Provider enabled: " + provider);
            reStart();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "Status changed: " + provider + ", " + status);
        }
    };

    private static final long MIN_TIME_MSEC = 0L;
    /**
     * GPS updates come at most every 180000 ms (3 minutes), while other providers have no time
     * limit. Every provider needs 10 m of movement.
     */
    private static final long MIN_TIME_MSEC_VIA_GPS = 60000 * 3;
    private static final float MIN_DISTANCE_M = 10.0f;
    private static final float MIN_DISTANCE_M_VIA_GPS = 10.0f;
    private Location mLocation;

    private LocationUpdater(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            Log.i(TAG, "mLocationManager == null.");
        }
    }

    /**
     * Reports whether updates are registered, not whether the device setting is on.
     */
    public boolean isLocationEnable() {
        return mLocationUpdatesStarted;
    }

    public boolean isLocationValid() {
        return mIsLocationValid;
    }

    public Location getLocation() {
        return mLocation;
    }

    public boolean isEnableLocationSetting() {
        // Checks only the GPS provider, so a device with only network location enabled reports
        // false.
        return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void start() {
        if (mLocationUpdatesStarted) {
            return;
        }

        if (mLocationManager == null) {
            return;
        }

        Criteria criteria = new Criteria();
        // Coarse accuracy at low power. With enabledOnly set to true, getBestProvider returns null
        // when no suitable provider is enabled, and start then leaves updates off.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String bestProvider = mLocationManager.getBestProvider(criteria, true);
        if (bestProvider == null) {
            Log.i(TAG, "Location provider is null.");
            return;
        }
        Log.i(TAG, "getBestProvider: " + bestProvider);

        Location location = mLocationManager.getLastKnownLocation(bestProvider);
        if (location != null) {
            Log.i(TAG, "getLastKnownLocation: " + location);
            // The last fix is used only when its time lies within 60 s of now in either direction,
            // because isValidLocation takes the absolute difference.
            if (isValidLocation(location, 60000)) {
                Log.i(TAG, "updateLocation: " + location);
                updateLocation(location);
            }
        } else {
            Log.i(TAG, "getLastKnownLocation: null");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && bestProvider.equals
                (LocationManager.PASSIVE_PROVIDER)) {
            // The passive provider only relays fixes requested by others, so no request is made
            // and mLocationUpdatesStarted stays false. A later start tries again.
            return;
        }

        long minTime = bestProvider.equals(LocationManager.GPS_PROVIDER) ? MIN_TIME_MSEC_VIA_GPS
                : MIN_TIME_MSEC;
        final float minDistance = bestProvider.equals(LocationManager.GPS_PROVIDER) ?
                MIN_DISTANCE_M_VIA_GPS : MIN_DISTANCE_M;
        Log.i(TAG, "requestLocationUpdates(" + bestProvider + ", " + minTime + ", " + minDistance +
                ")");
        mLocationManager.requestLocationUpdates(bestProvider, minTime,
                minDistance, mLocationListener);

        mLocationUpdatesStarted = true;
    }

    public void stop() {
        if ((mLocationManager == null) || !mLocationUpdatesStarted) {
            return;
        }

        Log.i(TAG, "removeUpdates");
        // Clearing both validity flags afterwards lets the next start accept non-GPS fixes again.
        mLocationManager.removeUpdates(mLocationListener);

        mLocationUpdatesStarted = false;
        mIsLocationValid = false;
        mIsGPSLocationValid = false;
    }

    public void reStart() {
        if (mLocationUpdatesStarted) {
            stop();
            start();
        }
    }

    private void updateLocation(Location location) {
        // Stores a copy, so later changes to the caller's Location object do not alter the cached
        // one.
        mLocation = new Location(location);
        mIsLocationValid = true;
    }

    private boolean isValidLocation(Location location, long msec) {
        long timeDiff = Math.abs(System.currentTimeMillis() - location.getTime());
        return timeDiff < msec;
    }
}
