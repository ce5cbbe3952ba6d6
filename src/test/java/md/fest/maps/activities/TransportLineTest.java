package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import md.fest.map.R;
import md.fest.maps.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A transport line from the routes panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransportLineTest {

    @Test
    public void lineButtonDrawsTheLineWithStationsAndFlows() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            app.tap(activity.findViewById(R.id.btnRoutes));
            assertEquals("route_selection", activity.mainUi.state);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.routesPanel).getVisibility());

            // A line's whole name fits in its button (native graphics measures the text).
            Button line = (Button) app.text("22");
            float text = line.getPaint().measureText("22");
            float room = line.getWidth() - line.getTotalPaddingLeft() - line.getTotalPaddingRight();
            assertTrue(text + " > " + room, text <= room);

            app.tap(line);
            assertEquals("address_search", activity.mainUi.state);
            assertEquals(2, activity.mapView.routePolylines.size());
            // The whole line fits at zoom 12, too far out for its stations; the flows move on it.
            assertEquals(12, activity.mapView.getZoomLevel());
            assertEquals(0, activity.mapView.stationOverlays.size());
            assertEquals(4, activity.mapView.flowOverlays.size());
            assertEquals("Trolleybus #22", app.snackbar());

            // Zoomed in, each of the 7 stations of both directions gets its shape and its name.
            activity.mapView.setZoomLevel(15, false);
            app.run(200);
            assertEquals(28, activity.mapView.stationOverlays.size());
            assertEquals(16, activity.mapView.flowOverlays.size());
        }
    }
}
