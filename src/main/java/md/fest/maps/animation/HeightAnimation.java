/*
 * Animates a view's layout height from a start to a target value by rewriting its layout params on
 * each frame.
 */
package md.fest.maps.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class HeightAnimation extends Animation {
    protected final View view;
    protected final int startHeight;
    protected float heightDelta;

    public HeightAnimation(View v, int startHeight, int targetHeight) {
        this.view = v;
        this.startHeight = startHeight;
        this.heightDelta = targetHeight - startHeight;
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: start 100, target 300, interpolatedTime 0.5 gives 100 + 200 * 0.5 = 200.
        int newHeight = (int) (startHeight + heightDelta * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }
}
