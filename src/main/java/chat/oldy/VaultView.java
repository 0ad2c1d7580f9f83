/*
 * Turns a vault JSON object into a read-only snapshot for the chat screens. Top-level sections
 * other than messages and identity become meta. Each non-control message row is stripped of
 * internal fields, indexed by id, grouped by peer and ordered with MessageTimeline. Three string
 * keys let callers compare snapshots cheaply: messageKey covers the message rows, contentKey
 * covers selected meta sections, and listKey covers what the chat list shows. With a previous view
 * and copyData false, the message maps and messageKey are reused instead of rebuilt, and revision
 * goes up only when contentKey or messageKey changes.
 */
package chat.oldy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class VaultView {
    /**
     * These keys are dropped from every message copy, so they never reach the views or messageKey.
     */
    static final Set<String> INTERNAL = new HashSet<>(Arrays.asList("envelopes", "envelope", "outbox_payload", "control", "cloud", "history_copy_v2", "registered"));
    final JSONObject meta;
    final String messageKey;
    final String contentKey;
    final long revision;
    final String listKey;
    final Map<String, JSONObject> messages = new HashMap<>();
    final Map<String, JSONObject> latest = new HashMap<>();
    final Map<String, List<JSONObject>> conversations = new HashMap<>();
    final Map<String, Integer> unread = new HashMap<>();
    final Map<String, Integer> comments = new HashMap<>();

    /**
     * Rebuilds message data from the rows rather than reusing the previous view.
     */
    VaultView(JSONObject data, VaultView previous) throws Exception { this(data, previous, true); }

    VaultView(JSONObject data, VaultView previous, boolean copyData) throws Exception {
        JSONObject source = new JSONObject();
        for (var i = data.keys(); i.hasNext(); ) { var key = i.next(); if (!key.equals("messages") && !key.equals("identity")) source.put(key, data.get(key)); }
        // Reparsing the text gives meta its own copy, detached from data.
        meta = new JSONObject(source.toString());
        JSONArray rows = data.getJSONArray("messages");
        var builder = new StringBuilder();
        // Reuse happens only when copyData is false and a previous view exists. The map entries
        // are copied, but the conversation lists and message objects stay shared with previous.
        if (copyData || previous == null) {
            for (var index = 0; index < rows.length(); index++) {
                var item = rows.getJSONObject(index);
                var kind = item.optString("kind");
                // Control rows are skipped entirely: they are not indexed, counted, or added to
                // messageKey.
                if (kind.equals("control")) continue;
                var copy = new JSONObject();
                for (var i = item.keys(); i.hasNext(); ) { var key = i.next(); if (!INTERNAL.contains(key)) copy.put(key, item.get(key)); }
                var raw = copy.toString();
                var id = item.optString("id");
                var peer = item.optString("peer");
                // Parsing raw gives the stored message its own copy, separate from the data row.
                var message = new JSONObject(raw);
                // With duplicate ids, the later row replaces the earlier one here, but both stay
                // in the peer's conversation list.
                messages.put(id, message);
                conversations.computeIfAbsent(peer, ignored -> new ArrayList<>()).add(message);
                builder.append(raw).append('\n');
                // Only incoming messages with read explicitly false count as unread; a missing
                // read field counts as read.
                if (!message.optBoolean("out") && !message.optBoolean("read", true)) unread.put(peer, unread.getOrDefault(peer, 0) + 1);
                // Thread peers count every message, outgoing ones included, as a comment.
                if (peer.startsWith("thread:")) comments.put(peer, comments.getOrDefault(peer, 0) + 1);
            }
            for (var entry : conversations.entrySet()) {
                var ordered = MessageTimeline.order(entry.getValue());
                // The peer's list is replaced by the ordered result, and latest takes its last
                // element.
                entry.setValue(ordered);
                if (!ordered.isEmpty()) latest.put(entry.getKey(), ordered.get(ordered.size() - 1));
            }
            messageKey = builder.toString();
        } else {
            messages.putAll(previous.messages);
            latest.putAll(previous.latest);
            conversations.putAll(previous.conversations);
            unread.putAll(previous.unread);
            comments.putAll(previous.comments);
            messageKey = previous.messageKey;
        }
        builder.setLength(0);
        // Each of the eight section names is followed by its JSON text, with {} for an absent
        // section, so any change in these sections changes contentKey.
        for (var section : new String[]{"rooms", "pins", "local_pins", "saved", "reactions", "deleted_posts", "deleted_rooms", "peer_key_changes"}) builder.append(section).append(bucket(section).toString());
        contentKey = builder.toString();
        // The first view gets revision 1. After that, revision stays put when both keys match:
        // previous 5 with unchanged keys stays 5, and any difference gives 6.
        revision = previous == null ? 1 : previous.revision + (contentKey.equals(previous.contentKey) && messageKey.equals(previous.messageKey) ? 0 : 1);
        var builder2 = new StringBuilder(personalContacts().toString()).append(bucket("rooms")).append(bucket("hidden_chats")).append(bucket("archived_chats"));
        var ids = new ArrayList<>(latest.keySet());
        // Sorting the peers keeps listKey independent of HashMap iteration order.
        Collections.sort(ids);
        for (var peer : ids) {
            var last = latest.get(peer);
            builder2.append(peer).append('|').append(last.optString("id")).append('|').append(MessageTimeline.time(last)).append('|')
                    .append(Payload.preview(last)).append('|').append(last.optString("icq")).append('|').append(unread.getOrDefault(peer, 0));
        }
        listKey = builder2.toString();
    }

    /**
     * Returns the live object inside meta, not a copy. A missing or non-object section yields a
     * new empty object.
     */
    JSONObject bucket(String key) { var value = meta.optJSONObject(key); return value == null ? new JSONObject() : value; }

    /**
     * Returns a detached copy of the entry, or null when it is absent.
     */
    JSONObject object(String bucket, String key) throws Exception {
        var value = bucket(bucket).optJSONObject(key);
        return value == null ? null : new JSONObject(value.toString());
    }

    JSONObject message(String id) throws Exception { var value = messages.get(id); return value == null ? null : new JSONObject(value.toString()); }

    /**
     * Candidates are peers flagged true in personal_contacts plus conversation peers that match
     * 3–24 lowercase letters, digits or underscores, which leaves out room: and thread: peers.
     * Each one is kept only if it has a contacts entry, is not the own nick and is not hidden. The
     * LinkedHashSet removes duplicates and keeps the local entries first.
     */
    JSONObject personalContacts() throws Exception {
        var peers = new LinkedHashSet<String>();
        var local = bucket("personal_contacts");
        for (var i = local.keys(); i.hasNext(); ) {
            var peer = i.next();
            if (local.optBoolean(peer)) peers.add(peer);
        }
        for (var peer : conversations.keySet()) if (peer.matches("[a-z0-9_]{3,24}")) peers.add(peer);
        var result = new JSONObject();
        for (var peer : peers) {
            var contact = bucket("contacts").optJSONObject(peer);
            if (contact != null && !peer.equals(meta.optString("nick")) && !bucket("hidden_chats").optBoolean(peer)) result.put(peer, new JSONObject(contact.toString()));
        }
        return result;
    }

    JSONObject listData() throws Exception {
        return new JSONObject().put("contacts", new JSONObject(bucket("contacts").toString())).put("rooms", new JSONObject(bucket("rooms").toString()));
    }

    /**
     * before is the index, within the full ordered conversation, of the first message in the
     * window.
     */
    static final class Window { final JSONArray messages; final int before; Window(JSONArray messages, int before) { this.messages = messages; this.before = before; } }

    /**
     * Normally returns the last size messages, widened back to include requiredId. With 50
     * messages and size 20, start is 30; if requiredId sits at index 12, start becomes 12 and 38
     * messages are returned. An empty requiredId skips the search.
     */
    Window window(String peer, int size, String requiredId) throws Exception {
        var all = conversations.getOrDefault(peer, Collections.emptyList());
        var start = Math.max(0, all.size() - size);
        if (!requiredId.isEmpty()) {
            for (var index = 0; index < all.size(); index++) if (requiredId.equals(all.get(index).optString("id"))) { start = Math.min(start, index); break; }
        }
        return new Window(conversation(peer, start), start);
    }

    JSONArray conversation(String peer) throws Exception { return conversation(peer, 0); }

    JSONArray conversation(String peer, int start) throws Exception {
        var result = new JSONArray();
        var all = conversations.getOrDefault(peer, Collections.emptyList());
        for (var i = start; i < all.size(); i++) result.put(new JSONObject(all.get(i).toString()));
        // For room peers, one comment_count entry is appended after the messages for each thread
        // peer starting with the prefix built from Conversation.room. These entries are added
        // regardless of start.
        var prefix = peer.startsWith("room:") ? "thread:" + Conversation.room(peer) + ":" : "";
        if (!prefix.isEmpty()) for (var entry : comments.entrySet()) if (entry.getKey().startsWith(prefix)) result.put(new JSONObject().put("peer", entry.getKey()).put("kind", "comment_count").put("count", entry.getValue()));
        return result;
    }
}
