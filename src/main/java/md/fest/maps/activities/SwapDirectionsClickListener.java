/*
 * Swaps the directions origin and destination, both their markers and the text in their input
 * fields, while rotating the swap icon by half a turn. Directions are requested again only when
 * both fields held text.
 */
package md.fest.maps.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import md.fest.map.R;
import md.fest.maps.model.base.MapMarker;

final class SwapDirectionsClickListener implements View.OnClickListener {
    final SearchController controller;

    SwapDirectionsClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View v) {
        this.controller.dismissSnackbar();

        // Animate swap and swap origin & destination to match the animation
        ImageView image = (ImageView) this.controller.activity.findViewById(R.id.directionsSwapImageView);
        image.animate().rotationBy(180.0f).start();

        MapMarker tempOrigin = this.controller.activity.originMarker;
        this.controller.activity.originMarker = this.controller.activity.destinationMarker;
        this.controller.activity.destinationMarker = tempOrigin;

        TextView origin = (TextView) this.controller.activity.findViewById(R.id.directionsOriginInput);
        TextView destination = (TextView) this.controller.activity.findViewById(R.id.directionsDestinationInput);

        String originText = origin.getText().toString();
        String destinationText = destination.getText().toString();

        origin.setText(destinationText);
        destination.setText(originText);

        // The texts were read before the swap, so the check does not depend on order. For example,
        // origin "A" with an empty destination swaps to empty and "A" without a request.
        if (!"".equals(originText) && !"".equals(destinationText)) {
            this.controller.activity.requestDirections();
        }
    }
}
