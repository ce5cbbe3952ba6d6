package md.fest.maps.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reachability check that picks the network error shown to the user. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void reachabilityCheckGivesUpOnALookupThatDoesNotEnd() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Work still running on the tasks' thread holds the lookup back, as a slow DNS server does.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        long start = System.nanoTime();
        assertFalse(DeviceUtils.isInternetReachable());
        release.countDown();
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
    }
}
