/*
 * Finds points of interest around whatever the user has selected when clicked, reading the
 * selection mode and location state from the controller's activity and then closing the
 * controller's action menu. The mode picks the source: the last device fix, the address marker's
 * point and name, or the selected address text passed as parameters.
 */
package md.fest.maps.activities;

import android.os.Bundle;
import android.view.View;

import md.fest.maps.location.UserLocator;

import org.osmdroid.util.GeoPoint;

final class NearbyPoisClickListener implements View.OnClickListener {
    final SearchController controller;

    NearbyPoisClickListener(SearchController controller) {
        this.controller = controller;
    }

    /**
     * Same lookup as the nearby routes listener, but for points of interest. It neither checks
     * isAnimating nor changes the state, only calling actionMenu.close(true) afterwards. "address"
     * with neither marker nor text searches nothing.
     */
    public final void onClick(View v) {
        String selectedMode = this.controller.activity.getSelectedMode();

        // A null mode skips both the search and the menu close, so the menu stays open.
        if (selectedMode != null) {
            switch (selectedMode) {
                case "location":
                    // Without a locationHelper nothing is searched, but the menu still closes.
                    if (this.controller.activity.locationHelper != null) {
                        GeoPoint location = UserLocator.toGeoPoint(this.controller.activity.locationHelper.lastLocation);
                        controller.activity.findPoisNear(location, null);
                    }

                    break;
                case "address":
                    if (this.controller.activity.addressMarker != null) {
                        controller.activity.findPoisNear(this.controller.activity.addressMarker.toGeoPoint(), this.controller.activity.addressMarker.name);
                    }
                    else if (this.controller.activity.selectedAddress != null) {
                        // The address text serves both as the place to search and as the title of
                        // the result.
                        String address = this.controller.activity.selectedAddress;

                        Bundle params = new Bundle();
                        params.putString("location", address);
                        params.putString("title", address);

                        this.controller.activity.findPoisNearBy(params);
                    }

                    break;
            }

            this.controller.actionMenu.close(true);
        }
    }
}
