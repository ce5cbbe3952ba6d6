/*
 * Holds the app's chosen language in static state and applies it to resources and strings.
 * setLanguage accepts only codes listed in MapSettings.languages, then sets the code, the Locale
 * and the JVM default, and saves the code under the preference key language. applyLocale and
 * applyLocaleLegacy push that Locale into a context, the first on API 17 and above, the second
 * below it, and do nothing until a language is set. getLocalizedString reads a string in the
 * chosen language and caches it per language.
 */
package md.fest.maps.util;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import java.util.Arrays;
import java.util.Locale;

import md.fest.map.R;
import md.fest.maps.MainApp;
import md.fest.maps.settings.MapSettings;

public final class LocaleManager {
    /**
     * Null until setLanguage succeeds, so getLanguageOrDefault returns its default until then.
     */
    private static String languageCode;
    private static Locale currentLocale;
    /**
     * Keyed by language code; each inner Bundle maps a resource id, as text, to its string.
     * Entries are never removed.
     */
    private static Bundle translationCache = new Bundle();
    public static String getLanguageCode() {
        return languageCode;
    }

    /**
     * Falls back to en when no language is set. On a cache miss it swaps the locale of the app's
     * shared Resources, reads the string, caches it and restores the previous locale, so other
     * lookups on those Resources during the call see the temporary locale.
     */
    public static String getLocalizedString(int resId) {
        final String languageCode = getLanguageOrDefault("en");
        Bundle cachedTranslation = translationCache.getBundle(languageCode);
        String localized = cachedTranslation == null ? null : cachedTranslation.getString(String.valueOf(resId));
        if(localized == null) {
            final Resources resources = MainApp.getInstance().getResources();
            final Configuration configuration = resources.getConfiguration();
            final Locale locale = configuration.locale;
            configuration.locale = new Locale(languageCode);
            resources.updateConfiguration(configuration, null);
            localized = resources.getString(resId);
            // Fetched again because the first lookup may have found no Bundle for this language.
            cachedTranslation = translationCache.getBundle(languageCode);
            if(cachedTranslation == null) {
                cachedTranslation = new Bundle();
            }
            cachedTranslation.putString(String.valueOf(resId), localized);
            translationCache.putBundle(languageCode, cachedTranslation);
            configuration.locale = locale;
            resources.updateConfiguration(configuration, null);
        }

        return localized;
    }

    public static void showLanguageDialog(final Activity activity) {
        if(activity != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.select_language);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    final String[] languageCodes = activity.getResources().getStringArray(R.array.language_codes);
                    // Positions index R.array.language_codes, which must follow the order of
                    // R.array.languages shown in the list; an out-of-range position passes null,
                    // which setLanguage rejects unless null is listed.
                    final String languageCode = position < languageCodes.length ? languageCodes[position] : null;
                    LocaleManager.setLanguage(languageCode);
                    // Recreates even when the language was rejected.
                    activity.recreate();
                }
            };
            builder.setItems(R.array.languages, listener);
            builder.show();
        }
    }

     public static void applyLocaleLegacy(final Application application, final Configuration configuration) {
        if(currentLocale != null && android.os.Build.VERSION.SDK_INT < 17) {
            // Copies the configuration so the one passed in is left unchanged.
            final Configuration clone = new Configuration(configuration);
            clone.locale = currentLocale;
            final Resources resources = application.getBaseContext().getResources();
            resources.updateConfiguration(clone, resources.getDisplayMetrics());
        }
    }

    public static void applyLocale(final ContextThemeWrapper context) {
        if(currentLocale != null && android.os.Build.VERSION.SDK_INT >= 17) {
            final Configuration configuration = new Configuration();
            configuration.setLocale(currentLocale);
            // applyOverrideConfiguration must run before the wrapper's resources are first used,
            // or it throws.
            context.applyOverrideConfiguration(configuration);
        }
    }

    public static boolean isSupportedLanguage(final String languageCode) {
        return Arrays.asList(MapSettings.languages).contains(languageCode);
    }

    /**
     * The device's own language, from the system configuration, which the app's choice does not
     * change.
     */
    public static String getDeviceLanguage() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    public static String getLanguageOrDefault(final String defaultValue) {
        return languageCode != null ? languageCode : defaultValue;
    }

    public static boolean setLanguage(final String languageCode) {
        if(!isSupportedLanguage(languageCode)) {
            return false;
        }
        LocaleManager.languageCode = languageCode;
        currentLocale = new Locale(languageCode);
        Locale.setDefault(currentLocale);
        PreferenceUtils.putString("language", languageCode);
        return true;
    }
}
