/*
 * Brings up the route_selection screen; unlike a toggle, tapping while it is already shown leaves
 * it open.
 */
package md.fest.maps.activities;

import android.view.View;

final class RouteSelectionClickListener implements View.OnClickListener {
    final SearchController controller;

    RouteSelectionClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View v) {
        this.controller.ensureDisplayState("route_selection", null);
    }
}
