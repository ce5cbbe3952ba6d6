package md.fest.maps.behaviors;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Raises or lowers the attached LinearLayout so a Snackbar at the bottom of the CoordinatorLayout
 * does not cover it.
 */
public class LinearLayoutBehavior extends CoordinatorLayout.Behavior<View> {

  public LinearLayoutBehavior(Context context,
                              AttributeSet attrs) {
    // Not using params, but needed to instantiate from XML.
  }

  /**
   * Tell this behavior to react to a Snackbar popping up and disappearing.
   */
  @Override
  public final boolean layoutDependsOn(CoordinatorLayout parent, View layout, View dependency) {
    return dependency instanceof Snackbar.SnackbarLayout;
  }

  /**
   * Target found! Move this layout up or down, according to the combination of the
   * Snackbar's position and this layout's height.
   */
  @Override
  public final boolean onDependentViewChanged(CoordinatorLayout pParent, View child, View pDependency) {
    LinearLayout linearLayout = (LinearLayout) child;
    // Clamped at 0 so the layout only ever moves up, never below its resting place. Example:
    // Snackbar height 48 with translation 0 gives -48; translation 60 gives 0.
    float translationY = Math.min(0, pDependency.getTranslationY() - pDependency.getHeight());
    linearLayout.setTranslationY(translationY);
    return true;
  }

  /**
   * Target lost. The Snackbar disappeared. Make sure the placement of the layout isn't
   * messed up.
   */
  @Override
  public final void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
    LinearLayout linearLayout = (LinearLayout) child;

    // Animates back over 200 ms only when the layout is still displaced.
    if (linearLayout.getTranslationY() != 0) {
      linearLayout.animate().translationY(0).setDuration(200).start();
    }
  }
}
