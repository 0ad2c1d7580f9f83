/*
 * Turns a profile's temporary status into display text and lets the user set one. The choice sheet
 * takes a duration of 1, 4 or 8 hours, defaulting to 4, and a status from the parallel KEYS/LABELS
 * arrays, whose empty last key means "no status". It posts both to /profile/status, stores the
 * server's returned status and expiry in the vault, then reopens the profile editor.
 */
package chat.oldy;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class TemporaryStatus {
    static final String[] KEYS = {"playing", "driving", "busy", "available", ""};
    static final String[] LABELS = {
        "🎮 Играю", "🚘 За рулём", "⏳ Занят",
        "☎ Можно звонить", "Без статуса"
    };

    static String label(JSONObject profile) {
        // status_until is in seconds and is scaled to milliseconds for the comparison; a missing
        // value reads as 0 and counts as expired, as does 100, which becomes 100000 ms.
        if (profile == null || profile.optLong("status_until") * 1000L
            <= System.currentTimeMillis()) return "";
        // The loop stops before the empty last key, so "Без статуса" is never returned as a label.
        for (int i = 0; i < KEYS.length - 1; i++)
            if (KEYS[i].equals(profile.optString("status"))) return LABELS[i];
        return "";
    }

    static void choose(MainActivity activity) {
        LinearLayout sheet = activity.col();
        TextView warning = activity.label("Статус исчезнет через 4 часа",
            13, activity.MUTED);
        sheet.addView(warning);
        // A one-element array, so the duration lambdas can change the value the status lambdas
        // later read.
        final int[] hours = {4};
        LinearLayout durations = activity.row();
        for (int option : new int[]{1, 4, 8}) {
            durations.addView(activity.button(option + " ч", false, () -> {
                hours[0] = option;
                warning.setText("Статус исчезнет через " + option + " ч");
            }), new LinearLayout.LayoutParams(0, activity.dp(42), 1));
        }
        sheet.addView(durations);
        activity.space(sheet, 10);
        for (int i = 0; i < KEYS.length; i++) {
            TextView option = activity.button(LABELS[i], false, () -> {});
            final int index = i;
            option.setOnClickListener(v -> {
                // Captured at tap, so the reply is written to the vault that made the request.
                Vault owner = activity.vault;
                option.setEnabled(false);
                activity.task(() -> {
                    try {
                        JSONObject result = activity.api.call("/profile/status",
                            new JSONObject()
                                .put("status", KEYS[index])
                                .put("hours", hours[0]),
                            owner.token());
                        // The vault is locked while its data is changed and saved; the values
                        // stored are what the server returned, not what was requested.
                        synchronized (owner) {
                            owner.data.put("status", result.optString("status"))
                                .put("status_until", result.optLong("status_until"));
                            owner.save();
                        }
                        activity.runOnUiThread(() -> {
                            // If the account changed meanwhile, the sheet is left alone and the
                            // editor is not opened.
                            if (activity.vault != owner) return;
                            if (activity.activeSheet != null)
                                activity.activeSheet.dismiss();
                            ProfileEditor.show(activity);
                        });
                    } finally {
                        // In finally, so the option is enabled again even when the call or the
                        // save throws.
                        activity.runOnUiThread(() -> option.setEnabled(true));
                    }
                });
            });
            sheet.addView(option);
            activity.space(sheet, 5);
        }
        activity.sheet("Временный статус", sheet);
        // After the sheet is shown, each duration button's listener is set again; child i is the
        // button added for the i-th entry of {1, 4, 8}, so the values line up.
        for (int i = 0; i < durations.getChildCount(); i++) {
            int option = new int[]{1, 4, 8}[i];
            durations.getChildAt(i).setOnClickListener(v -> {
                hours[0] = option;
                warning.setText("Статус исчезнет через " + option + " ч");
            });
        }
    }
}
