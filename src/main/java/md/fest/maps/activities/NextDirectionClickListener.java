/*
 * Click listener that steps the controller's activity on to its next route; it holds only the
 * controller it is given.
 */
package md.fest.maps.activities;

import android.view.View;

final class NextDirectionClickListener implements View.OnClickListener {
    final SearchController controller;

    NextDirectionClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View v) {
        // Hands off to showNextRoute on each click.
        this.controller.activity.showNextRoute();
    }
}
