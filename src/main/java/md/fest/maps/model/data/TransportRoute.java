package md.fest.maps.model.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;

import md.fest.map.R;
import md.fest.maps.model.base.MapPath;
import md.fest.maps.util.DeviceUtils;
import md.fest.maps.util.JsonBundleUtils;
import md.fest.maps.util.LocaleManager;
import md.fest.maps.util.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import org.osmdroid.util.GeoPoint;

public final class TransportRoute extends MapPath {

    /**
     * Built lazily on the first fallback in loadRouteNames, then reused.
     */
    private static Bundle cachedDefaults;
    public ArrayList<GeoPoint> forwardPoints;
    public ArrayList<GeoPoint> backwardPoints;
    public ArrayList<Poi> forwardStations; // station ~ stop/place where a line route stops
    public ArrayList<Poi> backwardStations;
    public ArrayList<GeoPoint> endpoints;

    public TransportRoute() {
        super();
        initLists();
    } // constructor

    /**
     * path must contain a "coords" object; "stations" is optional.
     */
    public TransportRoute(JSONObject path) {
        super();
        initLists();

        if (path != null) {
            JSONObject coordinates = path.optJSONObject("coords");
            JSONObject routeStations = path.optJSONObject("stations");
            endpoints = JsonBundleUtils.toGeoPoints(coordinates.optJSONArray("endpoints"));
            forwardPoints = JsonBundleUtils.toGeoPoints(coordinates.optJSONArray("forward"));
            backwardPoints = JsonBundleUtils.toGeoPoints(coordinates.optJSONArray("backward"));
            JSONArray forward = routeStations != null ? routeStations.optJSONArray("forward") : null;
            JSONArray backward = routeStations != null ? routeStations.optJSONArray("backward") : null;
            if (forward != null) {
                JSONObject station = null;
                int length = forward.length();
                // Entries that are not JSON objects are skipped.
                for (int index = 0; index < length; index++) {
                    station = forward.optJSONObject(index);
                    if (station != null)
                        forwardStations.add(new Poi(station));
                } // for
            } // if
            if (backward != null) {
                JSONObject station = null;
                int length = backward.length();
                for (int index = 0; index < length; index++) {
                    station = backward.optJSONObject(index);
                    if (station != null)
                        backwardStations.add(new Poi(station));
                } // for
            } // if
        } // if
    } // constructor

    public static Bundle parseRouteNames(JSONObject routes) {
        // Never null; a null routes object gives an empty Bundle.
        Bundle namesBundle = new Bundle();
        String[] vehicleTypes = vehicleTypes();
        String vehicle;
        if (routes != null) {
            // A missing vehicle key is stored as an empty array.
            for (int i = 0; i < vehicleTypes.length; i++) {
                vehicle = vehicleTypes[i];
                namesBundle.putStringArray(vehicle, toNameArray(routes.optJSONArray(vehicle)));
            } // for
        } // if vehicleRoutes
        return namesBundle;
    } // parseRouteNames

    private static String[] toNameArray(JSONArray routes) {
        // A null array gives an empty array; otherwise the result has one slot per entry.
        String[] routeNames = routes == null ? new String[0] : null;
        if (routeNames == null) {
            int numRoutes = routes.length();
            routeNames = new String[numRoutes];

            String name = null;
            JSONObject item = null;
            for (int i = 0; i < numRoutes; i++) {
                item = routes.optJSONObject(i);
                // Items are either objects with a name or plain strings:
                name = item != null ? item.optString("name") : routes.optString(i);
                if (name != null)
                    routeNames[i] = name;
            } // for
        } // if
        return routeNames;
    } // toNameArray

    public static Boolean hasEndpoints(TransportRoute path) {
        // False for null, for a null endpoint list and for an empty one.
        return path != null && path.endpoints != null && path.endpoints.size() > 0;
    } // hasEndpoints

