/*
 * Round-trips Bundles through JsonBundleUtils' JSON text and checks its helpers for reading API
 * answers. These cover nested lookups by "a > b" paths, string lists and [longitude, latitude]
 * point arrays. Each assertion calls one static method on an inline input, so its result can be
 * traced directly.
 */
package md.fest.maps.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonBundleUtilsTest {

    @Test
    public void bundleSurvivesTheTripThroughJson() {
        Bundle inner = new Bundle();
        inner.putBoolean("night", true);
        Bundle bundle = new Bundle();
        bundle.putStringArray("names", new String[] {"1", "2"});
        bundle.putDoubleArray("coords", new double[] {28.8, 47.0});
        bundle.putInt("count", 3);
        bundle.putBundle("inner", inner);

        // The Bundle goes out to JSON text and back; string arrays, double arrays and the nested
        // Bundle keep their values.
        Bundle back = JsonBundleUtils.toBundle(JsonBundleUtils.toJsonString(bundle));
        assertArrayEquals(new String[] {"1", "2"}, back.getStringArray("names"));
        assertArrayEquals(new double[] {28.8, 47.0}, back.getDoubleArray("coords"), 0);
        // Whole numbers come back as doubles.
        assertEquals(3.0, back.getDouble("count"), 0);
        assertTrue(back.getBundle("inner").getBoolean("night"));

        // A mixed array takes the type of its first element.
        assertArrayEquals(new String[] {"a", "2"},
                JsonBundleUtils.toBundle("{\"m\":[\"a\",2]}").getStringArray("m"));
        // An array of arrays keeps each inner array under its index.
        assertArrayEquals(new double[] {28.8, 47.0},
                JsonBundleUtils.toBundle("{\"p\":[[28.8,47.0]]}").getBundle("p").getDoubleArray("0"), 0);
        // Unparsable text and a null Bundle both give null.
        assertNull(JsonBundleUtils.toBundle("not json"));
        assertNull(JsonBundleUtils.toJsonString(null));
    }

    @Test
    public void answersAreReadAlongNestedPaths() throws Exception {
        JSONObject answer = JsonBundleUtils.parseJsonObject("{\"message\":{\"routes\":{\"bus\":[\"3\",null]}}}");
        // Keys in the path are separated by " > ".
        JSONObject routes = JsonBundleUtils.getNestedObject(answer, "message > routes");
        // A JSON null in the array shows up as "null" in the list.
        assertEquals("[3, null]", JsonBundleUtils.toStringList(routes.optJSONArray("bus")).toString());
        // A path through a key that isn't there gives null.
        assertNull(JsonBundleUtils.getNestedObject(answer, "message>none>routes"));
        // An empty string parses to null.
        assertNull(JsonBundleUtils.parseJsonObject(""));

        // Points are [longitude, latitude]; a missing value is not a number.
        assertEquals(47.0, JsonBundleUtils.toGeoPoints(new org.json.JSONArray("[[28.8,47.0]]")).get(0).getLatitude(), 0);
        // A pair with only a longitude gives a point whose latitude is NaN.
        assertTrue(Double.isNaN(JsonBundleUtils.toGeoPoints(new org.json.JSONArray("[[28.8]]")).get(0).getLatitude()));
    }
}
