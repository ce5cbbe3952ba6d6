/*
 * Dismisses any snackbar, then steps the search controller back to the parent of its current
 * screen.
 */
package md.fest.maps.activities;

import android.view.View;

final class ClearDirectionsClickListener implements View.OnClickListener {
    final SearchController controller;

    ClearDirectionsClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View v) {
        this.controller.dismissSnackbar();
        this.controller.goBack();
    }
}
