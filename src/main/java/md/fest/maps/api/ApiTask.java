/*
 * Runs an ApiRequest on an AsyncTask background thread and always returns null.
 */
package md.fest.maps.api;

import android.os.AsyncTask;

import java.util.Arrays;

public final class ApiTask extends AsyncTask {
    private static String executeRequest(ApiRequest... request) {
        try {
            // Only the first request is executed.
            request[0].execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected final Object doInBackground(Object[] request) {
        // Copies into a typed array, throwing ArrayStoreException if an argument isn't an
        // ApiRequest.
        return executeRequest(Arrays.copyOf(request, request.length, ApiRequest[].class));
    }
}
