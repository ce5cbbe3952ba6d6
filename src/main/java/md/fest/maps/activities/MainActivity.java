/*
 * Runs the app's map screen. onCreate wires the views through a SearchController (mainUi), and the
 * map is drawn through an OverlayController (mapView) while a UserLocator tracks the device.
 * Searches, map taps, directions and nearby routes or points of interest go to the backend through
 * sendRequest. Each response listener parses the JSON off the UI thread, then moves the map and
 * panel updates onto it with runOnUiThread. The selection fields (selectedMode, addressMarker,
 * selectedAddress, locationMarker), the direction markers, routes and poiMarkers are shared by
 * these flows. Work that needs the device position goes through ensureLocation, which keeps it in
 * pendingAction until a location is available.
 */
package md.fest.maps.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.util.ArrayList;

import md.fest.map.R;
import md.fest.maps.MainApp;
import md.fest.maps.api.ApiRequest;
import md.fest.maps.api.ApiTask;
import md.fest.maps.drawer.DrawerEventHandler;
import md.fest.maps.location.OverlayController;
import md.fest.maps.location.SnapshotCallback;
import md.fest.maps.location.UserLocator;
import md.fest.maps.search.DirectionResultAdapter;
import md.fest.maps.model.base.MapMarker;
import md.fest.maps.model.base.MapObject;
import md.fest.maps.model.base.MapPath;
import md.fest.maps.model.data.Place;
import md.fest.maps.model.data.Poi;
import md.fest.maps.model.data.Street;
import md.fest.maps.model.data.TransportRoute;
import md.fest.maps.route.Route;
import md.fest.maps.route.RouteStep;
import md.fest.maps.route.SearchSuggestion;
import md.fest.maps.settings.MapSettings;
import md.fest.maps.util.DeviceUtils;
import md.fest.maps.util.JsonBundleUtils;
import md.fest.maps.util.LocaleManager;

