/*
 * Tracks the online status of peers shown in registered TextViews and keeps them current while in
 * the foreground. start posts tick on the main thread, and tick calls refresh every 15 seconds.
 * refresh gathers the ids of all registered views, then on a single background worker sends a
 * heartbeat at most every 30 seconds and queries presence in batches of 100. It posts the merged
 * result back to the main thread to update cache and redraw every view. stop ends the loop and
 * sends a final background heartbeat with the last token.
 */
package chat.oldy;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class Presence {
    final MainActivity activity;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs heartbeats and queries in submission order, so the heartbeat from stop
     * runs after any refresh queued before it.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Map<String, JSONObject> cache = new HashMap<>();
    /**
     * Weak keys let discarded views drop out without unregistering; each value is the peer id that
     * the view shows.
     */
    final Map<TextView, String> dots = new WeakHashMap<>();
    final Map<TextView, String> labels = new WeakHashMap<>();
    /**
     * Token used by the latest refresh, cleared by stop; results are applied only while it still
     * matches the token of their request.
     */
    String token = "";
    /**
     * elapsedRealtime deadline for the next heartbeat; 0 forces one on the next refresh.
     */
    long nextBeat;
    boolean foreground;

    Presence(MainActivity activity) {
        this.activity = activity;
    }

    void start() {
        foreground = true;
        // Removing first prevents a second tick chain when start is called twice.
        ui.removeCallbacks(tick);
        ui.post(tick);
    }

    void stop() {
        foreground = false;
        ui.removeCallbacks(tick);
        // Captured before clearing, so the heartbeat keeps the token while pending results see an
        // empty token and are dropped.
        String ending = token;
        token = "";
        nextBeat = 0;
        if (!ending.isEmpty()) {
            worker.execute(() -> {
                try {
                    activity.api.call("/presence/heartbeat", new JSONObject()
                            .put("foreground", false), ending);
                } catch (Exception ignored) { }
            });
        }
    }

    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Stops a tick that was already dequeued before stop removed its callbacks.
            if (!foreground) {
                return;
            }
            refresh();
            ui.postDelayed(this, 15_000);
        }
    };

    void refresh() {
        if (activity.vault == null) {
            return;
        }
        String requestToken = activity.vault.token();
        if (requestToken == null || requestToken.isEmpty()) {
            return;
        }
        token = requestToken;
        // Copied on the main thread because WeakHashMap is unsynchronized; ids present in both
        // maps collapse into one.
        Set<String> wanted = new HashSet<>(dots.values());
        wanted.addAll(labels.values());
        // With ticks at 0s, 15s and 30s, the first beats and sets nextBeat to 30s, 15s skips, and
        // 30s beats again, so a heartbeat goes out on about every second tick.
        boolean beat = SystemClock.elapsedRealtime() >= nextBeat;
        if (beat) {
            nextBeat = SystemClock.elapsedRealtime() + 30_000L;
        }
        worker.execute(() -> {
            try {
                if (beat) {
                    activity.api.call("/presence/heartbeat", new JSONObject()
                            .put("foreground", true), requestToken);
                }
                List<String> ids = new ArrayList<>(wanted);
                JSONObject merged = new JSONObject();
                // 250 ids give three queries of 100, 100 and 50; with no ids no query is sent,
                // though a heartbeat still may be.
                for (int from = 0; from < ids.size(); from += 100) {
                    JSONArray batch = new JSONArray();
                    for (int i = from; i < Math.min(from + 100, ids.size()); i++) {
                        batch.put(ids.get(i));
                    }
                    JSONObject response = activity.api.call("/presence/query",
                            new JSONObject().put("peers", batch), requestToken);
                    JSONObject peers = response.getJSONObject("peers");
                    Iterator<String> keys = peers.keys();
                    while (keys.hasNext()) {
                        String id = keys.next();
                        merged.put(id, peers.get(id));
                    }
                }
                ui.post(() -> {
                    // Discards results if stop ran or the token changed after the request, so an
                    // older session's data cannot overwrite the cache.
                    if (!foreground || !requestToken.equals(token)) {
                        return;
                    }
                    // Every requested id is cleared first, so peers missing from the response show
                    // as unknown instead of keeping an old state.
                    for (String id : wanted) {
                        cache.remove(id);
                    }
                    Iterator<String> keys = merged.keys();
                    while (keys.hasNext()) {
                        String id = keys.next();
                        cache.put(id, merged.optJSONObject(id));
                    }
                    render();
                });
            } catch (Exception ignored) { }
        });
    }

    void dot(TextView view, String id) {
        dots.put(view, id);
        // Draws from the current cache, so a new id shows as unknown until a refresh includes it.
        renderDot(view, cache.get(id));
    }

    void label(TextView view, String id) {
        labels.put(view, id);
        view.setText(description(cache.get(id)));
    }

    void render() {
        for (Map.Entry<TextView, String> item : dots.entrySet()) {
            renderDot(item.getKey(), cache.get(item.getValue()));
        }
        for (Map.Entry<TextView, String> item : labels.entrySet()) {
            item.getKey().setText(description(cache.get(item.getValue())));
        }
    }

    void renderDot(TextView dot, JSONObject state) {
        dot.setText("●");
        // Grey when unknown, green when online, red when offline.
        dot.setTextColor(state == null ? 0xff909aa8
                : (state.optBoolean("online") ? 0xff36d76c : 0xffee5b62));
        dot.setContentDescription(state == null ? "Статус неизвестен"
                : (state.optBoolean("online") ? "В сети" : "Не в сети"));
    }

    static String description(JSONObject state) {
        if (state == null) {
            return "Присутствие неизвестно";
        }
        if (state.optBoolean("online")) {
            return "В сети";
        }
        // last_seen is in seconds and is turned into milliseconds; a missing or zero value gives
        // the plain offline text.
        long seen = state.optLong("last_seen") * 1_000L;
        return seen <= 0 ? "Не в сети"
                : "В сети: " + new SimpleDateFormat("dd.MM в HH:mm", new Locale("ru")).format(new Date(seen));
    }
}
