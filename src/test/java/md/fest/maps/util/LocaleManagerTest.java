package md.fest.maps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import md.fest.map.R;
import md.fest.maps.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The language the user chooses, saved and applied when the app starts again. */
@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {

    @Test
    public void chosenLanguageIsSavedAndTranslates() {
        assertTrue(LocaleManager.setLanguage("ru"));
        assertEquals("ru", PreferenceUtils.getString("language", null));
        assertEquals("ru", Locale.getDefault().getLanguage());
        assertEquals("Пешком", LocaleManager.getLocalizedString(R.string.walk));

        // An unsupported code changes nothing.
        assertFalse(LocaleManager.setLanguage("de"));
        assertFalse(LocaleManager.setLanguage(null));
        assertEquals("ru", LocaleManager.getLanguageCode());
    }

    @Test
    public void startAppliesTheSavedLanguageOrEnglish() {
        PreferenceUtils.putString("language", "ro");
        MainApp.getInstance().onCreate();
        assertEquals("ro", LocaleManager.getLanguageCode());
        assertEquals("Pe jos", LocaleManager.getLocalizedString(R.string.walk));

        PreferenceUtils.putString("language", "de");
        MainApp.getInstance().onCreate();
        assertEquals("en", LocaleManager.getLanguageCode());
    }
}
