/*
 * Runs AddressSearchProvider against a MapApiServer started for each test, with the apiUrl
 * preference pointed at it. The lookUp helper hands a query and a collecting callback to the
 * provider and waits for the first delivery. The remaining tests check how
 * SearchSuggestion.toSearchItems cuts a list to a limit. They also check the list built with no
 * text, which depends on recentSearches and category.
 */
package md.fest.maps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import md.fest.maps.route.SearchSuggestion;
import md.fest.maps.util.PreferenceUtils;

import org.cryse.widget.persistentsearch.d_2;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.mapapi.MapApiServer;

/** The suggestions under the search bar, looked up on the map API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchProviderTest {
    private MapApiServer server;
    private final AddressSearchProvider provider = new AddressSearchProvider();

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the server take any free port; its url is stored as apiUrl for the provider
        // to use.
        server = MapApiServer.start(0);
        PreferenceUtils.putString("apiUrl", server.url());
    }

    @After
    public void stopServer() {
        // Stopping the server after each test frees its port before the next test starts one.
        server.stop();
    }

    /**
     * Waits up to 250 rounds of 20 ms, about 5 s, idling the main looper each round so a result
     * posted there reaches the callback. If nothing arrives in time, delivered.get(0) throws and
     * the test fails.
     */
    private List<d_2> lookUp(String query) throws InterruptedException {
        final List<List<d_2>> delivered = new ArrayList<>();
        provider.a(query, delivered::add);
        for (int i = 0; i < 250 && delivered.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered.get(0);
    }

    /**
     * Collects the a field of each item in order, so a whole list can be compared as one string.
     */
    private static List<String> titles(Collection<d_2> items) {
        List<String> titles = new ArrayList<>();
        for (d_2 item : items) {
            titles.add(item.a);
        }
        return titles;
    }

    @Test
    public void typedTextGivesStreetsThenPlaces() throws Exception {
        List<d_2> found = lookUp("stefan");
        // The first item is the street with id s1, and a place follows it.
        assertEquals("[bd. Ştefan cel Mare şi Sfînt, str. Ştefan cel Mare (Balti)]", titles(found).toString());
        assertEquals(202, found.get(0).type);
        assertEquals("s1", ((SearchSuggestion) found.get(0).f).id);

        found = lookUp("bota");
        assertEquals("[Botanica]", titles(found).toString());
        assertEquals(200, found.get(0).type);
        // The answer is kept for the same text, and echoed as a plain search.
        assertTrue(provider.a().a.containsKey("bota"));
        assertEquals("[Address search: bota]", titles(provider.a("bota")).toString());
    }

    @Test
    public void emptyTextSendsNothing() throws Exception {
        // An empty query still delivers, as an empty list, and leaves no entry under "".
        assertTrue(lookUp("").isEmpty());
        assertFalse(provider.a().a.containsKey(""));
    }

    @Test
    public void eachGroupIsCutToItsLimit() {
        List<SearchSuggestion> many = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            SearchSuggestion suggestion = new SearchSuggestion();
            suggestion.name = "street " + i;
            suggestion.type = "street";
            many.add(suggestion);
        }
        // Twelve streets cut to 10 keep the first ten in order, so the last one is "street 9"; a
        // limit of 0 keeps all twelve.
        List<d_2> items = SearchSuggestion.toSearchItems(many, 10);
        assertEquals(10, items.size());
        assertEquals("street 9", items.get(9).a);
        assertEquals(12, SearchSuggestion.toSearchItems(many, 0).size());
    }

    @Test
    public void noTextGivesRecentSearchesThenDefaultStreets() {
        // With no recent searches, the four default streets are listed.
        assertEquals("[bd. Dacia, bd. Decebal, bd. Cuza-Voda, bd. Moscova]", titles(provider.b()).toString());

        // "Circul" is added before "bd. Decebal", so the newer "bd. Decebal" comes first.
        provider.recentSearches.add(new d_2("Circul", "Circul", 201));
        provider.recentSearches.add(new d_2("bd. Decebal", "bd. Decebal", 202));
        // Newest first, and a default street already listed is not repeated.
        assertEquals("[bd. Decebal, Circul, bd. Dacia, bd. Cuza-Voda, bd. Moscova]", titles(provider.b()).toString());

        // The "direction_edit" category puts "Choose on map" and "My location" first and holds six
        // items, so "bd. Moscova" drops off.
        provider.category = "direction_edit";
        List<String> editing = titles(provider.b());
        assertEquals("[Choose on map, My location, bd. Decebal, Circul, bd. Dacia, bd. Cuza-Voda]", editing.toString());

        // With more recent searches than slots, the newest ones are kept.
        for (int i = 1; i <= 5; i++) {
            // With seven recent searches, only the four newest fit after the two fixed items: r5
            // down to r2.
            provider.recentSearches.add(new d_2("r" + i, "r" + i, 200));
        }
        assertEquals("[Choose on map, My location, r5, r4, r3, r2]", titles(provider.b()).toString());
    }
}
