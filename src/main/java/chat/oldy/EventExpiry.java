/*
 * Runs the delete-on-event cycle across both devices. The author's choice goes out as an
 * expire_config control, which configure stores on the message as expire_event, expiry_config_at
 * and expiry_config_id. The recipient's notify then sends back one expire_event receipt per
 * configuration. On the author's side, receipt and receivedReply record the message id and its
 * config id in the vault's event_deletions bucket. drain empties that bucket in the service. Vault
 * access is synchronized on the vault object.
 */
package chat.oldy;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delete-on-event for direct messages. The author picks read, reply or open, the recipient reports
 * the event back, and the author's service then deletes the post, here and at the peer.
 * Community conversations are never covered.
 */
final class EventExpiry {
    /**
     * These are the only triggers. An empty event is not one of them, and elsewhere it means the
     * message is kept.
     */
    static boolean event(String type) { return type.equals("read") || type.equals("reply") || type.equals("open"); }

    static void choose(MainActivity activity, JSONObject item) {
        // Only the author's own direct messages can be configured. Other messages are ignored
        // silently.
        if (!item.optBoolean("out") || Conversation.community(item.optString("peer"))) return;
        try {
            JSONObject peer = activity.vault.peer(item.optString("peer"));
            // A missing peer record or a peer protocol below 5 shows an error, and nothing is
            // sent.
            if (peer == null || peer.optInt("protocol") < 5) {
                activity.error("Для удаления по событию обновите Oldi на обоих устройствах."); return;
            }
            LinearLayout content = activity.col();
            // File messages offer only open, while other kinds offer read and reply. The trailing
            // empty string is the keep choice, which configure accepts and which clears the
            // trigger.
            String[] events = item.optString("kind").equals("file")
                ? new String[] { "open", "" } : new String[] { "read", "reply", "" };
            for (String event : events) {
                content.addView(activity.button(event.equals("read") ? "После прочтения" :
                    event.equals("reply") ? "После ответа" : event.equals("open") ? "После открытия файла" : "Оставлять сообщение", false, () -> {
                    try {
                        // Each tap sends a fresh random UUID as config. Receipts must echo this
                        // id, so a receipt for an older setting no longer matches.
                        ChatSharing.send(activity, item.optString("peer"), new JSONObject()
                            .put("kind", "control").put("op", "expire_config").put("mid", item.optString("id"))
                            .put("event", event).put("config", UUID.randomUUID().toString()));
                    } catch (Exception error) { activity.error(Api.message(error)); }
                }));
            }
            activity.sheet("Удаление по событию", content);
        } catch (Exception error) { activity.error(Api.message(error)); }
    }

