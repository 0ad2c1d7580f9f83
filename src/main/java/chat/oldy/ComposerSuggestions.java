/*
 * Shows spelling-correction chips in a horizontal strip for the composer's current word. While
 * attached, it watches text changes and waits 300 ms after the last edit. It then takes the run of
 * letters around the cursor and asks the system spell checker for sentence suggestions. Results
 * count only when their cookie and sequence match the latest request and the word is not in the
 * dictionary. Up to three distinct suggestions become chips that replace the word in place. The
 * `sequence` counter is the shared guard: it rises on every edit and on detach, so late results
 * and old chips do nothing.
 */
package chat.oldy;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class ComposerSuggestions extends HorizontalScrollView
        implements TextWatcher, SpellCheckerSession.SpellCheckerSessionListener {
    final MainActivity activity;
    final EditText input;
    final LinearLayout chips;
    SpellCheckerSession session;
    boolean attached;
    /**
     * `sequence` counts edits. `start` and `end` bound the last word sent for checking, with `end`
     * exclusive.
     */
    int sequence, start, end;
    String word = "";
    /**
     * A single Runnable instance, so that `removeCallbacks` can cancel the pending check.
     */
    final Runnable delayed = this::ask;

    ComposerSuggestions(MainActivity activity, EditText input) {
        super(activity);
        this.activity = activity;
        this.input = input;
        chips = activity.row();
        addView(chips);
        setHorizontalScrollBarEnabled(false);
        setVisibility(GONE);
        setTag("composer-suggestions");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        input.addTextChangedListener(this);
        try {
            TextServicesManager services = (TextServicesManager) activity.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
            // If the service is missing or this throws, `session` stays null and `onTextChanged`
            // never schedules a check.
            if (services != null) session = services.newSpellCheckerSession(null, null, this, true);
        } catch (Exception ignored) {}
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        // Bumping the counter makes any in-flight results and existing chips stale.
        sequence++;
        removeCallbacks(delayed);
        input.removeTextChangedListener(this);
        if (session != null) { session.close(); session = null; }
        super.onDetachedFromWindow();
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Every edit clears the chips and restarts the 300 ms delay.
     */
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        sequence++;
        removeCallbacks(delayed);
        chips.removeAllViews();
        setVisibility(GONE);
        if (session != null) postDelayed(delayed, 300);
    }

    void ask() {
        // Checks run only while this input is the activity's composer on the chat screen.
        if (!attached || session == null || activity.compose != input || !activity.screen.equals("chat")) return;
        String text = input.getText().toString();
        // Find the word at or just before the cursor.
        end = Math.max(0, Math.min(text.length(), input.getSelectionStart()));
        while (end > 0) {
            if (Character.isLetter(text.charAt(end - 1))) break;
            end--;
        }
        start = end;
        while (start > 0) {
            char character = text.charAt(start - 1);
            if (!Character.isLetter(character)) break;
            start--;
        }
        while (end < text.length()) {
            if (!Character.isLetter(text.charAt(end))) break;
            end++;
        }
        // Words of fewer than 3 or more than 40 letters are skipped. Digits and punctuation split
        // words, because only letters count.
        if (end - start < 3 || end - start > 40) return;
        word = text.substring(start, end);
        try {
            // Cookie 731 and the current sequence tag this request so the callback can match it.
            session.getSentenceSuggestions(new TextInfo[]{new TextInfo(word, 731, sequence)}, 3);
        } catch (Exception ignored) {}
    }

    @Override public void onGetSuggestions(SuggestionsInfo[] results) {}
    @Override public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
        if (!attached || session == null || activity.compose != input) return;
        for (SentenceSuggestionsInfo sentence : results) {
            for (int index = 0; index < sentence.getSuggestionsCount(); index++) {
                SuggestionsInfo info = sentence.getSuggestionsInfoAt(index);
                // Skips entries from other requests, from outdated edits, or for words the checker
                // already knows.
                if (info.getCookie() != 731 || info.getSequence() != sequence ||
                        (info.getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY) != 0) continue;
                ArrayList<String> values = new ArrayList<>();
                // Only the first three suggestions are considered. Ones equal to the word ignoring
                // case, longer than 60 characters, or already listed are dropped.
                for (int value = 0; value < Math.min(3, info.getSuggestionsCount()); value++) {
                    String suggestion = info.getSuggestionAt(value);
                    if (suggestion != null && !suggestion.equalsIgnoreCase(word) && suggestion.length() <= 60 &&
                            !values.contains(suggestion)) values.add(suggestion);
                }
                // Called once per accepted entry, and an empty list simply hides the strip.
                show(values);
            }
        }
    }

    void show(List<String> values) {
        chips.removeAllViews();
        String expected = word;
        // Captured when the chips are built, so each tap acts on the word and range as they were
        // then.
        int replaceStart = start, replaceEnd = end, revision = sequence;
        for (String value : values) {
            TextView chip = activity.button(value, false, () -> {
                Editable text = input.getText();
                // The tap does nothing once the text has changed or the range no longer holds the
                // original word. The replace below itself fires `onTextChanged`, so each chip can
                // apply at most once.
                if (revision != sequence || replaceStart < 0 || replaceEnd > text.length() ||
                        !expected.equals(text.subSequence(replaceStart, replaceEnd).toString())) return;
                text.replace(replaceStart, replaceEnd, value);
                // Places the cursor right after the inserted suggestion.
                input.setSelection(Math.min(text.length(), replaceStart + value.length()));
                chips.removeAllViews();
                setVisibility(GONE);
            });
            chip.setContentDescription("Исправить " + expected + " на " + value);
            chip.setTextSize(14);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, activity.dp(44));
            params.rightMargin = activity.dp(6);
            chips.addView(chip, params);
        }
        // The strip stays hidden when no chip was added.
        setVisibility(chips.getChildCount() == 0 ? GONE : VISIBLE);
    }

    @Override public void afterTextChanged(Editable editable) {}
}
