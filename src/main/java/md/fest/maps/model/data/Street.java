/*
 * Parses a street from JSON into a name, a city and a list of coordinate segments, each segment a
 * list of osmdroid GeoPoints. Unlike Place and Poi, its resetFields is private and not an
 * override, so it runs only through the explicit calls in the constructors, which make segments an
 * empty list rather than null.
 */
package md.fest.maps.model.data;

import java.util.ArrayList;
import java.util.List;

import md.fest.maps.model.base.MapPath;

import org.json.JSONArray;
import org.json.JSONObject;

import org.osmdroid.util.GeoPoint;

/**
 * A street made up of one or more segments of coordinates.
 */

public final class Street extends MapPath {

    public String city;
    public ArrayList<ArrayList<GeoPoint>> segments;

    static {
        defaultName = "Unknown Street";
    } // static

    public Street() {
        super();
        resetFields();
    } // constructor

    public Street(JSONObject details) {
        super();
        resetFields();

        if (details != null) {
            description = details.optString("id", "");
            // The name is read from title only, falling back to the default name.
            name = details.optString("title", defaultName);
            city = details.optString("city", "");
            // Replaces the empty list from resetFields; parseSegments never returns null.
            segments = parseSegments(details.optJSONArray("coords"));
        } // if
    } // constructor

    public static List<Street> fromJsonArray(JSONArray items) {
        List<Street> streets = new ArrayList<>();

        if (items != null && items.length() > 0) {
            int length = items.length();

            for (int index = 0; index <= length; index++) {
                if (items.optJSONObject(index) != null)
                    streets.add(new Street(items.optJSONObject(index)));
            } // for
        } // if
        return streets;
    }

    /**
     * Expects coords as an array of segments, each an array of [longitude, latitude] pairs. For
     * [[[28.8, 47.0], [28.81, 47.01]]] it returns one segment holding GeoPoint(47.0, 28.8) and
     * GeoPoint(47.01, 28.81).
     */
    private static ArrayList<ArrayList<GeoPoint>> parseSegments(JSONArray coordsArray) {
        ArrayList<ArrayList<GeoPoint>> segs = new ArrayList<>();

        try {
            if (coordsArray != null && coordsArray.length() > 0) {
                int len = coordsArray.length();
                JSONArray point = null;

                for (int i = 0; i < len; i++) {
                    point = coordsArray.optJSONArray(i);

                    if (point != null && point.length() > 0) {
                        ArrayList<GeoPoint> seg = new ArrayList<>();
                        Double dblLat, dblLng;
                        JSONArray pair = null;
                        int pointLen = point.length();
                        int count = 0;
                        for (int segCursor = 0; segCursor < pointLen; segCursor++) {
                            pair = point.optJSONArray(segCursor);
                            if (pair != null && pair.length() > 0) {
                                // Pairs are given as longitude, latitude:
                                dblLng = pair.optDouble(0, 0);
                                // A pair holding only one value gets latitude 0 from the optDouble
                                // default.
                                dblLat = pair.optDouble(1, 0);
                                seg.add(new GeoPoint(dblLat, dblLng));
                                count++;
                            }
                        } // for each point in the segment for a "street"
                        // Segments with no usable pair are dropped, so every returned segment has
                        // at least one point.
                        if (count > 0)
                            segs.add(seg);
                    } // if segment has points
                } // for each segment found for a "street"
            } // if segmentsArray is valid
        }
        catch (Exception e) {
            // On any exception the segments parsed so far are still returned.
            e.printStackTrace();
        }
        return segs;
    } // parseSegments

    private void resetFields() {
        description = null;
        name = defaultName;
        city = "";
        segments = new ArrayList<>();
    }
}
