/*
 * Looks up transport routes near the selected place and opens the nearby_route_selection screen.
 * In location mode the last known position is searched without a title. In address mode it uses
 * the marker's point and name, or else sends the typed address as both location and title. Taps
 * are ignored while animating or when no mode is selected.
 */
package md.fest.maps.activities;

import android.os.Bundle;
import android.view.View;

import md.fest.maps.location.UserLocator;

import org.osmdroid.util.GeoPoint;

final class NearbyRoutesClickListener implements View.OnClickListener {
    final SearchController controller;

    NearbyRoutesClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View v) {
        String selectedMode = this.controller.activity.getSelectedMode();

        if (!this.controller.isAnimating() && selectedMode != null) {
            switch (selectedMode) {
                case "location":
                    // Without a location helper the search is skipped, but the screen still opens.
                    if (this.controller.activity.locationHelper != null) {
                        GeoPoint location = UserLocator.toGeoPoint(this.controller.activity.locationHelper.lastLocation);
                        controller.activity.findRoutesNear(location, null);
                    }

                    break;
                case "address":
                    if (this.controller.activity.addressMarker != null) {
                        controller.activity.findRoutesNear(this.controller.activity.addressMarker.toGeoPoint(), this.controller.activity.addressMarker.name);
                    }
                    else if (this.controller.activity.selectedAddress != null) {
                        String address = this.controller.activity.selectedAddress;

                        Bundle params = new Bundle();
                        params.putString("location", address);
                        params.putString("title", address);

                        this.controller.activity.findRoutesNearBy(params);
                    }

                    break;
            }

            // The action menu closes before the toggle; if the screen is already current, the
            // toggle returns to its parent instead.
            this.controller.actionMenu.close(true);
            this.controller.toggleDisplayState("nearby_route_selection", null);
        }
    }
}
