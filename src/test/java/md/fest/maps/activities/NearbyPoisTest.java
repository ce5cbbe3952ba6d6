/*
 * Covers nearby points of interest. A long press sends the pressed point to the FindPoisNearBy
 * action, then names and marks the closest PoI. See more puts all the results on the map and fits
 * the zoom to them, and taps on markers change the active PoI or show a marker's title. The
 * fitting rule is checked from both sides: four spread PoIs end at zoom 14 from the map's 12, and
 * two close PoIs, fitted at 18, are stepped out to 17.
 */
package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import md.fest.maps.host.AppHost;
import md.fest.maps.location.OverlayController;
import md.fest.maps.model.base.MapMarker;
import md.fest.maps.model.data.Poi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Points of interest near a long-pressed point, and taps on markers. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPoisTest {

    @Test
    public void longPressShowsTheClosestPoiThenTheOthers() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            // The map starts centred on its default centre, so pressMap projects this point to a
            // pixel inside the view.
            GeoPoint pressed = OverlayController.getDefaultCenter();
            app.pressMap(pressed, true);
            assertEquals("point_selection", activity.mainUi.state);
            // The request parameter arrives as a string; it is parsed and compared within 1e-4
            // degrees.
            assertEquals(pressed.getLatitude(), Double.parseDouble(app.last("FindPoisNearBy").get("location_lat")), 1e-4);
            assertEquals("Closest point of interest: Catedrala Naşterea Domnului", app.snackbar());
            assertEquals("Catedrala Naşterea Domnului", activity.addressMarker.name);
            // At this point the map's default overlays hold only the closest PoI; See more brings
            // the count to 4.
            assertEquals(1, activity.mapView.defaultOverlays.size());
            // The marked point brings up the action menu.
            assertTrue(activity.mainUi.actionMenu.isOpen());

            app.tap(app.text("See more"));
            assertEquals("nearby_pois_results", activity.mainUi.state);
            assertEquals(4, activity.mapView.defaultOverlays.size());
            // The map fits the four; two levels past the map's zoom or less, it goes there.
            app.run(1000);
            assertEquals(14, activity.mapView.getZoomLevel());

            // Tapping another PoI makes it the active one.
            MapMarker closest = activity.addressMarker;
            // A single tap at another of the four results is expected to make it the active PoI
            // and repeat the snackbar with its name.
            app.pressMap(new GeoPoint(47.0222, 28.8270), false);
            assertEquals("Muzeul Naţional de Istorie", activity.addressMarker.name);
            assertNotSame(closest, activity.addressMarker);
            assertEquals("Closest point of interest: Muzeul Naţional de Istorie", app.snackbar());

            // Close takes the PoIs off the map; the chosen one stays selected.
            app.tap(app.text("Close"));
            assertEquals(0, activity.mapView.defaultOverlays.size());
            assertEquals("Muzeul Naţional de Istorie", activity.addressMarker.name);
        }
    }

    @Test
    public void tapOnAMarkerOutsideThePoiResultsShowsItsTitle() throws Exception {
        try (AppHost app = new AppHost()) {
            // Searching "circul" with the keyboard's search key makes the found address the
            // selected marker. Tapping at that marker's own point, with no PoI results open, shows
            // its title as a toast and keeps the same marker selected.
            app.search(app.type(md.fest.map.R.id.addressSearchView, "circul"));
            MapMarker circus = app.activity().addressMarker;
            app.pressMap(circus.toGeoPoint(), false);
            assertEquals("Circul", ShadowToast.getTextOfLatestToast());
            assertSame(circus, app.activity().addressMarker);
        }
    }

    @Test
    public void closePoisAreFittedOneLevelOutAndNoPoisAreSaid() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            ArrayList<Poi> pois = new ArrayList<>();
            // Two PoIs 0.0003 degrees of latitude apart at the same longitude, close enough that
            // fitting them needs zoom 18.
            for (int i = 0; i < 2; i++) {
                Poi poi = new Poi();
                poi.name = "PoI " + i;
                poi.latitude = 47.02 + i * 0.0003;
                poi.longitude = 28.83;
                pois.add(poi);
            }
            // Results are given to displayClosestPois directly, without a long press or an API
            // request.
            activity.displayClosestPois(pois);
            app.run(300);
            app.tap(app.text("See more"));
            app.run(1000);
            // Fitted at 18, more than two levels past 12: one level out.
            assertEquals(17, activity.mapView.getZoomLevel());

            // An empty list is expected to show the no-PoIs snackbar rather than any marker.
            activity.displayClosestPois(new ArrayList<Poi>());
            app.run(300);
            assertEquals("No PoIs were found!", app.snackbar());
        }
    }
}
