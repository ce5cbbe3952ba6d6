/*
 * A MapMarker for a point of interest that adds city, address and distance, parsed from a JSON
 * object or, through fromJsonArray, from each object entry of an array.
 */
package md.fest.maps.model.data;

import java.util.ArrayList;
import java.util.List;

import md.fest.maps.model.base.MapMarker;

import org.json.JSONArray;
import org.json.JSONObject;

import org.osmdroid.util.GeoPoint;

public final class Poi extends MapMarker {

    public String city;
    public String address;
    public Float distance;

    static {
        // Replaces the shared MapObject default name, which MapObject's constructor and hasName
        // both read.
        defaultName = "Unknown POI";
    }

    public Poi() {
        // MapMarker's constructor already ran this override through super, so this second call
        // repeats the same reset.
        super();
        resetFields();
    } // constructor

    public Poi(JSONObject details) {
        super();
        resetFields();

        if (details != null) {
            description = details.optString("id", "");
            city = details.optString("city", "");
            name = details.optString("name", details.optString("title", defaultName));

            address = details.optString("address", "");
            this.details = details.optString("description", "");

            // No optFloat, is Java that bad?
            distance = (float) details.optInt("distance", - 1);
            latitude = Double.parseDouble(details.optString("lat", "0"));
            longitude = Double.parseDouble(details.optString("lon", "0"));
        } // if
    } // constructor

    public static List<Poi> fromJsonArray(JSONArray items) {
        List<Poi> pois = new ArrayList<>();
        if (items != null && items.length() > 0) {
            int length = items.length();
            JSONObject item = null;
            for (int index = 0; index <= length; index++) {
                item = items.optJSONObject(index);
                if (item != null) {
                    pois.add(new Poi(item));
                } // if
            } // for
        } // if
        return pois;
    }

    @Override
    public final void resetFields() {
        description = null;
        city = "";
        name = defaultName;
        address = "";
        details = "";
        // -1 marks an unknown distance, the same value the constructor falls back to when the
        // distance key is missing or not numeric.
        distance = - 1f;
        latitude = 0.0;
        longitude = 0.0;
    }

    @Override
    public final GeoPoint toGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

    /**
     * The copy keeps description, name, details and coordinates with type "poi"; city, address and
     * distance are not carried over.
     */
    public final MapMarker toMapMarker() {
        return new MapMarker(this);
    }

} // class Poi
