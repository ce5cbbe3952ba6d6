package md.fest.maps.location.ui;

import android.animation.AnimatorListenerAdapter;

/**
 * Listener of the search tint's fades; callers override onAnimationEnd where the fade must finish
 * something.
 */
public class FadeAnimatorListener extends AnimatorListenerAdapter {
}
