/*
 * Checks the main screen right after setup. The map is centred on the default point at zoom 12,
 * the route grids are filled (27 buttons in the first), the search bar is visible and the snackbar
 * shows the map tiles permission note. A second test checks that the button row is lifted by
 * exactly the snackbar's height while the snackbar is up and drops back to 0 once it is dismissed.
 */
package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.TextView;

import md.fest.map.R;
import md.fest.maps.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.RobolectricTestRunner;

/** The main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenOpensOnTheDefaultCentreWithTheRouteGrids() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            IGeoPoint centre = activity.mapView.mapView.getMapCenter();
            assertEquals(47.0210, centre.getLatitude(), 1e-3);
            assertEquals(28.8380, centre.getLongitude(), 1e-3);
            assertEquals(12, activity.mapView.getZoomLevel());
            assertEquals(27, ((GridLayout) activity.findViewById(R.id.routeGridLayout1)).getChildCount());
            assertTrue(((GridLayout) activity.findViewById(R.id.routeGridLayout3)).getChildCount() > 0);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.addressSearchView).getVisibility());
            // The note is read from the design library's snackbar_text view inside the
            // controller's own snackbar.
            TextView note = (TextView) activity.mainUi.snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            assertEquals(activity.getString(R.string.map_tiles_permission_note), note.getText().toString());
        }
    }

    @Test
    public void snackbarLiftsTheButtonsUntilItGoes() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            // 300 ms of clock lets the snackbar lay out, so its height is above 0 when it is read.
            app.run(300);
            View buttons = (View) activity.findViewById(R.id.btnRoutes).getParent();
            View snackbar = activity.mainUi.snackbar.getView();
            assertTrue(snackbar.getHeight() > 0);
            // The row's translation is expected to be the negative snackbar height within 1 px; a
            // 48 px snackbar gives -48.
            assertEquals(-snackbar.getHeight(), buttons.getTranslationY(), 1);

            activity.mainUi.dismissSnackbar();
            // 600 ms covers the dismiss animation, after which the row is back at 0.
            app.run(600);
            assertEquals(0, buttons.getTranslationY(), 0);
        }
    }
}
