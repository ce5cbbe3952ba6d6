/*
 * Parses one route step from JSON: its coordinate path, distance, excerpt, walking flag and a
 * nested Transport with line names and type. Missing fields fall back to defaults (0, empty
 * strings, walking true), and a null object keeps the field initializers, leaving coords null.
 */
package md.fest.maps.route;

import java.util.ArrayList;

import md.fest.maps.util.JsonBundleUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public final class RouteStep {

    public ArrayList<GeoPoint> coords;
    public Integer distance     = 0;
    public String excerpt       = "";
    public Boolean walking      = true;
    public Transport transport  = new Transport();

    public RouteStep(JSONObject data) {
        if (data != null) {
            coords      = parseCoords(data.optJSONArray("coords"));
            distance    = data.optInt("distance", 0);
            excerpt     = data.optString("excerpt", "");
            // A step counts as walking unless the JSON explicitly says false.
            walking     = data.optBoolean("walking", true);
            transport   = new Transport(data.optJSONObject("transport"));
        }
    }

    private static ArrayList<GeoPoint> parseCoords(JSONArray data) {
        ArrayList<GeoPoint> coords = new ArrayList<>();

        try {
            if (data != null && data.length() > 0) {
                int count = data.length();

                for (int i = 0; i < count; i++) {
                    // Each coordinate is a JSON array in longitude, latitude order: [28.8, 47.0]
                    // becomes GeoPoint(47.0, 28.8), since osmdroid takes latitude first.
                    JSONArray coord = data.optJSONArray(i);

                    if (coord != null && coord.length() > 0) {
                        // A one-element array gets latitude 0 from the optDouble default.
                        Double y = coord.optDouble(0, 0);
                        Double x = coord.optDouble(1, 0);

                        coords.add(new GeoPoint(x, y));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return coords;
    }

    // Debug messages are built here but not output anywhere.
    public final
    void dumpDetails() {
        StringBuilder builder = new StringBuilder();
        builder.append("distance: " + distance);

        builder = new StringBuilder();
        builder.append("excerpt: " + excerpt);

        builder = new StringBuilder();
        builder.append("walking: " + String.valueOf(walking));

        Integer count = coords == null ? 0 : coords.size();

        builder = new StringBuilder();
        builder.append("coords: " + count + " node");

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                GeoPoint c  = coords.get(i);

                builder = new StringBuilder();
                builder.append("coord point | lon = " + c.getLongitude() + " | lat = " + c.getLatitude());
            }
        }
    }

    /**
     * Transport is an inner class, so it is created only through a RouteStep instance; both
     * constructors start from empty names, excerpt and type.
     */
    final
    class Transport {

        public ArrayList<String> names;
        public String excerpt;
        public String type;

        public Transport() {
            reset();
        }

        public Transport(JSONObject data) {
            reset();

            if (data != null) {
                this.names      = JsonBundleUtils.toStringList(data.optJSONArray("names"));
                this.excerpt    = data.optString("excerpt", "");
                // type falls back to the empty string just set by reset.
                this.type       = data.optString("type", type);

            }
        }

        private
        void reset() {
            names   = new ArrayList<>();
            excerpt = "";
            type    = "";
        }
    }
}
