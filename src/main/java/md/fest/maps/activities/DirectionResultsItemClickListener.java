/*
 * Shows the tapped direction on the map, first opening direction_results if it isn't current. The
 * check keeps the toggle from closing that screen when it is already shown.
 */
package md.fest.maps.activities;

import android.view.View;
import android.widget.AdapterView;

final class DirectionResultsItemClickListener implements AdapterView.OnItemClickListener {
    final SearchController controller;

    DirectionResultsItemClickListener(SearchController controller) {
        this.controller = controller;
    }

    @Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!this.controller.isState("direction_results")) {
            this.controller.toggleDisplayState("direction_results", null);
        }

        this.controller.activity.showDirectionAt(position);
    }
}
