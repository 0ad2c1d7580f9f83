/*
 * Caches built message-row Views and lays them out again in a host LinearLayout, so a re-render
 * reuses unchanged rows and moves them rather than rebuilding them. In each render pass, begin
 * resets the per-pass lists, and context derives the channel flag, its title and the comment
 * counts for each thread. For each message, reuse returns the cached view when its content key
 * still matches; otherwise remember stores a newly built view. Views and spacers are queued in
 * display order through add and gap. finish then makes the host's children match that order and
 * drops cache entries that were not marked live during the pass. clear resets all state.
 */
package chat.oldy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageRows {
    boolean channel;
    final Map<String, Entry> rows = new HashMap<>();
    /**
     * Views in the display order wanted for the current pass; finish applies this order to the
     * host.
     */
    final List<View> next = new ArrayList<>();
    /**
     * Message ids touched by reuse or remember in this pass; finish keeps only these entries in
     * rows.
     */
    final Set<String> live = new HashSet<>();
    /** Placeholders and separators, kept only while they are still drawn. */
    final Map<String, View> decorations = new HashMap<>();
    final Set<String> liveDecorations = new HashSet<>();
    /** Per-thread comment counters. */
    final Map<String, Integer> comments = new HashMap<>();
    /**
     * Appended to every key, so renaming the channel invalidates all cached rows.
     */
    String channelTitle = "";

    /** A message is stable unless it carries a mini app, a watch or an expiry event. */
    static boolean stable(JSONObject item, boolean liveEdit, boolean pendingMedia, boolean uploadRetry) {
        return !MiniTools.valid(item.optJSONObject("mini")) && !item.has("watch") &&
                item.optString("expire_event").isEmpty();
    }

    void clear() {
        rows.clear();
        next.clear();
        live.clear();
        decorations.clear(); liveDecorations.clear(); comments.clear();
        channel = false; channelTitle = "";
    }

    /**
     * Leaves rows and decorations in place so cached views carry over into the new pass; only the
     * liveness marks and the queued order are reset.
     */
    void begin() {
        next.clear();
        live.clear();
        liveDecorations.clear();
    }

    void context(JSONArray messages, JSONObject conversation) {
        channel = conversation != null && conversation.optString("kind").equals("channel");
        channelTitle = conversation == null ? "" : conversation.optString("title");
        // Counts are rebuilt from scratch on every call and stay empty for conversations that are
        // not channels.
        comments.clear();
        if (!channel) return;
        // Thread messages carry a peer of the form thread:<conversationId>:<rootId>. For
        // conversation c1, a peer of thread:c1:m7 counts toward root m7.
        String prefix = "thread:" + conversation.optString("id") + ":";
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            if (item == null || item.optString("kind").equals("control")) continue;
            String peer = item.optString("peer");
            if (!peer.startsWith(prefix)) continue;
            String root = peer.substring(prefix.length());
            // A comment_count item adds its count field, and any other non-control item adds 1.
            // For example, one comment_count of 5 plus two comments gives 7.
            comments.put(root, comments.getOrDefault(root, 0) +
                    (item.optString("kind").equals("comment_count") ? item.optInt("count") : 1));
        }
    }

    /** Cache key of a row; delivery and upload fields are left out. */
    String key(MainActivity activity, JSONObject item) throws Exception {
        // Reparsing makes a separate copy, so removing delivery fields does not change the
        // caller's item.
        JSONObject stable = new JSONObject(item.toString());
        for (String name : new String[]{"read", "status", "cloud", "envelopes", "envelope",
                "registered", "channel_saved", "preparing", "outbox_payload", "upload_progress",
                "upload_retry_at", "server_seq", "server_time", "local_after"}) stable.remove(name);
        // Saved state, reactions, channel title, comment count and Rtc status are appended so that
        // a change in any of them invalidates the row even when the message JSON is identical.
        return stable.toString() + activity.vault.saved(item.optString("id")) +
                activity.vault.reactions(item.optString("id")).toString() + "|" + channelTitle +
                "|" + comments.getOrDefault(item.optString("id"), 0) + "|" +
                Rtc.status.getOrDefault(item.optString("id"), "");
    }

    /** Returns the cached row if its key is unchanged, refreshing its time and upload label. */
    View reuse(MainActivity activity, JSONObject item) throws Exception {
        String id = item.optString("id");
        // The id is marked live even on a miss; remember later replaces the stale entry.
        live.add(id);
        Entry old = rows.get(id);
        if (old == null || !old.key.equals(key(activity, item))) return null;
        // The displayed time is not part of the key, so it is updated in place through the
        // message-time-<id> tag.
        TextView time = old.view.findViewWithTag("message-time-" + id);
        String label = activity.messageTime(item);
        if (time != null && !label.contentEquals(time.getText())) time.setText(label);
        // Refresh the upload label of a pending attachment.
        TextView action = old.view.findViewWithTag("media-action-" + id);
        // Upload progress fields are stripped from the key, so while an upload is pending its
        // label is refreshed here.
        if (action != null && item.optBoolean("upload_pending")) {
            String uploadLabel = MediaOutbox.label(item);
            if (!uploadLabel.contentEquals(action.getText())) action.setText(uploadLabel);
        }
        refreshTitles(old.view);
        return old.view;
    }

    /** YouTube titles may arrive after the row was built. */
    void refreshTitles(View view) {
        Object tag = view.getTag();
        // substring(14) removes the 14-character youtube-title- prefix and passes the rest to the
        // title cache.
        if (view instanceof TextView && tag instanceof String && ((String) tag).startsWith("youtube-title-")) {
            String title = YouTubePreviewProvider.cachedTitle(((String) tag).substring(14));
            TextView field = (TextView) view;
            // An empty cached title leaves the current text alone.
            if (!title.isEmpty() && !title.contentEquals(field.getText())) field.setText(title);
        }
        // Depth-first walk that reaches every descendant of the row.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) refreshTitles(group.getChildAt(index));
        }
    }

    void remember(MainActivity activity, JSONObject item, View view) throws Exception {
        String id = item.optString("id");
        live.add(id);
        rows.put(id, new Entry(key(activity, item), view));
    }

    void add(View view) {
        next.add(view);
    }

    /** Spacer of the given height, reused across renders. */
    void gap(MainActivity activity, int height, String identifier) {
        // The height is part of the key, so one identifier used with two heights gets two separate
        // spacers.
        String key = "gap:" + identifier + ":" + height;
        View view = decoration(key);
        if (view == null) {
            view = new View(activity);
            // One pixel wide, with the height converted through activity.dp.
            view.setLayoutParams(new LinearLayout.LayoutParams(1, activity.dp(height)));
            decorate(key, view);
        }
        add(view);
    }

    void decorate(String key, View view) {
        liveDecorations.add(key);
        decorations.put(key, view);
    }

    /**
     * A lookup also marks the key live, so a decoration fetched in this pass survives finish.
     */
    View decoration(String key) {
        liveDecorations.add(key);
        return decorations.get(key);
    }

    boolean finish(LinearLayout host) {
        Set<View> wanted = new HashSet<>(next);
        boolean changed = false;
        for (int index = 0; index < next.size(); index++) { // moves existing views instead of recreating them
            View view = next.get(index);
            // The view is already at this position, so the host is left untouched.
            if (index < host.getChildCount() && host.getChildAt(index) == view) continue;
            // Android rejects adding a view that already has a parent, so a view at the wrong
            // position is detached before it is reinserted.
            if (view.getParent() == host) host.removeView(view);
            // Example with host [A,B] and next [B]: B is detached, leaving [A]. A is not wanted
            // and is removed, and then B is added, giving [B].
            if (index < host.getChildCount() && !wanted.contains(host.getChildAt(index))) host.removeViewAt(index);
            host.addView(view, index);
            changed = true;
        }
        // Drops leftover trailing children that are beyond the wanted count.
        while (host.getChildCount() > next.size()) {
            host.removeViewAt(host.getChildCount() - 1);
            changed = true;
        }
        // Prunes cached rows and decorations not used in this pass.
        rows.keySet().retainAll(live);
        decorations.keySet().retainAll(liveDecorations);
        return changed;
    }

    /**
     * Pairs a row's content key with its built view.
     */
    static final class Entry { final String key; final View view; Entry(String key, View view) { this.key = key; this.view = view; } }
}
