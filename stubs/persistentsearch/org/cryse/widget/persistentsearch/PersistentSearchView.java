/*
 * Stand-in for the PersistentSearchView search bar widget (org.cryse.widget.persistentsearch),
 * which no registry serves, under the names the app calls. A bar with a home button, a text field
 * and a voice button, above a list of suggestions that the app's builder (h) gives while editing.
 * States: NORMAL (closed), EDITING (typing, suggestions shown), SEARCH (a search was made).
 */
package org.cryse.widget.persistentsearch;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PersistentSearchView extends LinearLayout {

    public enum e { EDITING, SEARCH, NORMAL }

    /** The home button was clicked while the bar is closed. */
    public interface b_2 {
        void a();
    }

    /** a(): editing opened, b(): editing closed, c(): search left, a(query, item): search made. */
    public interface d_2 {
        void a();

        void b();

        void c();

        void a(String query, org.cryse.widget.persistentsearch.d_2 item);
    }

    /** The current state. */
    public e c = e.NORMAL;

    private final TextView homeButton;
    private final EditText field;
    private final TextView voiceButton;
    private final LinearLayout suggestionList;
    private boolean quiet;
    private i voiceDelegate;
    private b_2 homeButtonListener;
    private h suggestionBuilder;
    private d_2 searchListener;

    public PersistentSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        homeButton = button(context, "Menu");
        homeButton.setOnClickListener(v -> {
            if (c == e.NORMAL) {
                if (homeButtonListener != null) {
                    homeButtonListener.a();
                }
            } else {
                setState(e.NORMAL);
                if (searchListener != null) {
                    searchListener.c();
                }
            }
        });
        field = new EditText(context);
        field.setSingleLine(true);
        field.setHint("Search");
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setFocusableInTouchMode(false);
        field.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && c != e.EDITING) {
                setState(e.EDITING);
            }
            return false;
        });
        field.setOnEditorActionListener((v, action, event) -> {
            submit(null);
            return true;
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                if (!quiet && c == e.EDITING) {
                    showSuggestions();
                }
            }
        });
        voiceButton = button(context, "Voice");
        voiceButton.setVisibility(GONE);
        voiceButton.setOnClickListener(v -> voiceDelegate.c());
        bar.addView(homeButton);
        bar.addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(voiceButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        suggestionList = new LinearLayout(context);
        suggestionList.setOrientation(VERTICAL);
        suggestionList.setVisibility(GONE);
        addView(suggestionList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView button(Context context, String label) {
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextColor(Color.DKGRAY);
        button.setPadding(24, 24, 24, 24);
        return button;
    }

    public void setVoiceRecognitionDelegate(i delegate) {
        voiceDelegate = delegate;
        voiceButton.setVisibility(VISIBLE);
    }

    public void setHomeButtonListener(b_2 listener) {
        homeButtonListener = listener;
    }

    public void setSuggestionBuilder(h builder) {
        suggestionBuilder = builder;
    }

    public void setSearchListener(d_2 listener) {
        searchListener = listener;
    }

    /** Puts text into the field; quietly, the suggestions are not looked up again. */
    public void a(String text, boolean quietly) {
        quiet = quietly;
        field.setText(text);
        field.setSelection(field.length());
        quiet = false;
    }

    /** Switches the state; going from NORMAL to SEARCH with text in the field searches it. */
    public void a(e state) {
        boolean search = state == e.SEARCH && c == e.NORMAL && field.length() > 0;
        setState(state);
        if (search) {
            notifySearch(null);
        }
    }

    /** Searches the field's text, with the chosen suggestion or none. */
    public void a(org.cryse.widget.persistentsearch.d_2 item) {
        submit(item);
    }

    /** Whether the search is open. */
    public boolean e() {
        return c != e.NORMAL;
    }

    /** Cancels editing. */
    public void f() {
        if (c == e.EDITING) {
            setState(field.length() > 0 ? e.SEARCH : e.NORMAL);
        }
    }

    private void submit(org.cryse.widget.persistentsearch.d_2 item) {
        setState(e.SEARCH);
        notifySearch(item);
    }

    private void notifySearch(org.cryse.widget.persistentsearch.d_2 item) {
        if (searchListener != null) {
            searchListener.a(field.getText().toString(), item);
        }
    }

    private void setState(e state) {
        e old = c;
        if (state == old) {
            return;
        }
        c = state;
        boolean editing = state == e.EDITING;
        homeButton.setText(state == e.NORMAL ? "Menu" : "Back");
        suggestionList.setVisibility(editing ? VISIBLE : GONE);
        field.setFocusableInTouchMode(editing);
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editing) {
            field.requestFocus();
            keyboard.showSoftInput(field, 0);
            showSuggestions();
            if (searchListener != null) {
                searchListener.a();
            }
        } else {
            field.clearFocus();
            keyboard.hideSoftInputFromWindow(field.getWindowToken(), 0);
            if (old == e.EDITING && searchListener != null) {
                searchListener.b();
            }
        }
    }

    /** No text: the builder's own list; text: its immediate ones, then the cached or found ones. */
    private void showSuggestions() {
        if (suggestionBuilder == null) {
            return;
        }
        final String query = field.getText().toString();
        if (query.isEmpty()) {
            show(suggestionBuilder.b());
            return;
        }
        final List<org.cryse.widget.persistentsearch.d_2> items = new ArrayList<>(suggestionBuilder.a(query));
        f.a_2 cached = suggestionBuilder.a().a.get(query);
        if (cached != null) {
            items.addAll(cached.results);
        } else {
            suggestionBuilder.a(query, found -> {
                if (c == e.EDITING && query.equals(field.getText().toString())) {
                    items.addAll(found);
                    show(items);
                }
            });
        }
        show(items);
    }

    private void show(Collection<org.cryse.widget.persistentsearch.d_2> items) {
        suggestionList.removeAllViews();
        for (final org.cryse.widget.persistentsearch.d_2 item : items) {
            TextView row = button(getContext(), item.a);
            row.setOnClickListener(v -> {
                a(item.value, true);
                submit(item);
            });
            suggestionList.addView(row);
        }
    }
}
