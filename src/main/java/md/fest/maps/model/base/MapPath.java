package md.fest.maps.model.base;

import android.os.Bundle;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public abstract class MapPath extends MapObject {

  /**
   * Calculate the top, right, bottom, and left extreme points of a path.
   */
  public static Bundle toPathBounds(ArrayList<GeoPoint> path) {
    // A single path is handled as a multi-path with one entry.
    ArrayList<ArrayList<GeoPoint>> paths = new ArrayList<>();
    paths.add(path);
    return toMultiPathBounds(paths);
  }

  /**
   * Calculate the coordinates of the point half way between the
   * top-left and bottom-right corners of the given bounds.
   *
   * @param pathBounds The rectangular bounds, as provided by
   *                   toPathBounds or toMultiPathBounds.
   * @return The center point, or null if no bounds were given.
   */
  public static GeoPoint centerOfBounds(Bundle pathBounds) {
    GeoPoint point = null;
    if (pathBounds != null) {
      // Missing keys read as 0.
      Double top = pathBounds.getDouble("top", 0);
      Double bottom = pathBounds.getDouble("bottom", 0);
      // Plain arithmetic mean: top 47.1 and bottom 47.0 give 47.05.
      Double center_lat = (top + bottom) / 2;

      Double left = pathBounds.getDouble("left", 0);
      Double right = pathBounds.getDouble("right", 0);
      Double center_lng = (left + right) / 2;
      point = new GeoPoint(center_lat, center_lng);
    }
    return point;
  } // centerOfBounds

  /**
   * Returns null for a null or empty list, and when no non-null point is found.
   */
  public static Bundle toMultiPathBounds(ArrayList<ArrayList<GeoPoint>> multiPath) {
    Bundle bounds = null;
    if (multiPath != null && multiPath.size() > 0) {
      Double top = 0.0, right = 0.0, bottom = 0.0, left = 0.0;
      Boolean hasValues = false;
      int pathsCount = multiPath.size();
      for (int i = 0; i < pathsCount; i++) {
        // Each inner list must be non-null; null points inside it are skipped.
        ArrayList<GeoPoint> points = multiPath.get(i);
        int numPoints = points.size();
        GeoPoint point = null;
        for (int index = 0; index < numPoints; index++) {
          point = points.get(index);
          if (point != null) {
            Double lat = point.getLatitude(), lon = point.getLongitude();
            // The extremes are seeded from the first non-null point, so bounds made only of
            // negative values are kept as they are.
            if (!hasValues) {
              hasValues = true;
              top = lat;
              right = lon;
              bottom = lat;
              left = lon;
            }
            top = Math.max(lat, top);
            right = Math.max(lon, right);
            bottom = Math.min(lat, bottom);
            left = Math.min(lon, left);
          }
        } // for
      } // for each path/array of points
      if (hasValues) {
        bounds = new Bundle();
        bounds.putDouble("top", top);
        bounds.putDouble("right", right);
        bounds.putDouble("bottom", bottom);
        bounds.putDouble("left", left);
      }
    }
    return bounds;
  }

}