import org.cryse.widget.persistentsearch.PersistentSearchView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class MainActivity extends AppCompatActivity {
    /**
     * Drawing target for every overlay change in this activity; onDestroy releases it and sets it
     * to null, which is why the delayed runnables check it before use.
     */
    protected OverlayController mapView;
    /**
     * Created in onCreate after the UI; its lastLocation, client and locationRequest fields are
     * read and reset directly by this activity, and onDestroy sets it to null.
     */
    protected UserLocator locationHelper;
    /**
     * Direction most recently drawn by displayRoute; clearDirections sets it back to null.
     */
    public Route currentRoute;
    /**
     * Created first in onCreate because almost every method here shows snackbars or changes panels
     * through it; onDestroy releases it and sets it to null.
     */
    public SearchController mainUi;
    /**
     * Action from the latest ensureLocation call, kept so it can resume after a permission grant,
     * a settings change or the first location fix; it is replaced on each call and not reset after
     * it runs.
     */
    private Runnable pendingAction = null;
    /**
     * Set when an action is ready to run but there is no lastLocation yet; the location listener
     * clears it on the next non-null fix and runs pendingAction.
     */
    private boolean waitingForLocation = false;
    /** Whether the map follows the location updates of the user */
    public boolean hasLocation = false;
    /**
     * Origin chosen on the map or set from the my-location label; requestDirections sends its
     * coordinates in preference to the origin text.
     */
    public MapMarker originMarker = null;
    /**
     * Destination counterpart of originMarker, set and used the same way.
     */
    public MapMarker destinationMarker = null;

    /**
     * Parsed directions of the last BuildRoute response, in response order; the result list rows
     * and showDirectionAt index into it.
     */
    protected ArrayList<Route> routes = new ArrayList<>();
    /**
     * Position in routes of the direction on screen; showNextRoute starts from it.
     */
    protected int selectedRouteIndex = 0;
    /**
     * "address", "location" or null; getSelectedMode reports it only while a matching selection
     * backs it.
     */
    String selectedMode = null;

    /**
     * Street name from a street search result; it is set with addressMarker null, and
     * setSelectedMarker clears it, so an address selection is either a name or a marker.
     */
    public String selectedAddress = null;
    public MapMarker addressMarker = null;
    public MapMarker locationMarker = null;
    /**
     * Markers of the last nearby point-of-interest list, the closest at index 0 and the others
     * after it; clearPoiMarkers removes them from the map but leaves the list intact.
     */
    private ArrayList<MapMarker> poiMarkers = new ArrayList<>();

    public MainActivity() {
        // The locale is applied in the constructor, before attachBaseContext and onCreate run.
        LocaleManager.applyLocale(this);
    }

    /**
     * Execute the backend API request to search addresses, etc.
     */
    public final void searchAddress(final Bundle params) {
        // The progress snackbar appears only for a non-empty "search" value, but the whole params
        // bundle is still sent, so other keys reach the backend as well.
        String address = params.getString("search");
        if (address != null && !address.isEmpty()) {
            mainUi.showSnackbar(getString(R.string.address_searching_for) + " " + address, Snackbar.LENGTH_INDEFINITE);
        }

        // The listener runs off the UI thread; parsing happens here and every view and map change
        // is posted with runOnUiThread.
        sendRequest("SearchAddress", params, new ApiRequest.ResultListener() {
            @Override
            public void onResult(String jsonObject) {
                // display map marker
                final MainActivity activity = MainActivity.this;
                JSONObject json = JsonBundleUtils.parseJsonObject(jsonObject);
                // A null parse result means no usable response; the retry action repeats the same
                // search with the same params.
                if (json == null) {
                    activity.showNetworkError(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.searchAddress(params);
                        }
                    });
                    return;
                }
                // One object is taken from each of the streets, pois and places arrays under
                // "message"; which branch runs below depends on which of the three has a non-null
                // description.
                JSONObject message = JsonBundleUtils.getNestedObject(json, "message");
                JSONArray streets = JsonBundleUtils.getJsonArray(message, "streets");
                JSONObject firstStreet = JsonBundleUtils.firstJsonObject(streets);
                final Street street = new Street(firstStreet);
                JSONArray pois = JsonBundleUtils.getJsonArray(message, "pois");
                JSONObject firstPoi = JsonBundleUtils.firstJsonObject(pois);
                final Poi poi = new Poi(firstPoi);
                JSONArray places = JsonBundleUtils.getJsonArray(message, "places");
                JSONObject firstPlace = JsonBundleUtils.firstJsonObject(places);
                final Place place = new Place(firstPlace);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decides between committing the result as the selection and showing the
                        // no-results snackbar at the end.
                        Boolean found = false;
                        // Remove existing overlays
                        activity.mapView.resetOverlays();
                        // Set a marker or draw the street, depending on what was found
                        MapMarker marker;
                        // Set only by the street branch; it becomes selectedAddress when that
                        // street is drawn.
                        String streetName;
                        // The checks run in priority order: point of interest, then place, then
                        // street. A response carrying both a poi and a street shows only the poi
                        // marker and adds only the poi suggestion.
                        if (poi.description != null) {
                            marker = new MapMarker(poi);
                            marker.iconDrawable = new IconicsDrawable(activity)
                                    .icon(GoogleMaterial.Icon.gmd_place)
                                    .color(ContextCompat.getColor(activity, R.color.md_light_blue_700))
                                    .sizeDp(36);
                            // found takes the return value of addMarker, so a marker the
                            // controller does not add is reported as no result.
                            found = activity.mapView.addMarker(marker, true);
                            // A point-of-interest result is also offered as a search suggestion,
                            // in the same way as the place and street results below.
                            activity.mainUi.addSuggestion(new SearchSuggestion(poi));
                            streetName = null;
                        } else if (place.description != null) {
                            marker = new MapMarker(place);
                            marker.iconDrawable = new IconicsDrawable(activity)
                                    .icon(GoogleMaterial.Icon.gmd_place)
                                    .color(Color.RED)
                                    .sizeDp(36);
                            found = activity.mapView.addMarker(marker, true);
                            activity.mainUi.addSuggestion(new SearchSuggestion(place));
                            streetName = null;
                        } else if (street.description != null) {
                            // A street is drawn as polylines instead of a marker, so marker stays
                            // null in this branch.
                            OverlayController map = activity.mapView;
                            // found stays false when the street has no segments, though its
                            // suggestion is still added below.
                            if (street != null && (street.segments == null ? -1 : street.segments.size()) > 0) {
                                // Each segment becomes its own polyline tagged "street", so a
                                // street split into three segments draws three lines.
                                for (int i = 0, size = street.segments.size(); i < size; i++) {
                                    map.addPolyline(street.segments.get(i), "street");
                                }
                                map.invalidateLater();
                                // The zoom and center fit all segments of the street together, not
                                // just the first one.
                                Bundle bounds = Street.toMultiPathBounds(street.segments);
                                map.setZoomLevel(OverlayController.zoomForBounds(bounds), false);
                                // The same bounds Bundle gives both the zoom level and the center
                                // point, taken through the TransportRoute helper.
                                map.centerMap(TransportRoute.centerOfBounds(bounds), Boolean.TRUE);
                                found = true;
                            } else {
                                found = false;
                            }
                            // The name is kept even when no segment was drawn, but it is used
                            // below only when found is true.
                            streetName = street.name;
                            activity.mainUi.addSuggestion(new SearchSuggestion(street));
                            marker = null;
                        } else {
                            streetName = null;
                            marker = null;
                        }

                        // If there was something found
                        if (found) {
                            // A street result selects by name: mode becomes "address" and
                            // addressMarker is cleared, so getSelectedMode reports "address"
                            // through selectedAddress.
                            if (streetName != null) {
                                activity.selectedMode = "address";
                                activity.selectedAddress = streetName;
                                activity.addressMarker = null;
                            }

                            // Point-of-interest and place results select through their marker;
                            // setSelectedMarker clears selectedAddress.
                            if (marker != null) {
                                activity.setSelectedMarker("address", marker);
                            }
                            // refreshState follows the selection change so the UI reflects the new
                            // mode, and the indefinite "searching" snackbar is closed.
                            activity.mainUi.refreshState();
                            activity.mainUi.dismissSnackbar();

                            // For poi and place markers the name is shown for 5000 ms after the
                            // search snackbar closes.
                            if (marker != null && ("place".equals(marker.type) || "poi".equals(marker.type))) {
                                activity.mainUi.showSnackbar(marker.name, 5000);
                            }
                        } else {
                            // Also reached when the only match was a street without segments.
                            activity.mainUi.showSnackbar(activity.getString(R.string.no_results_have_been_found), Snackbar.LENGTH_INDEFINITE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Retry helper used by every request listener in this class; the listener passed in becomes
     * the snackbar action, usually re-sending the failed request with the same params.
     */
    final void showNetworkError(final View.OnClickListener listener) {
        // Requests call this from their background thread; the lookup in isInternetReachable
        // must start from the UI thread, or it waits behind that request until it gives up.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String retry = getString(R.string.retry);
                // Checks run from the local side outward: no network at all, then a network
                // without internet, else the server is blamed. Each message stays 20 seconds with
                // a retry button.
                if (!DeviceUtils.isNetworkConnected()) {
                    mainUi.showSnackbarWithAction(getString(R.string.no_connection), 20000, listener, retry);
                } else if (!DeviceUtils.isInternetReachable()) {
                    mainUi.showSnackbarWithAction(getString(R.string.no_internet_connection), 20000, listener, retry);
                } else {
                    mainUi.showSnackbarWithAction(getString(R.string.no_connection_with_server), 20000, listener, retry);
                }
            }
        });
    }

    /**
     * Static so any caller can send a request: the action and params build the URL, the same
     * params are attached as form data, and cb receives the raw response text when the ApiTask
     * finishes. It returns right after the task starts.
     */
    public static void sendRequest(String action, Bundle params, ApiRequest.ResultListener cb) {
        String url = ApiRequest.buildUrl(action, params);
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.addFormData(params);
        request.listener = cb;
        new ApiTask().execute(request);
    }

    /**
     * Called from the BuildRoute listener, off the UI thread; a null parse result offers a retry
     * that calls buildRoute with the same params.
     */
    public final void handleDirectionsResponse(String jsonObject, final Bundle params) {
        final MainActivity activity = MainActivity.this;
        JSONObject json = JsonBundleUtils.parseJsonObject(jsonObject);
        if (json == null) {
            activity.showNetworkError(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.buildRoute(params);
                }
            });
            return;
        }
        // "message" is read as an array of direction objects; if it is missing or not an array,
        // the route list ends up empty.
        JSONArray directions = json.optJSONArray("message");
        final ArrayList<String> titles = new ArrayList<>();
        // routes and titles are filled in the same loop, so result row i shows the summary of
        // routes.get(i), which showDirectionAt relies on.
        routes = new ArrayList<>();
        if (directions != null) {
            int len = directions.length();
            for (int i = 0; i < len; i++) {
                JSONObject jo = directions.optJSONObject(i);
                Route direction = new Route(jo);
                // Each parsed direction is logged before it is stored.
                direction.logDetails();
                routes.add(direction);
                titles.add(direction.getSummary());
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Display directions, if available
                ListView directionResultsList = (ListView) findViewById(R.id.directionResultsList);
                // The summaries go to the results list as a plain String array.
                String[] directionNames = titles.toArray(new String[titles.size()]);
                directionResultsList.setAdapter(new DirectionResultAdapter(MainApp.getContext(), directionNames));

                // The previous overlays are cleared before the new results are shown, even when no
                // direction was found.
                activity.mapView.resetOverlays();
                final int count = directionNames.length;
                // count is captured here; the runnable shows the no-directions snackbar only when
                // it is zero.
                final Runnable emptyStateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (count <= 0) {
                            activity.mainUi.showSnackbar(activity.getString(R.string.no_directions_were_found), Snackbar.LENGTH_INDEFINITE);
                        }
                    }
                };
                // Closes the indefinite "searching" snackbar that buildRoute opened.
                activity.mainUi.dismissSnackbar();
                // Already in directions_setup: the results panel opens and the empty check runs
                // now. Otherwise the check waits for the directions_setup display callback, and
                // this code does not open the results panel on that path.
                if (activity.mainUi.isState("directions_setup")) {
                    activity.mainUi.showResultsPanel();
                    emptyStateRunnable.run();
                } else {
                    activity.mainUi.setDisplayCallback("directions_setup", new SearchController.Callback() {
                        @Override
                        public void onComplete() {
                            emptyStateRunnable.run();
                        }
                    });
                }
            }
        });
    }

    /**
     * Switching on a null String throws a NullPointerException, so mode must not be null.
     * "address" replaces any street-name selection with the marker, "location" stores the location
     * marker, and any other mode only changes selectedMode.
     */
    public final void setSelectedMarker(String mode, MapMarker marker) {
        this.selectedMode = mode;
        switch (this.selectedMode) {
            case "address":
                this.selectedAddress = null;
                this.addressMarker = marker;
                break;
            case "location":
                this.locationMarker = marker;
                break;
        }
    }

    /**
     * Display the closest point of interest and offer to show the other ones nearby.
     * */
    public final void displayClosestPois(ArrayList<Poi> foundPois) {
        // An empty or null list ends here, leaving the overlays and the selection as they were.
        if (foundPois == null || foundPois.isEmpty()) {
            mainUi.showSnackbar("No PoIs were found!", Snackbar.LENGTH_INDEFINITE);
            return;
        }
        // Clear current overlays
        mapView.resetOverlays();

        // Display the closest PoI immediately
        final Poi closestPoi = foundPois.get(0);
        // Element 0 is treated as the closest and gets the active colour; secondaryIcon is a copy
        // recoloured for the other nearby points.
        final MapMarker markerClosest = closestPoi.toMapMarker();
        IconicsDrawable icon = MapMarker.createMarkerIcon(DeviceUtils.getColor(R.color.marker_active));
        final IconicsDrawable secondaryIcon = DeviceUtils.withColor(icon, DeviceUtils.getColor(R.color.marker_poi_nearby));
        markerClosest.iconDrawable = icon;

        // The closest point becomes the address selection before refreshState so the UI shows it
        // as the current selection.
        setSelectedMarker("address", markerClosest);
        mapView.addMarker(markerClosest, false);
        mapView.invalidateLater();
        mainUi.refreshState();

        // With a single result the snackbar has no "see more" action, and poiMarkers keeps
        // whatever it held before.
        if (foundPois.size() == 1) {
            mainUi.showSnackbar(getString(R.string.closest_poi) + ": " + closestPoi.name, Snackbar.LENGTH_INDEFINITE);
            return;
        }

        // Display others, after some time
        final ArrayList<MapMarker> newMarkers = new ArrayList<>();
        // The closest marker stays at index 0 so clearPoiMarkers removes it as well, while the
        // display loop below starts at 1 to avoid adding it twice.
        newMarkers.add(markerClosest);

        for (int i = 1, size = foundPois.size(); i < size; i++) {
            Poi poi = foundPois.get(i);
            // Null entries are skipped, so positions in poiMarkers can differ from those in
            // foundPois.
            MapMarker poiMarker = (poi == null ? null : poi.toMapMarker());
            if (poiMarker != null) {
                poiMarker.iconDrawable = secondaryIcon;
                newMarkers.add(poiMarker);
            }
        }

        poiMarkers = newMarkers;

        // "Close" action: removes every marker in poiMarkers from the map, recenters on the
        // selected address marker if there is one, and drops the nearby_pois_results display
        // callback.
        final View.OnClickListener multiAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPoiMarkers();
                mapView.invalidateLater();
                if (addressMarker != null) {
                    mapView.centerMap(addressMarker.toGeoPoint(),Boolean.TRUE);
                }
                mainUi.setDisplayCallback("nearby_pois_results", null);
            }
        };
        // Shows the remaining nearby points and fits the map to all of them, the closest included.
        // The null checks cover the case where the activity was destroyed first.
        final Runnable showPoiMarkers = new Runnable() {
            @Override
            public void run() {
                if (mainUi != null && mapView != null) {
                    mainUi.showSnackbarWithAction(getString(R.string.closest_poi) + ": " + closestPoi.name, Snackbar.LENGTH_INDEFINITE, multiAction, getString(R.string.closest_poi_close));
                    Bundle bounds = MapMarker.toBoundsBundle(poiMarkers);
                    GeoPoint centerPoint = TransportRoute.centerOfBounds(bounds);
                    int zoom = OverlayController.zoomForBounds(bounds);
                    // When zooming in by more than two levels to 17 or closer, the zoom is eased
                    // by one. Computed 18 with current 15: 18 > 17, so it becomes 17. With current
                    // 16: 18 > 18 fails, so it stays 18.
                    if (zoom >= 17 && zoom > mapView.getZoomLevel() + 2) {
                        zoom--;
                    }
                    for (int i = 1, size = poiMarkers.size(); i < size; i++) {
                        mapView.addMarker(poiMarkers.get(i), false);
                    }
                    mapView.centerMap(centerPoint, Boolean.TRUE);
                    // The zoom is applied 800 ms after centering and is skipped if the map has
                    // been released in the meantime.
                    final int finalZoom = zoom;
                    // Apply the zoom level after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mapView != null) {
                                mapView.setZoomLevel(finalZoom, true);
                            }
                        }
                    }, 800);
                }
            }
        };
        // "See more" action: instead of drawing at once, it waits for the nearby_pois_results
        // state to finish displaying and then runs showPoiMarkers.
        View.OnClickListener multiCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainUi.setDisplayCallback("nearby_pois_results", new SearchController.Callback() {
                    @Override
                    public void onComplete() {
                        showPoiMarkers.run();
                    }
                });
            }
        };
        mainUi.showSnackbarWithAction(getString(R.string.closest_poi) + ": " + closestPoi.name, Snackbar.LENGTH_INDEFINITE, multiCallback, getString(R.string.closest_poi_see_more));
    }

    /**
     * Returns null when the locator has no fix yet.
     */
    private GeoPoint getLocationPoint() {
        Location location = locationHelper.lastLocation;
        return (location == null ? null : new GeoPoint(location.getLatitude(), location.getLongitude()));
    }

    /**
     * Handle an user's click on the map, given the current state and selections.
     *
     * Used by the journey planner to identify the direction origin and destination.
     * */
    public final void selectMapPoint(final GeoPoint geoPoint) {
        // Map taps count only while the UI is in map_point_selection; in other states they are
        // ignored here.
        if (geoPoint == null) return;
        if (!"map_point_selection".equals(mainUi.state)) return;

        final TextView originButton = (TextView) findViewById(R.id.directionsOriginInput);
        final TextView destinationButton = (TextView) findViewById(R.id.directionsDestinationInput);
        final MapMarker tapPoint = new MapMarker(geoPoint);

        // getDirectionTarget decides whether the tap becomes the origin or the destination. The
        // input shows the point-on-map label and the marker gets the matching drawable.
        if ("origin".equals(mainUi.getDirectionTarget())) {
            originButton.setText(R.string.point_on_map);
            tapPoint.markerResource = R.drawable.marker_direction_origin;
            originMarker = tapPoint;
        }
        if ("destination".equals(mainUi.getDirectionTarget())) {
            destinationButton.setText(R.string.point_on_map);
            tapPoint.markerResource = R.drawable.marker_direction_destination;
            destinationMarker = tapPoint;
        }
        // The inputs are read again after the setText above, so the label just written is part of
        // the checks below.
        TextView originView = (TextView) findViewById(R.id.directionsOriginInput);
        TextView destinationView = (TextView) findViewById(R.id.directionsDestinationInput);
        String fromStr = originView.getText().toString();
        String toStr = destinationView.getText().toString();
        // An input equal to the my-location label, ignoring case, gets a marker at the last device
        // location in place of any tapped point.
        if (MapSettings.getMyLocationLabel().toLowerCase().equals(fromStr.toLowerCase())) {
            MapMarker loc = new MapMarker(getLocationPoint());
            loc.name = MapSettings.getMyLocationLabel();
            loc.markerResource = R.drawable.marker_direction_origin;
            originMarker = loc;
        }
        if (MapSettings.getMyLocationLabel().toLowerCase().equals(toStr.toLowerCase())) {
            MapMarker loc = new MapMarker(getLocationPoint());
            loc.name = MapSettings.getMyLocationLabel();
            loc.markerResource = R.drawable.marker_direction_destination;
            destinationMarker = loc;
        }
        // An empty input drops its marker, so requestDirections falls through to its
        // missing-endpoint branch for that side.
        if ("".equals(fromStr)) {
            originMarker = null;
        }
        if ("".equals(toStr)) {
            destinationMarker = null;
        }
        // The default overlays are cleared and both direction markers are redrawn under the
        // "direction" type.
        mapView.clearDefaultOverlays();
        mapView.addMarkerOfType(originMarker, false, "direction");
        mapView.addMarkerOfType(destinationMarker, false, "direction");
        mapView.invalidateLater();

        // Directions are requested on every accepted tap; while one side is still unset,
        // requestDirections returns false without sending.
        requestDirections();
    }

    /**
     * Run the given action once the device location is available, asking the user to turn on
     * the location services when needed.
     */
    public final boolean ensureLocation(Runnable locate)
    {
        // Returns true only when Play Services and the permission check pass, the locator connects
        // and GPS is on. The settings-dialog path returns false and resumes later through
        // onActivityResult.
        boolean ok = false;
        // The action is stored before any check so onRequestPermissionsResult and onActivityResult
        // can resume it.
        pendingAction = locate;

        // If either check fails nothing runs now; after a granted location permission,
        // onRequestPermissionsResult calls ensureLocation again with the stored action.
        if (UserLocator.checkPlayServices(this) && UserLocator.requestLocationPermission(this)) {
            if (locationHelper.connect()) {
                UserLocator locator = locationHelper;
                Runnable action = pendingAction;
                boolean gpsEnabled = UserLocator.isGpsEnabled(MainApp.getContext());
                if (!gpsEnabled) {
                    // Ask the user to change the location settings
                    LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder();
                    // GPS is off: the settings request is built from the locator's own
                    // LocationRequest when it has one.
                    LocationRequest request = locator.locationRequest;
                    if (request != null) {
                        settingsBuilder.addLocationRequest(request);
                    }
                    // The locator reconnects if its request or client is missing, because
                    // checkLocationSettings below needs the client.
                    if (locator.locationRequest == null || locator.client == null) {
                        locator.connect();
                    }
                    // setAlwaysShow makes the settings dialog appear without first offering a
                    // "never" choice; its result comes back through SettingsResultCallback with
                    // this activity and the pending action.
                    settingsBuilder.setAlwaysShow(true);
                    LocationServices.SettingsApi.checkLocationSettings(locator.client, settingsBuilder.build())
                            .setResultCallback(new UserLocator.SettingsResultCallback(locator, action, this));
                }
                if (gpsEnabled) {
                    // With no action pending, a ready location setup alone counts as success. With
                    // an action, it runs now if a fix exists, else on the next fix through
                    // waitingForLocation.
                    if (pendingAction == null) {
                        ok = true;
                    } else {
                        if (locationHelper.lastLocation == null) {
                            waitingForLocation = true;
                        } else {
                            pendingAction.run();
                        }
                        ok = true;
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Returns false for null objects and negative ids.
     */
    public final boolean selectMapObject(MapObject object) {
        if (object == null) return false;
        if (object.id < 0) return false;

        MapMarker foundMarker = null;
        // The instanceof checks run in sequence, so a later match replaces an earlier one; a
        // MapMarker is used as-is, and so its own icon gets changed below.
        if (object instanceof Poi) {
            foundMarker = ((Poi) object).toMapMarker();
        }
        if (object instanceof Place) {
            Place place = (Place) object;
            foundMarker = new MapMarker(place);
        }
        if (object instanceof MapMarker) {
            foundMarker = (MapMarker) object;
        }

        // Search results
        if (!mainUi.isState("nearby_pois_results") || foundMarker == null) {
            // The object is handled only while nearby point-of-interest results are showing;
            // otherwise the caller gets false.
            return false;
        }
        // Choose icon
        if (foundMarker != null) {
            // All nearby markers are redrawn with one shared nearby-colour icon, which returns a
            // previously active marker to the nearby colour.
            mapView.clearDefaultOverlays();
            if (poiMarkers != null && !poiMarkers.isEmpty()) {
                IconicsDrawable icon = MapMarker.createMarkerIcon(DeviceUtils.getColor(R.color.marker_poi_nearby));
                for (int i = 0, size = poiMarkers.size(); i < size; i++) {
                    MapMarker markerObj = poiMarkers.get(i);
                    markerObj.iconDrawable = icon;
                    mapView.addMarker(markerObj, false);
                }
            }
            mapView.removeMarker(foundMarker);
            // Turn into active marker and add to map
            foundMarker.iconDrawable = MapMarker.createMarkerIcon(DeviceUtils.getColor(R.color.marker_active));
            // The chosen marker is removed and added back with the active icon and becomes the
            // address selection.
            setSelectedMarker("address", foundMarker);
            mapView.addMarker(foundMarker, false);
            mapView.invalidateMap();
            // Same close behaviour as the action in displayClosestPois: remove the nearby markers,
            // recenter on the selection and drop the display callback.
            View.OnClickListener clearCallback = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearPoiMarkers();
                    mapView.invalidateLater();
                    if (addressMarker != null) {
                        mapView.centerMap(addressMarker.toGeoPoint(),Boolean.TRUE);
                    }
                    mainUi.setDisplayCallback("nearby_pois_results", null);
                }
            };
            mainUi.showSnackbarWithAction(getString(R.string.closest_poi) + ": " + foundMarker.name, Snackbar.LENGTH_INDEFINITE, clearCallback, getString(R.string.closest_poi_close));
        }

        return true;
    }

    /**
     * Coordinates travel as decimal strings under location_lon and location_lat; the optional
     * title later heads the nearby-routes panel.
     */
    public final boolean findRoutesNear(GeoPoint geoPoint, String address) {
        if (geoPoint == null) return false;
        Bundle params = new Bundle();
        params.putString("location_lon", String.valueOf(geoPoint.getLongitude()));
        params.putString("location_lat", String.valueOf(geoPoint.getLatitude()));
        if (address != null) {
            params.putString("title", address);
        }
        return findRoutesNearBy(params);
    }

    /**
     * The base context is wrapped before the activity starts, so the views it inflates go through
     * the icon library's context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    /** Mark the pressed point on the map and look for the points of interest around it. */
    public final void markPointAndFindPois(final GeoPoint geoPoint) {
        // Gives a 30 ms vibration, replaces any previous address marker on the map with a blue pin
        // at the pressed point, and makes it the address selection.
        final Runnable placeMarker = new Runnable() {
            @Override
            public void run() {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(30L);
                }
                MapMarker marker = new MapMarker(geoPoint);
                marker.iconDrawable = new IconicsDrawable(MainApp.getContext())
                        .icon(GoogleMaterial.Icon.gmd_place)
                        .color(DeviceUtils.getColor(R.color.md_blue_500))
                        .sizeDp(36);
                if (addressMarker != null) {
                    mapView.removeMarker(addressMarker);
                }
                setSelectedMarker("address", marker);
                mapView.addMarker(marker, false);
                mapView.invalidateLater();
            }
        };
        // Shows the action menu for the marked point.
        final Runnable openActionMenu = new Runnable() {
            // refreshState runs first; the action menu opens 400 ms later, and only if the UI
            // still exists and the menu is not open yet.
            @Override
            public void run() {
                mainUi.refreshState();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SearchController ui = mainUi;
                        if (ui != null && ui.actionMenu != null && !ui.actionMenu.isOpen()) {
                            ui.actionMenu.open(true);
                        }
                    }
                }, 400L);
            }
        };
        // In point_selection the overlays are reset and everything happens at once; in
        // address_search the same steps wait for the point_selection display callback. In other
        // states the press is ignored.
        if (mainUi.isState("point_selection")) {
            mapView.resetOverlays();
            placeMarker.run();
            openActionMenu.run();
            findPoisNear(geoPoint, null);
        }
        if (mainUi.isState("address_search")) {
            mainUi.setDisplayCallback("point_selection", new SearchController.Callback() {
                @Override
                public void onComplete() {
                    placeMarker.run();
                    openActionMenu.run();
                    findPoisNear(geoPoint, null);
                }
            });
        }
    }

    /** Request the path of a transport route by its type and name and display it on the map. */
    public final boolean requestTransportRoute(final Bundle params) {
        // Needs the "type" and "name" params, which label the snackbar once the route is drawn.
        if (params == null) return false;
        final MainActivity activity = MainActivity.this;

        sendRequest("GetTransportRoute", params, new ApiRequest.ResultListener() {
            @Override
            public void onResult(String jsonObject) {
                JSONObject json = JsonBundleUtils.parseJsonObject(jsonObject);
                if (json == null) {
                    activity.showNetworkError(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.requestTransportRoute(params);
                        }
                    });
                    return;
                }
                // A route is built only when message.coords.forward is an array; otherwise route
                // is null and the UI runnable returns without touching the map.
                JSONObject message = json.optJSONObject("message");
                JSONObject coords = message != null ? message.optJSONObject("coords") : null;
                JSONArray forwardCoords = coords == null ? null : coords.optJSONArray("forward");
                final TransportRoute route = (forwardCoords != null ? new TransportRoute(message) : null);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (route == null) return;
                        // Map
                        activity.clearSelection();
                        // clearSelection has already reset the overlays and kept a location
                        // selection.
                        OverlayController map = activity.mapView;
                        // The backward path is drawn in purple under the forward path in the
                        // default route colour.
                        if (TransportRoute.hasEndpoints(route)) {
                            map.addPolylineWithColor(route.backwardPoints, "route", DeviceUtils.getColor(R.color.sky_purple));
                            map.addPolyline(route.forwardPoints, "route");
                            map.invalidateLater();
                            // Zoom and center fit the endpoints and both directions together.
                            ArrayList<ArrayList<GeoPoint>> paths = new ArrayList<>();
                            paths.add(route.endpoints);
                            paths.add(route.forwardPoints);
                            paths.add(route.backwardPoints);
                            Bundle bounds = TransportRoute.toMultiPathBounds(paths);

                            map.setZoomLevel(OverlayController.zoomForBounds(bounds), false);
                            map.centerMap(TransportRoute.centerOfBounds(bounds), Boolean.TRUE);
                            map.updateStations(route, Boolean.TRUE);
                            // Any earlier pending runnable is cancelled before snapshotStep goes
                            // back to 0 and a new SnapshotCallback is posted without delay on the
                            // map's handler, which is created here when absent.
                            map.cancelPending();
                            if (map.handler == null) {
                                map.handler = new Handler();
                            }
                            map.snapshotStep = 0;
                            map.pendingRunnable = new SnapshotCallback(map, map, route);
                            map.handler.postDelayed(map.pendingRunnable, 0L);
                        }

                        // The snackbar shows the localised vehicle type and the route name, for
                        // example type label + " #3" for name "3", for 8 seconds; an unknown type
                        // shows no snackbar.
                        String typeLabel = TransportRoute.vehicleTypeName(params.getString("type"), activity);
                        if (typeLabel != null) {
                            activity.mainUi.showSnackbar(typeLabel + " #" + params.getString("name"), 8000);
                        }
                    }
                });
            }
        });

        return true;
    }

    /**
     * Builds the same location bundle as findRoutesNear and returns false only for a null point.
     */
    public final boolean findPoisNear(GeoPoint geoPoint, String address) {
        if (geoPoint == null) return false;
        Bundle params = new Bundle();
        params.putString("location_lon", String.valueOf(geoPoint.getLongitude()));
        params.putString("location_lat", String.valueOf(geoPoint.getLatitude()));
        if (address != null) {
            params.putString("title", address);
        }
        return findPoisNearBy(params);
    }

    /** Display a certain direction, with or without path details and line colors. */
    public final Boolean showDirectionAt(int index) {
        // A negative index or an empty route list returns false without changing the display.
        if (routes != null && routes.size() > 0 && index >= 0) {
            Route direction = routes.get(index);
            String summary = direction.getSummary();
            // With three routes and index 1 the header reads "2 of 3 directions: summary"; with a
            // single route the title is just its summary and the next button is hidden.
            int count = routes.size(), nextButtonVisibility = View.VISIBLE;
            String directionHeader = String.valueOf(index + 1);
            String title = getString(R.string.no_directions_were_found);
            if (count == 1) {
                title = summary;
            }
            if (count > 1) {
                title = directionHeader + " " + getString(R.string.of) + " " + count + " " + getString(R.string.directions) + ": " + summary;
            } else nextButtonVisibility = View.GONE;
            mainUi.secondaryButton.setVisibility(nextButtonVisibility);
            mainUi.statusText.setText(title);
            // The index is saved before drawing so showNextRoute advances from the direction now
            // shown.
            selectedRouteIndex = index;
            return displayRoute(direction);
        }
        return false;
    }

    /** Request directions between the origin and the destination given in the parameters;
     * the response is handled afterward as an array of direction objects.
     * */
    public final boolean buildRoute(final Bundle params) {
        // Returns true once the request is sent; the outcome arrives in handleDirectionsResponse.
        if (params == null) return false;
        final MainActivity activity = MainActivity.this;

        // The indefinite snackbar stays until handleDirectionsResponse dismisses it on the UI
        // thread.
        mainUi.showSnackbar(getString(R.string.searching) + "...", Snackbar.LENGTH_INDEFINITE);

        sendRequest("BuildRoute", params, new ApiRequest.ResultListener() {
            @Override
            public void onResult(String jsonObject) {
                activity.handleDirectionsResponse(jsonObject, params);
            }
        });

        return true;
    }

    /** Request and display the routes of all vehicle types near a location. */
    public final boolean findRoutesNearBy(final Bundle params) {
        // A null bundle returns false and sends nothing.
        if (params == null) {
            return false;
        }
        final MainActivity activity = MainActivity.this;

        sendRequest("FindRoutesNearBy", params, new ApiRequest.ResultListener() {
            @Override
            public void onResult(String jsonObject) {
                JSONObject json = JsonBundleUtils.parseJsonObject(jsonObject);
                if (json == null) {
                    activity.showNetworkError(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.findRoutesNearBy(params);
                        }
                    });
                    return;
                }
                JSONObject message = json != null ? json.optJSONObject("message") : null;
                JSONObject jsonRoutes = message != null ? message.optJSONObject("routes") : null;
                // parseRouteNames turns the routes object into string arrays under the keys
                // "trolleybus", "maxi-taxi" and "bus"; the request title is copied in for the
                // panel heading.
                final Bundle routeBundle = TransportRoute.parseRouteNames(jsonRoutes);
                if (params != null) {
                    routeBundle.putString("title", params.getString("title"));
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        SearchController ui = activity.mainUi;
                        if (routeBundle != null) {
                            String title = routeBundle.getString("title");
                            // A non-empty title gives "routes near <title>"; otherwise the generic
                            // neighbourhood heading is used.
                            TextView titleView = (TextView) ui.activity.findViewById(R.id.nearbyRoutesPanelTitle);
                            if (title != null && !title.isEmpty()) {
                                titleView.setText(ui.activity.getString(R.string.routes_near) + " " + title);
                            } else {
                                titleView.setText(ui.activity.getString(R.string.routes_in_your_neighborhood));
                            }
                            String[] trolleys = routeBundle.getStringArray("trolleybus");
                            String[] maxiTaxis = routeBundle.getStringArray("maxi-taxi");
                            String[] buses = routeBundle.getStringArray("bus");
                            // Each vehicle type fills its own grid, in the order trolleybus,
                            // maxi-taxi, bus.
                            ui.populateRouteButtons(R.id.nearbyRouteGridLayout1, "trolleybus", trolleys);
                            ui.populateRouteButtons(R.id.nearbyRouteGridLayout2, "maxi-taxi", maxiTaxis);
                            ui.populateRouteButtons(R.id.nearbyRouteGridLayout3, "bus", buses);
                            LinearLayout trolleysGroup = (LinearLayout) ui.activity.findViewById(R.id.nearbyRoutesGroup1);
                            LinearLayout maxiTaxisGroup = (LinearLayout) ui.activity.findViewById(R.id.nearbyRoutesGroup2);
                            LinearLayout busesGroup = (LinearLayout) ui.activity.findViewById(R.id.nearbyRoutesGroup3);
                            View firstSeparator = ui.activity.findViewById(R.id.nearbyRoutesSeparator1);
                            View secondSeparator = ui.activity.findViewById(R.id.nearbyRoutesSeparator2);
                            // A group is hidden when its array is null or empty.
                            boolean hasTrolleys = trolleys != null && trolleys.length > 0;
                            boolean hasMaxiTaxis = maxiTaxis != null && maxiTaxis.length > 0;
                            boolean hasBuses = buses != null && buses.length > 0;
                            trolleysGroup.setVisibility(hasTrolleys ? View.VISIBLE : View.GONE);
                            maxiTaxisGroup.setVisibility(hasMaxiTaxis ? View.VISIBLE : View.GONE);
                            busesGroup.setVisibility(hasBuses ? View.VISIBLE : View.GONE);
                            // Separators appear only between visible groups: with trolleys and
                            // buses only, the first shows and the second stays hidden.
                            firstSeparator.setVisibility(hasTrolleys && (hasMaxiTaxis || hasBuses) ? View.VISIBLE : View.GONE);
                            secondSeparator.setVisibility(hasMaxiTaxis && hasBuses ? View.VISIBLE : View.GONE);
                            TextView messageView = (TextView) ui.activity.findViewById(R.id.nearbyRoutesMessageTextView);
                            // When all three groups are empty, the panel shows the no-routes
                            // message instead.
                            if (!hasTrolleys && !hasMaxiTaxis && !hasBuses) {
                                messageView.setText(ui.activity.getString(R.string.no_routes_were_found) + ".");
                                messageView.setVisibility(View.VISIBLE);
                            } else {
                                messageView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        });

        return true;
    }

    /**
     * Called when there is no data connection at startup or after the storage permission.
     */
    public final void checkMapTiles() {
        // If the app has not yet been marked as started with a data connection (onStart does
        // that), an indefinite note with retry appears. Retry recreates the activity once a
        // network exists, or shows the note again.
        if (!MapSettings.hasStartedWithDataConnectionOnce()) {
            View.OnClickListener retry = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DeviceUtils.isNetworkConnected()) {
                        recreate();
                    } else {
                        checkMapTiles();
                    }
                }
            };
            mainUi.showSnackbarWithAction(getString(R.string.map_tiles_connection_note), Snackbar.LENGTH_INDEFINITE, retry, getString(R.string.retry));
        } else {
            // After at least one connected start, a plain 15 second no-connection notice is shown
            // instead.
            mainUi.showSnackbar(getString(R.string.no_connection), 15000);
        }
    }

    /** Request and display the points of interest near a location. */
    public final boolean findPoisNearBy(final Bundle params) {
        // A null bundle returns false and sends nothing.
        if (params == null) {
            return false;
        }
        final MainActivity activity = MainActivity.this;

        sendRequest("FindPoisNearBy", params, new ApiRequest.ResultListener() {
            @Override
            public void onResult(String jsonObject) {
                JSONObject json = JsonBundleUtils.parseJsonObject(jsonObject);
                if (json == null) {
                    activity.showNetworkError(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.findPoisNearBy(params);
                        }
                    });
                    return;
                }
                JSONObject message = json != null ? json.optJSONObject("message") : null;
                JSONArray jsonPois = message != null ? message.optJSONArray("pois") : null;
                // Poi.fromJsonArray gets null when "message" or "pois" is missing.
                final ArrayList<Poi> nearbyPois = (ArrayList<Poi>) Poi.fromJsonArray(jsonPois);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is not drawn directly: it goes to displayClosestPois through
                        // the point_selection flag callback.
                        activity.mainUi.setFlagCallback("point_selection", new SearchController.Callback() {
                            @Override
                            public void onComplete() {
                                activity.displayClosestPois(nearbyPois);
                            }
                        });
                    }
                });
            }
        });

        return true;
    }

    /**
     * Retrieve the currently selected mode, if it has a selection.
     * @return the name of the current mode
     */
    public final String getSelectedMode() {
        // Returns a mode only when it is backed by a selection. For example, mode "address" with
        // both selectedAddress and addressMarker null returns null, and any other mode string
        // returns null.
        if (this.selectedMode != null) {
            if (this.selectedMode.equals("address")) {
                if (this.selectedAddress != null || this.addressMarker != null) {
                    return "address";
                }
            } else if (this.selectedMode.equals("location")) {
                if (this.locationMarker != null) {
                    return "location";
                }
            }
        }
        return null;
    }

    /** Validate and send the request to draw the path on the map, with or without markers. */
    public final boolean requestDirections() {
        // For each end, a marker's coordinates win over the typed text.
        Bundle params = new Bundle();
        TextView originInput = (TextView) findViewById(R.id.directionsOriginInput);
        TextView destinationInput = (TextView) findViewById(R.id.directionsDestinationInput);
        String fromStr = originInput.getText().toString();
        String toStr = destinationInput.getText().toString();
        GeoPoint point;

        // Origin: coordinates from the marker, else the typed text; if both are empty, the
        // directions_setup callback is cleared and no request is sent.
        if (originMarker != null) {
            point = originMarker.toGeoPoint();
            params.putString("origin_lon", String.valueOf(point.getLongitude()));
            params.putString("origin_lat", String.valueOf(point.getLatitude()));
        } else if (fromStr.length() > 0) {
            params.putString("origin", fromStr);
        } else {
            mainUi.setDisplayCallback("directions_setup", null);
            return false;
        }

        // The destination follows the same rule as the origin.
        if (destinationMarker != null) {
            point = destinationMarker.toGeoPoint();
            params.putString("destination_lon", String.valueOf(point.getLongitude()));
            params.putString("destination_lat", String.valueOf(point.getLatitude()));
        } else if (toStr.length() > 0) {
            params.putString("destination", toStr);
        } else {
            mainUi.setDisplayCallback("directions_setup", null);
            return false;
        }

        // The returned true means the request was sent, not that directions were found.
        buildRoute(params);

        return true;
    }

    /**
     * Convenience method to move the map over the current device location.
     * */
    public final void locateUser() {
        // The action runs once a location exists, now or after a permission, a settings change or
        // the first fix.
        ensureLocation(new Runnable() {
            @Override
            public void run() {
                // connect is called again before reading lastLocation.
                locationHelper.connect();
                Location location = locationHelper.lastLocation;
                GeoPoint geoPoint = UserLocator.toGeoPoint(location);
                // hasLocation turns on even without a fix, so later location updates move the pin.
                hasLocation = true;
                if (geoPoint != null) {
                    // With a fix, the map shows the pin, the app is marked ready and a my-location
                    // marker becomes the "location" selection.
                    mapView.showPin(geoPoint, true);
                    MainApp.getInstance().ready = true;
                    MapMarker marker = new MapMarker(geoPoint);
                    marker.name = MapSettings.getMyLocationLabel();
                    marker.markerResource = R.drawable.ic_my_location_black;
                    setSelectedMarker("location", marker);
                    mainUi.refreshState();
                }
            }
        });
    }

    /**
     * Remove all overlays from the map and drop any selection other than the location.
     */
    public final void clearSelection() {
        // Overlays are removed, a "location" mode stays and other modes become null. The marker
        // fields keep their values, but getSelectedMode returns null afterwards unless the mode
        // was "location".
        mapView.resetOverlays();
        if (!"location".equals(selectedMode)) {
            selectedMode = null;
        }
        mainUi.refreshState();
    }

    /**
     * Remove the markers of the nearby points of interest from the map.
     * */
    public final void clearPoiMarkers() {
        // The list itself is kept, so selectMapObject and showPoiMarkers can redraw the same
        // markers later.
        if (poiMarkers != null && !poiMarkers.isEmpty()) {
            for (int i = 0, size = poiMarkers.size(); i < size; i++) {
                mapView.removeMarker(poiMarkers.get(i));
            }
        }
    }

    /**
     * Wraps to the first direction: with three routes shown at index 2, next is 3, which is out of
     * range, so 0 is shown.
     */
    public final void showNextRoute() {
        int next = selectedRouteIndex + 1;
        if (routes == null || next >= routes.size()) {
            next = 0;
        }
        showDirectionAt(next);
    }

    /** Tell whether there are results to display on the map. */
    public final boolean hasRoutes() {
        // True only when the last directions response held at least one direction.
        return routes != null && routes.size() > 0;
    }

    /** Clear the direction inputs, markers and results. */
    public final void clearDirections()
    {
        // View direction containers
        TextView directionsOriginInput = (TextView) findViewById(R.id.directionsOriginInput);
        // Both inputs are emptied, so the next requestDirections sees no text and no markers.
        TextView directionsDestinationInput = (TextView) findViewById(R.id.directionsDestinationInput);
        directionsOriginInput.setText("");
        directionsDestinationInput.setText("");
        this.originMarker = null;
        this.destinationMarker = null;
        if (this.mapView != null) {
            this.mapView.clearDirectionSteps();
            this.mapView.clearDirections();
            this.mapView.invalidateLater();
        }
        // routes becomes an empty list rather than null, so hasRoutes returns false.
        this.routes = new ArrayList<>();
        this.selectedRouteIndex = 0;
        this.currentRoute = null;
    }

    /** Put the selected path or routes on the map, with or without steps. */
    private Boolean displayRoute(Route routesObj) {
        // A null route returns false and leaves the current route and the map unchanged.
        if (routesObj == null) {
            return false;
        }
        // currentRoute is set before clearSelection, which resets the overlays before the steps
        // are drawn.
        currentRoute = routesObj;

        clearSelection();

        // Map
        OverlayController map = mapView;
        // Without endpoints nothing is drawn on the map, but the step list below is still filled.
        if (Route.hasEndpoints(routesObj)) {
            int colorIndex = 0;
            for (int i = 0, size = routesObj.steps.size(); i < size; i++) {
                int color;
                if (routesObj.steps.get(i).walking) {
                    color = DeviceUtils.getColor(R.color.dark_grey);
                } else {
                    // Walking steps are always dark grey and do not advance colorIndex, so transit
                    // legs take consecutive palette entries. For steps walk, bus, walk, bus, the
                    // two bus legs get routeColors[0] and routeColors[1]. The palette wraps once
                    // colorIndex reaches its length.
                    color = DeviceUtils.getColor(OverlayController.routeColors[colorIndex % OverlayController.routeColors.length]);
                    colorIndex++;
                }
                map.addPolylineWithColor(routesObj.steps.get(i).coords, "direction_step", color);
            }
            // The origin and destination markers come from the route's endpoints map.
            map.addMarkerOfType(new MapMarker(routesObj.endpoints.get("origin"), R.drawable.marker_direction_origin), false, "direction");
            map.addMarkerOfType(new MapMarker(routesObj.endpoints.get("destination"), R.drawable.marker_direction_destination), false, "direction");
            map.invalidateLater();

            // The zoom and center fit all non-null step paths together.
            ArrayList<ArrayList<GeoPoint>> pathsArray = new ArrayList<>();
            for (RouteStep step : routesObj.steps) {
                if (step != null) {
                    pathsArray.add(step.coords);
                }
            }

            Bundle bounds = MapPath.toMultiPathBounds(pathsArray);
            map.setZoomLevel(OverlayController.zoomForBounds(bounds), false);
            map.centerMap(TransportRoute.centerOfBounds(bounds), Boolean.TRUE);
        }

        // Slider
        ListView directionResultsList = (ListView) findViewById(R.id.directionResultDetails);
        // Steps with a null or empty excerpt are left out, so a row position in the details list
        // can differ from the step index.
        ArrayList<String> excerpts = new ArrayList<>();
        for (int i = 0, size = routesObj.steps.size(); i < size; i++) {
            RouteStep step = routesObj.steps.get(i);
            if (step != null && step.excerpt != null && !"".equals(step.excerpt)) {
                excerpts.add(step.excerpt);
            }
        }
        String[] directionNames = excerpts.toArray(new String[excerpts.size()]);
        directionResultsList.setAdapter(new DirectionResultAdapter(MainApp.getContext(), directionNames));
        return true;
    }

    /**
     * Two request codes are handled here: 1023 for speech results and 9001 for the location
     * settings dialog. super is called afterwards in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Speech recognition result
        if (requestCode == 1023 && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String text = null;

            // The first recognised phrase is used, trimmed; an empty list or blank text changes
            // nothing.
            if (thingsYouSaid.size() > 0) {
                text = thingsYouSaid.get(0).trim();
            }

            if (text != null && !text.isEmpty()) {
                // The phrase goes into addressSearchView in one of three ways: through a(text,
                // false) when its field c is EDITING; when it is not, through a(text, false) plus
                // a null a(...) if e() returns true, or through a(text, true) and the SEARCH state
                // otherwise.
                boolean editing = mainUi.addressSearchView.c == PersistentSearchView.e.EDITING;
                if (editing) {
                    mainUi.addressSearchView.a(text, false);
                } else {
                    if (mainUi.addressSearchView.e()) {
                        mainUi.addressSearchView.a(text, false);
                        mainUi.addressSearchView.a((org.cryse.widget.persistentsearch.d_2) null);
                    } else {
                        mainUi.addressSearchView.a(text, true);
                        mainUi.addressSearchView.a(PersistentSearchView.e.SEARCH);
                    }
                }
            }
        }
        // Location settings result
        if (requestCode == 9001 && resultCode == RESULT_OK) {
            // After the user accepts the settings change, the stored action runs now if there is a
            // fix, or waits for the next one.
            if (pendingAction == null) {
                return;
            }
            if (locationHelper.lastLocation == null) {
                waitingForLocation = true;
            } else {
                pendingAction.run();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * mainUi gets the first chance to handle Back; the default behaviour runs only when it returns
     * false.
     */
    @Override
    public void onBackPressed() {
        if (!mainUi.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The controller is created before the permission check because the storage note is shown
        // through it.
        mainUi = new SearchController(this);

        // From API 23, storage access is a runtime permission; request code 110 leads to
        // onRequestPermissionsResult, which recreates or checks tiles once it is granted.
        if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(MainApp.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mainUi.showSnackbar(getString(R.string.map_tiles_permission_note), Snackbar.LENGTH_INDEFINITE);
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 110);
        }

        mainUi.initMap();

        // Navigation drawer
        SearchController ui = mainUi;
        // The drawer handler is both the item click listener and the drawer listener; items 1 to 3
        // are addresses, routes and directions, and item 4, language, is pinned in the sticky
        // footer.
        ui.drawerHandler = new DrawerEventHandler(ui.activity);
        DrawerEventHandler drawerHandler = ui.drawerHandler;
        drawerHandler.drawer = new DrawerBuilder().withActivity(drawerHandler.activity).withSavedInstance(savedInstanceState)
                .withCloseOnClick(true).withSelectedItem(-1).withActionBarDrawerToggle(false)
                .withOnDrawerItemClickListener(drawerHandler).withOnDrawerListener(drawerHandler)
                .withTranslucentStatusBar(false).withDisplayBelowStatusBar(false).build();
        drawerHandler.initialize();
        drawerHandler.drawer.addItem(new PrimaryDrawerItem().withName(R.string.section_title_addresses)
                .withIcon(FontAwesome.Icon.faw_search).withSelectable(false).withIdentifier(1L));
        drawerHandler.drawer.addItem(new PrimaryDrawerItem().withName(R.string.section_title_routes)
                .withIcon(GoogleMaterial.Icon.gmd_directions_bus).withSelectable(false).withIdentifier(2L));
        drawerHandler.drawer.addItem(new PrimaryDrawerItem().withName(R.string.section_title_directions)
                .withIcon(GoogleMaterial.Icon.gmd_directions).withSelectable(false).withIdentifier(3L));
        drawerHandler.drawer.addStickyFooterItem(new PrimaryDrawerItem().withName(R.string.section_title_language)
                .withIcon(GoogleMaterial.Icon.gmd_language).withSelectable(false).withIdentifier(4L));

        mainUi.initTintViews();
        mainUi.initSearchView();
        mainUi.initDirectionSearchView();

        // Floating buttons and action menu
        ui.locationButton = (FloatingActionButton) ui.activity.findViewById(R.id.btnCurrentLocation);
        // The floating buttons are looked up through the controller's activity and each gets a
        // listener class holding the controller.
        ui.directionsButton = (FloatingActionButton) ui.activity.findViewById(R.id.btnDirections);
        ui.routesButton = (FloatingActionButton) ui.activity.findViewById(R.id.btnRoutes);
        ui.actionMenuButton = (FloatingActionButton) ui.activity.findViewById(R.id.btnActionMenu);
        ui.locationButton.setOnClickListener(new CurrentLocationClickListener(ui));
        ui.directionsButton.setOnClickListener(new DirectionsSetupClickListener(ui));
        ui.routesButton.setOnClickListener(new RouteSelectionClickListener(ui));
        SubActionButton fromButton = ui.createMenuButton(R.drawable.ic_from);
        SubActionButton busButton = ui.createMenuButton(R.drawable.ic_bus);
        SubActionButton placeButton = ui.createMenuButton(R.drawable.ic_place_black_24dp);
        SubActionButton toButton = ui.createMenuButton(R.drawable.ic_to);
        // The 70 dp radius becomes pixels for this screen; angles 180 to 360 spread the four
        // sub-buttons over the upper half circle in the order from, bus, place, to.
        int menuRadius = (int) DeviceUtils.dpToPx(70.0F);
        ui.actionMenu = new FloatingActionMenu.Builder(ui.activity)
                .setStartAngle(180)
                .setEndAngle(360)
                .setRadius(menuRadius)
                .addSubActionView(fromButton).addSubActionView(busButton).addSubActionView(placeButton).addSubActionView(toButton)
                .attachTo(ui.actionMenuButton)
                .build();
        // Listeners are attached after the menu is built.
        busButton.setOnClickListener(new NearbyRoutesClickListener(ui));
        placeButton.setOnClickListener(new NearbyPoisClickListener(ui));
        fromButton.setOnClickListener(new OriginResetClickListener(ui));
        toButton.setOnClickListener(new DestinationResetClickListener(ui));

        // Footer
        ui.coordinatorLayout = (CoordinatorLayout) ui.activity.findViewById(R.id.container);
        // The footer views are stored on the controller so showDirectionAt can set the status text
        // and the next button.
        ui.slidingPanel = (RelativeLayout) ui.activity.findViewById(R.id.footerExpandableLayout);
        ui.statusText = (TextView) ui.activity.findViewById(R.id.footerTopTextView);
        ui.expandArrow = (ImageView) ui.activity.findViewById(R.id.footerExpandBtn);
        ui.secondaryButton = (Button) ui.activity.findViewById(R.id.directionResultNextBtn);
        ui.expandArrow.setOnClickListener(new PanelToggleClickListener(ui));
        ui.secondaryButton.setOnClickListener(new NextDirectionClickListener(ui));

        // Directions
        CardView originCard = (CardView) ui.activity.findViewById(R.id.directionsOriginCardView);
        // Card listeners are attached only when the card exists in the inflated layout.
        CardView destinationCard = (CardView) ui.activity.findViewById(R.id.directionsDestinationCardView);
        if (originCard != null) {
            originCard.setOnClickListener(new OriginClickListener(ui));
        }
        if (destinationCard != null) {
            destinationCard.setOnClickListener(new DestinationClickListener(ui));
        }
        ui.directionDetailsList = (ListView) ui.activity.findViewById(R.id.directionResultDetails);
        ui.directionResultsList = (ListView) ui.activity.findViewById(R.id.directionResultsList);
        ImageView resultsBackButton = (ImageView) ui.activity.findViewById(R.id.directionResultsBackBtn);
        if (ui.directionDetailsList != null) {
            ui.directionDetailsList.setOnItemClickListener(new RouteItemClickListener(ui));
            // The tag starts as the list's current visibility, boxed, for TagVisibilityListener,
            // which runs on each global layout pass.
            ui.directionDetailsList.setTag(Integer.valueOf(ui.directionDetailsList.getVisibility()));
            ui.directionDetailsList.getViewTreeObserver().addOnGlobalLayoutListener(new TagVisibilityListener(ui));
        }
        if (resultsBackButton != null) {
            resultsBackButton.setOnClickListener(new DirectionResultsClickListener(ui));
        }
        if (ui.directionResultsList != null) {
            ui.directionResultsList.setOnItemClickListener(new DirectionResultsItemClickListener(ui));
        }
        CardView backCard = (CardView) ui.activity.findViewById(R.id.directionsBackBtnCardView);
        if (backCard != null) {
            backCard.setOnClickListener(new ClearDirectionsClickListener(ui));
        }
        CardView swapCard = (CardView) ui.activity.findViewById(R.id.directionsSwapBtnCardView);
        if (swapCard != null) {
            swapCard.setOnClickListener(new SwapDirectionsClickListener(ui));
        }

        // Show tab host for routes
        TabHost tabHost = (TabHost) ui.activity.findViewById(R.id.routesTabHost);
        // setup must be called before addTab when the TabHost is not inside a TabActivity; the
        // tabs are added as trolleys, maxi-taxis, buses.
        tabHost.setup();
        //Lets add the first tab
        TabHost.TabSpec spec = tabHost.newTabSpec("Trolleys Tab");
        spec.setContent(R.id.routeTabContent1);
        spec.setIndicator(ui.activity.getString(R.string.trolleys));
        tabHost.addTab(spec);
        //Lets add the second tab
        spec = tabHost.newTabSpec("Maxi-Taxi Tab");
        spec.setContent(R.id.routeTabContent2);
        spec.setIndicator(ui.activity.getString(R.string.maxi_taxis));
        tabHost.addTab(spec);
        //Lets add the third tab
        spec = tabHost.newTabSpec("Buses Tab");
        spec.setContent(R.id.routeTabContent3);
        spec.setIndicator(ui.activity.getString(R.string.buses));
        tabHost.addTab(spec);

        // Smaller tab titles on ru
        if ("ru".equals(LocaleManager.getLanguageCode())) {
            // On Russian, tab titles are 10 dp at densities up to DENSITY_HIGH (240 dpi) and 11 dp
            // above; a 320 dpi screen gets 11.
            float size;
            int dpi = DeviceUtils.getDpi();
            if (dpi <= DisplayMetrics.DENSITY_HIGH) {
                size = 10.f;
            } else {
                size = 11.f;
            }
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            tv = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            tv = (TextView) tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
        // preload route names
        ui.populateRoutes(TransportRoute.loadRouteNames());

        // Stored route names fill the tabs first; the network refresh below may replace them.
        locationHelper = new UserLocator();
        // On each non-null fix the app is marked ready and, once locateUser has set hasLocation,
        // the pin moves without the flag locateUser passes. The first fix after waitingForLocation
        // runs the stored action, with the flag cleared beforehand.
        locationHelper.listener = new UserLocator.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    MainApp.getInstance().ready = true;
                    if (hasLocation) {
                        GeoPoint geoPoint = UserLocator.toGeoPoint(location);
                        mapView.showPin(geoPoint, false);
                    }
                    if (waitingForLocation) {
                        waitingForLocation = false;
                        if (pendingAction != null) {
                            pendingAction.run();
                        }
                    }
                }
            }
        };
        final MainActivity activity = MainActivity.this;

        // load up to date routes after one second
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // One second after start, route names are fetched again if the last update is at
                // least 6 hours old (21,600,000 ms), for example one from seven hours ago.
                long last = TransportRoute.getRouteNamesLastUpdate();
                long interval = 6 * 3600 * 1000;
                long now = DeviceUtils.now();
                long diff = now - last;
                if (diff >= interval) {
                    Bundle params = new Bundle();
                    // The request asks for the current language, defaulting to "en".
                    params.putString("lang", LocaleManager.getLanguageOrDefault("en"));
                    sendRequest("GetMapConfig", params, new ApiRequest.ResultListener() {
                        @Override
                        public void onResult(String jsonObject) {
                            JSONObject json = JsonBundleUtils.parseJsonObject(jsonObject);
                            if (json == null) return;
                            JSONObject message = JsonBundleUtils.getNestedObject(json, "message>routes");
                            final Bundle routeBundle = TransportRoute.parseRouteNames(message);
                            // An incomplete or unsaved bundle is dropped and the tabs keep their
                            // previous names.
                            if (!TransportRoute.hasAllRouteNames(routeBundle)) {
                                return;
                            }
                            if (!TransportRoute.saveRouteNames(routeBundle)) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // mainUi is checked because the activity may have been
                                    // destroyed before the response arrived.
                                    if (activity.mainUi != null) {
                                        activity.mainUi.populateRoutes(routeBundle);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * The map, controller and locator are released and set to null; the delayed runnables check
     * these fields, so they skip their work after destruction.
     */
    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.release();
            mapView = null;
        }
        if (mainUi != null) {
            mainUi.release();
            mainUi = null;
        }
        if (locationHelper != null) {
            // Updates stop before the client disconnects and the locator's request is cleared.
            locationHelper.stopLocationUpdates();
            if (locationHelper.client != null) {
                locationHelper.client.disconnect();
                locationHelper.client = null;
            }
            locationHelper.client = null;
            locationHelper.locationRequest = null;
            locationHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result counts; an empty result array, as after a cancelled dialog, is
        // treated as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case UserLocator.REQUEST_LOCATION_PERMISSION:
                // Location permission
                if (granted) {
                    // A granted location permission re-enters ensureLocation with the stored
                    // action so the location flow continues.
                    ensureLocation(pendingAction);
                }
                break;
            case 110:
                // Storage permission
                if (!granted) {
                    // Without storage permission the denial note stays until dismissed and nothing
                    // is recreated.
                    mainUi.showSnackbar(getString(R.string.map_tiles_permission_denied), Snackbar.LENGTH_INDEFINITE);
                    break;
                }

                mainUi.dismissSnackbar();

                // Once it is granted, the activity is recreated when a network exists; otherwise
                // the map-tiles note is shown.
                boolean hasDataConnection = DeviceUtils.isNetworkConnected();
                if (hasDataConnection) {
                    recreate();
                } else {
                    checkMapTiles();
                }
                break;
        }
    }

    /**
     * The map is marked visible at once; location updates and the connection check wait 500 ms.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.activityVisible = true;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (locationHelper != null) {
                    UserLocator locator = locationHelper;
                    // Updates start only if the locator is already connected; otherwise
                    // ensureLocation connects it later.
                    if (locator.isConnected()) {
                        locator.startLocationUpdates();
                    }
                }

                boolean hasDataConnection = DeviceUtils.isNetworkConnected();
                // A start with data marks the app as having started with a connection, which
                // checkMapTiles reads to pick its message.
                if (!hasDataConnection) {
                    checkMapTiles();
                } else {
                    MapSettings.markStartedWithDataConnection();
                }
            }
        }, 500);
    }

    /**
     * Updates stop while the activity is hidden; onStart restarts them if the locator is still
     * connected.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
        if (mapView != null) {
            mapView.activityVisible = false;
        }
    }
}
