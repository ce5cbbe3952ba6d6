/*
 * Stand-in for the search bar widget's default voice delegate: it asks the device's speech
 * recognizer, whose phrases come back to the activity's onActivityResult with request code 1023.
 */
package org.cryse.widget.persistentsearch;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.List;

public class a_2 implements i {
    private final Activity activity;
    private final List<String> languages = new ArrayList<>();

    public a_2(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void a(String language) {
        languages.add(language);
    }

    @Override
    public boolean b() {
        return !activity.getPackageManager().queryIntentActivities(intent(), 0).isEmpty();
    }

    @Override
    public void c() {
        activity.startActivityForResult(intent(), 1023);
    }

    private Intent intent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (!languages.isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languages.get(0));
        }
        return intent;
    }
}
