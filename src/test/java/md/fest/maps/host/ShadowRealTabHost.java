package md.fest.maps.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host adjustment: Robolectric's own TabHost shadow only records the tabs and makes no indicator
 * views, which the app reads for its Russian tab titles. With this empty shadow the real TabHost
 * and TabSpec code runs.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
