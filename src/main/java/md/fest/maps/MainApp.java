/*
 * Application subclass that stores itself in a static field so any code can get an application
 * Context and the app's version data. On startup it picks the UI language from the saved
 * "language" preference, or else the device language, falls back to "en" when unsupported, and
 * applies it. It also sets the osmdroid user agent to the package name. The static getters only
 * work once onCreate has assigned instance and packageName.
 */
package md.fest.maps;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;

import java.util.Locale;

import md.fest.maps.util.LocaleManager;
import md.fest.maps.util.PreferenceUtils;

public class MainApp extends Application {
    private static MainApp instance;
    private static String packageName;
    private PackageInfo packageInfo;

    public static MainApp getInstance() {
        return instance;
    }

    public boolean ready = false;

    public static Context getContext() {
        return instance;
    }

    /**
     * Boxed so it can return null when the package info can't be loaded.
     */
    public static Integer getVersionCode() {
        PackageInfo info = loadPackageInfo();
        return (info == null) ? null : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = loadPackageInfo();
        return (info == null) ? null : info.versionName;
    }

    private static PackageInfo loadPackageInfo() {
        try {
            // Loaded once and cached; before onCreate instance is null, and the resulting
            // exception falls into the catch, giving null.
            if (instance.packageInfo == null) {
                instance.packageInfo = instance.getPackageManager().getPackageInfo(packageName, 0);
            }

            return instance.packageInfo;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the chosen locale to every new configuration the system delivers.
        LocaleManager.applyLocaleLegacy(this, newConfig);
    }

    @Override
    public void onCreate() {
        // Assigned before anything else so the static accessors work for the rest of this method.
        instance = this;
        packageName = getApplicationContext().getPackageName();

        super.onCreate();

        // Example: with no saved preference and an unsupported device language such as "xx",
        // language ends up "en".
        String language = PreferenceUtils.getString("language", Locale.getDefault().getLanguage());
        if(!LocaleManager.isSupportedLanguage(language)) {
            language = "en";
        }

        LocaleManager.setLanguage(language);
        LocaleManager.applyLocaleLegacy(this, getBaseContext().getResources().getConfiguration());

        org.osmdroid.config.Configuration.getInstance().setUserAgentValue(packageName);
    }
}