    static void configure(Vault vault, JSONObject item, String sender, JSONObject payload, long sentAt) throws Exception {
        String event = payload.optString("event");
        if (!event.isEmpty() && !event(event)) throw new IllegalArgumentException("Expiry event");
        // The config must have the 36-character lowercase hex-and-hyphen shape that UUID.toString
        // produces in choose.
        if (!payload.optString("config").matches("[a-f0-9-]{36}")
            || item == null || Conversation.community(item.optString("peer")))
            throw new IllegalArgumentException("Expiry target");
        // On the author's device the owner is the local nick; on the recipient's device it is the
        // message's from field. In either case the sender must be that owner.
        String owner = item.optBoolean("out") ? vault.nick() : item.optString("from");
        if (!owner.equals(sender)) throw new SecurityException("Only the author can configure expiry");
        // Stale settings are dropped. If stored expiry_config_at is 1000, a config sent at 900
        // returns unchanged, while one sent at 1000 or later applies.
        if (sentAt < item.optLong("expiry_config_at")) return;
        JSONArray messages = vault.data.getJSONArray("messages");
        // Every entry in the vault's messages array that has the same id gets the new trigger,
        // timestamp and config id.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject current = messages.getJSONObject(i);
            if (current.optString("id").equals(item.optString("id")))
                    current.put("expire_event", event).put("expiry_config_at", sentAt)
                        .put("expiry_config_id", payload.optString("config"));
        }
        // Any deletion queued under the previous setting is cancelled. A new receipt is needed
        // before drain acts.
        vault.bucket("event_deletions").remove(item.optString("id"));
    }

    static void receipt(Vault vault, JSONObject item, String sender, JSONObject payload) throws Exception {
        // A receipt that claims the local nick as sender is ignored.
        if (sender.equals(vault.nick())) return;
        // A receipt must concern the author's own direct message, and it must come from the peer
        // that message was sent to. Anything else is rejected with an exception.
        if (item == null || !item.optBoolean("out") || Conversation.community(item.optString("peer"))
            || !item.optString("peer").equals(sender))
            throw new SecurityException("Invalid expiry receipt");
        String event = payload.optString("event");
        // A receipt whose event or config id differs from the current setting is stale. It is
        // ignored without error.
        if (!event(event) || !item.optString("expire_event").equals(event)
            || !item.optString("expiry_config_id").equals(payload.optString("config"))) return;
        vault.bucket("event_deletions").put(item.getString("id"), item.optString("expiry_config_id"));
    }

    static void notify(MainActivity activity, JSONObject item, String event) {
        notify(activity.vault, item, event, activity.work);
    }

    /**
     * Only the recipient side acts, for direct messages whose trigger equals the event.
     */
    static void notify(Vault vault, JSONObject item, String event, java.util.concurrent.Executor executor) {
        if (item.optBoolean("out") || Conversation.community(item.optString("peer"))
            || !event.equals(item.optString("expire_event"))) return;
        executor.execute(() -> {
            try { synchronized (vault) {
                JSONObject current = vault.message(item.getString("id"));
                if (current == null || !event.equals(current.optString("expire_event"))) return;
                // Keying the marker by id and config timestamp, for example "m1:1000", allows one
                // receipt per configuration. A later configuration permits another.
                String key = current.getString("id") + ":" + current.optLong("expiry_config_at");
                if (vault.bucket("expiry_receipts_sent").has(key)) return;
                // The queue, the marker and the save happen under one lock. If anything throws, no
                // marker is kept, so a later notify can try again.
                vault.queuePayload(current.getString("peer"), new JSONObject().put("kind", "control")
                    .put("op", "expire_event").put("mid", current.getString("id"))
                    .put("event", event).put("config", current.optString("expiry_config_id")), null);
                vault.bucket("expiry_receipts_sent").put(key, true); vault.save();
            } } catch (Exception ignored) {}
        });
    }

    static boolean render(MainActivity activity, LinearLayout row, JSONObject item) {
        String event = item.optString("expire_event");
        // Returns true only when the read button was added. The label is still shown for the other
        // triggers.
        if (!event(event)) return false;
        row.addView(activity.label(event.equals("read") ? "Исчезнет после прочтения" :
            event.equals("reply") ? "Исчезнет после ответа" : "Исчезнет после открытия", 11, activity.MUTED));
        if (event.equals("read") && !item.optBoolean("out") && item.optString("kind").equals("text"))
            row.addView(activity.button("Прочитать сообщение", true, () -> {
                TextView text = activity.label(item.optString("text"), 17, activity.TEXT); activity.pad(text, 16);
                ScrollView scroller = new ScrollView(activity); scroller.addView(text);
                // The read receipt is sent only from the positive button. Closing the dialog any
                // other way sends nothing.
                activity.dialog().setTitle("Сообщение").setView(scroller)
                    .setPositiveButton("Прочитано", (ignored, result) -> notify(activity, item, "read")).show();
            }));
        else return false;
        return true;
    }

    static void receivedReply(Vault vault, JSONObject item) throws Exception {
        JSONObject reply = item.optJSONObject("reply");
        if (reply == null || item.optBoolean("out")) return;
        JSONObject target = vault.message(reply.optString("id"));
        // Runs on the author's side. An incoming reply queues deletion only if the target is the
        // author's direct message set to reply, and the replier is the peer it was sent to.
        if (target != null && target.optBoolean("out") && target.optString("expire_event").equals("reply")
            && !Conversation.community(target.optString("peer"))
            && target.optString("peer").equals(item.optString("from")))
            vault.bucket("event_deletions").put(target.getString("id"), target.optString("expiry_config_id"));
    }

    static void drain(ChatService service) {
        try {
            // The keys are copied under the lock, so the network calls below run without holding
            // it.
            java.util.List<String> ids = new ArrayList<>(); synchronized (service.vault) {
                service.vault.bucket("event_deletions").keys().forEachRemaining(ids::add);
            }
            int workLimit = 0; for (String id : ids) {
                // At most five entries are handled per call. The sixth increments the counter past
                // 5 and returns, and the rest wait for a later drain.
                if (++workLimit > 5 || !service.running) return;
                JSONObject item = service.vault.message(id);
                // An entry whose message no longer exists is removed.
                if (item == null) { synchronized (service.vault) {
                    service.vault.bucket("event_deletions").remove(id); service.vault.save();
                } continue; }
                // Messages that are no longer eligible are skipped but stay in the bucket.
                if (!item.optBoolean("out") || !event(item.optString("expire_event"))
                    || Conversation.community(item.optString("peer"))) continue;
                ChatService.register(service.api, service.vault, item);
                synchronized (service.vault) { JSONObject current = service.vault.message(id);
                    // If the message was reconfigured after the receipt, the config ids differ and
                    // the entry is skipped.
                    if (current == null || !current.optString("expiry_config_id")
                        .equals(service.vault.bucket("event_deletions").optString(id))
                        || !event(current.optString("expire_event"))) continue; }
                // A failing delete call throws out of the whole drain. Its entry stays in the
                // bucket and is tried on a later pass.
                JSONObject result = service.api.call("/posts/delete",
                    new JSONObject().put("mid", id).put("room", ""), service.vault.token());
                synchronized (service.vault) { service.vault.deletion(result);
                    service.vault.bucket("event_deletions").remove(id);
                    // The peer's copy goes through its inbox, as a delete op queued in the same save.
                    service.vault.queuePayload(item.optString("peer"), new JSONObject().put("kind", "control")
                        .put("op", "delete").put("mid", id), null); service.vault.save(); }
                ChatService.changed(service);
            }
        } catch (Exception ignored) {}
    }
}
