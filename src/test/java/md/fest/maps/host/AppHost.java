package md.fest.maps.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import md.fest.map.R;
import md.fest.maps.activities.MainActivity;
import md.fest.maps.util.PreferenceUtils;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.mapapi.MapApiServer;

/**
 * Starts the app as Android does, from the manifest, with its "apiUrl" setting pointed at the map
 * API stand-in on 127.0.0.1, and lets its main looper and background requests run.
 */
public final class AppHost implements AutoCloseable {
    public final MapApiServer server;
    public final ActivityController<MainActivity> controller;

    public AppHost() throws Exception {
        server = MapApiServer.start(0);
        PreferenceUtils.putString("apiUrl", server.url());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The activity now on the screen (recreate makes a new one). */
    public MainActivity activity() {
        return controller.get();
    }

    /**
     * Runs the main looper for the given time, then whatever the background work posts to it. At
     * least 200 ms pass on the wall clock too, which the screen changes are debounced by.
     */
    public void run(long millis) throws InterruptedException {
        Thread.sleep(210);
        for (long frame = 0; frame < millis; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            frame(activity().getWindow().getDecorView());
        }
        settle();
    }

    /**
     * Host adjustment: Robolectric draws no frames of its own, and the drawer only slides while
     * its layout is drawn (computeScroll), so each step of the clock does that part of a frame.
     */
    private static void frame(View view) {
        view.computeScroll();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            frame(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Waits for background requests and runs what they post, until nothing is left for a while. */
    public void settle() throws InterruptedException {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++) {
            Thread.sleep(10);
            boolean idle = background.getActiveCount() == 0 && background.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /** Taps the view (or the row that holds it), a moment after the last screen change. */
    public void tap(View view) throws InterruptedException {
        Thread.sleep(210);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        run(600);
    }

    /** Taps the list's row at the position. */
    public void tap(ListView list, int position) throws InterruptedException {
        Thread.sleep(210);
        list.performItemClick(list.getChildAt(position), position, position);
        run(600);
    }

    /** The shown view whose text is the given one, searched from the window's root. */
    public View text(String text) {
        return find(activity().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts shown inside the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Taps, or presses long, the map at the point. */
    public void pressMap(GeoPoint point, boolean longPress) throws InterruptedException {
        MapView map = (MapView) activity().findViewById(R.id.map);
        Point pixel = map.getProjection().toPixels(point, null);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pixel.x, pixel.y, 0);
        Thread.sleep(210);
        if (longPress) {
            map.getOverlayManager().onLongPress(event, map);
        } else {
            map.getOverlayManager().onSingleTapConfirmed(event, map);
        }
        run(600);
    }

    /** Taps the text field of the search bar with the given id and types the text into it. */
    public EditText type(int searchView, String text) throws InterruptedException {
        EditText field = field(activity().findViewById(searchView));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        field.setText(text);
        run(300);
        return field;
    }

    /** Presses the keyboard's search key in the field. */
    public void search(EditText field) throws InterruptedException {
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run(600);
    }

    private static EditText field(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    /** The parameters of the last request for the action that the API stand-in heard. */
    public Map<String, String> last(String action) {
        Map<String, String> last = null;
        for (Map<String, String> request : server.requests) {
            last = action.equals(request.get("action")) ? request : last;
        }
        return last;
    }

    /** A fix of the GPS provider, as the device's location manager gives it. */
    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The text of the snackbar on the screen, or null. */
    public String snackbar() {
        View view = activity().findViewById(android.support.design.R.id.snackbar_text);
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
        server.stop();
    }
}
