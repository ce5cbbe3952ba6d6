package md.fest.maps.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import md.fest.maps.activities.MainActivity;
import md.fest.maps.util.PreferenceUtils;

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
    public final MainActivity activity;

    public AppHost() throws Exception {
        server = MapApiServer.start(0);
        PreferenceUtils.putString("apiUrl", server.url());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper for the given time, then whatever the background work posts to it. */
    public void run(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Waits for background requests and runs what they post, until nothing is left for a while. */
    public void settle() throws InterruptedException {
        for (int quiet = 0, i = 0; quiet < 5 && i < 400; i++) {
            Thread.sleep(10);
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
        }
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
        server.stop();
    }
}
