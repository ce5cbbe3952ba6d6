/*
 * Draws one frame of a route's traffic flow animation and queues the next one. Each run clears the
 * flow markers, refreshes stations if the zoom changed, advances snapshotStep and samples the
 * forward and backward points into new flow markers, then reposts the controller's pendingRunnable
 * on its handler. Frames are drawn only while activityVisible is set, the drawer offset is under
 * 80 and snapshotStep is 0 or more; the loop ends once cancelPending clears handler or
 * pendingRunnable.
 */
package md.fest.maps.location;

import android.os.Build;

import java.util.ArrayList;

import md.fest.map.R;
import md.fest.maps.activities.SearchController;
import md.fest.maps.model.data.TransportRoute;
import md.fest.maps.util.DeviceUtils;

import org.osmdroid.util.GeoPoint;

/**
 * Redraws the traffic flow markers of the route and reschedules the pending callback
 */

public final class SnapshotCallback extends DeviceUtils.WeakCallback {

    final TransportRoute route;
    final OverlayController overlay;

    /**
     * controller is kept as overlay and read for activityVisible and pendingRunnable; reference
     * goes to the base class, and the drawing uses the controller passed to onReferenceReady.
     */
    public SnapshotCallback(OverlayController controller, OverlayController reference, TransportRoute route) {
        super(reference);
        this.overlay = controller;
        this.route = route;
    }

    @Override
    public final void onReferenceReady(Object reference) {
        OverlayController controller = (OverlayController) reference;
        if (controller == null || controller.handler == null) {
            return;
        }

        //Refetch panel slide status
        final float panelSlideOffset;

        if (controller.activity != null && controller.activity.mainUi != null) {
            SearchController mainUi = controller.activity.mainUi;
            // slideOffset is scaled by 100, so a drawer offset of 0.8 or more counts as hidden.
            panelSlideOffset = (mainUi.drawerHandler != null) ? mainUi.drawerHandler.slideOffset * 100 : 0;
        } else {
            panelSlideOffset = 0;
        }

        // Visible means activityVisible is set and the drawer's offset, scaled by 100, is under 80.
        Boolean activityIsVisible = overlay.activityVisible && (panelSlideOffset < 80);
        // Frames come every 50 ms on API 22 and up while visible, otherwise every 100 ms; below
        // 15% battery this doubles to 100 or 200 ms.
        int delay = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                activityIsVisible) ? 50 : 100;

        int batteryLevel = DeviceUtils.getBatteryLevel(false);
        if (batteryLevel < 15) {
            delay *= 2;
        }

        if (activityIsVisible && route != null) {
            // Active only when activity window is visible

            //Update current motion lines for visible route
            controller.clearFlows();

            controller.updateStations(route, false);

            int modulo = 4;
            ArrayList<GeoPoint> currentPointsMarkers;
            double topOffset;

            // Traffic flows

            if (controller.snapshotStep > 9999) {
                // Wraps the counter back to 1 once it passes 9999, so the next frame counts as 2.
                controller.snapshotStep = 1;
            }

            if (controller.snapshotStep >= 0) {

                controller.snapshotStep += 1;
                int zoom = controller.getZoomLevel();

                // Zooms 6 to 98 give 12 / zoom and others give 1, and the fifth power makes the
                // offset grow faster when zoomed out. At zoom 12, step 10 and a 50 ms delay: 0.025
                // * 1 * 500 = 12.5; at zoom 15 the factor is 0.8^5 = 0.328, giving about 4.1.
                float normalizedZoom = zoom > 5 && zoom < 99 ? 12f / (float) zoom : 1f;
                topOffset = (.025f * Math.pow(normalizedZoom, 5) * (controller.snapshotStep * delay)) % 360;

                // modulo rises with zoom: 8 at 15 and up, 4 at 13 and 14, and 2 below that.
                if (zoom >= 15) {
                    modulo = 8;
                } else if (zoom >= 13) {
                    modulo = 4;
                } else {
                    modulo = 2;
                }

                //Reduce display markers density with current zoom level
                if (route.forwardPoints.size() > 0) {

                    currentPointsMarkers = TransportRoute.samplePoints(route.forwardPoints, modulo, topOffset);
                    controller.addFlowMarkers(currentPointsMarkers, R.drawable.station_xs_active);

                    // Clearing the sampled list does not affect the markers already placed from
                    // it.
                    currentPointsMarkers.clear();
                }
                if (route.backwardPoints.size() > 0) {

                    currentPointsMarkers = TransportRoute.samplePoints(route.backwardPoints, modulo, topOffset);
                    controller.addFlowMarkers(currentPointsMarkers, R.drawable.station_xs_active_backward);

                    currentPointsMarkers.clear();
                }
                controller.invalidateMap();

                // A garbage collection is requested every 100th frame, for example at steps 100
                // and 200.
                if (controller.snapshotStep % 100 == 0) {
                    System.gc();
                }
            }
        }

        // Everything queued on the handler is dropped before the repost, so at most one run is
        // waiting; this also happens while hidden, keeping the loop going at the slower delay.
        controller.handler.removeCallbacksAndMessages(null);
        if (this.overlay.pendingRunnable != null) {
            //Reschedule run
            controller.handler.postDelayed(this.overlay.pendingRunnable, delay);
        }
    }
}
