/*
 * An osmdroid overlay item that also carries a mutable index, which stays -1 until a caller
 * assigns one.
 */
package md.fest.maps.overlay;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public final class PointMarker extends OverlayItem {

    public int index    = -1;

    public PointMarker(String title, String description, IGeoPoint point) {
        super(title, description, point);
    }
}
