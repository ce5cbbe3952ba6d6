/*
 * On every layout pass, records the direction details list's visibility in its tag when it differs
 * from the stored value. The tag must already hold an Integer, since it is cast before the
 * comparison.
 */
package md.fest.maps.activities;

import android.view.ViewTreeObserver;

final class TagVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final SearchController controller;

    TagVisibilityListener(SearchController controller) {
        this.controller = controller;
    }

    @Override public final void onGlobalLayout() {
        int currentVisibility = controller.directionDetailsList.getVisibility();
        int previousVisibility = ((Integer) controller.directionDetailsList.getTag()).intValue();

        if (previousVisibility != currentVisibility) {
            controller.directionDetailsList.setTag(Integer.valueOf(controller.directionDetailsList.getVisibility()));
        }
    }
}
