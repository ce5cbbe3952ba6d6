/*
 * Toggles the direction results screen, so a tap while it is shown returns to its parent screen.
 */
package md.fest.maps.activities;

import android.view.View;

final class DirectionResultsClickListener implements View.OnClickListener {
    final SearchController controller;

    DirectionResultsClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View v) {
        controller.toggleDisplayState("direction_results", null);
    }
}
