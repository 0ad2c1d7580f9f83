/*
 * Builds a consent block under the given parent: a checkbox, a status line, document links and a
 * reload button. load fetches a LegalPolicy snapshot on activity.work and applies it on the UI
 * thread. The generation token drops results from earlier loads, and the current supplier drops
 * results once the caller reports it is no longer current. changed runs on every checkbox or busy
 * change, so the caller can re-read accepted.
 */
package chat.oldy;

import android.content.res.ColorStateList;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Consent checkbox that is enabled only after the current legal documents have loaded. */
final class LegalConsent {
    final MainActivity activity;
    final LegalPolicy.Transport transport;
    final java.util.function.BooleanSupplier current;
    final Runnable changed;
    final CheckBox checkbox;
    final TextView status, retry;
    final LinearLayout links;
    LegalPolicy.Snapshot snapshot;
    /**
     * Raised by each load; a callback whose token differs from it is ignored.
     */
    int generation;
    boolean busy;

    LegalConsent(MainActivity activity, LinearLayout parent, LegalPolicy.Transport transport,
                 java.util.function.BooleanSupplier current, Runnable changed) {
        this.activity = activity;
        this.transport = transport;
        this.current = current;
        this.changed = changed;
        checkbox = new CheckBox(activity);
        checkbox.setTag("legal-consent-checkbox");
        checkbox.setText(LegalCenter.tr(
                "Принимаю условия и правила сообщества; ознакомился с политикой конфиденциальности",
                "I accept the terms and community rules and have read the privacy policy"));
        // The first matching state wins, so a disabled box is grey even when checked.
        checkbox.setButtonTintList(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_checked}, {}},
                new int[]{0xFF777777, 0xFF14647A, 0xFF37474F}));
        checkbox.setMinHeight(activity.dp(56));
        checkbox.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        checkbox.setBackgroundColor(0xFFF0F6F7);
        checkbox.setTextSize(15);
        checkbox.setTextColor(0xFF17232C);
        // The box stays disabled until a snapshot has loaded.
        checkbox.setEnabled(false);
        parent.addView(checkbox);
        status = activity.label("", 13, activity.MUTED);
        status.setTag("legal-consent-status");
        parent.addView(status);
        links = activity.col();
        parent.addView(links);
        retry = activity.button(LegalCenter.tr("Загрузить правила заново", "Reload rules"), false, this::load);
        retry.setTag("legal-consent-retry");
        parent.addView(retry);
        checkbox.setOnCheckedChangeListener((compound, checked) -> changed.run());
    }

    /**
     * Consent counts only for a loaded snapshot, outside a load, with the box checked.
     */
    boolean accepted() { return !busy && snapshot != null && checkbox.isChecked(); }

    void busy(boolean value) {
        busy = value;
        // The checkbox needs both idle and a snapshot, so after a failed load it stays disabled
        // while reload becomes available.
        checkbox.setEnabled(!value && snapshot != null);
        retry.setEnabled(!value);
        changed.run();
    }

    void load() {
        int token = ++generation;
        // The snapshot and the tick are cleared before the request, so a tick given for an old
        // version never carries over.
        snapshot = null;
        checkbox.setChecked(false);
        links.removeAllViews();
        busy(true);
        status.setText(LegalCenter.tr("Загружаем актуальные правила…", "Loading current rules…"));
        // Any language other than "en" loads the Russian documents.
        String language = I18n.language().equals("en") ? "en" : "ru";
        activity.work.execute(() -> {
            try {
                LegalPolicy.Snapshot loaded = LegalPolicy.load(transport, language);
                activity.runOnUiThread(() -> {
                    if (!current.getAsBoolean() || token != generation) return;
                    snapshot = loaded;
                    status.setText(LegalCenter.tr("Правила от ", "Rules version ") + loaded.version);
                    for (String key : new String[]{"privacy", "terms", "community"}) {
                        JSONObject document = loaded.documents.optJSONObject(key);
                        // Each button opens a dialog with the document's text, selectable, inside
                        // a scroll view.
                        TextView button = activity.button(document.optString("title"), false, () -> {
                            TextView text = activity.label(document.optString("text"), 14, activity.TEXT);
                            text.setTextIsSelectable(true);
                            activity.pad(text, 18);
                            ScrollView scroll = new ScrollView(activity);
                            scroll.addView(text);
                            activity.dialog().setTitle(document.optString("title"))
                                    .setView(scroll).setPositiveButton(I18n.t("Закрыть"), null).show();
                        });
                        links.addView(button);
                    }
                    busy(false);
                });
            } catch (Exception failure) {
                activity.runOnUiThread(() -> {
                    // On failure the server message is shown. busy(false) leaves the checkbox
                    // disabled because snapshot is still null.
                    if (!current.getAsBoolean() || token != generation) return;
                    status.setText(Api.message(failure));
                    busy(false);
                });
            }
        });
    }
}
