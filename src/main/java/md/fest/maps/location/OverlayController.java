/*
 * Wraps an osmdroid MapView and keeps every marker and line it places in typed lists, so each kind
 * can be cleared on its own. Each marker becomes its own one-item icon overlay, is filed in the
 * matching list and in markersById, and is added to the map's overlay list; polylines take the
 * same path through their own lists. Taps reach the activity through ItemTapListener for markers
 * and through TouchOverlay for bare map points. resetOverlays must run after construction, since
 * it creates the lists and rebuilds the fixed overlays; handler, pendingRunnable and snapshotStep
 * are shared with SnapshotCallback, which drives the flow animation.
 */
package md.fest.maps.location;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import md.fest.map.R;
import md.fest.maps.MainApp;
import md.fest.maps.activities.MainActivity;
import md.fest.maps.model.base.MapMarker;
import md.fest.maps.model.base.MapObject;
import md.fest.maps.model.data.Poi;
import md.fest.maps.model.data.TransportRoute;
import md.fest.maps.overlay.PointMarker;
import md.fest.maps.settings.MapSettings;
import md.fest.maps.util.DeviceUtils;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay;

/**
 * Wrapper class for OSMDroid mapView
 */
public final class OverlayController {

    /**
     * Absolute path of an osmdroid folder at the root of external storage, built once when the
     * class loads.
     */
    public final static String osmPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/";

    // Polyline width
    public static final float lineWidth = Math.round(13 * DeviceUtils.getDpi() / 640f);

    // Colors
    public final static int[] routeColors = {
            R.color.sky_blue,
            R.color.crimson,
            R.color.dark_turquoise,
            R.color.dark_orange
    };

    /**
     * Read by SnapshotCallback, which draws flow markers only while this is true.
     */
    public Boolean activityVisible = false;
    public MainActivity activity;
    public MapView mapView;
    public IMapController mapController;
    /**
     * The four marker lists and three polyline lists start null and must be created by
     * resetOverlays before any marker or tracked polyline is added.
     */
    public List<ItemizedOverlay<OverlayItem>> defaultOverlays;      //misc markers
    public List<ItemizedOverlay<OverlayItem>> directionOverlays;    //direction markers
    public List<ItemizedOverlay<OverlayItem>> stationOverlays;      //stations markers
    public List<ItemizedOverlay<OverlayItem>> flowOverlays;         //traffic flows markers
    public List<Polyline> streetPolylines;
    public List<Polyline> routePolylines;
    public List<Polyline> directionStepPolylines;
    /**
     * SnapshotCallback reposts pendingRunnable on this handler after each frame; cancelPending
     * empties the handler and sets both to null, which ends that loop.
     */
    public Handler handler;
    public DeviceUtils.WeakCallback pendingRunnable;

    private RotationGestureOverlay rotationGestureOverlay;
    /**
     * Only one pin exists at a time: showPin replaces it and resetOverlays puts it back on top of
     * the rebuilt overlays.
     */
    private SimpleLocationOverlay pinOverlay; // when a point or an address is tapped
    /**
     * Maps a marker id to its MapMarker so a tap on a PointMarker can be traced back; a repeated
     * id overwrites the earlier entry.
     */
    private SparseArray<MapObject> markersById = new SparseArray<>();
    private final static Map<String, String> overlayTypes;

    static {
        Map<String, String> aMap = new HashMap<>();
        aMap.put("marker", "itemizedOverlay");
        aMap.put("route", "polylineOverlay");
        aMap.put("street", "polylineOverlay");
        overlayTypes = Collections.unmodifiableMap(aMap);
    }

    /**
     * Frame counter for the flow animation; SnapshotCallback advances it only while it is 0 or
     * more, and cancelPending sets it to -1 to stop it.
     */
    public int snapshotStep = 0;
    /**
     * Zoom at the last station rebuild, compared in updateStations; starting at 12 means a first
     * unforced call at zoom 12 rebuilds nothing.
     */
    private int lastZoom = 12;

    /**
     * Needs the activity's layout to hold the R.id.map view already; the overlay lists are not
     * created here.
     */
    public OverlayController(MainActivity activity) {
        this.activity = activity;

        mapView = (MapView) activity.findViewById(R.id.map);
        mapController = mapView.getController();
    }

