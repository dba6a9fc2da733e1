/*
 * Holds one process-wide connection to the fused location provider of Google Play services and
 * caches the most recent Location it receives. create builds the singleton and its GoogleApiClient
 * once, and connect and disconnect drive that client. On connection, the last known location is
 * cached; fixes registered through startLocationUpdates then arrive in onLocationChanged and
 * replace it. promptTheUserToChangeLocationSettings checks the device settings against a
 * balanced-power request. When the user can resolve the check, it shows the system resolution
 * dialog under the caller's request code.
 */
package jp.co.dradania.exilimcore.util;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class LocationMonitor implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient
        .OnConnectionFailedListener, LocationListener {

    private static final String TAG = LocationMonitor.class.getSimpleName();

    private static LocationMonitor sInstance = null;

    /**
     * Only the first call builds the instance, so later calls cannot replace the stored context.
     * getInstance returns null until this has run once.
     */
    public static void create(Context context) {
        if (sInstance == null) {
            sInstance = new LocationMonitor(context);
        }
    }

    public static LocationMonitor getInstance() {
        return sInstance;
    }

    /**
     * Held for the singleton's whole lifetime and used to build the API client.
     */
    private Context mContext;

    private GoogleApiClient mGoogleApiClient;

    /**
     * The latest fix, from either getLastLocation or an update. It stays null until one of them
     * produces a value.
     */
    private Location mLocation;

    private LocationMonitor(Context context) {
        mContext = context;
        mGoogleApiClient = createApiClient();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.v(TAG, "onConnected(" + bundle + ")");
        // getLastLocation can return null when no fix is available yet, and that null then
        // replaces any cached value.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        Log.v(TAG, "LastLocation: " + mLocation);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.v(TAG, "onConnectionSuspended(" + i + ")");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.v(TAG, "onConnectionFailed(" + connectionResult + ")");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v(TAG, "onLocationChanged(" + location + ")");
        mLocation = location;
    }

    public void connect() {
        mGoogleApiClient.connect();
    }

    public void disconnect() {
        mGoogleApiClient.disconnect();
    }

    /**
     * Runs asynchronously: the settings check completes after this method returns, and the
     * callback runs later. inRequestCode lets the activity tell this dialog's result apart from
     * others.
     */
    public void promptTheUserToChangeLocationSettings(final Activity inActivity,
                                                      final int inRequestCode) {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        createLocationSettingsRequest(createLocationRequest()));
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(final LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                Log.i(TAG, "onResult: statusCode=" + status.getStatusCode());
                // Only RESOLUTION_REQUIRED is acted on. Success and unresolvable statuses produce
                // only the log line above.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and then check the result in onActivityResult().
                            status.startResolutionForResult(inActivity, inRequestCode);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    /**
     * Registers this object as the listener, so fixes arrive in onLocationChanged at the intervals
     * set by createLocationRequest.
     */
    private void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                createLocationRequest(), this);
    }

    /**
     * Unregisters this listener but keeps the cached location.
     */
    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * The client reports connection and failure events back to this object.
     */
    private GoogleApiClient createApiClient() {
        return new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Asks for balanced power accuracy, with updates about every 10 s and never more often than
     * every 5 s.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        return locationRequest;
    }

    private LocationSettingsRequest createLocationSettingsRequest(LocationRequest
                                                                          locationRequest) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        // Tells the settings dialog that location is required for the app to continue.
        builder.setAlwaysShow(true);
        return builder.build();
    }
}
