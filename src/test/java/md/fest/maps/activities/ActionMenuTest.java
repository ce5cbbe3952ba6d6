/*
 * Robolectric tests drive the main activity through an AppHost, which supplies a test server,
 * taps, map presses and a run loop. One test presses a map point and walks the action menu's
 * buttons, checking the UI state, the panel title and the direction inputs each button leads to.
 * The other searches for routes at four places and reads which nearby groups, separators and
 * message are visible, then stops the server to check the failure path. Each test closes its
 * AppHost through try-with-resources.
 */
package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import md.fest.map.R;
import md.fest.maps.host.AppHost;
import md.fest.maps.location.OverlayController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

/** The action menu of a selected place. */
@RunWith(RobolectricTestRunner.class)
public class ActionMenuTest {

    /** The menu's buttons, in order: from here, routes nearby, PoIs nearby, to here. */
    private static View button(MainActivity activity, int index) {
        return activity.mainUi.actionMenu.getSubActionItems().get(index).view;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void menuOfAPressedPointGivesRoutesPoisAndDirections() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            // The press leaves an address marker, and its name is what the later titles and inputs
            // must show.
            app.pressMap(OverlayController.getDefaultCenter(), true);
            String place = activity.addressMarker.name;

            app.tap(button(activity, 1));
            assertEquals("nearby_route_selection", activity.mainUi.state);
            assertEquals("Routes near " + place, text(activity, R.id.nearbyRoutesPanelTitle));
            assertEquals("[Routes near " + place + ", Trolleybuses, 22]",
                    AppHost.texts(activity.findViewById(R.id.nearbyRoutesPanel)).toString());
            // Back leaves the routes panel, and running the host for 600 lets that close settle
            // before the menu is opened again.
            activity.onBackPressed();
            app.run(600);

            // From the address search too, the PoIs come with their screen.
            app.tap(activity.findViewById(R.id.btnActionMenu));
            app.tap(button(activity, 2));
            assertEquals("point_selection", activity.mainUi.state);
            assertEquals("Closest point of interest: " + place, app.snackbar());

            app.tap(activity.findViewById(R.id.btnActionMenu));
            app.tap(button(activity, 3));
            assertEquals("directions_setup", activity.mainUi.state);
            // The to-here button fills only the destination and leaves the origin empty.
            assertEquals("", text(activity, R.id.directionsOriginInput));
            assertEquals(place, text(activity, R.id.directionsDestinationInput));
            // The back card leaves setup; from-here then fills only the origin, so the destination
            // is empty again.
            app.tap(activity.findViewById(R.id.directionsBackBtnCardView));
            app.tap(activity.findViewById(R.id.btnActionMenu));
            app.tap(button(activity, 0));
            assertEquals(place, text(activity, R.id.directionsOriginInput));
            assertEquals("", text(activity, R.id.directionsDestinationInput));
            // After a button has acted, the menu is expected to be closed.
            assertFalse(activity.mainUi.actionMenu.isOpen());
        }
    }

    @Test
    public void nearbyGroupsAndSeparatorsFollowTheLinesFound() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            int[] views = {R.id.nearbyRoutesGroup1, R.id.nearbyRoutesSeparator1, R.id.nearbyRoutesGroup2,
                    R.id.nearbyRoutesSeparator2, R.id.nearbyRoutesGroup3, R.id.nearbyRoutesMessageTextView};
            // Each case holds latitude, longitude and an expected string with one letter per id in
            // views, in the same order. Example: "VVVGGG" shows group 1, separator 1 and group 2,
            // and hides separator 2, group 3 and the message.
            String[][] cases = {
                    // Central market: every type; railway station: no bus; circus: only a bus; far away: none.
                    {"47.0200", "28.8420", "VVVVVG"}, {"47.0135", "28.8500", "VVVGGG"},
                    {"47.0480", "28.8640", "GGGGVG"}, {"46.9000", "28.7000", "GGGGGV"}};
            for (String[] place : cases) {
                activity.findRoutesNear(new GeoPoint(Double.parseDouble(place[0]), Double.parseDouble(place[1])), null);
                app.run(300);
                StringBuilder shown = new StringBuilder();
                for (int id : views) {
                    shown.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "G");
                }
                // The latitude serves as the failure message, naming the place that did not match.
                assertEquals(place[0], place[2], shown.toString());
            }
            assertEquals("Routes in your neighborhood", text(activity, R.id.nearbyRoutesPanelTitle));
            assertEquals("No routes were found.", text(activity, R.id.nearbyRoutesMessageTextView));

            // A failed request keeps the lines shown and offers a retry.
            activity.findRoutesNear(new GeoPoint(47.0200, 28.8420), null);
            app.run(300);
            app.server.stop();
            activity.findRoutesNear(new GeoPoint(47.0200, 28.8420), null);
            app.run(300);
            assertEquals(View.GONE, activity.findViewById(R.id.nearbyRoutesMessageTextView).getVisibility());
            assertNotNull(app.text("Retry"));
        }
    }
}
