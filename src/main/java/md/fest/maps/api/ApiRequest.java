package md.fest.maps.api;

import android.os.Bundle;

import c.a.c_2;
import c.aa;
import c.q;
import c.r;
import c.t;
import c.u;
import c.v;
import c.x;
import c.y;
import c.z;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import md.fest.maps.MainApp;
import md.fest.maps.util.LocaleManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequest {
    public interface ResultListener {
        public void onResult(String rawContent);
    }

    public interface Callback {

    }

    public ResultListener listener;

    private r url;
    private String urlString;
    private u.a_2 multipartBuilder;
    private Callback callback;

    /**
     * Throws NullPointerException if u.e is null and IllegalArgumentException if its "a" field is
     * not "multipart".
     */
    public ApiRequest() {
        multipartBuilder = new u.a_2();

        // Multipart body must use the form-data type
        t formType = u.e;
        if (formType == null) {
            throw new NullPointerException("type == null");
        }
        if (!formType.a.equals("multipart")) {
            throw new IllegalArgumentException("multipart != " + formType);
        }
        multipartBuilder.a = formType;
    }

    public static String buildUrl(String url, Bundle data) {
        // A failed package lookup yields the literal text "null" in the query.
        String version = String.valueOf(MainApp.getVersionCode());
        String versionName = String.valueOf(MainApp.getVersionName());
        String lang = LocaleManager.getLanguageOrDefault("en");

        // For "points?id=3" the app params follow an "&"; for "points" they follow a "?".
        String apiUrl = "https://api.maps.example/apps/map/v1/" + url;

        // Add mobile params
        String _params = "_app=android&_appRev=" + version + "&_appVer=" + versionName + "&lang=" + lang;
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
     * Returns null for null or empty input. Unparseable text becomes
     * {"status":"error","error":"invalid-json"} rather than null.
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
     * Blocks the calling thread. Any failure is printed and leaves the result null, and the
     * listener is still called with that null.
     */
    public final String execute() {
        String result = null;
        try {
            // Two timeouts use 15 seconds and the third uses 30.
            int timeout = 15;
            v.a_2 clientBuilder = new v.a_2();
            clientBuilder.x = v.a_2.a("timeout", timeout, TimeUnit.SECONDS);
            clientBuilder.z = v.a_2.a("timeout", timeout, TimeUnit.SECONDS);
            clientBuilder.y = v.a_2.a("timeout", 30L, TimeUnit.SECONDS);
            v client = new v(clientBuilder);

            // Request info
            final y request = new y.a_2()
                    .a(url)
                    .a("GET", (z) null)
                    .a();

            // Run the request synchronously
            aa response = new x(client, request, false).a();
            // Only status codes 200 to 299 count as success.
            if (!(response.c_4 >= 200 && response.c_4 < 300)) {
                throw new IOException("Unexpected code " + response);
            }

            result = response.g.d();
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
        this.url = r.d(url);
    }

    /**
     * A null bundle is ignored, null values are skipped, and a null key throws. Each part carries
     * only a Content-Disposition header.
     */
    public final void addFormData(Bundle data) {
        if (data != null) {
            for (String key : data.keySet()) {
                String value = data.getString(key);

                if (value == null) {
                    continue;
                }

                z body = z.a(value.getBytes(c_2.e));

                u.a_2 builder = multipartBuilder;
                if (key == null) {
                    throw new NullPointerException("name == null");
                }

                StringBuilder disposition = new StringBuilder("form-data; name=");
                u.a(disposition, key);

                q headers = q.a("Content-Disposition", disposition.toString());
                if (headers.a("Content-Type") != null) {
                    throw new IllegalArgumentException("Unexpected header: Content-Type");
                }
                if (headers.a("Content-Length") != null) {
                    throw new IllegalArgumentException("Unexpected header: Content-Length");
                }

                builder.b.add(new u.b_2(headers, body));
            }
        }
    }
}
