/*
 * Drives the main screen's panels as a state machine keyed by state names. toggleDisplayState
 * debounces a request, and closeCurrentState hides the panel of the current state. Once that
 * panel's slide-out ends, applyDisplayState shows the next panel and records the new state. Slides
 * set the "in" and "out" display flags while they run, which isAnimating and several click
 * listeners read to ignore taps mid-transition. A single pending callback can wait for a named
 * state and fires from changeState when that state becomes current. The class also builds the map
 * view and tile source, the route-number grids, both search views, snackbars and the two tint
 * overlays, all through the MainActivity in activity, which release clears.
 */
package md.fest.maps.activities;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import md.fest.map.R;
import md.fest.maps.drawer.DrawerEventHandler;
import md.fest.maps.location.OverlayController;
import md.fest.maps.location.UserLocator;
import md.fest.maps.search.AddressSearchProvider;
import md.fest.maps.location.ui.FadeAnimatorListener;
import md.fest.maps.model.base.MapMarker;
import md.fest.maps.route.SearchSuggestion;
import md.fest.maps.navigation.ScreenHierarchy;
import md.fest.maps.settings.MapSettings;
import md.fest.maps.util.DeviceUtils;
import md.fest.maps.util.LocaleManager;

import org.cryse.widget.persistentsearch.PersistentSearchView;
import org.cryse.widget.persistentsearch.i;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.FileBasedTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;

public final class SearchController {
    /**
     * The one snackbar owned by the controller. closeCurrentState and dismissSnackbar dismiss it,
     * and showSnackbarWithAction replaces it.
     */
    protected Snackbar snackbar;

    /**
     * Null until initSearchView runs; handleBack and the address_search cases check for that.
     */
    protected PersistentSearchView addressSearchView;
    protected PersistentSearchView directionSearchView;

    /**
     * Belongs to the address search view only; addSuggestion adds recent searches to it, while
     * initDirectionSearchView builds its own local provider.
     */
    private AddressSearchProvider suggestionBuilder;
    public RelativeLayout slidingPanel;
    public CoordinatorLayout coordinatorLayout;
    public Button secondaryButton;
    public TextView statusText;
    public ImageView expandArrow;
    public FloatingActionButton locationButton;
    public FloatingActionButton actionMenuButton;
    public FloatingActionButton directionsButton;
    public FloatingActionButton routesButton;
    public FloatingActionMenu actionMenu;
    public DrawerEventHandler drawerHandler;

    /**
     * Name of the screen on display. It starts at "address_search" and is "none" between a close
     * and the next apply; changeState writes it here.
     */
    public String state = "address_search";

    /**
     * The last state other than "none", saved by changeState before each change.
     */
    private String previousState = null;

    /**
     * Either "origin" or "destination", set by the origin and destination click listeners before
     * direction_edit opens. It decides which field setDirectionPoint fills and which hint
     * map_point_selection shows.
     */
    protected String directionTarget = null;

    /**
     * Collapsed height of the sliding panel in dp. The panel toggle and route step listeners
     * convert it with DeviceUtils.dpToPx and compare it with the panel's height to tell collapsed
     * from expanded.
     */
    int collapsedHeightDp = 72;

    /**
     * Animation flags keyed by name: createAnimationListener sets "in" or "out" to true while a
     * slide runs and back to false when it ends.
     */
    private ArrayMap<String, Boolean> displayFlags = new ArrayMap<>();

    /**
     * Dimming overlay behind the directions and route panels, faded by showTintView and
     * hideTintView; initTintViews makes a tap on it act as back.
     */
    protected View tintView;
    /**
     * Overlay shown while a search view is being edited, faded by showTint and hideTint.
     */
    protected View searchTintView;

    MainActivity activity;
    ListView directionResultsList;
    ListView directionDetailsList;
    /**
     * Time of the last accepted toggleDisplayState call, the base for its 200 debounce window.
     */
    private long lastToggleTime = 0;

    /**
     * One callback waits for a state to be displayed; it runs once, when that state becomes
     * current, and a new one replaces it.
     */
    private String callbackState = null;
    /**
     * Run and cleared by runStateCallback; setCallback replaces it.
     */
    private Callback stateCallback = null;

    /**
     * Completion hook passed through state changes. For animated panels it runs when the slide
     * ends, otherwise right away.
     */
    public interface Callback {
        void onComplete();
    }

    /**
     * Views are looked up later through this activity, so the init methods need the activity's
     * layout to be in place first.
     */
    public SearchController(MainActivity activity) {
        this.activity = activity;
    }

    private Animation.AnimationListener createAnimationListener(final Callback callback, String animationState) {
        // An empty name maps to "generic", so the flag is always stored under a non-empty key; the
        // callers here pass "in" or "out".
        final String finalAnimationState = animationState.isEmpty() ? "generic" : animationState;

        return new Animation.AnimationListener() {
            @Override public void onAnimationEnd(Animation animation) {
                // The flag is cleared before the callback runs. In closeCurrentState that callback
                // is what applies the next screen, whose own slide then sets "in".
                putDisplayFlag(finalAnimationState, false);

                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }

            @Override public void onAnimationStart(Animation animation) {
                putDisplayFlag(finalAnimationState, true);
            }
        };
    }

