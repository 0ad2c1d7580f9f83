/*
 * Syncs group message history between members through the server. `pass` first reads history items
 * past the vault's cursor. For each item not already held, `accept` decrypts the wrapper addressed
 * to this member, checks its binding against the room, message id and digest of the original,
 * opens the original with the bound key, and stores it. Failed items go to a retry queue, and up
 * to ten of them are retried each pass. `pass` then runs the share jobs: `share` gets a key this
 * member can open, checks the payload, and wraps one binding per recipient who is still a group
 * member. The `peers` cache of pinned profiles is shared by all these steps within one pass.
 */
package chat.oldy;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives group history keys that other members wrapped for this member, and
 * wraps the keys this member can open for the recipients listed in share jobs.
 * Every original is verified against its signed binding before it is stored.
 */
final class GroupHistorySync {
    /**
     * Held only in memory, unlike the history cursor kept in the vault, and reset to 0 whenever
     * the server reports no more jobs.
     */
    long jobsCursor;
    /**
     * Profiles keyed by nick, cleared at the start of each pass, so each peer is fetched and
     * pinned at most once per pass.
     */
    final Map<String, JSONObject> peers = new HashMap<>();

    JSONObject peer(Api api, Vault vault, String nick) throws Exception {
        JSONObject cached = peers.get(nick);
        if (cached != null) return cached;
        JSONObject loaded = api.call("/user/" + nick, null, vault.token());
        // Pinning happens before caching, so a profile that fails `vault.pin` is never cached and
        // is fetched again on the next lookup.
        vault.pin(loaded);
        peers.put(nick, loaded);
        return loaded;
    }

