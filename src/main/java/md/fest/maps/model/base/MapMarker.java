/*
 * Holds a single map point with its coordinates, texts and marker icon, built empty, from a Place,
 * a Poi or an osmdroid GeoPoint. Each constructor first calls resetFields, which subclasses
 * override, so when a subclass constructor runs this one through super, the subclass version of
 * resetFields is what runs. The static helpers compute a top, right, bottom and left bounding box
 * over a marker list and make a 36 dp iconic marker drawable in a given color.
 */
package md.fest.maps.model.base;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import md.fest.map.R;
import md.fest.maps.MainApp;
import md.fest.maps.model.data.Place;
import md.fest.maps.model.data.Poi;

import org.osmdroid.util.GeoPoint;

public class MapMarker extends MapObject {

    /**
     * Created once at class initialization with MainApp.getContext() and shared by every marker.
     */
    public static final Drawable markerDrawable =
            new IconicsDrawable(MainApp.getContext())
                    .icon(GoogleMaterial.Icon.gmd_location_on)
                    .color(Color.RED).sizeDp(36);

    public Drawable iconDrawable;
    public String details;
    public String type;
    public Double latitude;
    public Double longitude;
    public int markerResource;
    public WeakReference<Object> owner;

    public MapMarker() {
        resetFields();
    }

    /**
     * A null place leaves the values set by resetFields; otherwise the texts and coordinates are
     * copied and type becomes "place".
     */
    public MapMarker(Place place) {
        resetFields();
        if (place == null)
            return;
        description = place.description;
        latitude = place.latitude;
        longitude = place.longitude;
        name = place.name;
        type = "place";
        details = place.details;
    }

    public MapMarker(Poi poi) {
        resetFields();
        if (poi == null)
            return;
        description = poi.description;
        latitude = poi.latitude;
        longitude = poi.longitude;
        name = poi.name;
        type = "poi";
        details = poi.details;
    }

    /**
     * Takes coordinates from point, then replaces the default marker_node drawable id with
     * markerResource.
     */
    public MapMarker(GeoPoint point,
                     int markerResource) {
        this(point);
        this.markerResource = markerResource;
    }

    public MapMarker(GeoPoint point) {
        resetFields();

        if (point != null) {
            latitude = point.getLatitude();
            longitude = point.getLongitude();
        } // if
    }

    public static Bundle toBoundsBundle(ArrayList<MapMarker> markers) {
        Bundle bounds = null;
        if (markers != null && markers.size() > 0) {
            Double top = 0.0, right = 0.0, bottom = 0.0, left = 0.0;
            Boolean hasValues = false;
            int numMarkers = markers.size();
            MapMarker marker = null;
            GeoPoint point = null;
            for (int index = 0; index < numMarkers; index++) {
                marker = markers.get(index);
                point = marker.toGeoPoint();
                Double lat = point.getLatitude(), lon = point.getLongitude();
                // The first marker seeds all four edges; starting them at 0.0 instead would pull
                // the box toward latitude and longitude zero. For markers at (47.0, 28.8) and
                // (47.1, 28.7) the result is top 47.1, bottom 47.0, right 28.8, left 28.7.
                if (!hasValues) {
                    hasValues = true;
                    top = lat;
                    right = lon;
                    bottom = lat;
                    left = lon;
                }
                top = Math.max(lat, top);
                right = Math.max(lon, right);
                bottom = Math.min(lat, bottom);
                left = Math.min(lon, left);
            } // for

            if (hasValues) {
                bounds = new Bundle();
                bounds.putDouble("top", top);
                bounds.putDouble("right", right);
                bounds.putDouble("bottom", bottom);
                bounds.putDouble("left", left);
            } // if
        } // if
        // Null for a null or empty list, so callers must check before reading the keys.
        return bounds;
    } // toBoundsBundle

    /**
     * Uses MapObject.icon rather than the location icon of markerDrawable, at the same 36 dp size.
     */
    public static IconicsDrawable createMarkerIcon(int color) {
        return new IconicsDrawable(MainApp.getContext())
                .icon(MapObject.icon)
                .color(color)
                .sizeDp(36);
    } // createMarkerIcon

    public void resetFields() {
        description = null;
        latitude = 0.0;
        longitude = 0.0;
        // An empty name makes MapObject.hasName return false, just as the default name does.
        name = "";
        type = "generic";
        details = "";
        markerResource = R.drawable.marker_node;
        iconDrawable = null;
    } // resetFields

    public GeoPoint toGeoPoint() {
        return new GeoPoint(latitude, longitude);
    } // toGeoPoint
} // class MapMarker
