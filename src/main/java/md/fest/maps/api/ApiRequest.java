/*
 * Builds API URLs that carry app metadata and runs a blocking OkHttp GET. buildUrl produces the
 * string passed to setUrl, which must be called before execute. execute hands the raw body, or
 * null on any failure, to the optional listener.
 */
package md.fest.maps.api;

import android.os.Bundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import md.fest.maps.MainApp;
import md.fest.maps.util.LocaleManager;
import md.fest.maps.util.PreferenceUtils;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequest {
    public interface ResultListener {
        public void onResult(String rawContent);
    }

    public interface Callback {

    }

    public ResultListener listener;

    private HttpUrl url;
    private String urlString;
    private MultipartBody.Builder multipartBuilder;
    private Callback callback;

    public ApiRequest() {
        // Multipart body must use the form-data type
        multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
    }

    public static String buildUrl(String url, Bundle data) {
        // String.valueOf on a null Integer yields the text "null", so a failed lookup still
        // produces a parameter.
        String version = String.valueOf(MainApp.getVersionCode());
        String versionName = String.valueOf(MainApp.getVersionName());
        String lang = LocaleManager.getLanguageOrDefault("en");

        // For "points?id=3" the app params follow an "&"; for "points" they follow a "?". The
        // "apiUrl" setting can point the app at another server.
        String apiUrl = PreferenceUtils.getString("apiUrl", "https://api.maps.example/apps/map/v1/") + url;

        // Add mobile params
        String _params = "_app=android&_appRev=" + version + "&_appVer=" + versionName + "&lang=" + lang;
        // Example: version 12, name "1.2" and language "ro" append
        // "_app=android&_appRev=12&_appVer=1.2&lang=ro".
        apiUrl += ((apiUrl.indexOf('?') == -1) ? "?" : "&") + _params;

        // Add passed params
        for (String key : data.keySet()) {
            if (key == null) {
                continue;
            }

            try {
                String val = URLEncoder.encode(data.getString(key), "utf-8");
                apiUrl += "&" + key + "=" + val;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return apiUrl;
    }

    /**
     * Null or empty input gives null; malformed JSON gives
     * {"status":"error","error":"invalid-json"} instead of throwing.
     */
    private static JSONObject parseJson(String json) {
        JSONObject object = null;
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            object = new JSONObject(json);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            // Create error object
            try {
                object = new JSONObject();
                object.put("status", "error");
                object.put("error", "invalid-json");
            } catch (Exception e1) {
                object = null;
            }

            return object;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Blocks the calling thread, so it must run off the Android main thread. Any failure,
     * including a non-2xx status, leaves result null, and the listener is still called with it.
     */
    public final String execute() {
        String result = null;
        try {
            int timeout = 15;
            // Connect and write time out after 15 seconds, reads after 30.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();

            // Request info
            final Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            // Run the request synchronously
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // Closed before throwing so the unread response releases its connection.
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // Reads the whole body into memory as a String.
            result = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onResult(result);
        }

        if (callback != null) {
            parseJson(result);
        }

        return result;
    }

    public final void setUrl(String url) {
        urlString = url;
        // HttpUrl.parse returns null for malformed input, while urlString keeps the raw text.
        this.url = HttpUrl.parse(url);
    }

    /**
     * Bundle.getString returns null for missing or non-String values, so those entries are
     * skipped.
     */
    public final void addFormData(Bundle data) {
        if (data != null) {
            for (String key : data.keySet()) {
                String value = data.getString(key);

                if (value == null) {
                    continue;
                }

                multipartBuilder.addFormDataPart(key, value);
            }
        }
    }
}
