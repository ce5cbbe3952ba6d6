/*
 * Restarts directions from the place the user is looking at. It empties the destination, makes the
 * current location or the searched address the origin, then toggles the directions_setup screen.
 * Taps are ignored while a panel animates or when no mode is selected.
 */
package md.fest.maps.activities;

import android.view.View;
import android.widget.TextView;

import md.fest.map.R;
import md.fest.maps.settings.MapSettings;

final class OriginResetClickListener implements View.OnClickListener {
    final SearchController controller;

    OriginResetClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View view) {
        String selectedMode = this.controller.activity.getSelectedMode();

        if (!this.controller.isAnimating() && selectedMode != null) {
            TextView origin = (TextView) this.controller.activity.findViewById(R.id.directionsOriginInput);
            TextView destination = (TextView) this.controller.activity.findViewById(R.id.directionsDestinationInput);
            destination.setText("");

            this.controller.activity.destinationMarker = null;

            // An address marker wins over plain address text. With neither, or with another mode,
            // the origin field and marker stay unchanged, but the destination is still cleared.
            switch (selectedMode) {
                case "location":
                    origin.setText(MapSettings.getMyLocationLabel());
                    this.controller.activity.originMarker = this.controller.activity.locationMarker;

                    break;
                case "address":
                    if (this.controller.activity.addressMarker != null) {
                        origin.setText(this.controller.activity.addressMarker.name);
                        this.controller.activity.originMarker = this.controller.activity.addressMarker;
                    }
                    else if (this.controller.activity.selectedAddress != null) {
                        origin.setText(this.controller.activity.selectedAddress);
                        this.controller.activity.originMarker = null;
                    }

                    break;
            }

            // When directions_setup is already current, the toggle goes to its parent screen
            // instead.
            this.controller.toggleDisplayState("directions_setup", null);
        }
    }
}
