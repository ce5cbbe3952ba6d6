/*
 * Starts editing the directions origin. Unless a screen is sliding out, it sets origin as the
 * target that setDirectionPoint fills, then toggles direction_edit.
 */
package md.fest.maps.activities;

import android.view.View;

final class OriginClickListener implements View.OnClickListener {
    final SearchController controller;

    OriginClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View v) {
        if (!this.controller.getDisplayFlag("out")) {
            this.controller.directionTarget = "origin";
            this.controller.toggleDisplayState("direction_edit", null);
        }
    }
}
