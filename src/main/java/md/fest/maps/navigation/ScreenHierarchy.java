/*
 * Maps each screen name to the screen it goes back to, forming a tree rooted at address_search.
 */
package md.fest.maps.navigation;

public final class ScreenHierarchy {

    public static
    String getParentScreen(String screen) {
        switch (screen) {
            case "directions_setup": return "address_search";
            case "direction_edit": return "directions_setup";
            case "map_point_selection": return "direction_edit";

            case "direction_results": return "directions_setup";
            case "route_selection": return "address_search";
            case "nearby_route_selection": return "address_search";
            case "point_selection": return "address_search";

            case "nearby_pois_results": return "address_search";
        }

        // Unlisted names, address_search included, yield null; a null argument throws
        // NullPointerException in the String switch instead.
        return null;
    }
}
