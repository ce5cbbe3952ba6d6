package md.fest.maps.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.api.f;
import com.google.android.gms.common.internal.aa;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.c_2;

import java.util.Collections;
import java.util.List;

import md.fest.map.R;
import md.fest.maps.MainApp;

import org.osmdroid.f.d_2;

/**
 * Expose here:
 *  - user location
 *  - google play
 *  - gps settings
 *  - permission requests
 */
public final class UserLocator implements f.b_2, f.c_2, c_2 {

    public interface LocationListener {
        void onLocationChanged(final Location location);
    }

    /**
     * Request code for the fine-location permission request; the activity's permission-result
     * handler has to match on this value.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 101;

    /**
     * Returns false when the GPS provider is disabled, and also when the query throws, because
     * every exception is swallowed here.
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
     * Returns true only when the availability check gives 0. Otherwise it tells the user and
     * returns false: a dialog if the code is user-resolvable and an activity is given, else a
     * snackbar in R.id.container, else a toast. The activity may be null.
     */
    public static boolean checkPlayServices(final Activity activity) {

        final com.google.android.gms.common.c_2 googleAPI =
                com.google.android.gms.common.c_2.a();

        final int result = googleAPI.a(MainApp.getContext());

        if (result != 0) {
            // Google Play services can be made available by the user
            if (activity != null && googleAPI.a(result)) {
                com.google.android.gms.common.c_2.a(activity, result, 9000, (DialogInterface.OnCancelListener) null).show();
            } else {
                // Falls back to the application context so the message still resolves when no
                // activity is given.
                final String message = (activity != null ? activity : MainApp.getContext())
                        .getString(R.string.play_services_are_unavailable);
                final View container = activity == null ? null : activity.findViewById(R.id.container);
                if (container != null) {
                    Snackbar.a(container, message, 0).a();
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
     * Converts degrees to integer microdegrees, truncated toward zero; for example 47.0105 becomes
     * 47010500. ±180 degrees is ±180000000, which fits in an int. A null location gives null.
     */
    public static d_2 toGeoPoint(final Location location) {
        if (location == null) {
            return null;
        } else {
            return new d_2((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
        }
    }

    // -- [Fields] --------------------------------------------------------------------------------
    // -- location
    public LocationListener listener;
    public LocationRequest locationRequest;
    public Location lastLocation;

    public f client;
    // -- [/Fields] -------------------------------------------------------------------------------

    public UserLocator() {
        // Setting the interval while the fastest interval is not marked explicit derives fastest =
        // interval / 6, here 30000 / 6 = 5000 ms. The flag d is then set so the explicit 5000 ms
        // value stays.
        locationRequest = new LocationRequest();

        // interval: 30s, fastest interval follows it unless set explicitly
        LocationRequest.a(30 * 1000L);
        locationRequest.b = 30 * 1000L;
        if (!locationRequest.d) {
            locationRequest.c = (long) (locationRequest.b / 6.0);
        }

        // fastest interval: 5s
        LocationRequest.a(5 * 1000L);
        locationRequest.d = true;
        locationRequest.c = 5 * 1000L;

        // priority: high accuracy
        locationRequest.a = 100;

        // The client is built here but not connected; connect() must be called before any updates
        // start.
        buildGoogleApiClient();
    }

    /**
     * Registers this object both as the connection callback and as the failure listener. The scope
     * list is empty, so the addAll calls add nothing.
     */
    private synchronized void buildGoogleApiClient() {
        final Context context = MainApp.getContext();
        final f.a_2 builder = new f.a_2(context);

        final com.google.android.gms.common.api.a_2<Object> api = com.google.android.gms.location.d_2.a;
        aa.a(api, "Api must not be null");
        builder.c.put(api, null);
        final List scopes = Collections.emptyList();
        builder.b.addAll(scopes);
        builder.a.addAll(scopes);

        aa.a(this, "Listener must not be null");
        builder.d.add(this); //ConnectionCallbacks
        aa.a(this, "Listener must not be null");
        builder.e.add(this); //OnConnectionFailedListener

        client = builder.a();
    }

    // -- Implementation --------------------------------------------------------------------------
    // -- Implementation/ConnectionCallbacks ------------------
    @Override
    public final void a(final int cause) {
        new StringBuilder()
                .append("UserLocator.Location: onConnectionSuspended: ")
                .append(String.valueOf(cause));
    }

    /**
     * Reads the last known location before starting updates, so lastLocation may hold a value
     * before the first update arrives. It may still be null.
     */
    @Override
    public final void a(final Bundle bundle) {

        try {
            // Thrown without the location permission. It is caught so the update request below is
            // still attempted; that request catches the same exception.
            lastLocation = com.google.android.gms.location.d_2.b.a(client);
        } catch (SecurityException e) {
            new StringBuilder().append("UserLocator.onConnected: SecurityException: ").append(e.getMessage());
        }

        startLocationUpdates();
    }

    // -- Implementation/OnConnectionFailedListener -----------
    @Override
    public final void a(final com.google.android.gms.common.a_2 result) {
        new StringBuilder()
                .append("UserLocator.Location: onConnectionFailed: ")
                .append(String.valueOf(result));
    }

    // -- Implementation/LocationListener ---------------------
    @Override
    public final void a(final Location location) {
        // Stored before the listener is notified, so a listener that reads lastLocation sees the
        // new value.
        lastLocation = location;

        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    // -- [/Implementation] -----------------------------------------------------------------------

    public final boolean isConnected() {
        return client != null && client.d();
    }

    /**
     * Returns true whenever a client exists, even if it is not yet connected. Updates start from
     * the connected callback a(Bundle), not from here.
     */
    public final boolean connect() {
        if (client == null) {
            buildGoogleApiClient();
        }

        if (client != null && !client.d() && !client.e()) {
            client.b();
        }

        return client != null;
    }

    /**
     * Does nothing while not connected; the connected callback calls this again. Without
     * permission the SecurityException is swallowed and no updates are requested.
     */
    public final void startLocationUpdates() {
        if (isConnected() && locationRequest != null) {
            try {
                com.google.android.gms.location.d_2.b.a(client, locationRequest, this);
            } catch (SecurityException e) {
                new StringBuilder().append("UserLocator.startLocationUpdates: SecurityException: ").append(e.getMessage());
            }
        }
    }

    /**
     * Removal is also attempted while client.e() holds, not only when connected.
     */
    public final void stopLocationUpdates() {
        if (isConnected() || (client != null && client.e())) {
            com.google.android.gms.location.d_2.b.a(client, this);
        }
    }

    // -- Static ----------------------------------------------------------------------------------
    public static boolean requestLocationPermission(final Activity activity) {

        // Returns the current grant state. When permission is not granted it starts the system
        // request and returns false, so the caller must continue from the permission result.
        final boolean granted = android.support.v4.b.a_2
                .a(MainApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            android.support.v4.a.a_2.a(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION },
                    UserLocator.REQUEST_LOCATION_PERMISSION);
        }

        return granted;
    }
}