    private static void resetSearchView(PersistentSearchView searchView) {
        // Views not yet set up by the init methods are skipped.
        if (searchView != null) {
            searchView.a("".trim(), true);
            searchView.a(PersistentSearchView.e.SEARCH);
            searchView.a(PersistentSearchView.e.EDITING);
        }
    }

    private void changeState(String newState) {
        // "none" is only the gap between closing one screen and applying the next, so it never
        // becomes previousState. For example, going address_search, then none, then
        // directions_setup leaves previousState as address_search.
        if (!"none".equals(state)) {
            previousState = state;
        }

        state = newState;
        // Every change gives a waiting callback its chance to run, including the pass through
        // "none".
        runStateCallback();
    }

    /**
     * Replaces the waiting callback, keeping the state it waits for; null drops it.
     */
    public final void setCallback(Callback callback) {
        // Nothing runs here; the next changeState or setFlagCallback checks the new callback
        // against callbackState.
        stateCallback = callback;
    }

    /**
     * Brings newState up, if it is not current, and runs the callback once it is displayed. A null
     * callback drops the waiting one.
     */
    public final void setDisplayCallback(String newState, Callback callback) {
        // Passes both arguments to setFlagCallback unchanged.
        setFlagCallback(newState, callback);
    }

    /**
     * Runs the callback now when newState is current, otherwise once it is brought up, which this
     * does too: a result shown for a state comes with its screen.
     */
    public final void setFlagCallback(String newState, Callback callback) {
        // If newState is already current, runStateCallback fires now and ensureDisplayState does
        // nothing. Otherwise the toggle closes the current screen, and the callback fires from
        // changeState once applyDisplayState reaches newState. A toggle dropped by the debounce
        // leaves the callback waiting.
        callbackState = newState;
        setCallback(callback);
        runStateCallback();
        ensureDisplayState(newState, null);
    }

    private void runStateCallback() {
        // Cleared before it runs, so a callback that changes state or sets a new callback won't
        // run this one again.
        Callback callback = stateCallback;

        if (callback != null && isState(callbackState)) {
            stateCallback = null;
            callback.onComplete();
        }
    }

    /**
     * The else branch, which also closes the action menu, runs for the two results states or
     * when no mode is selected.
     */
    private void updateFabs(String newStateName) {
        if (activity.getSelectedMode() != null && !"direction_results".equals(newStateName) && !"nearby_pois_results".equals(newStateName)) {
            this.actionMenuButton.show();
        }
        else {
            this.closeActionMenu();
            this.actionMenuButton.hide();
        }
    }

    private void showTintView() {
        if (this.tintView != null) {
            // Fades in over 400; fill-after holds full opacity once the fade ends.
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setFillAfter(true);
            fade.setFillEnabled(true);
            fade.setDuration(400);

            this.tintView.setVisibility(View.VISIBLE);
            this.tintView.startAnimation(fade);
        }
    }

    private void hideTintView() {
        if (this.tintView != null) {
            // Fades out over 600. At the end the view is set GONE and its held animation is
            // removed, so the next showTintView starts from a plain view.
            AlphaAnimation fade = new AlphaAnimation(1f, 0f);
            fade.setFillAfter(true);
            fade.setFillEnabled(true);
            fade.setDuration(600);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationEnd(Animation animation) {
                    if (tintView != null) {
                        tintView.setVisibility(View.GONE);
                        tintView.clearAnimation();
                    }
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }

                @Override public void onAnimationStart(Animation animation) {
                }
            });

