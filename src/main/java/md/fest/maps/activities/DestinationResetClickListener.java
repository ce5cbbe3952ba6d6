/*
 * Restarts directions toward the place the user is looking at. It empties the origin, makes the
 * current location or the searched address the destination, then toggles the directions_setup
 * screen. Taps are ignored while a panel animates or when no mode is selected.
 */
package md.fest.maps.activities;

import android.view.View;
import android.widget.TextView;

import md.fest.map.R;
import md.fest.maps.settings.MapSettings;

final class DestinationResetClickListener implements View.OnClickListener {
    final SearchController controller;

    DestinationResetClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View view) {
        String selectedMode = this.controller.activity.getSelectedMode();

        if (!this.controller.isAnimating() && selectedMode != null) {
            TextView origin = (TextView) this.controller.activity.findViewById(R.id.directionsOriginInput);
            TextView destination = (TextView) this.controller.activity.findViewById(R.id.directionsDestinationInput);
            origin.setText("");

            this.controller.activity.originMarker = null;

            // An address marker wins over plain address text. With neither, or with another mode,
            // the destination field and marker stay as they were, but the origin is still cleared.
            switch (selectedMode) {
                case "location":
                    destination.setText(MapSettings.getMyLocationLabel());
                    this.controller.activity.destinationMarker = this.controller.activity.locationMarker;

                    break;
                case "address":
                    if (this.controller.activity.addressMarker != null) {
                        destination.setText(this.controller.activity.addressMarker.name);
                        this.controller.activity.destinationMarker = this.controller.activity.addressMarker;
                    }
                    else if (this.controller.activity.selectedAddress != null) {
                        destination.setText(this.controller.activity.selectedAddress);
                        this.controller.activity.destinationMarker = null;
                    }

                    break;
            }

            // If directions_setup is already current, this toggle goes to its parent screen
            // instead.
            this.controller.toggleDisplayState("directions_setup", null);
        }
    }
}
