/*
 * Feeds hand-written API answers to the model classes and checks the numbers they keep. It also
 * covers the geometry helpers in MapPath and TransportRoute that bound, centre and sample paths.
 * Each test builds its input inline, so every expected value can be traced from the literal above
 * it.
 */
package md.fest.maps.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import md.fest.maps.model.base.MapPath;
import md.fest.maps.model.data.Place;
import md.fest.maps.model.data.Poi;
import md.fest.maps.model.data.Street;
import md.fest.maps.model.data.TransportRoute;
import md.fest.maps.route.Route;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

/** The API's answers as the app parses them, and the geometry it draws them with. */
@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    @Test
    public void searchAnswerGivesPlacesPoisAndStreets() throws Exception {
        // The input mixes string and numeric coordinates, includes a POI object with no fields,
        // and gives a street with an empty middle segment.
        JSONObject message = new JSONObject("{"
                + "\"places\":[{\"id\":\"p1\",\"lat\":\"47.02\",\"lon\":\"28.83\",\"title\":\"Piata Centrala\"}],"
                + "\"pois\":[{\"id\":\"o1\",\"name\":\"Circul\",\"city\":\"Chisinau\",\"distance\":120.7,"
                + "\"lat\":47.04,\"lon\":28.87},{}],"
                + "\"streets\":[{\"id\":\"s1\",\"title\":\"bd. Dacia\","
                + "\"coords\":[[[28.85,46.98],[28.86,46.99]],[],[[28.9,47.0]]]}]}");

        // The place's latitude arrives as the string "47.02" and still reads back as the number
        // 47.02.
        List<Place> places = Place.fromJsonArray(message.optJSONArray("places"));
        assertEquals(1, places.size());
        assertEquals("Piata Centrala", places.get(0).name);
        assertEquals(47.02, places.get(0).toGeoPoint().getLatitude(), 1e-9);

        List<Poi> pois = Poi.fromJsonArray(message.optJSONArray("pois"));
        assertEquals(2, pois.size());
        // A distance of 120.7 is kept as 120, with the fraction dropped.
        assertEquals(120f, pois.get(0).distance, 0f);
        assertEquals(28.87, pois.get(0).longitude, 1e-9);
        // An empty object keeps the unknown distance.
        assertEquals(-1f, pois.get(1).distance, 0f);

        // The segments [[28.85,46.98],[28.86,46.99]], [] and [[28.9,47.0]] leave two after the
        // empty one is dropped.
        Street street = Street.fromJsonArray(message.optJSONArray("streets")).get(0);
        // Pairs are longitude, latitude; the empty segment is dropped.
        assertEquals(2, street.segments.size());
        // The second pair of the first segment, [28.86,46.99], gives latitude 46.99 and longitude
        // 28.86.
        assertEquals(46.99, street.segments.get(0).get(1).getLatitude(), 1e-9);
        assertEquals(28.86, street.segments.get(0).get(1).getLongitude(), 1e-9);
    }

    @Test
    public void transportLineGivesBothDirectionsAndStations() throws Exception {
        // The forward station list holds a station object and a bare number 7; the backward list
        // holds one station.
        TransportRoute line = new TransportRoute(new JSONObject("{\"coords\":{"
                + "\"endpoints\":[[28.80,47.00],[28.90,47.05]],"
                + "\"forward\":[[28.80,47.00],[28.85,47.02],[28.90,47.05]],"
                + "\"backward\":[[28.90,47.05],[28.80,47.00]]},"
                + "\"stations\":{\"forward\":[{\"name\":\"A\",\"lat\":47.0,\"lon\":28.8},7],"
                + "\"backward\":[{\"name\":\"B\",\"lat\":47.05,\"lon\":28.9}]}}"));

        assertTrue(TransportRoute.hasEndpoints(line));
        assertEquals(3, line.forwardPoints.size());
        assertEquals(2, line.backwardPoints.size());
        assertEquals(47.02, line.forwardPoints.get(1).getLatitude(), 1e-9);
        // Only the object becomes a station; the number 7 is skipped.
        assertEquals(1, line.forwardStations.size());
        assertEquals("B", line.backwardStations.get(0).name);
        // A TransportRoute built without JSON has no endpoints.
        assertTrue(!TransportRoute.hasEndpoints(new TransportRoute()));
    }

    @Test
    public void directionGivesStepsEndpointsAndSummary() throws Exception {
        // The four steps are a walk with coordinates, a bus step "3", a step with an empty
        // excerpt, and a step "22" with no transport object.
        Route direction = new Route(new JSONObject("{\"distance\":2400,"
                + "\"endpoints\":{\"origin\":{\"lat\":47.0,\"lon\":28.8},\"destination\":{\"lat\":47.1}},"
                + "\"steps\":[{\"walking\":true,\"excerpt\":\"Walk 200 m\",\"coords\":[[28.8,47.0],[28.81,47.0]]},"
                + "{\"walking\":false,\"excerpt\":\"3\",\"transport\":{\"type\":\"bus\",\"names\":[\"3\"]}},"
                + "{\"walking\":false,\"excerpt\":\"\"},"
                + "{\"walking\":false,\"excerpt\":\"22\"}]}"));

        assertEquals(2400, (int) direction.distance);
        assertEquals(4, direction.steps.size());
        assertEquals(47.0, direction.steps.get(0).coords.get(1).getLatitude(), 1e-9);
        assertEquals(28.81, direction.steps.get(0).coords.get(1).getLongitude(), 1e-9);
        assertEquals(28.8, direction.endpoints.get("origin").getLongitude(), 1e-9);
        // A destination without a longitude is no point, yet the key is there.
        assertNull(direction.endpoints.get("destination"));
        // Endpoints count as present even though one of the two points is null.
        assertTrue(Route.hasEndpoints(direction));
        // Riding steps are joined, walking and empty excerpts are left out.
        assertEquals("3 \u2192 22", direction.getSummary());

        // The only step has no walking flag and the excerpt "Walk 1 km"; the summary is "Walk",
        // and with no endpoints key there are no endpoints.
        Route walk = new Route(new JSONObject("{\"steps\":[{\"excerpt\":\"Walk 1 km\"}]}"));
        assertEquals("Walk", walk.getSummary());
        assertTrue(!Route.hasEndpoints(walk));
    }

    @Test
    public void boundsCoverEveryPathAndCentreLiesBetween() {
        // The null in the middle of the list is passed over when bounds are taken.
        ArrayList<GeoPoint> first = new ArrayList<>(Arrays.asList(
                new GeoPoint(-10.0, -20.0), null, new GeoPoint(-12.0, -22.0)));
        ArrayList<GeoPoint> second = new ArrayList<>(Arrays.asList(new GeoPoint(-11.0, -30.0)));

        // Latitudes -10 and -12 and longitudes -20 and -22 give top -10 (the larger latitude),
        // bottom -12 and right -20 (the larger longitude).
        Bundle single = MapPath.toPathBounds(first);
        // Negative coordinates are not pulled toward 0.
        assertEquals(-10.0, single.getDouble("top"), 0);
        assertEquals(-12.0, single.getDouble("bottom"), 0);
        assertEquals(-20.0, single.getDouble("right"), 0);

        ArrayList<ArrayList<GeoPoint>> both = new ArrayList<>();
        both.add(first);
        both.add(second);
        // Adding the point at longitude -30 moves left to -30; latitudes stay between -10 and -12.
        Bundle bounds = MapPath.toMultiPathBounds(both);
        assertEquals(-30.0, bounds.getDouble("left"), 0);
        // The centre is the midpoint of the bounds: (-10 + -12) / 2 = -11 and (-20 + -30) / 2 =
        // -25.
        GeoPoint centre = MapPath.centerOfBounds(bounds);
        assertEquals(-11.0, centre.getLatitude(), 1e-9);
        assertEquals(-25.0, centre.getLongitude(), 1e-9);

        // An empty path has no bounds, and null bounds have no centre.
        assertNull(MapPath.toPathBounds(new ArrayList<GeoPoint>()));
        assertNull(MapPath.centerOfBounds(null));
    }

    @Test
    public void samplesAreSpacedEvenlyAndWrapPastTheEnd() {
        // A straight path of length 10 along the latitude, a point every 1.
        ArrayList<GeoPoint> path = new ArrayList<>();
        // Eleven points at latitudes 0 through 10 make a path of length 10.
        for (int i = 0; i <= 10; i++) {
            path.add(new GeoPoint(i, 0.0));
        }

        ArrayList<GeoPoint> samples = TransportRoute.samplePoints(path, 4, 90);
        assertEquals(4, samples.size());
        // Shift 90 of 360 is 2.5 along the path, then every 2.5; the last one wraps to the start.
        assertEquals(2.5, samples.get(0).getLatitude(), 1e-9);
        assertEquals(5.0, samples.get(1).getLatitude(), 1e-9);
        assertEquals(7.5, samples.get(2).getLatitude(), 1e-9);
        // The fourth sample falls at 2.5 + 3 × 2.5 = 10, the end of the path, and comes back as
        // the start, 0.
        assertEquals(0.0, samples.get(3).getLatitude(), 1e-9);

        // A one-point path has no length and asking for zero samples gives none; both return an
        // empty list rather than null.
        assertTrue(TransportRoute.samplePoints(new ArrayList<>(path.subList(0, 1)), 4, 0).isEmpty());
        assertTrue(TransportRoute.samplePoints(path, 0, 0).isEmpty());
    }
}
