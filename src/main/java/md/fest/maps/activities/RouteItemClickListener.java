/*
 * Zooms and centres the map on one step of the current route when its row is tapped, shifting the
 * centre to leave room for the sliding panel. With no route, or a position past the step list,
 * nothing happens.
 */
package md.fest.maps.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import md.fest.maps.location.OverlayController;
import md.fest.maps.model.base.MapPath;
import md.fest.maps.route.Route;
import md.fest.maps.route.RouteStep;
import md.fest.maps.util.DeviceUtils;

import org.osmdroid.util.GeoPoint;

final class RouteItemClickListener implements AdapterView.OnItemClickListener {
    final SearchController controller;

    RouteItemClickListener(SearchController controller) {
        this.controller = controller;
    }

    @Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Route route = null;

        if (this.controller.activity != null) {
            route = this.controller.activity.currentRoute;
        }

        RouteStep step = route != null && route.steps.size() > position ? route.steps.get(position) : null;

        if (step != null) {
            Bundle bounds = MapPath.toPathBounds(step.coords);
            // The zoom that fits the step's bounds, lowered by one level while the panel is taller
            // than its collapsed height.
            int zoomLevel = OverlayController.zoomForBounds(bounds);

            boolean isExpandedPanel = this.controller.coordinatorLayout != null && this.controller.slidingPanel.getLayoutParams().height > ((int) DeviceUtils.dpToPx((float) this.controller.collapsedHeightDp));

            // Zoom out one more level while the panel is expanded
            if (isExpandedPanel) {
                zoomLevel -= 1;
            }

            // Add offsets to push content higher and compensate for panel height
            int panelOffsetPx = 0 - (int) Math.round(this.controller.slidingPanel.getHeight() * 0.66);
            // For example, a 300 px panel gives -198 px, which zoomScale turns into a distance at
            // the chosen zoom; half of it shifts the centre of the step's bounds.
            double offset = OverlayController.zoomScale(panelOffsetPx, zoomLevel);
            GeoPoint center = MapPath.centerOfBounds(bounds);
            GeoPoint offsetCenter = OverlayController.offsetPoint(center, offset / 2);

            // Zoom is set first, matching the zoom the offset was computed for.
            this.controller.activity.mapView.setZoomLevel(zoomLevel, false);
            this.controller.activity.mapView.centerMap(offsetCenter, true);
        }
    }
}