    /**
     * Divides meters per pixel by 1440, scales by 0.93 and halves the result for each zoom step
     * above 9; for example 1440 m/px at zoom 10 gives 1 * 0.93 / 2 = 0.465.
     */
    public static double zoomScale(double metersPerPixel, int zoom) {
        return (metersPerPixel / 1440f) * .93 / (Math.pow(2, (zoom - 9)));
    }

    /**
     * Picks the zoom at which the Bundle's top, bottom, left and right span fits, using
     * floor(log2(0.93 / span)) + 9 per axis. Example: a latitude span of 0.1 gives floor(3.22) + 9
     * = 12 and a longitude span of 0.05 gives 13, so 12 is returned. Missing keys read as 0, so an
     * empty Bundle gives 18; a null Bundle gives 12.
     */
    public static int zoomForBounds(Bundle coords) {
        if (coords == null) {
            return 12;
        }
        Double latitudeSpan = Math.abs(coords.getDouble("top", 0) - coords.getDouble("bottom", 0));
        Double longitudeSpan = Math.abs(coords.getDouble("right", 0) - coords.getDouble("left", 0));
        int zoomLatitude = (latitudeSpan > 0) ?
                (int) Math.floor(Math.log(0.93 / (latitudeSpan)) / Math.log(2)) + 9 :
                18; //default zoom level for single point
        int zoomLongitude = (longitudeSpan > 0) ?
                (int) Math.floor(Math.log(0.93 / (longitudeSpan)) / Math.log(2)) + 9 :
                18; //default zoom level for single point

        // Each axis is clamped to 11..18 before the smaller is taken; a span of 10 degrees gives
        // floor(-3.43) + 9 = 5, which is raised to 11.
        return Math.min(
                Math.min(Math.max(zoomLatitude, 11), 18),
                Math.min(Math.max(zoomLongitude, 11), 18)
        );
    }

    //region Overlay management

    private Boolean removeOverlay(ItemizedOverlay<OverlayItem> overlay) {

        // Drops the overlay from whichever typed list holds it; each removal is wrapped so a
        // failure on one list, such as one not yet created, does not stop the others.
        try {
            flowOverlays.remove(overlay);
        } catch (Exception e) {
        }
        try {
            stationOverlays.remove(overlay);
        } catch (Exception e) {
        }
        try {
            directionOverlays.remove(overlay);
        } catch (Exception e) {
        }
        try {
            defaultOverlays.remove(overlay);
        } catch (Exception e) {
        }
        // The result reports only whether the map's own overlay list held the overlay.
        return mapView.getOverlays().remove(overlay);
    }

    /**
     * Returns a new GeoPoint on each call, so a caller may change it freely.
     */
    public static GeoPoint getDefaultCenter() {
        return new GeoPoint(47.0210, 28.8380);
    }

    /**
     * Distance is in degrees of latitude and the result is not clamped; 47.0210 with 0.01 gives
     * 47.0310 at the same longitude.
     */
    public static GeoPoint offsetPoint(GeoPoint geoPoint, double distance) {
        // Shifts the latitude by the given amount
        return new GeoPoint(geoPoint.getLatitude() + distance, geoPoint.getLongitude());
    }


    //endregion

    //region Lines

    private void addStationMarkers(ArrayList<Poi> stations, Boolean withName, int zoom) {

        // Get stations from Route and add them as markers
        if (stations == null || stations.size() <= 0) {
            return;
        }

        Poi station;
        // withName picks the forward drawables and the blue icon when true, and the backward
        // drawables and the purple icon when false; updateStations passes true for forward
        // stations.
        int stationsSize = stations.size();

        // Add Stations markers to the map
        for (int i = 0; i < stationsSize; i++) {

            station = stations.get(i);

            MapMarker stationMarker = new MapMarker(station);
            stationMarker.name = TransportRoute.formatStationName(stationMarker.name);

            // At zoom 15 and above each station gets two overlays: the shape marker added here,
            // and the icon marker added further down, which lands above the shape in the map's
            // overlay order.
            if (zoom >= 15) {
                // Largest markers: a station shape with a bus icon on top
                MapMarker shapeMarker = new MapMarker(station.toGeoPoint());
                shapeMarker.markerResource = withName ? R.drawable.station_md : R.drawable.station_backward_md;
                addTypedMarker(shapeMarker, false, "station", OverlayItem.HotspotPlace.CENTER); //constant vertical position

                FontAwesome.Icon ICON = FontAwesome.Icon.faw_bus;
                int iconColor = DeviceUtils.getColor(withName ? R.color.sky_blue : R.color.sky_purple);

                com.mikepenz.iconics.IconicsDrawable iconDrawable = new com.mikepenz.iconics.IconicsDrawable(MainApp.getContext())
                        .icon(ICON)
                        .color(iconColor)
                        .sizeDp(16);

                stationMarker.iconDrawable = iconDrawable;

            } else if (zoom >= 14) {
                // Medium markers
                stationMarker.markerResource = withName ? R.drawable.station_sm : R.drawable.station_backward_sm;

            } else {
                // Smallest markers: no name
                stationMarker.markerResource = withName ? R.drawable.station_xs : R.drawable.station_backward_xs;
            }

            // Below zoom 13 stations get no marker on the map.
            if (zoom >= 13) {
                addTypedMarker(stationMarker, false, "station", OverlayItem.HotspotPlace.CENTER); //constant vertical position
            }
        }
    }

