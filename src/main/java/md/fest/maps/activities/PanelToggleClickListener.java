/*
 * Expands or collapses the sliding route panel with a 400 ms height animation, while rotating the
 * arrow by half a turn on each tap.
 */
package md.fest.maps.activities;

import android.view.View;

import md.fest.maps.animation.HeightAnimation;
import md.fest.maps.util.DeviceUtils;

final class PanelToggleClickListener implements View.OnClickListener {
    final SearchController controller;

    PanelToggleClickListener(SearchController controller) {
        this.controller = controller;
    }

    public final void onClick(View v) {
        // animate arrow image
        this.controller.expandArrow.animate().rotationBy(180).setDuration(400).start();
        // Full height is 60% of the coordinator layout; collapsed height is collapsedHeightDp in
        // pixels. For example, a 1600 px layout gives 960 px, and 72 dp at density 2.0 gives 144
        // px.
        int panelFullHeight = (int) Math.round(this.controller.coordinatorLayout.getHeight() * 0.6);
        int panelHeight = this.controller.slidingPanel.getLayoutParams().height;
        int panelMinHeight = (int) DeviceUtils.dpToPx(this.controller.collapsedHeightDp);

        HeightAnimation heightAnimator;

        // Any height above the collapsed one counts as expanded. So a 300 px panel collapses to
        // 144 px, and a 144 px panel grows to 960 px.
        if (panelHeight > panelMinHeight) {
            heightAnimator = new HeightAnimation(this.controller.slidingPanel, panelHeight, panelMinHeight);

            // Hide secondary button when panel is minimized
            this.controller.secondaryButton.setVisibility(View.GONE);
        }
        else {
            heightAnimator = new HeightAnimation(this.controller.slidingPanel, panelHeight, panelFullHeight);

            // Enable the secondary button when panel is maximized and we have multiple routes
            if (this.controller.activity.hasRoutes() && this.controller.activity.routes.size() > 1) {
                this.controller.secondaryButton.setVisibility(View.VISIBLE);
            }
        }

        heightAnimator.setDuration(400);
        this.controller.slidingPanel.startAnimation(heightAnimator);
    }
}
