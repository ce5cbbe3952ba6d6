package md.fest.maps.model.base;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.typeface.IIcon;

public abstract class MapObject {

  public static final IIcon icon = GoogleMaterial.Icon.gmd_place;
  /**
   * One field shared by all subclasses; each subclass's static initializer overwrites it.
   */
  protected static String defaultName = "Unknown Map Object";
  private static int instanceCount = 0;
  public int id = -1;
  public String description;
  public String name;

  public MapObject() {
    instanceCount++;
    // Ids count up from 1 across every subclass.
    id = instanceCount;
    description = null;
    name = defaultName;
  }

  /**
   * @return Whether the marker has a valid name other than the default name.
   */
  public final boolean hasName() {
    return name != null && !"".equals(name) && !defaultName.equals(name);
  }

} // class MapObject
