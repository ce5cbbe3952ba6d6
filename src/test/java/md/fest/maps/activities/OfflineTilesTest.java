/*
 * Writes a small SQLite tile archive into the osmdroid folder before the app starts. It then
 * checks that the map uses an OfflineTileProvider whose tile source name comes from the archive's
 * provider column. The archive must exist before AppHost builds the activity, because the provider
 * is read straight after setup.
 */
package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import md.fest.maps.host.AppHost;
import md.fest.maps.location.OverlayController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.robolectric.RobolectricTestRunner;

/** A tile archive in the osmdroid folder becomes the map's tiles. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTilesTest {

    @Test
    public void sqliteArchiveBecomesTheTileSource() throws Exception {
        File folder = new File(OverlayController.osmPath);
        // mkdirs returns false for a folder that already exists, so an existing directory is
        // checked first.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        SQLiteDatabase archive = SQLiteDatabase.openOrCreateDatabase(new File(folder, "chisinau.sqlite"), null);
        // A tiles table with a single one-byte tile is enough for the provider value "Chisinau" to
        // become the source name.
        archive.execSQL("CREATE TABLE tiles (key INTEGER PRIMARY KEY, provider TEXT, tile BLOB)");
        archive.execSQL("INSERT INTO tiles VALUES (?, ?, ?)", new Object[] {1L, "Chisinau", new byte[] {0}});
        archive.close();

        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            assertTrue(activity.mapView.mapView.getTileProvider() instanceof OfflineTileProvider);
            assertEquals("Chisinau", activity.mapView.mapView.getTileProvider().getTileSource().name());
        }
    }
}
