/*
 * Completion hook for when the directions_setup panel finishes sliding in. It first runs the
 * caller's callback. Then, if the activity is still attached and has no routes, it shows a long
 * snackbar asking for an origin and destination.
 */
package md.fest.maps.activities;

import android.support.design.widget.Snackbar;

import md.fest.map.R;

final class DisplayStateCallback implements SearchController.Callback {
    final SearchController controller;
    final SearchController.Callback callback;

    DisplayStateCallback(SearchController controller, SearchController.Callback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    public final void onComplete() {
        if (this.callback != null) {
            this.callback.onComplete();
        }

        if (this.controller.activity != null && !this.controller.activity.hasRoutes()) {
            this.controller.showSnackbar(this.controller.activity.getString(R.string.choose_your_origin_and_destination), Snackbar.LENGTH_LONG);
        }
    }
}
