/*
 * Drives the drawer through the screen as a user would. It fills the directions origin, opens the
 * drawer from the search bar's Menu item and then picks Routes, Directions and Addresses in turn.
 * After each pick it checks the SearchController state that the item switches to. Between picks
 * the drawer is reopened in code, and the clock runs so that its slide finishes before the next
 * item is looked up.
 */
package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import md.fest.map.R;
import md.fest.maps.host.AppHost;

import org.cryse.widget.persistentsearch.PersistentSearchView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer, opened from the search bar, and its items. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void drawerOpensFromTheSearchBarClearsDirectionsAndOpensThePanels() throws Exception {
        // Closing the host at the end of the try pauses, stops and destroys the activity and stops
        // the local server.
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            TextView origin = (TextView) activity.findViewById(R.id.directionsOriginInput);
            origin.setText("Botanica");
            app.tap(app.text("Menu"));
            assertTrue(activity.mainUi.drawerHandler.drawer.isDrawerOpen());
            // Opened past a fifth of its width, the drawer cleared the directions.
            assertTrue(activity.mainUi.drawerHandler.slideOffset > 0.2f);
            assertEquals("", origin.getText().toString());

            app.tap(app.text("Routes"));
            assertEquals("route_selection", activity.mainUi.state);
            activity.mainUi.drawerHandler.drawer.openDrawer();
            // openDrawer only starts the slide. The 600 ms of 16 ms frames in AppHost.run call
            // computeScroll until the drawer is open, so the next item is shown; app.text skips
            // views that are not shown.
            app.run(600);
            app.tap(app.text("Directions"));
            assertEquals("directions_setup", activity.mainUi.state);
            activity.mainUi.drawerHandler.drawer.openDrawer();
            app.run(600);
            app.tap(app.text("Addresses"));
            assertEquals("address_search", activity.mainUi.state);
            assertEquals(PersistentSearchView.e.EDITING, activity.mainUi.addressSearchView.c);
        }
    }
}
