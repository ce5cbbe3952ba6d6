/*
 * Supplies search items of type d_2 for the persistent search widget through the single-letter
 * methods of h. a(query) returns one entry labelled with the localized address-search text and the
 * query. a(query, listener) calls the SearchAddress API on an AsyncTask, builds items from the
 * streets and then the places in the response, and caches them in suggestionCache under the query.
 * b() builds a default list of at most six items from optional direction entries, recent searches
 * and a fixed set of boulevard names.
 */
package md.fest.maps.search;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import md.fest.map.R;
import md.fest.maps.api.ApiRequest;
import md.fest.maps.model.data.Place;
import md.fest.maps.model.data.Street;
import md.fest.maps.route.SearchSuggestion;
import md.fest.maps.settings.MapSettings;
import md.fest.maps.util.JsonBundleUtils;
import md.fest.maps.util.LocaleManager;

import org.cryse.widget.persistentsearch.d_2;
import org.cryse.widget.persistentsearch.f;
import org.cryse.widget.persistentsearch.g;
import org.cryse.widget.persistentsearch.h;
import org.json.JSONObject;

public final class AddressSearchProvider implements h {

    /**
     * b() compares this with "direction_edit"; with the default value, b() adds no map or location
     * entries.
     */
    public String category = "address_search";
    /**
     * b() takes entries from the end of this list and shows them in reverse order.
     */
    public List<d_2> recentSearches = new ArrayList<>();

    /**
     * Written by the request callback, keyed by the query text.
     */
    f suggestionCache = new f();

    /**
     * Matching is by field a only; null items and items with a null a are skipped, and an empty
     * list gives false.
     */
    private static boolean containsSuggestion(final List<d_2> items, final String name) {
        if (!items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                d_2 item = items.get(i);

                if (item != null &&
                        item.a != null &&
                            item.a.equals(name)) {

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final Collection<d_2> a(final String query) {
        final List<d_2> suggestions = new ArrayList<>();
        suggestions.add(new d_2(LocaleManager.getLocalizedString(R.string.address_search) + ": " + query, query, 100));

        return suggestions;
    }

    @Override
    public final f a() {
        return suggestionCache;
    }

    @Override
    public final void a(final String query, final g listener) {

        // The same limit is passed to both toSearchItems calls, once for streets and once for
        // places.
        final int limit = 10;
        new AsyncTask() {

            List<d_2> results;

            @Override
            protected final Object doInBackground(Object[] objects) {
                results = new ArrayList<>();

                // An empty query sends no request, so the listener gets an empty list.
                if (!"".equals(query)) {

                    final ApiRequest.ResultListener callback = new ApiRequest.ResultListener() {
                        @Override
                        public final void onResult(String response) {
                            final JSONObject obj =
                                    JsonBundleUtils.getNestedObject(
                                            JsonBundleUtils.parseJsonObject(response),
                                            "message");

                            final List<Street> streets =
                                    Street.fromJsonArray(
                                            JsonBundleUtils.getJsonArray(obj, "streets"));

                            List<SearchSuggestion> suggestions = new ArrayList<>();
                            for (Street street : streets) {
                                // Streets without a name are dropped before the limit is applied, so they
                                // never take up a slot.
                                if (street.hasName()) {
                                    suggestions.add(new SearchSuggestion(street));
                                }
                            }

                            // Street items are appended before place items, so streets come first
                            // in results.
                            List<d_2> items = SearchSuggestion.toSearchItems(suggestions, limit);
                            results.addAll(items);

                            suggestions = SearchSuggestion.fromPlaces(
                                    Place.fromJsonArray(
                                            JsonBundleUtils.getJsonArray(obj, "places")));

                            items = SearchSuggestion.toSearchItems(suggestions, limit);
                            results.addAll(items);

                            // update cache
                            suggestionCache.a.put(query, suggestionCache.new a_2(query, results));
                        }
                    };

                    final Bundle params = new Bundle();
                    params.putString("search", query);
                    params.putString("loadStreetCoords", "0");

                    final String url = ApiRequest.buildUrl("SearchAddress", params);

                    final ApiRequest request = new ApiRequest();
                    request.setUrl(url);
                    // The same params go into the URL and into the form data.
                    request.addFormData(params);
                    request.listener = callback;
                    request.execute();
                }

                return results;
            }

            @Override
            protected final void onPostExecute(Object o) {
                super.onPostExecute(o);

                // onPostExecute runs on the UI thread; with a null listener the results are
                // dropped, though the cache can still be filled.
                if (listener != null) {
                    listener.a((List) o);
                }
            }
        }.execute();
    }

    @Override
    public final Collection<d_2> b() {
        final List<d_2> suggestions = new ArrayList<>();

        if ("direction_edit".equals(category)) {

            final String myLocation = MapSettings.getMyLocationLabel();
            final String chooseOnMap = MapSettings.getChooseOnMapLabel();

            suggestions.add(new d_2(chooseOnMap, chooseOnMap, 101));
            suggestions.add(new d_2(myLocation, myLocation, 102));
        }

        // add recent
        final int maxNumOfRecentSearches = 6;

        if (suggestions.size() < maxNumOfRecentSearches &&
            recentSearches.size() > 0) {

            // Example: in direction_edit, two entries leave maxSize 4, and with seven recent
            // searches the sublist is indices 3 to 6, added as 6, 5, 4, 3 to reach six, so the
            // fixed names are skipped.
            final int maxSize = maxNumOfRecentSearches - suggestions.size();
            final List<d_2> tmpList =
                    (recentSearches == null || recentSearches.isEmpty() || maxSize <= 0
                            ? new ArrayList<d_2>()
                            : recentSearches.size() > maxSize
                                    ? recentSearches.subList(recentSearches.size() - maxSize, recentSearches.size())
                                    : recentSearches);

            for (int i = tmpList.size() - 1; i >= 0; i--) {
                suggestions.add(tmpList.get(i));
            }
        }

        // add suggestions
        if (suggestions.size() < maxNumOfRecentSearches) { // 6

            final List<d_2> tmpList = new ArrayList<>();
            tmpList.add(new d_2("bd. Dacia",    "bd. Dacia", 202, (byte) 0));
            tmpList.add(new d_2("bd. Decebal",  "bd. Decebal", 202, (byte) 0));
            tmpList.add(new d_2("bd. Cuza-Voda","bd. Cuza-Voda", 202, (byte) 0));
            tmpList.add(new d_2("bd. Moscova",  "bd. Moscova", 202, (byte) 0));

            // Example: with another category and two recent searches, four slots remain, and all
            // four boulevard names fill them unless a recent entry already has the same label.
            int maxSize = maxNumOfRecentSearches - suggestions.size();

            for (int i = 0, len = tmpList.size(); i < len; i++) {
                d_2 item = tmpList.get(i);

                // Skips names already present by label and stops adding once the remaining slots
                // reach zero.
                if (maxSize > 0 && !containsSuggestion(suggestions, item.a)) {

                    suggestions.add(item);
                    maxSize--;
                }
            }
        }

        return suggestions;
    }
}
