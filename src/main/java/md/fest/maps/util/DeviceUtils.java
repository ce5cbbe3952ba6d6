/*
 * Device helpers that read through the application context from MainApp: colour lookup,
 * dp-to-pixel and density values, a cached battery percentage, connectivity and name-resolution
 * checks, and icon recolouring. Battery readings live in two static fields, so calls within a
 * second of each other reuse the last value. The reachability check hands a host lookup to
 * HostLookupTask on a background thread and waits a bounded time for its result. WeakCallback lets
 * a Runnable refer to an object without keeping it alive.
 */
package md.fest.maps.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import md.fest.maps.MainApp;

public final class DeviceUtils {
    public static int getColor(final int resourceId) {
        return ContextCompat.getColor(MainApp.getContext(), resourceId);
    }
    /**
     * Time in milliseconds of the last battery read; starting at zero means the first call always
     * reads.
     */
    private static long lastBatteryCheck = 0;
    private static int batteryLevel;
    /**
     * Scales by densityDpi over the 160 dpi baseline, so on a 320 dpi screen 10 dp gives 20 px.
     */
    public static float dpToPx(final float dp) {
        return dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
    /**
     * forceUpdate is unboxed, so it must not be null.
     */
    public static int getBatteryLevel(final Boolean forceUpdate) {
        final long now = DeviceUtils.now();
        // Reuses the cached level when the last read was under 1000 ms ago, unless forced.
        final boolean update = forceUpdate || now - lastBatteryCheck >= 1000;
        if(update) {
            // Registering a null receiver returns the current sticky battery broadcast without
            // subscribing to later ones.
            final Intent intent = MainApp.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            final int level = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            final int scale = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
            // Level over scale as a truncated percentage: level 45 of scale 100 gives 45, level 3
            // of scale 5 gives 60.
            batteryLevel = (int) (((float) level / (float) scale) * 100);
            lastBatteryCheck = now;
        }
        return batteryLevel;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Recolours the object returned by icon.clone() rather than icon itself; null in gives null
     * out.
     */
    public static com.mikepenz.iconics.IconicsDrawable withColor(final com.mikepenz.iconics.IconicsDrawable icon, final int color) {
        if (icon == null) {
            return null;
        }
        final com.mikepenz.iconics.IconicsDrawable copy = icon.clone();
        copy.color(color);
        return copy;
    }

    /**
     * Density times 160, truncated: a density of 2.0 gives 320.
     */
    public static int getDpi() {
        return (int) (Resources.getSystem().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT);
    }

    public static boolean isNetworkConnected() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) MainApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as disconnected.
        final NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isInternetReachable() {
        try {
            // "Reachable" here means the host name resolves to an address within 2 seconds. get()
            // blocks the calling thread until then, and execute must be called from the main
            // thread.
            final AsyncTask<String, Void, String> task = new HostLookupTask().execute("www.google.com");
            final String result = task.get(2, TimeUnit.SECONDS);
            return (result != null && !result.equals(""));
        } catch (final Exception ignored) {

        }
        return false;
    }

    /**
     * Holds its target weakly; run forwards to onReferenceReady only while the target has not been
     * collected, and does nothing once it is gone.
     */
    public static class WeakCallback<T> implements Runnable {
        private final WeakReference<T> ref;

        public WeakCallback(final T object) {
            ref = new WeakReference<>(object);
        }

        @Override
        public void run() {
            if (ref != null) {
                final T object = ref.get();
                if (object != null) {
                    onReferenceReady(object);
                }
            }
        }

        /**
         * Does nothing by default; subclasses override it to act on the live object.
         */
        public void onReferenceReady(final T object) {
        }
    }

    public static final class HostLookupTask extends AsyncTask<String, Void, String> {
        private static String resolveHost(final String... values) {
            InetAddress inetAddress = null;
            try {
                inetAddress = InetAddress.getByName(values[0]);
            } catch (final UnknownHostException ignored) {

            }
            // Returns the resolved address as text, or null when the name does not resolve; only
            // the first argument is looked up.
            return inetAddress != null ? inetAddress.getHostAddress() : null;
        }

        @Override
        protected final String doInBackground(final String... values) {
            return resolveHost(values);
        }
    }
}
