/*
 * Follows the location button through the runtime permission, the location settings request and
 * live GPS fixes. Robolectric's shadow location manager switches the GPS provider on or off and
 * feeds it positions. The activity's result callbacks are called directly with the request codes
 * it is expected to use, 101 and 9001. pin reads the user's position from the map overlays, so
 * null means no location overlay is on the map yet. A second test checks which selection mode
 * survives clearSelection.
 */
package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import md.fest.map.R;
import md.fest.maps.host.AppHost;
import md.fest.maps.model.base.MapMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The user's location, through the permission and the location settings. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
    /**
     * Permissions array handed back to onRequestPermissionsResult, so that it matches the single
     * fine location permission the button asks for.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Walks the map's overlays in order and returns the position of the first
     * SimpleLocationOverlay, or null if none has been added.
     */
    private static GeoPoint pin(MainActivity activity) {
        for (Overlay overlay : activity.mapView.mapView.getOverlays()) {
            if (overlay instanceof SimpleLocationOverlay) {
                return ((SimpleLocationOverlay) overlay).getMyLocation();
            }
        }
        return null;
    }

    @Test
    public void locationButtonAsksPermissionAndSettingsThenPinsTheUser() throws Exception {
        ShadowLocationManager locations = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // GPS starts off but holds a last known fix at 47.03, 28.84. The settings request is
        // therefore needed, and once GPS is on the first pin is expected at latitude 47.03.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, AppHost.fix(47.03, 28.84));
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            app.tap(activity.findViewById(R.id.btnCurrentLocation));
            assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

            // Denied: nothing more happens.
            activity.onRequestPermissionsResult(101, FINE, new int[] {PackageManager.PERMISSION_DENIED});
            app.run(300);
            assertNull(shadowOf(activity).getLastIntentSenderRequest());

            // Granted: with GPS off the location settings are asked for.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
            activity.onRequestPermissionsResult(101, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
            app.run(300);
            assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
            assertNull(pin(activity));

            // Turned on there, the user is pinned and selected.
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            activity.onActivityResult(9001, Activity.RESULT_OK, null);
            app.run(300);
            assertEquals(47.03, pin(activity).getLatitude(), 1e-6);
            assertEquals("location", activity.getSelectedMode());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.btnActionMenu).getVisibility());

            // Later fixes move the pin.
            locations.simulateLocation(AppHost.fix(47.05, 28.86));
            app.run(300);
            assertEquals(47.05, pin(activity).getLatitude(), 1e-6);
        }
    }

    @Test
    public void onlyALocationSelectionOutlivesAClearedMap() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            MapMarker here = new MapMarker(new GeoPoint(47.0, 28.8));
            activity.setSelectedMarker("location", here);
            activity.clearSelection();
            assertEquals("location", activity.getSelectedMode());

            activity.setSelectedMarker("address", here);
            activity.clearSelection();
            assertNull(activity.getSelectedMode());
            app.run(600);
            assertEquals(View.GONE, activity.findViewById(R.id.btnActionMenu).getVisibility());
        }
    }
}
