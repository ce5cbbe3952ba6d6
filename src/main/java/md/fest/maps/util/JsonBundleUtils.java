/*
 * Converts between JSON and Android Bundles in both directions and offers null-tolerant readers
 * for org.json data. toBundle(String) parses text and walks the object with toBundle(JSONObject),
 * which hands arrays to putJsonArray; toJsonString goes the other way through toJsonObject, which
 * turns each non-Bundle value into JSON with toJsonValue. The remaining helpers pull geo points,
 * arrays, nested objects and string lists out of JSON, reading coordinate pairs longitude first.
 * Failures are caught and become null or partial results instead of exceptions.
 */
package md.fest.maps.util;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public final class JsonBundleUtils {
    /**
     * Stands in for null when building JSON, so a null Bundle value still produces an entry rather
     * than being handed to put as null; it equals null and itself and prints as null.
     */
    private final static Object NULL_MARKER = new Object() {
        @Override
        public boolean equals(final Object o) {
            return o == this || o == null;
        }
        @Override
        public String toString() {
            return "null";
        }
    };
    /**
     * Maps a Java value to something JSONObject and JSONArray accept, checking in order: null,
     * values already in JSON form, collections and arrays (converted element by element, so an
     * int[] {1, 2} becomes [1,2]), maps, boxed primitives and strings, then other java.* types by
     * their toString. Any other type, or any exception on the way, yields null.
     */
    private static Object toJsonValue(final Object value) {
        if (value == null) {
            return NULL_MARKER;
        }
        if ((value instanceof JSONArray) || (value instanceof JSONObject) || value.equals(NULL_MARKER)) {
            return value;
        }
        try {
            if (value instanceof Collection<?>) {
                final Collection<?> valueAsCollection = (Collection<?>) value;
                final JSONArray result = new JSONArray();
                final Iterator<?> iterator = valueAsCollection.iterator();
                while (iterator.hasNext()) {
                    final Object next = iterator.next();
                    result.put(toJsonValue(next));
                }
                return result;
            }

            if (value.getClass().isArray()) {
                final JSONArray result = new JSONArray();
                final int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    final Object next = Array.get(value, i);
                    result.put(toJsonValue(next));
                }
                return result;
            }

            if (value instanceof Map<?, ?>) {
                return new JSONObject((Map<?, ?>) value);
            }

            if (value instanceof Boolean || value instanceof Byte || value instanceof Character || value instanceof Double
                    || value instanceof Float || value instanceof Integer || value instanceof Long || value instanceof Short
                    || value instanceof String) {
                return value;
            }

            if (value.getClass().getPackage().getName().startsWith("java.")) {
                return value.toString();
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Create a Bundle from a JSONObject
     * 
     * @param obj
     *            a JSONObject
     * @return a bundle
     */
    private static Bundle toBundle(final JSONObject obj) {
        // A null object gives null; an empty one gives an empty Bundle.
        if (obj == null)
            return null;
        Bundle ret = new Bundle();
        @SuppressWarnings("unchecked")
		Iterator<String> ki = obj.keys();
        if (ki.hasNext()) {
            try {
                for (; ki.hasNext();) {
                	final String k = ki.next();
                    Object v = obj.opt(k);
                    if ((null == k) || (null == v))
                        continue;
                    // Integers are stored with putDouble, so 5 reads back as 5.0; values matching
                    // no branch, such as a Long or JSONObject.NULL, are stored as their
                    // String.valueOf text.
                    if (v instanceof Boolean)
                        ret.putBoolean(k, ((Boolean) v));
                    else if (v instanceof Double)
                        ret.putDouble(k, ((Double) v));
                    else if (v instanceof Integer)
                        ret.putDouble(k, ((Integer) v));
                    else if (v instanceof String)
                        ret.putString(k, ((String) v));
                    else if (v instanceof JSONObject)
                    	ret.putBundle(k, toBundle(((JSONObject) v)));
                    else if (v instanceof JSONArray)
                        putJsonArray(ret, k, (JSONArray)v);
                    else
                        ret.putString(k, String.valueOf(v));
                }
            } catch (final Exception ex) {
                // An exception ends the loop, but keys already put stay in the returned Bundle.
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Null or unparsable text gives null.
     */
    public static Bundle toBundle(String json) {
        final JSONObject obj;
        Bundle ret = null;
        try {
            obj = json != null ? new JSONObject(json) : null;
            ret = toBundle(obj);
        } catch (final Exception ignored) {
        }
        return ret;
    }

    /**
     * Nested Bundles become nested objects; every other value goes through toJsonValue. Any
     * exception, for example from a NaN double that put rejects, gives null for the whole object.
     */
    private static JSONObject toJsonObject(final Bundle bundle) {
        if (null == bundle)
            return null;
        try {
            final JSONObject result = new JSONObject();
            final Set<String> keys = bundle.keySet();
            for (String key : keys) {
                final Object value = bundle.get(key);
                if (value instanceof Bundle) {
                    result.put(key, toJsonObject((Bundle) value));
                } else {
                    result.put(key, toJsonValue(value));
                }
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Null when the bundle is null or cannot be converted.
     */
    public static String toJsonString(Bundle bundle) {
        try {
            JSONObject obj = toJsonObject(bundle);
            return obj != null ? obj.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a child object such as {"lat": 47.0, "lon": 28.8} under key into GeoPoint(47.0, 28.8);
     * a missing child, or a lat or lon that cannot be read as a number, gives null.
     */
    public static GeoPoint getGeoPoint(final JSONObject object, final String key) {
    	GeoPoint point = null;
        if (object != null) {
            final JSONObject geoObject = object.optJSONObject(key);
            if (geoObject != null) {
                try {
                    final double lon = geoObject.getDouble("lon");
                    final double lat = geoObject.getDouble("lat");
                    point = new GeoPoint(lat, lon);
                } catch (Exception ignored) {
                }
            }
        }
        return point;
    }

    public static JSONArray getJsonArray(final JSONObject object, final String key) {
    	JSONArray output = null;
        if (object != null) {
            output = object.optJSONArray(key);
        }
        return output;
    }

    /**
     * Null, empty or unparsable text all give null.
     */
    public static JSONObject parseJsonObject(final String jsonString) {
    	final JSONObject jsonObject;
        if (jsonString != null && !"".equals(jsonString)) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(jsonString);
            } catch (final Exception ignored) {
            }
            jsonObject = obj;
        } else {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * The first element when it is an object; an empty array or a first element of another type
     * gives null.
     */
    public static JSONObject firstJsonObject(final JSONArray array) {
    	JSONObject out = null;
        if (array != null) {
            if (array != null) {
                out = array.optJSONObject(0);
            }
        }
        return out;
    }

    /**
     * Follows keys separated by >, with all whitespace removed first, so "a > b" returns
     * object.a.b. An empty path, or any step that is missing or not an object, gives null;
     * fromPath must not be null.
     */
    public static JSONObject getNestedObject(final JSONObject object, final String fromPath) {
        if (object != null && !"".equals(fromPath)) {
            final String[] names = fromPath.replaceAll("\\s", "").split(">");
            JSONObject out = object;
            JSONObject search = null ;
            for (String name : names) {
                if (out != null) {
                    search = out.optJSONObject(name);
                    out = search;
                } else {
                	search = null;
                	break;
                }
            }
            return search;
        }
        return null;
    }

    public static ArrayList<String> toStringList(final JSONArray array) {
        final ArrayList<String> result = new ArrayList<String>();
        if (null != array) {
            for(int i = 0, length = array.length(); i < length; i++) {
                // Elements for which optString falls back to null are skipped; numbers are kept as
                // their text.
                final String string = array.optString(i, null);
                if (string != null) {
                    result.add(string);
                }
            }
        }
        return result;
    }

    /**
     * Each element is a [lon, lat] pair, so [[28.8, 47.0]] gives one GeoPoint with latitude 47.0;
     * elements that are not arrays are skipped, and a missing coordinate reads as NaN.
     */
    public static ArrayList<GeoPoint> toGeoPoints(final JSONArray array) {
        final ArrayList<GeoPoint> result = new ArrayList<GeoPoint>();
        if (null != array) {
            for(int i = 0, length = array.length(); i < length; i++) {
                final JSONArray pair = array.optJSONArray(i);
                if (pair != null) {
                    final Double lon = pair.optDouble(0);
                    final Double lat = pair.optDouble(1);
                    result.add(new GeoPoint(lat, lon));
                }
            }
        }
        return result;
    }

    /**
     * Picks one Bundle form for the whole array: a double[] when all elements are numbers, a
     * Bundle of Bundles keyed by index when the first is an object, nested Bundles when the first
     * is an array, otherwise a String[]. Null or empty arrays become an empty String[].
     */
    private static void putJsonArray(final Bundle out, final String key, final JSONArray array) {
        if(array == null || array.length() <= 0) {
            out.putStringArray(key, new String[0]);
        } else {
        String firstElementType = "unknown";
        if (array != null) {
        	final int length = array.length();
            // Only JSON numbers count, so numeric strings such as ["1", "2"] stay a String[].
            if (array.opt(0) instanceof Number) {
                // the array is stored as doubles only when every element is numeric
                boolean allNumeric = true;
                for (int i = 0; i < length; i++) {
                    if (!(array.opt(i) instanceof Number)) {
                        allNumeric = false;
                        break;
                    }
                }
                if (allNumeric) {
                    firstElementType = "double";
                }
            }
            if(firstElementType.equals("unknown") && array.optJSONObject(0) != null) {
                firstElementType = "Object";
            }
            if(firstElementType.equals("unknown") && array.optJSONArray(0) != null) {
                firstElementType = "Array";
            }
            // optString never returns null, so String is the fallback for every array not matched
            // above; [1, "a"] starts with a number but is mixed, so it lands here and becomes
            // ["1", "a"].
            if(firstElementType.equals("unknown") && array.optString(0) != null) {
                firstElementType = "String";
            }
        }
        final int length = array.length();
        switch(firstElementType) {
            case "String":
                final String[] stringArray = new String[length];
                for (int i = 0; i < length; i++) {
                    stringArray[i] = array.optString(i);
                }
                out.putStringArray(key, stringArray);
                break;
            case "double":
                final double[] doubleArray = new double[length];
                for (int i = 0; i < length; i++) {
                    doubleArray[i] = array.optDouble(i);
                }
                out.putDoubleArray(key, doubleArray);
                break;
            case "Object":
                final Bundle objectBundle = new Bundle();
                for (int i = 0; i < length; i++) {
                    // A later element that is not an object gives toBundle(null), so that index
                    // holds null.
                    objectBundle.putBundle(String.valueOf(i), toBundle(array.optJSONObject(i)));
                }
                out.putBundle(key, objectBundle);
                break;
            case "Array":
                // Inner arrays are stored the same way, under their index.
                final Bundle arrayBundle = new Bundle();
                for (int i = 0; i < length; i++) {
                    putJsonArray(arrayBundle, String.valueOf(i), array.optJSONArray(i));
                }
                out.putBundle(key, arrayBundle);
                break;
        }
        }
    }
}
