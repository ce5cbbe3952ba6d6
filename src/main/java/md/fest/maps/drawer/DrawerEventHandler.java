/*
 * Routes MaterialDrawer callbacks to the main screen: item clicks switch the MainActivity's mainUi
 * between address search, route selection and directions setup, or open the language dialog, and
 * sliding the drawer open clears shown directions. The drawer field must be assigned before
 * initialize, unlockDrawer or update run, because each of them dereferences it. As an Observer it
 * unlocks the drawer on every notification, whatever the observable or data.
 */
package md.fest.maps.drawer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.Observable;
import java.util.Observer;

import md.fest.maps.activities.MainActivity;
import md.fest.maps.activities.SearchController;
import md.fest.maps.util.LocaleManager;

public final class DrawerEventHandler implements Drawer.OnDrawerItemClickListener, Drawer.OnDrawerListener, Observer {
  public Drawer drawer;
  /**
   * Last offset reported by onDrawerSlide, from 0 when closed to 1 when fully open; it is only
   * written, never read, in this class.
   */
  public float slideOffset = 0;
  public Activity activity;

  public DrawerEventHandler(Activity activity) {
    this.activity = activity;
  }

  /**
   * Lets the drawer be opened and closed again.
   */
  public final void unlockDrawer() {
    drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  }

  /**
   * Called once the drawer is built: it starts unlocked.
   */
  public final void initialize() {
    unlockDrawer();
  }

  @Override
  public final void onDrawerOpened(View drawerView) {
  }

  @Override
  public final void onDrawerClosed(View drawerView) {
  }

  @Override
  public final void onDrawerSlide(View drawerView, float offset) {
    this.slideOffset = offset;

    // Fires on every slide event past 0.2, so clearDirections can run many times during one
    // opening; an activity that is not a MainActivity is ignored.
    if (offset > 0.2 && activity != null && activity instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) activity;
      if (mainActivity.mainUi != null) {
        mainActivity.clearDirections();
      }
    }
  }

  @Override
  public final boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
    if (drawerItem == null) {
      return false;
    }

    // The switch below only matches ids 1 to 4; any other id does nothing and still returns false.
    int itemId = (int) drawerItem.getIdentifier();

    // Handle clicks to open / close the corresponding UI:
    final MainActivity mainActivity = (MainActivity) activity;
    if (mainActivity != null && mainActivity.mainUi != null) {
      switch (itemId) {
        case 1:
          // Item 1 toggles: outside address search it enters that state, inside it clears the
          // search, and the callback clears the search again when the search controller completes.
          if (!"address_search".equals(mainActivity.mainUi.state)) {
            SearchController.Callback callback = new SearchController.Callback() {
              @Override
              public void onComplete() {
                mainActivity.mainUi.clearAddressSearch();
              }
            };

            mainActivity.mainUi.setCallback(null);
            mainActivity.mainUi.ensureDisplayState("address_search", callback);
          } else {
            mainActivity.mainUi.clearAddressSearch();
          }
          break;
        case 2:
          if (!"route_selection".equals(mainActivity.mainUi.state)) {
            mainActivity.mainUi.setCallback(null);
            mainActivity.mainUi.ensureDisplayState("route_selection", null);
          }
          break;
        case 3:
          if (!"directions_setup".equals(mainActivity.mainUi.state)) {
            mainActivity.mainUi.setCallback(null);
            mainActivity.mainUi.ensureDisplayState("directions_setup", null);
          }
          break;
        case 4:
          LocaleManager.showLanguageDialog(activity);
          break;
      }
    }

    // Always returns false, leaving the click unconsumed for the drawer library's own handling.
    return false;
  }

  @Override
  public final void update(Observable observable, Object data) {
    unlockDrawer();
  }
}