    /**
     * Strip the "str" prefix and surrounding quotes from a station name
     * and label it as a station in the current language.
     *
     * @param stationName Raw station name as returned by the forward or backward
     *                    array that represents the stations for a line route.
     * @return The formatted station name, or an empty string if none was given.
     */
    public static String formatStationName(String stationName) {
        String station = "";
        if (!(stationName == null || stationName.length() == 0)) {
            // "str. " and "str " are removed wherever they occur, not only at the start.
            station = stationName.replace("str. ", "").replace("str ", "").trim();
            // Removes one leading and one trailing double quote.
            station = station.replaceAll("^\"|\"$", "");
            String lang = LocaleManager.getLanguageCode();
            String stationType = LocaleManager.getLocalizedString(R.string.station);
            // Example with label L: the input str. "Alba" becomes "Alba" L in English and L "Alba"
            // in other languages.
            station = "en".equals(lang) ? "\"" + station + "\" " + stationType :
                    stationType + " \"" + station + "\"";
        } // if
        return station;
    } // formatStationName

    /**
     * @param code One of "trolleybus", "maxi-taxi", or "bus".
     * @return The localized vehicle type name, or null for an unknown code.
     */
    public static String vehicleTypeName(String code, Context context) {
        int labelId = 0;
        // code must not be null; switching on a null String throws.
        switch (code) {
            case "trolleybus":
                labelId = R.string.trolleybus;
                break;
            case "maxi-taxi":
                labelId = R.string.maxi_taxi;
                break;
            case "bus":
                labelId = R.string.bus;
                break;
            default:
                break;
        } // switch
        return labelId > 0 ? context.getString(labelId) : null;
    } // vehicleTypeName

    /**
     * Sample approximately equidistant points along the given path.
     *
     * @param path          The points to sample from.
     * @param numPoints     The maximum number of sample points that should be returned.
     * @param distanceShift Placement shift of the first sampled point, taken modulo 360
     *                      as a fraction of 360 of the total path length.
     * @return The sampled points; empty if the path has fewer than two points.
     */
    public static ArrayList<GeoPoint> samplePoints(ArrayList<GeoPoint> path,
                                              int numPoints,
                                              double distanceShift) {
        // Returns an empty list for a null path, numPoints of 0 or less, or fewer than two points.
        ArrayList<GeoPoint> samples = new ArrayList<> ();
        if (path != null && numPoints > 0) {
            int numSrcPoints = path.size();
            if (numSrcPoints > 1) {
                // Lengths are straight-line distances in raw coordinate units, not meters.
                double totalDistance = pathLength(path);
                distanceShift %= 360;
                // The shift is turned into a distance along the path. Example: length 10 and shift
                // 90 give 2.5.
                distanceShift = distanceShift * totalDistance / 360;

                // Example: length 10 with 4 points gives a separation of 2.5. With a shift of 2.5,
                // samples are due at 2.5, 5, 7.5 and 10.
                double separation = totalDistance / numPoints;
                double distance = 0;
                double newLatitude, newLongitude;
                int arrowsMade = 0;
                // The path is walked twice, so that samples can wrap around past its end:
                for (int pass = 1; pass <= 2; pass++) {
                    GeoPoint src = null, last = null;
                    for (int i = 0; i < numSrcPoints; i++) {
                        src = path.get(i);
                        // last is reset on each pass, so the hop from the end back to the start is
                        // never counted.
                        if (last != null && src != null && (i != 0 || pass != 2)) {
                            double dLat = src.getLatitude() - last.getLatitude();
                            double dLon = src.getLongitude() - last.getLongitude();
                            double hop = Math.sqrt(Math.pow(dLat, 2) + Math.pow(dLon, 2));
                            distance += hop;
                            // At most one sample is taken per hop. The strict comparison puts a
                            // sample due exactly at the end at the start of the second pass.
                            if (distance > arrowsMade * separation + distanceShift) {
                                // Fraction of this hop at which the next sample falls:
                                double fraction = (hop - (distance - arrowsMade * separation - distanceShift)) / hop;
                                newLatitude = dLat * fraction + last.getLatitude();
                                newLongitude = dLon * fraction + last.getLongitude();
                                samples.add(new GeoPoint(newLatitude, newLongitude));
                                arrowsMade++;
                                if (samples.size() >= numPoints)
                                    return samples;
                            }
                        } // if
                        // A null point resets last, so neither hop touching it is counted.
                        last = src;
                    } // for each point in the path
                } // for
            } // if path has more than one point
        } // if
        return samples;
    } // samplePoints

