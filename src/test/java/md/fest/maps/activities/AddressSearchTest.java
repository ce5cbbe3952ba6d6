/*
 * Robolectric tests of the main activity's address search, run through AppHost. They cover a typed
 * search followed by a chosen street suggestion, the failure messages for an empty result and for
 * a stopped server, and a spoken search fed through a fake speech recognizer. Each test checks the
 * snackbar, the last request the test server received and the overlays drawn on the map.
 */
package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import md.fest.map.R;
import md.fest.maps.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Address search, typed or spoken. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

    @Test
    public void typedSearchShowsThePlaceAndChosenStreetIsDrawn() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            EditText field = app.type(R.id.addressSearchView, "teatrul");
            app.search(field);
            // A place result is drawn as one default overlay and switches the selected mode to
            // address.
            assertEquals(1, activity.mapView.defaultOverlays.size());
            assertEquals("address", activity.getSelectedMode());
            assertEquals("Teatrul Naţional", app.snackbar());
            assertEquals("Teatrul Naţional", activity.addressMarker.name);

            // The suggestions list streets; choosing one draws it, with its id in the request.
            app.type(R.id.addressSearchView, "dacia");
            assertNotNull(app.text("Address search: dacia"));
            app.tap(app.text("bd. Dacia"));
            assertEquals("s2", app.last("SearchAddress").get("streetId"));
            assertEquals(1, activity.mapView.streetPolylines.size());
            assertEquals(0, activity.mapView.defaultOverlays.size());
            assertEquals("bd. Dacia", activity.selectedAddress);

            // Both are recent searches now, the newest first, before the default streets.
            app.type(R.id.addressSearchView, "");
            assertEquals("[Back, bd. Dacia, Teatrul Naţional, bd. Decebal, bd. Cuza-Voda, bd. Moscova]",
                    AppHost.texts(activity.findViewById(R.id.addressSearchView)).toString());
        }
    }

    @Test
    public void nothingFoundAndUnreachableServerAreShown() throws Exception {
        try (AppHost app = new AppHost()) {
            app.search(app.type(R.id.addressSearchView, "zzz"));
            assertEquals("No results have been found", app.snackbar());

            // With the server stopped, the search must fail with a connection message and offer a
            // retry.
            app.server.stop();
            app.search(app.type(R.id.addressSearchView, "circul"));
            // Which of the two depends on whether this machine resolves public names.
            assertTrue(Arrays.asList("No internet connection", "No connection with the server").contains(app.snackbar()));
            assertNotNull(app.text("Retry"));
        }
    }

    @Test
    public void spokenPhraseIsSearched() throws Exception {
        // A recognizer activity is registered for the speech intent so that the Voice button has
        // something to start.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            app.tap(app.text("Voice"));
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

            // The padded top phrase comes first; the request must carry it trimmed, and the second
            // alternative goes unused.
            Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                    new ArrayList<>(Arrays.asList(" Circul ", "Cercul")));
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);
            // Running for 600 lets the search started by the result finish before the request is
            // checked.
            app.run(600);
            assertEquals("Circul", app.last("SearchAddress").get("search"));
            assertEquals("Circul", app.snackbar());
            assertEquals(1, activity.mapView.defaultOverlays.size());
        }
    }
}
