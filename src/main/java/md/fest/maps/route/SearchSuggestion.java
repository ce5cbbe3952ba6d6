/*
 * Wraps a Poi, Place or Street search result into one record with a type tag, then converts lists
 * of them into d_2 search items that carry the record in their f field. fromPlaces filters raw
 * places, and toSearchItems builds the display text and applies an optional limit.
 */
package md.fest.maps.route;

import java.util.ArrayList;
import java.util.List;

import md.fest.maps.model.data.Place;
import md.fest.maps.model.data.Poi;
import md.fest.maps.model.data.Street;

import org.cryse.widget.persistentsearch.d_2;

public final class SearchSuggestion {

    public String id;
    public String name;
    public String address;
    public String city;

    public String type;

    /**
     * The default constructor leaves type null, so getTypeCode would throw on such an instance.
     */
    public SearchSuggestion() {
        reset();
    }

    public SearchSuggestion(Poi poi) {
        reset();

        this.id         = poi.description;
        this.name       = poi.name;
        this.address    = poi.details;
        this.type       = "poi";
    }

    public SearchSuggestion(Place place) {
        reset();

        this.id         = place.description;
        this.name       = place.name;
        this.address    = place.details;
        this.type       = "place";
    }

    public SearchSuggestion(Street street) {
        reset();

        this.id         = street.description;
        this.name       = street.name;
        this.address    = "";
        this.city       = street.city;
        this.type       = "street";
    }

    private
    void reset() {
        // city is not cleared here and stays null except for streets.
        this.id         = null;
        this.name       = "";
        this.address    = "";
        this.type       = null;
    }

    public
    int getTypeCode() {
        // Unknown tags fall back to code 100.
        switch (this.type) {
            case "place":
                return 200;
            case "poi":
                return 201;
            case "street":
                return 202;
        }

        return 100;
    }

    public static
    List<SearchSuggestion> fromPlaces(List<Place> data) {
        List<SearchSuggestion> result = new ArrayList<>();

        if (data != null) {
            for (Place place : data) {
                // Null places and places without a name are dropped.
                if (place != null && place.hasName()) {
                    result.add(new SearchSuggestion(place));
                }
            }
        }

        return result;
    }

    public static
    List<d_2> toSearchItems(List<SearchSuggestion> data, int limit) {
        List<d_2> result = new ArrayList<>();

        if (data != null) {
            for (SearchSuggestion item : data) {
                String description = item.name;

                // The city is appended unless it is empty or Chisinau, so Main St in Balti shows
                // as "Main St (Balti)".
                if (item.city != null && !item.city.isEmpty() && !item.city.equals("Chisinau")) {
                    description += " (" + item.city + ")";
                }

                d_2 searchItem = new d_2(description, item.name,
                    item.getTypeCode());

                searchItem.f = item;

                result.add(searchItem);
            }
        }

        // A limit of zero or less means no limit; with limit 5 and eight items, the result is a
        // subList view of the first five.
        if (limit > 0 && result.size() > limit) {
            result = result.subList(0, limit);
        }

        return result;
    }
}
