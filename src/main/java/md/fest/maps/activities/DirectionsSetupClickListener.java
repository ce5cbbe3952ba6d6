/*
 * Toggles the directions_setup screen through the activity's mainUi controller, ignoring taps
 * while that controller has a slide animation running.
 */
package md.fest.maps.activities;

import android.view.View;

final class DirectionsSetupClickListener implements View.OnClickListener {
    final SearchController controller;

    DirectionsSetupClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View view) {
        MainActivity mainActivity = this.controller.activity;

        if (!mainActivity.mainUi.isAnimating()) {
            mainActivity.mainUi.toggleDisplayState("directions_setup", null);
        }
    }
}
