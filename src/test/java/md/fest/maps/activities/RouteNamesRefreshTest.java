/*
 * Checks how the routes panel's line names are refreshed. The built-in names fill the grid at
 * start, and the GetMapConfig answer replaces them and is saved through TransportRoute. Saved
 * names carry a routeNamesLastUpdate time in the preferences. At five hours old they are kept and
 * no request is sent; at seven hours old they are requested again.
 */
package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.view.ViewGroup;

import md.fest.map.R;
import md.fest.maps.host.AppHost;
import md.fest.maps.model.data.TransportRoute;
import md.fest.maps.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The line names of the routes panel, refreshed from the API when they are old. */
@RunWith(RobolectricTestRunner.class)
public class RouteNamesRefreshTest {

    /**
     * AppHost.texts skips views that are not shown or are empty, so the result lists only the
     * buttons visible in that grid, for example "[22]".
     */
    private static String grid(MainActivity activity, int id) {
        return AppHost.texts(activity.findViewById(id)).toString();
    }

    private static void showRoutes(AppHost app) throws InterruptedException {
        app.tap(app.activity().findViewById(R.id.btnRoutes));
    }

    @Test
    public void builtInNamesAreReplacedByTheApisAfterASecond() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            assertEquals(27, ((ViewGroup) activity.findViewById(R.id.routeGridLayout1)).getChildCount());
            // After one second of clock and the settling of background work, the GetMapConfig
            // answer is expected to have replaced the 27 built-in buttons.
            app.run(1000);
            assertEquals("en", app.last("GetMapConfig").get("lang"));
            showRoutes(app);
            assertEquals("[22]", grid(activity, R.id.routeGridLayout1));
            // Reading the names back from storage shows that the answer was saved as well as
            // displayed.
            assertEquals("[22]", String.valueOf(java.util.Arrays.asList(TransportRoute.loadRouteNames().getStringArray("trolleybus"))));
        }
    }

    @Test
    public void namesSavedWithinSixHoursAreShownAndKept() throws Exception {
        Bundle names = new Bundle();
        names.putStringArray("trolleybus", new String[] {"7"});
        names.putStringArray("maxi-taxi", new String[] {"101"});
        names.putStringArray("bus", new String[] {"A"});
        TransportRoute.saveRouteNames(names);
        // Five hours back, under the six-hour limit, so the saved names count as fresh.
        PreferenceUtils.getEditor().putLong("routeNamesLastUpdate", System.currentTimeMillis() - 5 * 3600 * 1000).commit();
        try (AppHost app = new AppHost()) {
            app.run(1500);
            // No GetMapConfig request is heard within 1.5 s, and the saved "7" stays in the grid.
            assertNull(app.last("GetMapConfig"));
            showRoutes(app);
            assertEquals("[7]", grid(app.activity(), R.id.routeGridLayout1));
        }

        // Older than six hours, they are asked for again.
        PreferenceUtils.getEditor().putLong("routeNamesLastUpdate", System.currentTimeMillis() - 7 * 3600 * 1000).commit();
        try (AppHost app = new AppHost()) {
            app.run(1500);
            showRoutes(app);
            assertEquals("[22]", grid(app.activity(), R.id.routeGridLayout1));
        }
    }
}