    /**
     * Wraps one MapMarker in its own one-item ItemizedIconOverlay, files it in the list for type
     * and adds it to the map, returning whether the map accepted it. Returns false for a null
     * marker or after release has cleared activity. Types station and station_bg both go to
     * stationOverlays; null and unknown types go to defaultOverlays.
     */
    private boolean addTypedMarker(MapMarker mapMarker, boolean centerMap, String type, OverlayItem.HotspotPlace markerVerticalPosition) {

        if (mapMarker == null || activity == null) {
            return false;
        }

        // Default type is 'default'

        if (type == null) {
            type = "default";
        }

        Drawable iconDrawable;
        ItemizedIconOverlay<OverlayItem> overlay;
        ArrayList<OverlayItem> items = new ArrayList<>();

        GeoPoint location = mapMarker.toGeoPoint();
        String title = mapMarker.name;
        String snippet = mapMarker.details;
        PointMarker marker = new PointMarker(title, snippet, location);
        // Icon precedence: an explicit drawable, then a resource id of 0 or more, then the shared
        // MapMarker.markerDrawable.
        if (mapMarker.iconDrawable != null) {
            iconDrawable = mapMarker.iconDrawable;
        } else if (mapMarker.markerResource >= 0) {
            iconDrawable = MainApp.getInstance().getResources().getDrawable(mapMarker.markerResource);
        } else {
            iconDrawable = MapMarker.markerDrawable;
        }

        // The MapMarker id doubles as the PointMarker index that ItemTapListener uses to find it
        // again in markersById.
        int markerIndex = mapMarker.id;
        marker.index = markerIndex;
        marker.setMarker(iconDrawable);

        // Null leaves the item's default position untouched.
        if (markerVerticalPosition != null) {
            marker.setMarkerHotspot(markerVerticalPosition);
        }

        items.add(marker);

        markersById.put(markerIndex, mapMarker);

        // the overlay
        ItemTapListener tapListener = new ItemTapListener();
        // A separate overlay per marker lets removeMarker take one marker off the map by removing
        // its overlay.
        overlay = new ItemizedIconOverlay<>(items, iconDrawable, tapListener, activity.getApplicationContext());

        boolean added;

        switch (type) {
            case "station":
                stationOverlays.add(overlay);
                break;
            case "station_bg":
                stationOverlays.add(overlay);
                break;
            case "direction":
                directionOverlays.add(overlay);
                break;
            case "flow":
                flowOverlays.add(overlay);
                break;
            default:
                defaultOverlays.add(overlay);
        }

        added = mapView.getOverlays().add(overlay);

        if (added) {
            // The owner is held weakly and set only when the map accepted the overlay, so
            // removeMarker returns false for a marker that was never added.
            mapMarker.owner = new WeakReference(overlay);
        }

        // Centering jumps to zoom 15 without animation and then animates the pan to the point.
        if (centerMap) {
            setZoomLevel(15, false);
            centerMap(location, true);
        }

        return added;
    }

    /**
     * Same as addPolylineWithColor with sky_blue resolved from its resource.
     */
    public final Boolean addPolyline(ArrayList<GeoPoint> geoPoints, String type) {
        return addPolylineWithColor(geoPoints, type, DeviceUtils.getColor(R.color.sky_blue));
    }

