/*
 * Tests UserLocator against Robolectric's shadow LocationManager. Each test enables GPS, grants
 * fine-location permission where it needs a fix, and connects a locator. It then pushes fixes
 * through the shadow and idles the main looper so queued callbacks run before anything is
 * asserted. The last test feeds a Play services settings check into
 * UserLocator.SettingsResultCallback and reads the outcome from the action's run count and the
 * shadow activity.
 */
package md.fest.maps.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import md.fest.maps.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The user's location as UserLocator gets it from the device's location manager. */
@RunWith(RobolectricTestRunner.class)
public class UserLocatorTest {
    /**
     * Shadow of the application's LocationManager; last known fixes, simulated updates and
     * provider switches all go through it.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        // GPS starts enabled in every test, so the first settings check sees it on; the last test
        // switches it off to reach the other outcome.
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void connectedLocatorReadsTheLastFixAndFollowsUpdates() {
        // Without this grant, connect yields no fix and no updates, as the second test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, AppHost.fix(47.02, 28.83));
        UserLocator locator = new UserLocator();
        final Location[] heard = new Location[1];
        // A one-element array lets the lambda keep the latest delivered location, since captured
        // locals must be effectively final.
        locator.listener = location -> heard[0] = location;

        assertTrue(locator.connect());
        // Runs the main-looper work queued by connect before isConnected and lastLocation are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locator.isConnected());
        // The last known fix at 47.02 becomes 47020000 in microdegrees (47.02 × 1,000,000).
        assertEquals(47020000, UserLocator.toGeoPoint(locator.lastLocation).getLatitudeE6());

        locations.simulateLocation(AppHost.fix(47.03, 28.84));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(47.03, heard[0].getLatitude(), 0);
        // The stored location is the very object handed to the listener.
        assertSame(heard[0], locator.lastLocation);

        // Stopped updates reach nobody.
        locator.stopLocationUpdates();
        // This fix at 47.04 must not arrive, so heard still holds 47.03 below.
        locations.simulateLocation(AppHost.fix(47.04, 28.85));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(47.03, heard[0].getLatitude(), 0);
    }

    @Test
    public void withoutPermissionThereIsNoFixAndNoUpdate() {
        UserLocator locator = new UserLocator();
        // The result of connect is not checked here; only the absence of any fix matters.
        locator.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(locator.lastLocation);
        locations.simulateLocation(AppHost.fix(47.03, 28.84));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(locator.lastLocation);
    }

    @Test
    public void settingsCheckRunsTheActionWithGpsOnAndAsksToTurnItOnOtherwise() {
        // A started activity is needed because the callback's other outcome records an intent
        // sender request on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserLocator locator = new UserLocator();
        final int[] runs = new int[1];
        Runnable action = () -> runs[0]++;

        // The check runs on the locator's own client, and the callback gets the locator, the
        // action and the activity.
        LocationServices.SettingsApi.checkLocationSettings(locator.client, new LocationSettingsRequest.Builder().build())
                .setResultCallback(new UserLocator.SettingsResultCallback(locator, action, activity));
        shadowOf(Looper.getMainLooper()).idle();
        // With GPS on, the action runs once and no intent sender request is made.
        assertEquals(1, runs[0]);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationServices.SettingsApi.checkLocationSettings(locator.client, new LocationSettingsRequest.Builder().build())
                .setResultCallback(new UserLocator.SettingsResultCallback(locator, action, activity));
        shadowOf(Looper.getMainLooper()).idle();
        // With GPS off, the action is not run again and a request with code 9001 is recorded
        // instead.
        assertEquals(1, runs[0]);
        assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }
}