            this.tintView.startAnimation(fade);
        }
    }

    /**
     * Wraps the drawable in an ImageView inside a 72 dp square SubActionButton. For example, at a
     * density of 2.0 the square is 144 by 144 px.
     */
    final SubActionButton createMenuButton(int iconResource) {
        Drawable icon = ContextCompat.getDrawable(activity, iconResource);
        int buttonSize = (int) DeviceUtils.dpToPx(72);
        ImageView imageView = new ImageView(this.activity);
        imageView.setImageDrawable(icon);
        SubActionButton button = new SubActionButton.Builder(this.activity).setContentView(imageView).build();
        button.setLayoutParams(new DrawerLayout.LayoutParams(buttonSize, buttonSize));
        return button;
    }

    /**
     * Returns null when the request is ignored, true when moving to newState, and false when going
     * back from newState to its parent.
     */
    public final Boolean toggleDisplayState(String newState, final Callback callback) {
        // Debounce
        long timeNow = DeviceUtils.now();

        // A null state, or a call less than 200 after the last accepted one as measured by
        // DeviceUtils.now(), is dropped without touching the state. For example, if a call was
        // accepted at 1000, one at 1150 is dropped and one at 1200 goes through.
        if (newState == null || timeNow - lastToggleTime < 200) {
            return null;
        }

        // The time is stamped before the close starts, so repeated taps inside the window are
        // dropped even while the old panel is still sliding out.
        this.lastToggleTime = timeNow;

        boolean doRevert = this.state != null && this.state.equals(newState);
        // Toggling the current state again goes back to its parent screen
        final String target = doRevert ? ScreenHierarchy.getParentScreen(newState) : newState;

        // Applying waits for the close: animated screens call back when their slide-out ends,
        // others at once. So the next panel starts only after the old one has gone.
        closeCurrentState(new Callback() {
            @Override public void onComplete() {
                applyDisplayState(target, callback);
            }
        });

        // For example, toggling route_selection from address_search returns true; toggling it
        // again while it is current returns false and shows its parent.
        return !doRevert;
    }

    /**
     * Each handled case sets the state to "none" right away, even while its slide-out still runs;
     * the callback waits for the slide to end. Any named case returns true; the default case
     * returns true only when it had a callback to run.
     */
    public final Boolean closeCurrentState(final Callback callback) {
        String oldState = state;

        // This is the same guarded call that closeActionMenu makes.
        if (actionMenu != null && actionMenu.isOpen()) {
            // The menu and snackbar go first, so neither stays over the next screen.
            actionMenu.close(true);
        }
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        switch (oldState) {
            case "point_selection":
                // This screen has no panel of its own, so the state changes and the callback runs
                // immediately.
                if (activity != null) {
                    changeState("none");

                    if (callback != null) {
                        callback.onComplete();
                    }
                }
                return true;
            case "map_point_selection":
                if (activity != null) {
                    // dismissSnackbar also drops the stored reference to the indefinite hint that
                    // applyDisplayState showed for this screen.
                    dismissSnackbar();
                    changeState("none");

                    if (callback != null) {
                        callback.onComplete();
                    }
                }
                return true;
            case "address_search":
                if (activity != null && addressSearchView != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.short_slide_to_outside_top);
                    // The "out" flag stays set until this slide ends, and listeners check it to
                    // ignore taps.
                    animation.setAnimationListener(createAnimationListener(callback, "out"));
                    addressSearchView.startAnimation(animation);
                    addressSearchView.setVisibility(View.GONE);

                    changeState("none");
                }
                return true;
            case "directions_setup":
                if (activity != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.short_slide_to_outside_top);
                    animation.setAnimationListener(createAnimationListener(callback, "out"));

                    // Hide results sliding panel
                    if (activity != null) {
                        // The results panel slides out only if it is visible, and without a
                        // listener, so only the directions panel's slide drives the callback.
                        ViewGroup resultsSlidingPanel = (ViewGroup) activity.findViewById(R.id.directionResultsSlidingPanel);

                        if (resultsSlidingPanel.getVisibility() == View.VISIBLE) {
                            Animation slidingAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_to_outside_bottom);
                            resultsSlidingPanel.startAnimation(slidingAnimation);
                            resultsSlidingPanel.setVisibility(View.GONE);
                        }
                    }

                    // Hide directions panel
                    ViewGroup directionsSetupPanel = (ViewGroup) activity.findViewById(R.id.directionsPanel);
                    directionsSetupPanel.startAnimation(animation);
                    directionsSetupPanel.setVisibility(View.GONE);

                    // The tint that applyDisplayState showed for this screen fades out with it.
                    hideTintView();

                    changeState("none");
                }
                return true;
            case "direction_edit":
                if (activity != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.short_slide_to_outside_top);
                    animation.setAnimationListener(createAnimationListener(callback, "out"));

                    ViewGroup directionSearchView = (ViewGroup) activity.findViewById(R.id.directionSearchView);
                    directionSearchView.startAnimation(animation);
                    directionSearchView.setVisibility(View.GONE);

                    changeState("none");
                }
                return true;
            case "direction_results":
                if (activity != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.short_slide_to_outside_top);
                    animation.setAnimationListener(createAnimationListener(callback, "out"));

                    ViewGroup directionsResultsPanel = (ViewGroup) activity.findViewById(R.id.directionResultsPanel);
                    directionsResultsPanel.startAnimation(animation);
                    directionsResultsPanel.setVisibility(View.GONE);

                    changeState("none");
                }
                return true;
            case "route_selection":
                if (activity != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_to_outside_top);
                    animation.setAnimationListener(createAnimationListener(callback, "out"));

                    ViewGroup routesPanel = (ViewGroup) activity.findViewById(R.id.routesPanel);
                    routesPanel.startAnimation(animation);
                    routesPanel.setVisibility(View.GONE);

                    hideTintView();

                    changeState("none");
                }
                return true;
            case "nearby_route_selection":
                if (activity != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.short_slide_to_outside_top);
                    animation.setAnimationListener(createAnimationListener(callback, "out"));

                    ViewGroup routesPanel = (ViewGroup) activity.findViewById(R.id.nearbyRoutesPanel);
                    routesPanel.startAnimation(animation);
                    routesPanel.setVisibility(View.GONE);

                    hideTintView();

                    changeState("none");
                }
                return true;
            case "nearby_pois_results":
                if (activity != null) {
                    if (activity.mapView != null) {
                        // After the overlays are reset, the address marker is added back in
                        // address mode so the searched place stays on the map.
                        activity.mapView.resetOverlays();
                        if ("address".equals(activity.getSelectedMode()) && activity.addressMarker != null) {
                            activity.mapView.addMarker(activity.addressMarker, false);
                        }

                        activity.mapView.invalidateLater();
                    }

                    changeState("none");

                    if (callback != null) {
                        callback.onComplete();
                    }
                }
                return true;
            default:
                // For "none" or any other name, there is nothing to hide, so the callback runs at
                // once; a toggle from "none" therefore applies the next screen without waiting.
                if (callback != null) {
                    callback.onComplete();
                    return true;
                }
                return false;
        }
    }

    /**
     * Rebuilds the map view, releasing any earlier OverlayController first. It then chooses the
     * tile source, limits zoom to levels 11 through 18 and starts every overlay list empty before
     * resetOverlays adds the copyright overlay, the touch overlay and the rotation setting.
     */
    public final void initMap() {
        // clear previous map if any
        if (activity.mapView != null) {
            // The old controller is released before the field points at a new one.
            activity.mapView.release();
            activity.mapView = null;
        }

        // Recreate the map
        activity.mapView = new OverlayController(activity);
        OverlayController overlayController = activity.mapView;
        // MAPNIK remains the source when no archive in the tile directory takes over.
        overlayController.mapView.setTileSource(TileSourceFactory.MAPNIK);

        // Use the first sqlite archive of the tile directory that can be opened as an offline tile provider
        tileSetup:
        {
            try {
                File tileDirectory = new File(OverlayController.osmPath);

                if (tileDirectory.exists()) {
                    File[] files = tileDirectory.listFiles();

                    if (files != null) {
                        for (File file : files) {
                            if (file.isDirectory()) {
                                continue;
                            }

                            String fileName = file.getName().toLowerCase();

                            if (!fileName.contains(".")) {
                                continue;
                            }

                            // For example, "Tiles.SQLITE" lowercases to "tiles.sqlite" and yields
                            // "sqlite". A name ending in a dot yields an empty extension and is
                            // skipped.
                            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

                            // Only files with the sqlite extension that is also registered with
                            // ArchiveFileFactory are tried.
                            if (extension.length() != 0 && ArchiveFileFactory.isFileExtensionRegistered(extension) && extension.equals("sqlite")) {
                                try {
                                    // The provider is given this one file only.
                                    OfflineTileProvider tileProvider = new OfflineTileProvider(new SimpleRegisterReceiver(overlayController.activity), new File[]{file});
                                    overlayController.mapView.setTileProvider(tileProvider);
                                    IArchiveFile[] archives = tileProvider.getArchives();

                                    if (archives.length > 0) {
                                        // Uses whichever name the set's iterator yields first. An
                                        // archive with no names, or no archive at all, falls back
                                        // to the default tile source.
                                        Set<String> tileSources = archives[0].getTileSources();

                                        if (!tileSources.isEmpty()) {
                                            String sourceName = tileSources.iterator().next();
                                            overlayController.mapView.setTileSource(FileBasedTileSource.getSource(sourceName));
                                        }
                                        else {
                                            overlayController.mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                                        }
                                    }
                                    else {
                                        overlayController.mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                                    }

                                    overlayController.mapView.invalidate();
                                    // The first archive that loads ends the whole block. A failure
                                    // prints its stack trace, and the loop moves on to the next
                                    // file.
                                    break tileSetup;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // The default tile source stays in use
            }
        }

        // Network fetching stays on for both the provider and the view, even with an offline
        // archive in place.
        overlayController.mapView.getTileProvider().setUseDataConnection(true);
        overlayController.mapView.setUseDataConnection(true);
        overlayController.mapView.setBuiltInZoomControls(false);
        overlayController.mapView.setMultiTouchControls(true);
        overlayController.mapView.setTilesScaledToDpi(true);
        overlayController.mapView.setMaxZoomLevel(18);
        overlayController.mapView.setMinZoomLevel(11);
        // Starts at zoom 12 on the default centre, within the 11 to 18 range set just above.
        overlayController.mapController.setZoom(12);
        overlayController.mapController.setCenter(OverlayController.getDefaultCenter());
        // Every list is replaced with an empty one before resetOverlays, so nothing from an earlier
        // map carries over.
        overlayController.defaultOverlays = new ArrayList<>();
        overlayController.flowOverlays = new ArrayList<>();
        overlayController.stationOverlays = new ArrayList<>();
        overlayController.routePolylines = new ArrayList<>();
        overlayController.directionStepPolylines = new ArrayList<>();
        overlayController.directionOverlays = new ArrayList<>();
        overlayController.streetPolylines = new ArrayList<>();
        overlayController.resetOverlays();
    }

    /**
     * Rebuilds a grid with one 38 dp square button per value. A missing grid or a null array
     * returns before the old buttons are removed, so those stay.
     */
    public final void populateRouteButtons(int layoutId, final String category, String[] values) {
        GridLayout routeLayout = (GridLayout) activity.findViewById(layoutId);

        if (routeLayout == null || values == null) {
            return;
        }

        int buttonSize = (int) DeviceUtils.dpToPx(38);

        routeLayout.removeAllViews();

        for (String value : values) {
            // Undefined row and column specs let GridLayout place the buttons one after another.
            GridLayout.LayoutParams param = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED));
            param.height = buttonSize;
            param.width = buttonSize;
            param.setGravity(Gravity.FILL);
            Button routeButton = new Button(activity);
            routeButton.setLayoutParams(param);
            routeButton.setMaxHeight(buttonSize);
            routeButton.setText(value);

            // Text alignment on views exists from API 17; older devices keep the button's default
            // alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                routeButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }

            routeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button button = (Button) v;
                    String route = button.getText().toString();

                    // The close gets no callback and address_search is applied right away, without
                    // waiting for the slide-out. For example, category "bus" and a button labelled
                    // "24" send type "bus" and name "24".
                    closeCurrentState(null);
                    applyDisplayState("address_search", null);

                    Bundle params = new Bundle();
                    params.putString("type", category);
                    params.putString("name", route);
                    activity.requestTransportRoute(params);
                }
            });

            routeLayout.addView(routeButton);
        }

        routeLayout.invalidate();
    }

    public final void populateRoutes(Bundle routeData) {
        // Each category key fills its own grid. A key missing from the bundle gives a null array,
        // which leaves that grid as it was; a null bundle changes nothing.
        if (routeData != null) {
            String[] trolleybuses = routeData.getStringArray("trolleybus");
            populateRouteButtons(R.id.routeGridLayout1, "trolleybus", trolleybuses);

            String[] maxis = routeData.getStringArray("maxi-taxi");
            populateRouteButtons(R.id.routeGridLayout2, "maxi-taxi", maxis);

            String[] buses = routeData.getStringArray("bus");
            populateRouteButtons(R.id.routeGridLayout3, "bus", buses);
        }
    }

    public final void showSnackbar(String message, int length) {
        showSnackbarWithAction(message, length, null, null);
    }

    /**
     * Replaces the stored snackbar reference. The action is set up only when there is a non-empty
     * title and a listener. The action menu is closed before the snackbar shows.
     */
    public final void showSnackbarWithAction(String message, int length, View.OnClickListener listener, String actionTitle) {
        // With no activity the stored snackbar becomes null and nothing is shown.
        snackbar = activity != null ? Snackbar.make(activity.findViewById(R.id.container), message, length) : null;

        if (snackbar != null) {
            if (actionTitle != null && !actionTitle.equals("") && listener != null) {
                snackbar.setAction(actionTitle, listener);
            }

            closeActionMenu();

            snackbar.show();
        }
    }

    /**
     * Returns true when the press was handled. If the address search view answers true to e(), it
     * is passed PersistentSearchView.e.NORMAL and the press ends there; otherwise goBack decides.
     */
    protected final Boolean handleBack() {
        if (addressSearchView != null && addressSearchView.e()) {
            addressSearchView.a(PersistentSearchView.e.NORMAL);
        }
        else {
            return goBack();
        }

        return true;
    }

    public final Boolean goBack() {
        // Toggling the current state again reverts to its parent. At a top screen, whose parent is
        // null or "none", this returns false and leaves the press to the caller. It still returns
        // true when the debounce drops the toggle.
        String parentScreen = ScreenHierarchy.getParentScreen(state);

        if (parentScreen != null && !"none".equals(parentScreen)) {
            toggleDisplayState(state, null);
            return true;
        }

        return false;
    }

    public final boolean isAnimating() {
        // True while any slide started through createAnimationListener is still running.
        return getDisplayFlag("in") || getDisplayFlag("out");
    }

    public final boolean isState(String newState) {
        // Null-safe comparison: isState(null) is true only when state is null.
        return state != null ? state.equals(newState) : newState == null;
    }

    public final void refreshState() {
        // Reapplies the floating-button rules to the current state, so the buttons follow the
        // activity's current mode.
        updateFabs(state);
    }

    public final void ensureDisplayState(final String newState, final Callback callback) {
        // Unlike toggleDisplayState, this never reverts: when newState is already current, the
        // callback runs at once and nothing changes.
        if (!isState(newState)) {
            toggleDisplayState(newState, callback);
        }
        else {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    public final void dismissSnackbar() {
        if (snackbar != null) {
            // The action menu is closed only when a snackbar was actually shown or queued; the
            // reference is cleared either way.
            if (snackbar.isShownOrQueued() || snackbar.isShown()) {
                snackbar.dismiss();
                closeActionMenu();
            }

            snackbar = null;
        }
    }

    public final void closeActionMenu() {
        if (actionMenu != null && actionMenu.isOpen()) {
            actionMenu.close(true);
        }
    }

    public final void showResultsPanel() {
        if (activity != null) {
            // Slides the results panel up from the bottom; closeCurrentState hides it again when
            // directions_setup closes.
            Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_from_outside_bottom);
            ViewGroup resultsSlidingPanel = (ViewGroup) activity.findViewById(R.id.directionResultsSlidingPanel);
            resultsSlidingPanel.startAnimation(animation);
            resultsSlidingPanel.setVisibility(View.VISIBLE);
        }
    }

    public final void clearAddressSearch() {
        resetSearchView(addressSearchView);
    }

    public final void clearDirectionSearch() {
        resetSearchView(directionSearchView);
    }

    public final void setDirectionPoint(MapMarker place, String title) {
        // place may be null for a typed address; then only the title goes into the field. With
        // directionTarget null, neither field changes, unlike getDirectionTarget, which reads it
        // as "destination".
        if ("origin".equals(directionTarget)) {
            ((TextView) activity.findViewById(R.id.directionsOriginInput)).setText(title);
            activity.originMarker = place;
        }

        if ("destination".equals(directionTarget)) {
            ((TextView) activity.findViewById(R.id.directionsDestinationInput)).setText(title);
            activity.destinationMarker = place;
        }
    }

    public final String getDirectionTarget() {
        // Callers get "destination" until an origin or destination listener has set a target.
        return directionTarget != null ? directionTarget : "destination";
    }

    public final Boolean applyDisplayState(String newState, final Callback callback) {
        // Shows newState's panel and records it through changeState. The main sliding panel is
        // visible only for direction_results. Unknown names such as "none" run the callback and
        // return false.
        if ("direction_results".equals(newState)) {
            slidingPanel.setVisibility(View.VISIBLE);
        }
        else {
            slidingPanel.setVisibility(View.GONE);
        }

        // The floating buttons are updated before the panel appears, so the action menu is already
        // closed when a results state slides in.
        updateFabs(newState);

        switch (newState) {
            case "map_point_selection":
                if (activity != null) {
                    // Any target other than "origin" picks the destination hint. The snackbar is
                    // indefinite, so the hint stays until closeCurrentState or dismissSnackbar
                    // removes it.
                    String target = "origin".equals(directionTarget) ? "origin" : "destination";
                    int hintResource = target.equals("origin") ? R.string.choose_origin_point_on_map : R.string.choose_destination_point_on_map;
                    String hintValue = activity.getString(hintResource);

                    showSnackbar(hintValue, Snackbar.LENGTH_INDEFINITE);
                    changeState("map_point_selection");

                    if (callback != null) {
                        callback.onComplete();
                    }
                }

                return true;
            case "point_selection":
                if (activity != null) {
                    changeState("point_selection");

                    if (callback != null) {
                        callback.onComplete();
                    }
                }

                return true;
            case "address_search":
                if (activity != null && addressSearchView != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.short_slide_from_outside_top);
                    animation.setAnimationListener(createAnimationListener(callback, "in"));
                    addressSearchView.startAnimation(animation);
                    addressSearchView.setVisibility(View.VISIBLE);

                    // Returning to address search drops any directions held by the activity.
                    activity.clearDirections();
                    changeState("address_search");
                }

                return true;
            case "directions_setup":
                if (activity != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.short_slide_from_outside_top);
                    // DisplayStateCallback runs the caller's callback, then prompts for an origin
                    // and destination when there are no routes yet.
                    animation.setAnimationListener(createAnimationListener(new DisplayStateCallback(this, callback), "in"));

                    ViewGroup directionsSetupPanel = (ViewGroup) activity.findViewById(R.id.directionsPanel);
                    directionsSetupPanel.startAnimation(animation);
                    directionsSetupPanel.setVisibility(View.VISIBLE);
                    directionsSetupPanel.bringToFront();

                    showTintView();

                    // Existing routes bring their results panel back together with the setup
                    // panel.
                    if (activity.hasRoutes()) {
                        showResultsPanel();
                    }

                    changeState("directions_setup");
                }

                return true;
            case "direction_edit":
                if (activity != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.short_slide_from_outside_top);
                    // EditStateCallback runs the caller's callback, then resets the direction
                    // search view once the slide-in ends.
                    animation.setAnimationListener(createAnimationListener(new EditStateCallback(this, callback), "in"));

                    ViewGroup directionSearchView = (ViewGroup) activity.findViewById(R.id.directionSearchView);
                    directionSearchView.startAnimation(animation);
                    directionSearchView.setVisibility(View.VISIBLE);
                    directionSearchView.bringToFront();

                    if (activity.mapView != null) {
                        OverlayController overlayController = activity.mapView;

                        // Remove the direction overlays from the map
                        if (overlayController.directionOverlays != null && overlayController.mapView != null) {
                            // Each direction overlay is removed from the map's list by reference
                            // before the list is replaced with an empty one.
                            int count = overlayController.directionOverlays.size();

                            for (int index = 0; index < count; index++) {
                                overlayController.mapView.getOverlays().remove(overlayController.directionOverlays.get(index));
                            }
                        }

                        // The origin and destination markers went with the direction overlays.
                        overlayController.directionOverlays = new ArrayList<>();
                        // Flows, POI markers and stations are cleared too, so the map is bare
                        // while a new point is chosen.
                        overlayController.clearFlows();
                        activity.clearPoiMarkers();
                        activity.mapView.clearStations();
                        activity.mapView.invalidateLater();
                    }

                    changeState("direction_edit");
                }

                return true;
            case "direction_results":
                if (activity != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.short_slide_from_outside_top);
                    animation.setAnimationListener(createAnimationListener(callback, "in"));

                    ViewGroup directionResultsPanel = (ViewGroup) activity.findViewById(R.id.directionResultsPanel);
                    directionResultsPanel.startAnimation(animation);
                    directionResultsPanel.setVisibility(View.VISIBLE);
                    directionResultsPanel.bringToFront();

                    changeState("direction_results");
                }

                return true;
            case "route_selection":
                if (activity != null) {
                    // route_selection slides in with slide_from_outside_top, matching the
                    // slide_to_outside_top used when it closes.
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_from_outside_top);
                    animation.setAnimationListener(createAnimationListener(callback, "in"));

                    ViewGroup routesPanel = (ViewGroup) activity.findViewById(R.id.routesPanel);
                    routesPanel.startAnimation(animation);
                    routesPanel.setVisibility(View.VISIBLE);
                    routesPanel.bringToFront();

                    showTintView();

                    changeState("route_selection");
                }

                return true;
            case "nearby_route_selection":
                if (activity != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.short_slide_from_outside_top);
                    animation.setAnimationListener(createAnimationListener(callback, "in"));

                    ViewGroup routesPanel = (ViewGroup) activity.findViewById(R.id.nearbyRoutesPanel);
                    routesPanel.startAnimation(animation);
                    routesPanel.setVisibility(View.VISIBLE);
                    routesPanel.bringToFront();

                    showTintView();

                    changeState("nearby_route_selection");
                }

                return true;
            case "nearby_pois_results":
                if (activity != null) {
                    changeState("nearby_pois_results");

                    if (callback != null) {
                        callback.onComplete();
                    }
                }

                return true;
            default:
                // Run the callback regardless
                if (callback != null) {
                    callback.onComplete();
                }

                return false;
        }
    }

    public final void initSearchView() {
        // Address search view
        addressSearchView = (PersistentSearchView) activity.findViewById(R.id.addressSearchView);

        i speechRecognitionDelegate = new org.cryse.widget.persistentsearch.a_2(activity);

        // On a Russian-language device the delegate gets both "ro" and "ru"; every other language
        // gives it only "ro".
        switch (LocaleManager.getDeviceLanguage()) {
            case "ru":
                speechRecognitionDelegate.a("ro");
                speechRecognitionDelegate.a("ru");
                break;
            default:
                speechRecognitionDelegate.a("ro");
                break;
        }

        // The delegate is attached only when its b() check returns true; otherwise the view gets
        // no voice delegate.
        if (speechRecognitionDelegate.b()) {
            addressSearchView.setVoiceRecognitionDelegate(speechRecognitionDelegate);
        }

        addressSearchView.setHomeButtonListener(new PersistentSearchView.b_2() {
            @Override
            public void a() {
                // With no drawer handler the tap does nothing. Otherwise the soft keyboard is
                // hidden from the content view's window before the drawer opens.
                if (drawerHandler != null) {
                    if (activity != null) {
                        View view = activity.findViewById(android.R.id.content);
                        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }

                    drawerHandler.drawer.openDrawer();
                }
            }
        });

        // Kept in the field so addSuggestion can add recent searches to it later.
        suggestionBuilder = new AddressSearchProvider();

        suggestionBuilder.category = "address_search";
        addressSearchView.setSuggestionBuilder(suggestionBuilder);
        addressSearchView.setSearchListener(new PersistentSearchView.d_2() {
            @Override
            public void a() {
                // These two overrides fade the search tint in and out.
                showTint();
            }

            @Override
            public void b() {
                hideTint();
            }

            @Override
            public void c() {
            }

            @Override
            public void a(String query, org.cryse.widget.persistentsearch.d_2 item) {
                SearchSuggestion suggestion = null;
                // The chosen item's f field carries the SearchSuggestion that addSuggestion
                // stored. Any other value, or no item, means a free-text search.
                Object tag = item != null ? item.f : null;

                if (tag != null && tag instanceof SearchSuggestion) {
                    suggestion = (SearchSuggestion) tag;
                }

                final Bundle searchSuggestion = new Bundle();

                // The suggestion type picks the id key. For example, a "poi" with id "p7" adds
                // poiId "p7", and a "street" adds streetId and streetName. Other types add no id,
                // but the query is still searched.
                if (suggestion != null && suggestion.id != null) {
                    switch (suggestion.type) {
                        case "street":
                            searchSuggestion.putString("streetId", suggestion.id);
                            searchSuggestion.putString("streetName", suggestion.name);
                            break;
                        case "poi":
                            searchSuggestion.putString("poiId", suggestion.id);
                            break;
                        case "place":
                            searchSuggestion.putString("placeId", suggestion.id);
                            break;
                    }
                }

                // These keys go with every search, whether or not an id was added; the language
                // falls back to "en".
                searchSuggestion.putString("search", query);
                searchSuggestion.putString("lang", LocaleManager.getLanguageOrDefault("en"));
                searchSuggestion.putString("loadStreetCoords", "1");
                activity.searchAddress(searchSuggestion);
            }
        });
    }

    public final void initDirectionSearchView() {
        directionSearchView = (PersistentSearchView) activity.findViewById(R.id.directionSearchView);

        // A local provider, separate from the suggestionBuilder field that addSuggestion fills.
        AddressSearchProvider suggestionBuilder = new AddressSearchProvider();

        suggestionBuilder.category = "direction_edit";
        directionSearchView.setSuggestionBuilder(suggestionBuilder);

        directionSearchView.setHomeButtonListener(new PersistentSearchView.b_2() {
            @Override
            public void a() {
                // The home button and the c() override both go back one screen.
                goBack();
            }
        });

        directionSearchView.setSearchListener(new PersistentSearchView.d_2() {
            @Override
            public void a() {
                showTint();
            }

            @Override
            public void b() {
                hideTint();
            }

            @Override
            public void c() {
                goBack();
            }

            @Override
            public void a(String query, org.cryse.widget.persistentsearch.d_2 item) {
                // Matching ignores case. The choose-on-map label opens map_point_selection, and
                // the my-location label resolves the device position. Any other text becomes the
                // point's title with no marker before directions are requested. A null query
                // matches neither label and goes the last way with a null title.
                String lowerQuery = null;

                if (query != null) {
                    lowerQuery = query.toLowerCase();
                }

                if (MapSettings.getChooseOnMapLabel().toLowerCase().equals(lowerQuery)) {
                    toggleDisplayState("map_point_selection", null);
                }
                else if (MapSettings.getMyLocationLabel().toLowerCase().equals(lowerQuery)) {
                    final Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            // Runs through ensureLocation; with no last location the point is null
                            // and nothing is set or requested.
                            if (activity != null) {
                                activity.locationHelper.connect();
                                activity.hasLocation = true;

                                GeoPoint point = UserLocator.toGeoPoint(activity.locationHelper.lastLocation);

                                if (point != null) {
                                    String title = MapSettings.getMyLocationLabel();
                                    MapMarker overlay = new MapMarker(point);
                                    overlay.markerResource = R.drawable.ic_my_location_black;
                                    overlay.name = title;

                                    setDirectionPoint(overlay, title);
                                    activity.requestDirections();
                                }
                            }
                        }
                    };

                    // The flag is set before ensureLocation as well as inside the action.
                    activity.hasLocation = true;
                    activity.ensureLocation(action);
                }
                else {
                    setDirectionPoint(null, query);
                    activity.requestDirections();
                }
            }
        });
    }

    public final void initTintViews() {
        this.searchTintView = activity.findViewById(R.id.view_search_tint);
        // Both listeners look up their views first, so both tint views must exist in the
        // activity's layout.
        this.searchTintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the search tint calls f() on both search views.
                addressSearchView.f();
                directionSearchView.f();
            }
        });

        this.tintView = activity.findViewById(R.id.view_tint);
        this.tintView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // A tap on the panel tint behaves like the back key.
                handleBack();
            }
        });
    }

    public final boolean getDisplayFlag(String key) {
        // Missing keys read as false; putDisplayFlag stores only primitives, so no null is
        // unboxed.
        return !displayFlags.containsKey(key) ? false : displayFlags.get(key);
    }

    public final void putDisplayFlag(String key, boolean value) {
        displayFlags.put(key, value);
    }

    public final void addSuggestion(SearchSuggestion suggestion) {
        // Only the address search provider is touched; before initSearchView nothing happens.
        if (this.suggestionBuilder != null) {
            AddressSearchProvider provider = this.suggestionBuilder;
            String name = suggestion.name;

            // Drop an older entry with the same title so the suggestion is only listed once
            if (name != null) {
                // Removes at most the first entry whose a field equals the name, then appends. So
                // a repeated search moves to the end: [X, Y] plus X gives [Y, X]. A null name
                // skips the check.
                for (int index = 0; index < provider.recentSearches.size(); index++) {
                    if (provider.recentSearches.get(index) != null && name.equals(provider.recentSearches.get(index).a)) {
                        provider.recentSearches.remove(index);
                        break;
                    }
                }
            }

            org.cryse.widget.persistentsearch.d_2 item = new org.cryse.widget.persistentsearch.d_2(name, name, suggestion.getTypeCode(), (byte) 0);
            // Stored in f, where the address search listener reads it back when the item is
            // chosen.
            item.f = suggestion;
            provider.recentSearches.add(item);
        }
    }

    public final void showTint() {
        if (searchTintView != null) {
            searchTintView.setVisibility(View.VISIBLE);
            // Made visible first, then faded to full opacity over 300.
            searchTintView.animate().alpha(1.0f).setDuration(300).setListener(new FadeAnimatorListener()).start();
        }
    }

    public final void hideTint() {
        if (searchTintView != null) {
            // Fades to zero over 300 and sets GONE only after the fade ends.
            searchTintView.animate().alpha(0.0f).setDuration(300).setListener(new FadeAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (searchTintView != null) {
                        searchTintView.setVisibility(View.GONE);
                    }
                }
            }).start();
        }
    }

    public final void release() {
        // After this, methods that check activity do nothing, and DisplayStateCallback skips its
        // prompt.
        this.snackbar = null;
        this.activity = null;
    }
}
