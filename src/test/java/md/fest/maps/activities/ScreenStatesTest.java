/*
 * Drives SearchController's display states directly. toggleDisplayState returns TRUE when it
 * switches to a state and FALSE when it leaves the current state for its parent, here
 * route_selection back to address_search. It returns null when called again inside the debounce
 * window. A callback set for a state runs once that state is shown, and setCallback(null) drops a
 * pending display callback. Back presses walk direction_edit, directions_setup, address_search,
 * then close an editing search bar, and finally finish the activity.
 */
package md.fest.maps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import md.fest.map.R;
import md.fest.maps.host.AppHost;

import org.cryse.widget.persistentsearch.PersistentSearchView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen states that SearchController switches between, and back through them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStatesTest {

    @Test
    public void toggleIsDebouncedAndRevertsToTheParent() throws Exception {
        try (AppHost app = new AppHost()) {
            SearchController ui = app.activity().mainUi;
            assertEquals(Boolean.TRUE, ui.toggleDisplayState("route_selection", null));
            // Called straight after the first toggle, inside the debounce window, so it returns
            // null and the state stays route_selection.
            assertNull(ui.toggleDisplayState("directions_setup", null));
            // AppHost.run sleeps 210 ms before stepping the clock, which clears the 200 ms
            // debounce.
            app.run(600);
            assertEquals("route_selection", ui.state);

            assertEquals(Boolean.FALSE, ui.toggleDisplayState("route_selection", null));
            app.run(600);
            assertEquals("address_search", ui.state);
        }
    }

    @Test
    public void stateCallbackBringsItsStateUpAndRunsOnceThere() throws Exception {
        try (AppHost app = new AppHost()) {
            SearchController ui = app.activity().mainUi;
            final List<String> ran = new ArrayList<>();
            // The state is not yet shown, so the callback waits; it runs only after the clock lets
            // route_selection come up.
            ui.setFlagCallback("route_selection", () -> ran.add("shown"));
            assertTrue(ran.isEmpty());
            app.run(600);
            assertEquals("route_selection", ui.state);
            assertEquals("[shown]", ran.toString());

            // On the current state it runs at once; a dropped one never runs.
            ui.setFlagCallback("route_selection", () -> ran.add("now"));
            ui.setDisplayCallback("directions_setup", () -> ran.add("dropped"));
            // The pending directions_setup callback is dropped, but the state change itself still
            // happens.
            ui.setCallback(null);
            app.run(600);
            assertEquals("directions_setup", ui.state);
            assertEquals("[shown, now]", ran.toString());
        }
    }

    @Test
    public void backWalksUpTheScreensThenLeaves() throws Exception {
        try (AppHost app = new AppHost()) {
            MainActivity activity = app.activity();
            app.tap(activity.findViewById(R.id.btnDirections));
            app.tap(activity.findViewById(R.id.directionsOriginCardView));
            assertEquals("direction_edit", activity.mainUi.state);

            activity.onBackPressed();
            app.run(600);
            assertEquals("directions_setup", activity.mainUi.state);
            activity.onBackPressed();
            app.run(600);
            assertEquals("address_search", activity.mainUi.state);

            // An open search bar closes first.
            app.type(R.id.addressSearchView, "x");
            activity.onBackPressed();
            assertEquals(PersistentSearchView.e.NORMAL, activity.mainUi.addressSearchView.c);
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }
}
