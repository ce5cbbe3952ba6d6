/*
 * Asks the main activity to locate the user when the current-location button is tapped.
 */
package md.fest.maps.activities;

import android.view.View;

final class CurrentLocationClickListener implements View.OnClickListener {
    final SearchController controller;

    CurrentLocationClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View view) {
        controller.activity.locateUser();
    }
}
