/*
 * Checks how TransportRoute handles line names. parseRouteNames turns an answer into a Bundle of
 * string arrays keyed by vehicle type. saveRouteNames stores such a set and records the time of
 * the update. loadRouteNames reads the stored set back, or falls back to the built-in names when
 * the saved set is incomplete. The last test covers vehicle type names and station names as
 * LocaleManager's language changes.
 */
package md.fest.maps.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import md.fest.maps.model.data.TransportRoute;
import md.fest.maps.util.LocaleManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The line names behind the routes panel, and the names of a line's vehicles and stations. */
@RunWith(RobolectricTestRunner.class)
public class RouteNamesTest {

    @Test
    public void namesAreParsedSavedAndLoadedBack() throws Exception {
        // The trolleybus list mixes an object holding "22" with the plain string "30"; both become
        // names.
        Bundle names = TransportRoute.parseRouteNames(new JSONObject(
                "{\"trolleybus\":[{\"name\":\"22\"},\"30\"],\"maxi-taxi\":[\"101\"],\"bus\":[\"A\",\"3\"]}"));
        assertArrayEquals(new String[] {"22", "30"}, names.getStringArray("trolleybus"));
        assertTrue(TransportRoute.hasAllRouteNames(names));

        // No save has happened yet in this test, so the last update reads 0.
        assertEquals(0, TransportRoute.getRouteNamesLastUpdate());
        assertTrue(TransportRoute.saveRouteNames(names));
        // A successful save sets the last update above 0.
        assertTrue(TransportRoute.getRouteNamesLastUpdate() > 0);

        Bundle loaded = TransportRoute.loadRouteNames();
        assertArrayEquals(new String[] {"22", "30"}, loaded.getStringArray("trolleybus"));
        assertArrayEquals(new String[] {"101"}, loaded.getStringArray("maxi-taxi"));
        assertArrayEquals(new String[] {"A", "3"}, loaded.getStringArray("bus"));
    }

    @Test
    public void incompleteNamesFallBackToTheBuiltInOnes() throws Exception {
        // A missing vehicle type is kept as an empty list, which makes the set incomplete.
        Bundle names = TransportRoute.parseRouteNames(new JSONObject("{\"trolleybus\":[\"1\"],\"bus\":[\"2\"]}"));
        assertEquals(0, names.getStringArray("maxi-taxi").length);
        assertFalse(TransportRoute.hasAllRouteNames(names));
        // A null answer gives an empty Bundle, not null.
        assertTrue(TransportRoute.parseRouteNames(null).isEmpty());

        // The incomplete set is saved, yet loading returns the built-in names: the trolleybus list
        // starts with "2" and index 21 of the bus list is "A".
        TransportRoute.saveRouteNames(names);
        Bundle builtIn = TransportRoute.loadRouteNames();
        assertEquals("2", builtIn.getStringArray("trolleybus")[0]);
        assertEquals("A", builtIn.getStringArray("bus")[21]);
        // A second load returns the same Bundle instance as the first.
        assertSame(builtIn, TransportRoute.loadRouteNames());
    }

    @Test
    public void vehicleAndStationNamesFollowTheLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Maxi-taxi", TransportRoute.vehicleTypeName("maxi-taxi", context));
        // "tram" is not a known vehicle type, so there is no name.
        assertNull(TransportRoute.vehicleTypeName("tram", context));

        LocaleManager.setLanguage("en");
        // In English the "str." prefix is dropped and " station" is appended.
        assertEquals("\"Alba Iulia\" station", TransportRoute.formatStationName("str. \"Alba Iulia\""));
        LocaleManager.setLanguage("ro");
        // In Romanian the undotted "str" prefix and the trailing space are dropped too.
        assertEquals("stația \"Alba Iulia\"", TransportRoute.formatStationName("str \"Alba Iulia\" "));
        LocaleManager.setLanguage("ru");
        // In Russian a bare name gets quotes added; a null name gives an empty string.
        assertEquals("остановка \"Ismail\"", TransportRoute.formatStationName("Ismail"));
        assertEquals("", TransportRoute.formatStationName(null));
    }
}
