/*
 * Parses a route JSON object into a distance, a list of RouteStep objects and an
 * origin/destination map, then builds a short text summary of the non-walking steps. The
 * constructor is the only parser; given null, it leaves steps and endpoints null, which
 * hasEndpoints, logDetails and getSummary each tolerate.
 */
package md.fest.maps.route;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import md.fest.map.R;
import md.fest.maps.util.JsonBundleUtils;
import md.fest.maps.util.LocaleManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public final class Route {

    public ArrayList<RouteStep> steps;
    public Integer distance         = 0;
    public HashMap<String, GeoPoint> endpoints;

    public Route(JSONObject data) {
        if (data != null) {
            distance    = data.optInt("distance", 0);
            // parseSteps always returns a list, empty when the steps array is missing.
            steps       = parseSteps(data.optJSONArray("steps"));

            JSONObject endpointsData    = data.optJSONObject("endpoints");
            HashMap<String, GeoPoint> endpoints = new HashMap<>();

            // Both keys are stored whenever an endpoints object exists, even if a point is null,
            // so hasEndpoints then reports true.
            if (endpointsData != null) {
                GeoPoint origin = JsonBundleUtils.getGeoPoint(endpointsData, "origin");
                GeoPoint destination = JsonBundleUtils.getGeoPoint(endpointsData, "destination");

                endpoints.put("origin", origin);
                endpoints.put("destination", destination);
            }

            this.endpoints = endpoints;
        }
    }

    /**
     * Array elements that are not JSON objects are skipped rather than turned into empty steps.
     */
    private static ArrayList<RouteStep> parseSteps(JSONArray data) {
        ArrayList<RouteStep> result = new ArrayList<>();

        if (data != null) {
            int length = data.length();

            for (int i = 0; i < length; i++) {
                JSONObject dataRoute = data.optJSONObject(i);

                if (dataRoute != null) {
                    result.add(new RouteStep(dataRoute));
                }
            }
        }

        return result;
    }

    /**
     * True only when the route's endpoints map has at least one entry; it checks the route and the
     * map for null first.
     */
    public static Boolean hasEndpoints(Route route) {
        return route != null && route.endpoints != null && route.endpoints.size() > 0;
    }

    // Debug messages are built here but not output anywhere.
    public final
    void logDetails() {
        Integer stepsCount  = steps == null ? 0 : steps.size();

        StringBuilder builder = new StringBuilder();
        builder.append("distance: " + distance);

        builder = new StringBuilder();
        builder.append("endpoints: ");

        if (endpoints == null) {
            builder.append("endpoints are null");

        } else {
            ArrayList<String> arr   = new ArrayList<>();
            GeoPoint origin      = endpoints.get("origin");
            GeoPoint destination = endpoints.get("destination");

            if (origin != null) {
                arr.add("origin: " + origin.getLongitude() + " x " + origin.getLatitude());
            }

            if (destination != null) {
                arr.add("destination: " + destination.getLongitude() + " x " + destination.getLatitude());
            }

            builder.append(arr.isEmpty() ? "endpoints are not defined" : TextUtils.join(" | ", arr));
        }

        for (int i = 0; i < stepsCount; i++) {
            steps.get(i).dumpDetails();
        }
    }

    public final
    String getSummary() {
        String summary  = "";

        if (this.steps == null) {
            return summary;
        }

        int     count   = this.steps.size();
        boolean walk    = false;

        for (int i = 0; i < count; i++) {
            RouteStep step = this.steps.get(i);

            // Steps with an empty excerpt are ignored entirely, and walking steps only set a flag,
            // so transit excerpts are joined with arrows: walk A, bus 22, walk B, bus 3 gives "22
            // → 3".
            if (step != null && !"".equals(step.excerpt)) {
                if (step.walking) {
                    walk    = true;

                } else {
                    summary += ("".equals(summary) ? "" : " \u2192 ") + step.excerpt;
                }
            }
        }

        // The localized walk label is used only when no transit step contributed text but some
        // walking step had an excerpt.
        if ("".equals(summary) && walk) {
            summary = LocaleManager.getLocalizedString(R.string.walk);
        }

        return summary;
    }
}