    private static double pathLength(ArrayList<GeoPoint> path) {
        double distance = 0;

        double dx, dy;
        GeoPoint src, last;
        // Sums the same straight-line hops as samplePoints; a null point breaks the chain in the
        // same way.
        int numSrcPoints = path != null ? path.size() : 0;

        if (numSrcPoints > 0) {
            src = null;
            last = null;
            for (int i = 0; i < numSrcPoints; i++) {
                src = path.get(i);
                if (last != null && src != null) {
                    dx = src.getLatitude() - last.getLatitude();
                    dy = src.getLongitude() - last.getLongitude();
                    distance += Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
                } // if
                last = src;
            } // for
        } // if
        return distance;
    }

    public static long getRouteNamesLastUpdate() {
        SharedPreferences prefs = PreferenceUtils.getPreferences();
        // 0 when preferences are unavailable or names were never saved.
        long previousTime = prefs != null ? prefs.getLong("routeNamesLastUpdate", 0) : 0;
        return previousTime;
    }

    public static boolean saveRouteNames(Bundle routeNames) {
        String routeNamesJson = JsonBundleUtils.toJsonString(routeNames);
        boolean didSave = false;
        // Returns true once the JSON is stored, even when the timestamp cannot be written because
        // no editor is available.
        if (routeNamesJson != null && !routeNamesJson.isEmpty()) {
            PreferenceUtils.putString("routeNames", routeNamesJson);
            long now = DeviceUtils.now();
            SharedPreferences.Editor editor = PreferenceUtils.getEditor();
            if (editor != null) {
                editor.putLong("routeNamesLastUpdate", now);
                editor.apply();
            }
            didSave = true;
        }
        return didSave;
    }

    private void initLists() {
        endpoints = new ArrayList<>();
        forwardPoints = new ArrayList<>();
        backwardPoints = new ArrayList<>();
        forwardStations = new ArrayList<>();
        backwardStations = new ArrayList<>();
    }

    public static Bundle loadRouteNames() {
        // Stored names are used only when all three vehicle types have at least one name.
        Bundle routeNames =
                JsonBundleUtils.toBundle(PreferenceUtils.getString("routeNames", null));
        if (!hasAllRouteNames(routeNames)) {
            // Fall back to the built-in route names:
            if (cachedDefaults == null) {
                String[] trolleybusRoutes = {
                        "2", "3", "4", "5", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16",
                        "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29"};
                String[] maxiTaxiRoutes = {
                        "101", "103", "106", "107", "108", "112", "113", "114", "116",
                        "117", "118", "119", "120", "121", "122", "123", "124", "125", "126", "127",
                        "129", "130", "131", "132", "134", "135", "136", "137", "140", "145", "148",
                        "151", "152", "154", "157", "159", "162", "163", "165", "166", "169", "171",
                        "172", "173", "174", "175", "178", "180", "184", "185", "186", "188", "189",
                        "190", "191", "192", "193"};
                String[] busRoutes = {
                        "2", "3", "5", "9", "10", "11", "17", "18", "19", "23", "24", "28",
                        "31", "32", "33", "34", "38", "39", "44", "47", "49", "A"};
                cachedDefaults = new Bundle();
                cachedDefaults.putStringArray("trolleybus", trolleybusRoutes);
                cachedDefaults.putStringArray("maxi-taxi", maxiTaxiRoutes);
                cachedDefaults.putStringArray("bus", busRoutes);
            } // if
            // Every fallback returns the same cached Bundle instance.
            routeNames = cachedDefaults;
        } // if
        return routeNames;
    } // loadRouteNames

    /**
     * @param routeNames The route names, keyed by vehicle type.
     * @return Whether the given bundle contains non-empty route names for
     * all three vehicle types.
     */
    public static boolean hasAllRouteNames(Bundle routeNames) {
        boolean hasAll = false;
        if (routeNames != null) {
            String[] vehicles = vehicleTypes();
            for (int i = 0; i < vehicles.length; i++) {
                String[] vehicleRoutes = routeNames.getStringArray(vehicles[i]);
                // The first missing or empty type ends the check with false.
                if (vehicleRoutes == null || vehicleRoutes.length <= 0) {
                    return hasAll;
                }
            } // for
            hasAll = true;
        } // if
        return hasAll;
    }

    /**
     * @return The vehicle type codes used as keys for route names.
     */
    private static String[] vehicleTypes() {
        // These keys must match those used by loadRouteNames and the codes in vehicleTypeName.
        return new String[] {
                "trolleybus",
                "maxi-taxi",
                "bus"
        };
    }

} // class TransportRoute
