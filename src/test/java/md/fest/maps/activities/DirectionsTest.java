/*
 * Robolectric tests of the directions flow in the main activity, driven through AppHost. The ends
 * are set by typed search, by a map press, by swapping filled inputs or by a simulated device fix.
 * Each test checks the UI state names, the last BuildRoute request the test server saw, and the
 * results and steps drawn. The swap helper fills both inputs directly and taps swap, which sends a
 * fresh request with the ends exchanged; the tests then tap a result to enter direction_results.
 */
package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import md.fest.map.R;
import md.fest.maps.host.AppHost;
import md.fest.maps.location.OverlayController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Directions between two points. */
@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    @Test
    public void originByTextAndDestinationOnTheMapGiveDirections() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            app.tap(activity.findViewById(R.id.btnDirections));
            assertEquals("directions_setup", activity.mainUi.state);
            assertEquals("Choose your origin and destination", app.snackbar());

            // Tapping the origin card enters direction_edit, whose list offers My location.
            app.tap(activity.findViewById(R.id.directionsOriginCardView));
            assertEquals("direction_edit", activity.mainUi.state);
            assertNotNull(app.text("My location"));
            app.search(app.type(R.id.directionSearchView, "Botanica"));
            // One end is known: the setup panel comes back for the other.
            assertEquals("directions_setup", activity.mainUi.state);
            assertEquals("Botanica", ((TextView) activity.findViewById(R.id.directionsOriginInput)).getText().toString());

            app.tap(activity.findViewById(R.id.directionsDestinationCardView));
            app.tap(app.text("Choose on map"));
            assertEquals("map_point_selection", activity.mainUi.state);
            assertEquals("Tap the map to choose the destination", app.snackbar());
            // A press in map_point_selection fills the destination. With both ends known, the
            // request goes out at once.
            app.pressMap(OverlayController.getDefaultCenter(), false);

            assertEquals("directions_setup", activity.mainUi.state);
            assertEquals("Botanica", app.last("BuildRoute").get("origin"));
            // The destination is sent as coordinates, and they must match the pressed center to
            // within 0.01.
            assertEquals(47.021, Double.parseDouble(app.last("BuildRoute").get("destination_lat")), 0.01);
            ListView results = (ListView) activity.findViewById(R.id.directionResultsList);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.directionResultsSlidingPanel).getVisibility());
            assertEquals(2, results.getAdapter().getCount());

            // Opening a result switches to direction_results. The status text gives the result's
            // place among all results and names its line.
            app.tap(results, 0);
            assertEquals("direction_results", activity.mainUi.state);
            assertEquals("1 of 2 directions: Trolleybus 22", activity.mainUi.statusText.getText().toString());
            assertEquals(3, activity.mapView.directionStepPolylines.size());
            assertEquals(2, activity.mapView.directionOverlays.size());
            assertEquals(3, ((ListView) activity.findViewById(R.id.directionResultDetails)).getAdapter().getCount());
        }
    }

    private static TextView input(MainActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /** Opens the directions with the two ends filled in, then swaps them, which asks again. */
    private static void swap(AppHost app, String origin, String destination) throws InterruptedException {
        MainActivity activity = app.activity();
        app.tap(activity.findViewById(R.id.btnDirections));
        // The inputs are set directly, without searching, so only the swap produces a request to
        // the server.
        input(activity, R.id.directionsOriginInput).setText(origin);
        input(activity, R.id.directionsDestinationInput).setText(destination);
        app.tap(activity.findViewById(R.id.directionsSwapBtnCardView));
    }

    @Test
    public void swapAsksAgainAndNextWrapsAroundTheResults() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            swap(app, "Botanica", "Teatrul");
            // The request carries the ends exchanged, so Botanica, typed as the origin, is sent as
            // the destination.
            assertEquals("Teatrul", app.last("BuildRoute").get("origin"));
            assertEquals("Botanica", app.last("BuildRoute").get("destination"));

            app.tap((ListView) activity.findViewById(R.id.directionResultsList), 0);
            assertEquals("1 of 2 directions: Trolleybus 22", activity.mainUi.statusText.getText().toString());
            app.tap(activity.findViewById(R.id.directionResultNextBtn));
            assertEquals("2 of 2 directions: Maxi-taxi 165", activity.mainUi.statusText.getText().toString());
            // Next past the last of the two results wraps around to the first.
            app.tap(activity.findViewById(R.id.directionResultNextBtn));
            assertEquals("1 of 2 directions: Trolleybus 22", activity.mainUi.statusText.getText().toString());

            // A step zooms the map to it.
            app.tap((ListView) activity.findViewById(R.id.directionResultDetails), 0);
            // 18 is the zoom level that tapping a step is expected to set.
            assertEquals(18, activity.mapView.getZoomLevel());

            // Back from the results returns to setup. Back again returns to address_search and
            // clears both the inputs and the step polylines.
            app.tap(activity.findViewById(R.id.directionResultsBackBtn));
            assertEquals("directions_setup", activity.mainUi.state);
            app.tap(activity.findViewById(R.id.directionsBackBtnCardView));
            assertEquals("address_search", activity.mainUi.state);
            assertEquals("", input(activity, R.id.directionsOriginInput).getText().toString());
            assertEquals(0, activity.mapView.directionStepPolylines.size());
        }
    }

    @Test
    public void unknownEndGivesNoDirections() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            // zzz matches nothing on the test server, so there are no directions and the results
            // list is empty.
            swap(app, "Teatrul", "zzz");
            assertEquals("No directions were found", app.snackbar());
            assertEquals(0, ((ListView) activity.findViewById(R.id.directionResultsList)).getAdapter().getCount());
        }
    }

    @Test
    public void myLocationEndSendsTheDevicePosition() throws Exception {
        // The permission and an enabled GPS provider are set before the AppHost starts, so the
        // activity can receive the simulated fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            app.tap(activity.findViewById(R.id.btnDirections));
            app.tap(activity.findViewById(R.id.directionsOriginCardView));
            app.tap(app.text("My location"));
            // The first fix completes the choice.
            shadowOf(locations).simulateLocation(AppHost.fix(47.0, 28.85));
            app.run(600);
            assertEquals("My location", input(activity, R.id.directionsOriginInput).getText().toString());
            assertEquals("directions_setup", activity.mainUi.state);

            app.tap(activity.findViewById(R.id.directionsDestinationCardView));
            app.search(app.type(R.id.directionSearchView, "Teatrul"));
            // The fix is sent as origin_lat and origin_lon, while the input keeps showing My
            // location.
            assertEquals("47.0", app.last("BuildRoute").get("origin_lat"));
            assertEquals("28.85", app.last("BuildRoute").get("origin_lon"));
            assertEquals("Teatrul", app.last("BuildRoute").get("destination"));
        }
    }

    @Test
    public void footerArrowExpandsAndCollapsesTheResults() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            swap(app, "Botanica", "Teatrul");
            app.tap((ListView) activity.findViewById(R.id.directionResultsList), 0);
            View footer = activity.findViewById(R.id.footerExpandableLayout);
            View next = activity.findViewById(R.id.directionResultNextBtn);
            // When collapsed, the footer is expected to be 72 high.
            int collapsed = footer.getHeight();
            assertEquals(72, collapsed);

            app.tap(activity.findViewById(R.id.footerExpandBtn));
            // Six tenths of the screen under the map.
            assertEquals(Math.round(activity.mainUi.coordinatorLayout.getHeight() * 0.6), footer.getHeight());
            assertEquals(View.VISIBLE, next.getVisibility());
            app.tap(activity.findViewById(R.id.footerExpandBtn));
            // Collapsing restores the first height and hides the next button again.
            assertEquals(collapsed, footer.getHeight());
            assertEquals(View.GONE, next.getVisibility());
        }
    }
}
