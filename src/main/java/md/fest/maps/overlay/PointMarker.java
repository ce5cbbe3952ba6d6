package md.fest.maps.overlay;

import org.osmdroid.a.a_2;
import org.osmdroid.views.a.f;

public final class PointMarker extends f {

    /**
     * Starts at -1 until a caller sets it.
     */
    public int index    = -1;

    public PointMarker(String title, String description, a_2 point) {
        super(title, description, point);
    }
}
