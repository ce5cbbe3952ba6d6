/*
 * A MapMarker parsed from a JSON object with id, lat, lon, name or title, and description keys;
 * fromJsonArray builds a list from an array, skipping entries that are not objects.
 */
package md.fest.maps.model.data;

import java.util.ArrayList;
import java.util.List;

import md.fest.maps.model.base.MapMarker;

import org.json.JSONArray;
import org.json.JSONObject;

import org.osmdroid.util.GeoPoint;

public final class Place extends MapMarker {

    static {
        // defaultName is the one static field declared in MapObject, so this assignment changes it
        // for every MapObject subclass once Place is loaded.
        defaultName = "Unknown Place";
    }

    public Place() {
        super();
        resetFields();
    } // constructor

    public Place(JSONObject details) {
        super();
        resetFields();

        if (details != null) {
            description = details.optString("id", "");
            // Coordinates are read as strings; a value that does not parse as a number throws
            // NumberFormatException.
            latitude = Double.parseDouble(details.optString("lat", "0"));
            longitude = Double.parseDouble(details.optString("lon", "0"));
            // Falls back to title and then to the default name when name is absent.
            name = details.optString("name", details.optString("title", defaultName));
            this.details = details.optString("description", "");
        } // if
    } // constructor

    public static List<Place> fromJsonArray(JSONArray items) {
        List<Place> places = new ArrayList<>();
        if (items != null && items.length() > 0) {
            int length = items.length();
            JSONObject item = null;
            for (int index = 0; index <= length; index++) {
                item = items.optJSONObject(index);
                if (item != null) {
                    places.add(new Place(item));
                } // if
            } // for
        } // if
        return places;
    }

    @Override
    public final void resetFields() {
        description = null;
        latitude = 0.0;
        longitude = 0.0;
        name = defaultName;
        details = "";
    }

    @Override
    public final GeoPoint toGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

} // class Place
