/*
 * Builds the contact-search settings page: a consent switch and a name-or-nick search whose
 * results open profiles. The switch sends "discoverable" to /profile and passes the reply to
 * owner.profile; on failure the page is rebuilt, so the switch shows the stored value again.
 * Search strips one leading "@", needs two characters, asks /discover and lists each match as a
 * button. Tapping a match pins the person and opens their profile sheet. Every UI callback first
 * compares a.vault with the captured owner, so replies for an account that was switched away are
 * dropped.
 */
package chat.oldy;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Поиск по контактам": people can be found by name or nick only when they agreed to it. The
 * switch stores that consent on the chat server ("discoverable" of /profile); the search asks
 * /discover, which lists opted-in people only.
 */
final class ContactDiscovery {
    static void show(MainActivity a) {
        // Captured once when the page opens; later callbacks compare a.vault against it, so work
        // started for one account never touches the page after a switch to another.
        Vault owner = a.vault;
        LinearLayout c = SettingsHome.page(a, "Поиск по контактам", "contacts");
        boolean consent = false;
        // The starting state comes from the local profile copy; if reading it throws, the switch
        // starts off.
        try { consent = owner.copy().optBoolean("discoverable"); } catch (Exception ignored) {}
        Switch visible = new Switch(a);
        visible.setTag("discovery-consent");
        visible.setText(I18n.t("Меня можно найти по имени и нику"));
        visible.setTextColor(a.TEXT);
        visible.setTextSize(15);
        visible.setChecked(consent);
        visible.setMinHeight(a.dp(52));
        visible.setOnCheckedChangeListener((view, on) -> {
            // Disabled until the request ends so taps cannot pile up conflicting updates; the
            // finally block below re-enables it whether the call succeeded or failed.
            view.setEnabled(false);
            a.task(() -> {
                try {
                    owner.profile(a.api.call("/profile", new JSONObject().put("discoverable", on), owner.token()));
                } catch (Exception e) {
                    // The switch goes back to what the server still has.
                    a.runOnUiThread(() -> { if (a.vault == owner) show(a); });
                    // Rethrown after the rebuild is scheduled, so the failure is not swallowed
                    // here.
                    throw e;
                } finally {
                    a.runOnUiThread(() -> view.setEnabled(true));
                }
            });
        });
        c.addView(visible, new LinearLayout.LayoutParams(-1, -2));
        a.paragraph(c, "В поиске видны только те, кто включил этот переключатель. Контакты телефона не читаются и никуда не отправляются.");
        a.space(c, 14);
        EditText query = a.field(c, "Имя или ник", false);
        query.setTag("discovery-query");
        query.setSingleLine(true);
        a.space(c, 8);
        LinearLayout results = a.col();
        TextView find = a.button("Найти", true, () -> {
            // Example: "  @anna " becomes "anna"; only the first "@" goes, so "@@x" stays "@x".
            String text = query.getText().toString().trim().replaceFirst("^@", "");
            // "@a" trims to "a", one character, and is rejected before any request is made.
            if (text.length() < 2) { query.setError(I18n.t("Введите хотя бы 2 символа")); return; }
            results.removeAllViews();
            a.task(() -> {
                JSONArray items = a.api.call("/discover?q=" + URLEncoder.encode(text, "UTF-8"), null, owner.token()).getJSONArray("items");
                a.runOnUiThread(() -> {
                    if (a.vault != owner) return;
                    // Cleared again on arrival because two searches can overlap; each reply clears
                    // and refills the list, so the last reply to arrive is what stays.
                    results.removeAllViews();
                    if (items.length() == 0) a.paragraph(results, "Никого не нашли. Возможно, человек не разрешил поиск.");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject person = items.optJSONObject(i);
                        // Null entries and the owner's own nick are skipped, so the user is never
                        // offered themselves.
                        if (person == null || person.optString("nick").equals(owner.nick())) continue;
                        TextView row = a.button("@" + person.optString("nick") + "  ·  " + person.optString("name"), false, () -> a.task(() -> {
                            owner.pin(person);
                            a.runOnUiThread(() -> { if (a.vault == owner) ProfileSheet.person(a, person, null); });
                        }));
                        row.setTag("discovery-" + person.optString("nick"));
                        results.addView(row, new LinearLayout.LayoutParams(-1, -2));
                        a.space(results, 6);
                    }
                });
            });
        });
        find.setTag("discovery-find");
        c.addView(find, new LinearLayout.LayoutParams(-1, -2));
        a.space(c, 12);
        c.addView(results, new LinearLayout.LayoutParams(-1, -2));
    }
}