    void pass(Api api, Vault vault, Runnable changed) throws Exception {
        peers.clear();
        JSONObject response;
        // A 404 ends the whole pass, so the retry queue and share jobs are skipped as well.
        try { response = api.call("/groups/history?after=" + vault.groupHistoryCursor(), null, vault.token()); }
        catch (Api.Failure e) { if (e.status == 404) return; throw e; }
        JSONArray items = response.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject original = item.getJSONObject("original");
            JSONObject wrapper = item.getJSONObject("wrapper");
            try {
                // An item whose original is already held is not decrypted again; it only has its
                // retry entry cleared and its timeline refreshed.
                if (!vault.has(original.getString("id"))) accept(api, vault, item);
                vault.groupHistoryRetry(original.getString("id"), null);
                vault.timeline(original.getString("id"), item);
            } catch (IOException e) { throw e; }
            catch (Exception ignored) { vault.groupHistoryRetry(original.getString("id"), item); }
            // The cursor advances after every item, whether it was accepted or queued, so a failed
            // item comes back only through the retry queue.
            vault.groupHistoryCursor(item.getLong("seq"));
        }
        vault.groupHistoryCursor(response.getLong("next"));
        // Runs whenever items arrived, even if every one of them failed and was queued.
        if (items.length() > 0) changed.run();
        JSONObject due = vault.groupHistoryRetries();
        Iterator<String> keys = due.keys();
        // `tries++ < 10` is only evaluated while keys remain, so at most ten entries are tried:
        // `tries` values 0 through 9 pass and 10 stops. Failures stay queued without any change.
        for (int tries = 0; keys.hasNext() && tries++ < 10; ) {
            String id = keys.next();
            try { accept(api, vault, due.getJSONObject(id)); vault.groupHistoryRetry(id, null); vault.timeline(id, due.getJSONObject(id)); }
            catch (IOException e) { throw e; }
            catch (Exception ignored) {}
        }
        JSONObject offers = api.call("/groups/history/jobs?after=" + jobsCursor, null, vault.token());
        JSONArray jobs = offers.getJSONArray("items");
        for (int i = 0; i < jobs.length(); i++) {
            try { share(api, vault, jobs.getJSONObject(i)); }
            catch (IOException e) { throw e; }
            catch (Exception ignored) {}
        }
        // With `more` set, the next pass continues from `next`. Otherwise the next pass reads the
        // job list from the start again.
        jobsCursor = offers.optBoolean("more") ? offers.getLong("next") : 0;
    }

    void share(Api api, Vault vault, JSONObject job) throws Exception {
        JSONObject original = job.getJSONObject("original");
        String room = job.getString("room");
        // Without an access grant, this member may donate the key only if the original was
        // addressed to them.
        if (!job.has("access") && !original.getString("to").equals(vault.nick())) {
            throw new SecurityException("Invalid history donor");
        }
        JSONObject sender = peer(api, vault, original.getString("from"));
        byte[] key = job.has("access") ? grantedKey(api, vault, original, job.getJSONObject("access"), room)
            : Crypto.historyKey(original, vault.identity(), sender);
        JSONObject block = payload(original, Crypto.openHistory(original, key, sender), room);
        // After `payload`, this rechecks the room and also refuses any `signal` kind.
        if (!block.optString("room").equals(room) || block.optString("kind").equals("signal")) {
            throw new SecurityException("Invalid original route");
        }
        JSONObject group = api.call("/room/" + room, null, vault.token());
        Set<String> members = new HashSet<>();
        JSONArray names = group.getJSONArray("members");
        for (int i = 0; i < names.length(); i++) members.add(names.getString(i));
        // Both checks are needed: the room must be a group and must list this member.
        if (!group.optString("kind").equals("group") || !members.contains(vault.nick())) {
            throw new SecurityException("Not a group member");
        }
        JSONArray recipients = job.getJSONArray("recipients");
        for (int i = 0; i < recipients.length(); i++) {
            String recipient = recipients.getString(i);
            // Recipients no longer in the member list are skipped without error.
            if (!members.contains(recipient)) continue;
            // Holds the same four fields that `accept` and `grantedKey` check on the receiving
            // side.
            JSONObject binding = new JSONObject().put("kind", "group_history")
                .put("room", room).put("mid", original.getString("id"))
                .put("digest", Crypto.historyDigest(original)).put("key", Crypto.b64(key));
            // Each wrapper gets a fresh random id and the current time.
            JSONObject wrapper = Crypto.encrypt(vault.nick(), recipient, binding.toString(),
                UUID.randomUUID().toString(), System.currentTimeMillis(), vault.identity(), peer(api, vault, recipient));
            api.call("/groups/history/store", new JSONObject().put("room", room)
                .put("original", original).put("wrapper", wrapper), vault.token());
        }
        // The key bytes are overwritten once all wrappers have been stored.
        Arrays.fill(key, (byte) 0);
    }

    /**
     * Decrypts a grant that another member wrapped for this member and returns its key, but only
     * if the grant's binding names this room, this message id and this original's digest.
     */
    byte[] grantedKey(Api api, Vault vault, JSONObject original, JSONObject grant, String room) throws Exception {
        if (!grant.optString("to").equals(vault.nick())) {
            throw new SecurityException("Invalid key recipient");
        }
        JSONObject binding = new JSONObject(Crypto.decrypt(grant, vault.identity(),
            peer(api, vault, grant.getString("from"))));
        if (!binding.optString("kind").equals("group_history")
            || !binding.optString("room").equals(room)
            || !binding.optString("mid").equals(original.getString("id"))
            || !binding.optString("digest").equals(Crypto.historyDigest(original))) {
            throw new SecurityException("Invalid key binding");
        }
        return Crypto.un64(binding.getString("key"));
    }

    /**
     * Parses the decrypted text and returns a block that is tied to `room`. An `archive` block is
     * replaced by its inner snapshot, or by the snapshot's control object. The snapshot must come
     * from a self-addressed original whose id and time match, and its stored peer must be a
     * community conversation of this room; `room` and `thread` are then forced from that peer. Any
     * other block must share the original's room and thread. `matches` tests the whole string, so
     * a kind such as `textual` is rejected.
     */
    static JSONObject payload(JSONObject original, String text, String room) throws Exception {
        JSONObject block = Payload.parse(text);
        if (block.optString("kind").equals("archive")) {
            JSONObject snapshot = block.getJSONObject("snapshot");
            // The snapshot's stored peer is only trusted once it matches the
            // signed original's author, id, time and room.
            String stored = snapshot.optString("peer");
            if (!original.getString("from").equals(original.getString("to"))
                || !snapshot.optBoolean("out")
                || !snapshot.optString("id").equals(original.getString("id"))
                || snapshot.optLong("time") != original.getLong("time")
                || !Conversation.community(stored) || !Conversation.room(stored).equals(room)) {
                throw new SecurityException("Invalid authored snapshot");
            }
            // Copies through `toString` so that the later `put` calls do not change the parsed
            // snapshot.
            block = snapshot.optString("kind").equals("control")
                ? new JSONObject(snapshot.getJSONObject("control").toString())
                : new JSONObject(snapshot.toString());
            block.put("room", room).put("thread", Conversation.post(stored));
        } else if (!original.optString("room").equals(room) || !block.optString("thread").equals(original.optString("thread"))) {
            throw new SecurityException("Invalid original route");
        }
        if (!block.optString("room").equals(room) || !block.optString("kind").matches("text|file|sticker|control")) {
            throw new SecurityException("Invalid history payload");
        }
        return block;
    }

    void accept(Api api, Vault vault, JSONObject item) throws Exception {
        JSONObject original = item.getJSONObject("original");
        JSONObject wrapper = item.getJSONObject("wrapper");
        String room = item.getString("room");
        String from = wrapper.getString("from");
        // The recipient is checked before anything is decrypted.
        if (!wrapper.getString("to").equals(vault.nick())) {
            throw new SecurityException("History recipient mismatch");
        }
        // The wrapper is decrypted with its sender's pinned profile. Its sender is not the same
        // field as the original's author, which is looked up separately below.
        JSONObject binding = new JSONObject(Crypto.decrypt(wrapper, vault.identity(), peer(api, vault, from)));
        if (!binding.optString("kind").equals("group_history")
            || !binding.optString("room").equals(room)
            || !binding.optString("mid").equals(original.getString("id"))
            || !binding.optString("digest").equals(Crypto.historyDigest(original))) {
            throw new SecurityException("Invalid history binding");
        }
        JSONObject sender = peer(api, vault, original.getString("from"));
        byte[] key = Crypto.un64(binding.getString("key"));
        JSONObject block = payload(original, Crypto.openHistory(original, key, sender), room);
        if (!block.optString("room").equals(room)) throw new SecurityException("Invalid history route");
        // The room record is stored before the history entry that belongs to it.
        vault.putRoom(api.call("/room/" + room, null, vault.token()));
        // A copy is stamped with room and thread so that the item's own original stays unchanged
        // for the retry queue.
        vault.receiveGroupHistory(new JSONObject(original.toString()).put("room", room)
            .put("thread", block.optString("thread")), sender, block, item);
    }
}
