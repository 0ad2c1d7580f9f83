/*
 * Home-screen widget provider. Each widget's config lives in OldiWidgets prefs under
 * "widget-<id>", and configs waiting to be pinned live under "pending-<nonce>". The lifecycle
 * callbacks keep those keys and the WidgetNews schedule in step with the widgets that exist. Every
 * broadcast ends with a redraw of all widgets on OldiWidgets.WORK, and goAsync keeps the broadcast
 * alive until that redraw finishes.
 */
package chat.oldy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

public final class OldiWidgetProvider extends AppWidgetProvider {
    static final String REFRESH = "chat.oldy.WIDGET_REFRESH";
    static final String PINNED = "chat.oldy.WIDGET_PINNED";
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        OldiWidgets.changed(context);
        WidgetNews.schedule(context, true);
    }
    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        OldiWidgets.changed(context);
    }
    @Override public void onDeleted(Context context, int[] ids) {
        SharedPreferences.Editor edit = OldiWidgets.prefs(context).edit();
        // Removes the stored config of each deleted widget id.
        for (int id : ids) edit.remove("widget-" + id);
        edit.apply();
        WidgetNews.schedule(context, false);
    }
    @Override public void onDisabled(Context context) {
        WidgetNews.schedule(context, false);
    }
    @Override public void onRestored(Context context, int[] oldIds, int[] newIds) {
        // Old and new ids are paired by position; any extra ids in the longer array are skipped.
        // Each config moves to its new id before onUpdate redraws the widgets.
        for (int i = 0; i < Math.min(oldIds.length, newIds.length); i++) {
            JSONObject config = OldiWidgets.config(context, oldIds[i]);
            OldiWidgets.save(context, newIds[i], config);
            OldiWidgets.prefs(context).edit().remove("widget-" + oldIds[i]).apply();
        }
        onUpdate(context, AppWidgetManager.getInstance(context), newIds);
    }
    @Override public void onReceive(Context context, Intent intent) {
        // super runs first so the standard widget actions still reach onUpdate, onDeleted,
        // onRestored and the other callbacks.
        super.onReceive(context, intent);
        if (PINNED.equals(intent.getAction())) {
            String nonce = intent.getStringExtra("nonce");
            // The nonce must be 36 characters of lowercase hex digits and hyphens. Anything else
            // cannot form a "pending-" key and is dropped.
            if (nonce == null || !nonce.matches("[a-f0-9-]{36}")) return;
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // A missing id (-1) or an id not bound to this provider ends handling.
            if (!OldiWidgets.bound(context, id)) return;
            try {
                JSONObject pending = new JSONObject(OldiWidgets.prefs(context)
                        .getString("pending-" + nonce, "{}"));
                JSONObject config = pending.optJSONObject("config");
                // A missing "expires" reads as 0 and fails the time check, so a pending config is
                // saved only when it is valid and has not expired. Malformed JSON is caught and
                // ignored.
                if (config != null && OldiWidgets.valid(config) && pending.optLong("expires")
                        > System.currentTimeMillis()) {
                    OldiWidgets.save(context, id, config);
                    OldiWidgets.prefs(context).edit().remove("pending-" + nonce).apply();
                    OldiWidgets.changed(context); WidgetNews.schedule(context, true);
                }
            } catch (Exception ignored) {}
        } else if (REFRESH.equals(intent.getAction())) {
            ChatService service = ChatService.instance;
            if (service != null) service.requestSync();
            WidgetNews.schedule(context, true);
        }
        // goAsync keeps the receiver alive past onReceive. finish runs in finally, so the
        // broadcast completes even if updateAll throws.
        PendingResult result = goAsync();
        OldiWidgets.WORK.execute(() -> {
            try { OldiWidgets.updateAll(context); }
            finally { if (result != null) result.finish(); }
        });
    }
}