    /**
     * Builds a polyline of lineWidth from the points and adds it to the map; null or empty points
     * return false with nothing added. type must be non-null, since it is switched on. street,
     * route and direction_step lines are also tracked so clearStreets, resetOverlays and
     * clearDirectionSteps can remove them; any other type is only on the map, where only
     * resetOverlays clears it.
     */
    public final Boolean addPolylineWithColor(ArrayList<GeoPoint> geoPoints, String type, int color) {

        // Sequence of line segments on the map

        Polyline line = null;
        if (geoPoints != null && geoPoints.size() > 0) {
            line = new Polyline();
            line.setPoints(geoPoints);
            line.setColor(color);
            line.setWidth(lineWidth);
        }

        if (line == null) {
            return false;
        }

        boolean added;

        switch (type) {
            case "street":
                streetPolylines.add(line);
                added = mapView.getOverlays().add(line);
                break;
            case "route":
                routePolylines.add(line);
                added = mapView.getOverlays().add(line);
                break;
            case "direction_step":
                directionStepPolylines.add(line);
                added = mapView.getOverlays().add(line);
                break;
            default:
                added = mapView.getOverlays().add(line);
        }

        return added;
    }

    /**
     * zoomTo animates and setZoom jumps; both are skipped after release has set mapController to
     * null.
     */
    public final void setZoomLevel(int level, boolean animated) {
        if (mapController != null) {
            if (animated) {
                mapController.zoomTo(level);
            } else {
                mapController.setZoom(level);
            }
        }
    }

    /**
     * Any existing rotation overlay is removed first, so at most one is on the map. allow must be
     * non-null. Switching rotation off also resets the orientation to 0.
     */
    public final void setAllowMapRotation(final Boolean allow) {
        if (rotationGestureOverlay != null) {
            mapView.getOverlays().remove(rotationGestureOverlay);
            rotationGestureOverlay.setEnabled(false);
            rotationGestureOverlay = null;
        }
        if (allow) {

            rotationGestureOverlay = new RotationGestureOverlay(mapView);
            rotationGestureOverlay.setEnabled(true);
            mapView.getOverlays().add(rotationGestureOverlay);
            // Stores the choice so resetOverlays can rebuild the rotation overlay from
            // MapSettings.
            MapSettings.setAllowMapRotation(true);
        } else {
            mapView.setMapOrientation(0);
            MapSettings.setAllowMapRotation(false);
        }
    }

    /**
     * Adds a flow marker with the given resource at each of the given points
     */
    final void addFlowMarkers(ArrayList<GeoPoint> points, final int markerResourceId) {

        // A null list is treated as empty and adds no markers.
        int pointsSize = points != null ? points.size() : 0;
        // Kept false so placing many flow markers never zooms or pans the map.
        Boolean centerMap = false;

        MapMarker mapMarker;
        GeoPoint location;
        for (int i = 0; i < pointsSize; i++) {

            location = points.get(i);
            mapMarker = new MapMarker(location);
            // Clearing the drawable makes addTypedMarker use markerResourceId, provided it is 0 or
            // more.
            mapMarker.iconDrawable = null;
            mapMarker.markerResource = markerResourceId;

            // Add the marker to the overlay
            addTypedMarker(mapMarker, centerMap, "flow", OverlayItem.HotspotPlace.CENTER); //constant vertical position
        }
    }

    /**
     * Refreshes the route's stations markers
     */
    public final void updateStations(TransportRoute route, Boolean force) {
        if (route == null) {
            return;
        }
        int zoom = getZoomLevel();
        // Rebuilds only when forced or when the zoom changed since the last rebuild, because the
        // station drawables depend on the zoom band.
        if (force || zoom != this.lastZoom) {
            //Update route stations
            clearStations();
            // Forward stations get the named drawables and backward ones the alternate set.
            addStationMarkers(route.forwardStations, true, zoom);
            addStationMarkers(route.backwardStations, false, zoom);

            this.lastZoom = zoom;
        }
    }

    public final void centerMap(GeoPoint geopoint, Boolean highRes) {
        if (mapController != null) {
            // highRes animates the pan, otherwise the center is set at once; nothing happens after
            // release.
            if (highRes) {
                mapController.animateTo(geopoint);
            } else {
                mapController.setCenter(geopoint);
            }
        }
    }

    /**
     * Removes the marker by removing the overlay it was placed in; returns false for null, for a
     * marker never added, or when that overlay is no longer reachable through the weak reference.
     */
    public final boolean removeMarker(MapMarker mapMarker) {
        ItemizedOverlay<OverlayItem> owner = null;

        if (mapMarker != null) {
            if (mapMarker.owner != null) {
                owner = (ItemizedOverlay<OverlayItem>) mapMarker.owner.get();
            }
        }

        if (owner != null) {
            return removeOverlay(owner);
        }
        return false;
    }

