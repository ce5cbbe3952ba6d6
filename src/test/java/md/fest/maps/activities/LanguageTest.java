/*
 * Picks Russian in the drawer's Language dialog. The test checks that "ru" is saved under the
 * "language" preference, that the activity is recreated, and that the new screen uses Russian tab
 * titles at a smaller size and Russian drawer items. After the pick, each view is read through
 * app.activity(), because controller.get() then returns the new instance and not the one held in
 * first.
 */
package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.support.v7.app.AlertDialog;
import android.widget.TabHost;
import android.widget.TextView;

import md.fest.map.R;

import md.fest.maps.host.AppHost;
import md.fest.maps.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The language chosen in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void chosenLanguageIsSavedAndTheScreenRebuiltInIt() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity first = app.activity();
            app.tap(app.text("Menu"));
            app.tap(app.text("Language"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Русский", dialog.getListView().getAdapter().getItem(1));
            // Position 1 is the row asserted just above to read "Русский". The tap's 600 ms run
            // covers the save and the recreation that the next assertions read.
            app.tap(dialog.getListView(), 1);

            assertEquals("ru", PreferenceUtils.getString("language", null));
            assertNotSame(first, app.activity());
            // Russian tab titles are longer, so they are set smaller: 10 dp at this density.
            TextView tab = (TextView) ((TabHost) app.activity().findViewById(R.id.routesTabHost))
                    .getTabWidget().getChildAt(0).findViewById(android.R.id.title);
            assertEquals("Троллейбусы", tab.getText().toString());
            assertEquals(10f, tab.getTextSize(), 0.5f);
            // The drawer is opened again on the recreated activity to check that its items are
            // rebuilt in Russian too.
            app.tap(app.text("Menu"));
            assertNotNull(app.text("Маршруты"));
        }
    }
}
