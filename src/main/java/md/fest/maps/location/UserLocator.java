/*
 * Wraps a Google Play services location client and the permission, GPS and Play services checks
 * that surround it. The constructor builds a GoogleApiClient with a high-accuracy request but does
 * not connect it. After connect(), the client calls back onConnected, which reads the last known
 * location and subscribes this object to fused updates. Each update is stored in lastLocation and
 * then passed on to the optional listener. SettingsResultCallback handles a location-settings
 * check by running a success action or starting the system resolution flow.
 */
package md.fest.maps.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

import md.fest.map.R;
import md.fest.maps.MainApp;

import org.osmdroid.util.GeoPoint;

/**
 * Expose here:
 *  - user location
 *  - google play
 *  - gps settings
 *  - permission requests
 */
public final class UserLocator implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    /**
     * Consumer hook for fused updates; it is called only after lastLocation already holds the same
     * location.
     */
    public interface LocationListener {
        void onLocationChanged(final Location location);
    }

    /**
     * Permission results are reported back to the activity with this request code, so the activity
     * can tell this request apart from others.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 101;

    /**
     * Only the GPS provider is checked, so a device with network location alone counts as
     * disabled.
     */
    public static boolean isGpsEnabled(final Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {}
        return gps_enabled;
    }

    /**
     * Returns true only when the availability check reports success (0), and gives the user
     * feedback in every other case.
     */
    public static boolean checkPlayServices(final Activity activity) {

        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        final int result = googleAPI.isGooglePlayServicesAvailable(MainApp.getContext());

        if (result != 0) {
            // Google Play services can be made available by the user
            if (activity != null && googleAPI.isUserResolvableError(result)) {
                // With an activity and a user-fixable error, a Play services dialog is shown; 9000
                // is the request code its result comes back with.
                googleAPI.getErrorDialog(activity, result, 9000, (DialogInterface.OnCancelListener) null).show();
            } else {
                // With a null activity the string is read from the application context, because
                // there is no activity to use.
                final String message = (activity != null ? activity : MainApp.getContext())
                        .getString(R.string.play_services_are_unavailable);
                // A Snackbar needs a view to attach to, so a null activity or a missing container
                // view falls back to a Toast.
                final View container = activity == null ? null : activity.findViewById(R.id.container);
                if (container != null) {
                    Snackbar.make(container, message, Snackbar.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainApp.getContext(), message, Toast.LENGTH_LONG).show();
                }
            }

            return false;
        }

        //Google Play Services are available
        return true;
    }

    /**
     * Null in gives null out; otherwise degrees become whole microdegrees, truncated by the int
     * cast, e.g. latitude 47.5 and longitude 28.25 become 47500000 and 28250000.
     */
    public static GeoPoint toGeoPoint(final Location location) {
        if (location == null) {
            return null;
        } else {
            return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
        }
    }

    // -- [Fields] --------------------------------------------------------------------------------
    // -- location
    public LocationListener listener;
    /**
     * Used by startLocationUpdates; if it were null, that method would register nothing.
     */
    public LocationRequest locationRequest;
    /**
     * Stays null until onConnected or an update sets it, and onConnected leaves it unchanged when
     * permission is missing.
     */
    public Location lastLocation;

    /**
     * Rebuilt by connect() if it is null.
     */
    public GoogleApiClient client;
    // -- [/Fields] -------------------------------------------------------------------------------

    public UserLocator() {
        // interval: 30s, fastest interval: 5s, priority: high accuracy
        locationRequest = new LocationRequest()
                .setInterval(30 * 1000L)
                .setFastestInterval(5 * 1000L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The client exists after this but is not connected; nothing arrives until connect() is
        // called.
        buildGoogleApiClient();
    }

    /**
     * Registers this object both as the connection callback and as the failure listener.
     */
    private synchronized void buildGoogleApiClient() {
        // The application context is used, so the client holds no reference to an activity.
        final Context context = MainApp.getContext();
        client = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this) //ConnectionCallbacks
                .addOnConnectionFailedListener(this) //OnConnectionFailedListener
                .build();
    }

    // -- Implementation --------------------------------------------------------------------------
    // -- Implementation/ConnectionCallbacks ------------------
    @Override
    public final void onConnectionSuspended(final int cause) {
    }

    /**
     * Reads the last location before subscribing; without the permission both calls throw
     * SecurityException, which is caught, so no location is stored and no updates start.
     */
    @Override
    public final void onConnected(final Bundle bundle) {

        try {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(client);
        } catch (SecurityException e) {
        }

        startLocationUpdates();
    }

    // -- Implementation/OnConnectionFailedListener -----------
    @Override
    public final void onConnectionFailed(final ConnectionResult result) {
    }

    // -- Implementation/LocationListener ---------------------
    @Override
    public final void onLocationChanged(final Location location) {
        // Stored before forwarding, so a listener that reads lastLocation sees the same fix it was
        // given.
        lastLocation = location;

        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    // -- [/Implementation] -----------------------------------------------------------------------

    public final boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Returns true whenever a client exists, even if it is not yet connected. Updates start from
     * the connected callback onConnected, not from here.
     */
    public final boolean connect() {
        // Lets a caller reconnect even after client was cleared.
        if (client == null) {
            buildGoogleApiClient();
        }

        // Skips connect() while a connection is already open or in progress, so connect() can be
        // called repeatedly.
        if (client != null && !client.isConnected() && !client.isConnecting()) {
            client.connect();
        }

        return client != null;
    }

    public final void startLocationUpdates() {
        // This is a no-op until connected; on the normal path it runs from onConnected, and a
        // direct call re-subscribes after stopLocationUpdates.
        if (isConnected() && locationRequest != null) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, this);
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Removal is also attempted while the client is connecting, not only when connected.
     */
    public final void stopLocationUpdates() {
        if (isConnected() || (client != null && client.isConnecting())) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
        }
    }

    // -- Static ----------------------------------------------------------------------------------
    public static boolean requestLocationPermission(final Activity activity) {

        // The check uses the application context; when the permission is missing this asks for it
        // and returns false at once, and the user's answer arrives later with request code 101.
        final boolean granted = ContextCompat
                .checkSelfPermission(MainApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION },
                    UserLocator.REQUEST_LOCATION_PERMISSION);
        }

        return granted;
    }

    /**
     * Handles a location-settings check and needs an activity to start the resolution screen from.
     */
    public static final class SettingsResultCallback implements ResultCallback<LocationSettingsResult> {

        final UserLocator locator;
        final Runnable onSuccess;
        final Activity activity;

        public SettingsResultCallback(final UserLocator locator, final Runnable onSuccess, final Activity activity) {
            this.locator = locator;
            this.onSuccess = onSuccess;
            this.activity = activity;
        }

        @Override
        public final void onResult(final LocationSettingsResult settingsResult) {
            final Status status = settingsResult.getStatus();
            final LocationSettingsStates state = settingsResult.getLocationSettingsStates();

            // Only success (0) and the resolution case (6) are handled; any other status code is
            // ignored.
            switch (status.getStatusCode()) {
                case 0:
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                    break;

                case 6:
                    // resolution required: let the user change the location settings
                    try {
                        // The outcome returns to the activity with request code 9001; onSuccess is
                        // not run on this path, and a failed send is swallowed so nothing happens.
                        status.startResolutionForResult(activity, 9001);
                    } catch (IntentSender.SendIntentException ignored) {}
                    break;

                default:
                    break;
            }
        }

    }
}