    public final boolean addMarker(MapMarker mapMarker, boolean centerMap) {
        return addMarkerOfType(mapMarker, centerMap, "default");
    }

    public final boolean addMarkerOfType(MapMarker mapMarker, boolean centerMap, String type) {
        // A null hotspot keeps the item's default hotspot, unlike station and flow markers, which
        // are centered.
        return addTypedMarker(mapMarker, centerMap, type, null);
    }

    /**
     * Replaces any earlier pin with a new SimpleLocationOverlay at location and redraws; a null
     * location returns false and keeps the old pin.
     */
    public final boolean showPin(GeoPoint location, boolean center) {

        // center and enlarge the map, add a marker

        if (location == null) {
            return false;
        }

        if (pinOverlay != null) {
            mapView.getOverlays().remove(pinOverlay);
        }

        pinOverlay = new SimpleLocationOverlay(activity);
        pinOverlay.setLocation(location);
        mapView.getOverlays().add(pinOverlay);

        mapView.invalidate();

        if (center) {

            centerMap(location, true);

            // Below zoom 16 the zoom runs in two stages: after 600 ms it jumps to at least 14,
            // then 20 ms later it animates to 16. From zoom 12 that means 12 to 14, then 16; from
            // 15 it stays at 15 and then animates to 16.
            if (getZoomLevel() < 16) {

                // These are local handlers, so cancelPending does not remove these runs; after
                // release they find mapController null and do nothing.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setZoomLevel(Math.max(14, getZoomLevel()), false);
                        invalidateMap();

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                setZoomLevel(16, true);
                            }

                        }, 20);
                    }

                }, 600);
            }
        }

        return true;
    }

    //endregion

    //region Helper methods

    public final int getZoomLevel() {
        // -1 signals that release has already dropped the map.
        return mapView != null ? mapView.getZoomLevel() : -1;
    }

    public final Boolean addCopyrightOverlay() {

        CopyrightOverlay copyrightOverlay = new CopyrightOverlay(activity);

        copyrightOverlay.setTextSize(10);
        copyrightOverlay.setTextColor(DeviceUtils.getColor(R.color.deep_grey));
        return mapView.getOverlays().add(copyrightOverlay);
    }

    public final Boolean addTouchOverlay() {

        TouchOverlay overlay = new OverlayController.TouchOverlay();
        return mapView.getOverlays().add(overlay);
    }

    public final void clearDefaultOverlays() {

        // Clear the overlay list

        if (defaultOverlays != null && mapView != null) {
            // Each tracked overlay is taken off the map before the list is replaced by a new empty
            // one; the other clear methods follow the same pattern.
            int overlaysSize = defaultOverlays.size();
            for (int i = 0; i < overlaysSize; i++) {
                mapView.getOverlays().remove(defaultOverlays.get(i));
            }
        }

        // Direction, station and flow markers are cleared as well, but polylines and markersById
        // are left as they are.
        defaultOverlays = new ArrayList<>();
        clearDirections();

        clearStations();
        clearFlows();
    }

    /**
     * Clears the list of directions markers
     */
    public final void clearDirections() {

        if (directionOverlays != null && mapView != null) {
            int markersSize = directionOverlays.size();
            for (int i = 0; i < markersSize; i++) {
                mapView.getOverlays().remove(directionOverlays.get(i));
            }
        }

        directionOverlays = new ArrayList<>();
    }

    public final void clearStations() {

        // Clear the stations list

        if (stationOverlays != null && mapView != null) {
            // updateStations calls this before each rebuild, so station overlays do not pile up
            // across zoom changes.
            int overlaysSize = stationOverlays.size();
            for (int i = 0; i < overlaysSize; i++) {
                mapView.getOverlays().remove(stationOverlays.get(i));
            }
        }

        stationOverlays = new ArrayList<>();
    }

    public final void clearFlows() {

        // Clear the current traffic flow lines

        if (flowOverlays != null && mapView != null) {
            // SnapshotCallback calls this at the start of each frame, so only the current frame's
            // flow markers stay on the map.
            int overlaysSize = flowOverlays.size();
            for (int i = 0; i < overlaysSize; i++) {
                mapView.getOverlays().remove(flowOverlays.get(i));
            }
        }

        flowOverlays = new ArrayList<>();
    }

    public final void clearStreets() {
        //Empty map of local polylines

        if (streetPolylines != null && mapView != null) {
            // Only street polylines are removed here; route polylines are left for resetOverlays.
            int polylinesSize = streetPolylines.size();
            for (int i = 0; i < polylinesSize; i++) {
                mapView.getOverlays().remove(streetPolylines.get(i));
            }
        }
        streetPolylines = new ArrayList<>();
    }

    /**
     * Clears the list of direction steps between two points
     */
    public final void clearDirectionSteps() {

        if (directionStepPolylines != null && mapView != null) {
            int polylineSize = directionStepPolylines.size();
            for (int i = 0; i < polylineSize; i++) {
                mapView.getOverlays().remove(directionStepPolylines.get(i));
            }
        }

        directionStepPolylines = new ArrayList<>();
    }

    public final void resetOverlays() {

        // The flow loop is stopped first so no queued frame adds overlays while the lists are
        // being replaced.
        cancelPending();

        defaultOverlays = new ArrayList<>();
        directionOverlays = new ArrayList<>();
        stationOverlays = new ArrayList<>();
        flowOverlays = new ArrayList<>();
        streetPolylines = new ArrayList<>();
        routePolylines = new ArrayList<>();
        directionStepPolylines = new ArrayList<>();

        // Clearing removes every overlay, so the copyright overlay, touch overlay, rotation overlay
        // and pin are added back afterwards, with the pin last.
        mapView.getOverlays().clear();
        // markersById is emptied along with the map, since every marker overlay is gone.
        markersById.clear();

        addCopyrightOverlay();
        addTouchOverlay();
        // Reads the stored setting so the rotation choice survives the reset.
        setAllowMapRotation(MapSettings.getAllowMapRotation());

        if (pinOverlay != null) {
            mapView.getOverlays().add(pinOverlay);
        }
    }

    public final void cancelPending() {
        //Clears any scheduled jobs
        if (handler != null) {
            // removeCallbacksAndMessages(null) drops everything queued on the handler, and with
            // handler now null SnapshotCallback returns at its first check.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        pendingRunnable = null;
        // -1 blocks the frame step in SnapshotCallback until something sets the counter to 0 or
        // more again.
        snapshotStep = -1;

    }

    /**
     * Lets code on other threads request a redraw by posting it to the UI thread; activity must
     * still be set, so this must be called before release.
     */
    public final void invalidateLater() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateMap();
            }
        });
    }

    public final void invalidateMap() {
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * Clears reference to related resources
     */
    public final void release() {
        // Pending work is cancelled before references are dropped; afterwards getZoomLevel returns
        // -1, zoom and center calls do nothing and addTypedMarker returns false.
        cancelPending();

        activity = null;
        mapView = null;
        mapController = null;
    }

    //endregion

    //region classes

    final class ItemTapListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
        @Override
        public final boolean onItemSingleTapUp(int index, OverlayItem item) {

            String title = (item != null ? item.getTitle() : null);

            boolean handled = false;

            // The MapObject found by the marker's index goes to the activity first;
            // markersById.get gives null for an unknown index.
            if (item != null && item instanceof PointMarker) {
                final int markerIndex = ((PointMarker) item).index;
                handled = activity.selectMapObject(markersById.get(markerIndex));
            }

            // When the activity did not handle the tap and the title is not empty, a long toast of
            // the title is shown instead.
            if (!handled && title != null && !title.isEmpty()) {
                Toast.makeText(activity, title, Toast.LENGTH_LONG).show();
                handled = true;
            }
            // Returning true marks the tap as used by this overlay.
            return handled;
        }

        /**
         * Long presses are not taken here, so they pass on to other overlays.
         */
        @Override
        public final boolean onItemLongPress(int index, OverlayItem item) {
            return false;
        }
    }

    /**
     * Draws nothing and only turns taps on the bare map into coordinates for the activity;
     * resetOverlays adds it near the bottom of the overlay list, and osmdroid offers taps to
     * overlays from the top of the list down, so marker overlays added later get them first.
     */
    public final class TouchOverlay extends Overlay {

        @Override
        public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // Do nothing
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {

            // Converts the tap's screen position to a map coordinate through the map's current
            // projection.
            final GeoPoint geopoint = (GeoPoint) mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());

            activity.selectMapPoint(geopoint);

            // Returns true so no overlay lower in the list also handles the tap.
            return true;
        }

        @Override
        public final boolean onLongPress(MotionEvent e, MapView mapView) {

            final GeoPoint geopoint = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());

            activity.markPointAndFindPois(geopoint);

            // The long press is consumed as well.
            return true;
        }
    }

    //endregion classes

}
