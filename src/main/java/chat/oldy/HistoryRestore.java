/*
 * Restores this account's message history from the server into the vault in pages and keeps going
 * across calls. pass imports the recent page once, then fetches pages after the stored cursor, for
 * at most 12 pages or about 12 seconds. An empty page means history has caught up, so it retries
 * queued failures, syncs groups and returns false; true means more pages may remain. importPage
 * loads read state, hands each item to accept and queues failed items for retry. Users fetched
 * through peer stay cached in peers until retry clears them.
 */
package chat.oldy;

import android.os.SystemClock;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryRestore {
    final GroupHistorySync groups = new GroupHistorySync();
    /**
     * Set after the first recent page, so that page is loaded once per instance; it is imported
     * without moving the cursor, so paging still covers those items.
     */
    boolean recentLoaded;
    /**
     * Users keyed by nick; each is fetched and pinned once until retry clears the map.
     */
    final Map<String, JSONObject> peers = new HashMap<>();
    /**
     * Elapsed-realtime time of the last retry; 0 means none yet, so the first retry always runs.
     */
    long retriedAt;

    boolean pass(Api api, Vault vault, Runnable notify) throws Exception {
        if (!recentLoaded) {
            importPage(api, vault, api.call("/history?recent=1", null,
                vault.token()).getJSONArray("items"), false);
            recentLoaded = true;
            notify.run();
        }
        // Checked only after a page has been imported, so one slow page can run past the 12-second
        // limit.
        long deadline = SystemClock.elapsedRealtime() + 12_000;
        int pages = 0;
        // On interrupt the loop ends early and pass returns true, as if more pages remained.
        while (pages++ < 12 && !Thread.currentThread().isInterrupted()) {
            long cursor = vault.historyCursor();
            JSONArray page = api.call("/history?after=" + cursor, null,
                vault.token()).getJSONArray("items");
            if (page.length() == 0) {
                retry(api, vault, notify);
                groups.pass(api, vault, notify);
                return false;
            }
            importPage(api, vault, page, true);
            notify.run();
            // A non-empty page must move the cursor forward; otherwise the same page would be
            // fetched on every turn of the loop.
            if (vault.historyCursor() <= cursor) {
                throw new IOException("History cursor did not advance");
            }
            if (SystemClock.elapsedRealtime() >= deadline) break;
        }
        return true;
    }

    void importPage(Api api, Vault vault, JSONArray page,
        boolean advance) throws Exception {
        JSONArray stateIds = new JSONArray();
        for (int index = 0; index < page.length(); index++) {
            String id = page.getJSONObject(index).getJSONObject("envelope")
                .optString("id");
            // Only 36-character ids of hex digits and dashes are sent for read state; items with
            // other ids are still imported below.
            if (id.matches("[0-9a-f-]{36}")) stateIds.put(id);
        }
        if (stateIds.length() > 0) {
            try {
                vault.applyAccountReads(api.call("/read-state", new JSONObject()
                    .put("ids", stateIds)
                    .put("read", new JSONArray()), vault.token())
                    .getJSONArray("read"));
            } catch (Api.Failure failure) {
                // A 404 lets the import go on without read state; any other failure aborts the
                // page before the cursor moves.
                if (failure.status != 404) throw failure;
            }
        }
        for (int index = 0; index < page.length(); index++) {
            JSONObject item = page.getJSONObject(index);
            String id = item.getJSONObject("envelope").getString("id");
            try {
                accept(api, vault, item);
                // A success clears any retry record for this id.
                vault.historyRetry(id, null);
            } catch (Api.Failure failure) {
                // 403 and 404 queue the item for a later retry; other API failures and
                // IOExceptions abort the page, so the unmoved cursor fetches it again next pass.
                if (failure.status != 403 && failure.status != 404) throw failure;
                vault.historyRetry(id, item);
            } catch (java.io.IOException failure) {
                throw failure;
            } catch (Exception failure) {
                // Other errors, such as security checks in accept or bad JSON, queue the item
                // instead of stopping the page.
                vault.historyRetry(id, item);
            }
        }
        if (advance && page.length() > 0) {
            // The cursor takes the seq of the page's last item, which pass then requires to exceed
            // the old cursor.
            vault.historyCursor(page.getJSONObject(page.length() - 1).getLong("seq"));
        }
    }

    void accept(Api api, Vault vault, JSONObject historyItem) throws Exception {
        JSONObject envelope = historyItem.getJSONObject("envelope");
        String id = envelope.getString("id");
        String sender = envelope.getString("from");
        MessageTimeline.copy(envelope, historyItem);
        // Ids already in the vault only refresh their timeline and skip the checks below.
        if (vault.has(id)) {
            vault.timeline(id, historyItem);
            return;
        }
        if (!envelope.getString("to").equals(vault.nick())) {
            throw new GeneralSecurityException("History owner mismatch");
        }
        if (sender.equals(vault.nick())) {
            // A self-sent copy is accepted only if it carries verified_snapshot.
            if (!historyItem.optBoolean("verified_snapshot")) {
                throw new GeneralSecurityException("Unverified history copy");
            }
            vault.restoreSnapshot(envelope);
            JSONObject message = vault.message(id);
            // Direct peers of a restored message are fetched so they get pinned; community
            // conversations and notes to self are skipped.
            if (message != null && !Conversation.community(message.optString("peer"))
                && !message.optString("peer").equals(vault.nick())) {
                peer(api, vault, message.optString("peer"));
            }
        } else {
            JSONObject senderUser = peer(api, vault, sender);
            JSONObject payload = Payload.parse(Crypto.decrypt(envelope,
                vault.identity(), senderUser));
            String room = payload.optString("room");
            // The decrypted room must match the envelope's room; both empty also match.
            if (!envelope.optString("room").equals(room)) {
                throw new GeneralSecurityException("History route mismatch");
            }
            if (!room.isEmpty() && vault.room(room) == null) {
                vault.putRoom(api.call("/room/" + room, null, vault.token()));
            }
            // Signal payloads are not delivered, but their timeline is still recorded below.
            if (!payload.optString("kind").equals("signal")) {
                vault.receiveDecoded(envelope, senderUser, payload);
            }
        }
        vault.timeline(id, historyItem);
    }

    JSONObject peer(Api api, Vault vault, String nick) throws Exception {
        JSONObject user = peers.get(nick);
        if (user == null) {
            user = api.call("/user/" + nick, null, vault.token());
            vault.pin(user);
            peers.put(nick, user);
        }
        return user;
    }

    void retry(Api api, Vault vault, Runnable notify) throws Exception {
        long now = SystemClock.elapsedRealtime();
        // Runs at most once every 60 seconds.
        if (retriedAt != 0 && now - retriedAt < 60_000) return;
        retriedAt = now;
        // Emptied so that users are fetched and pinned again.
        peers.clear();
        JSONObject retry = vault.copy().optJSONObject("history_retry82");
        if (retry == null) return;
        JSONArray batch = new JSONArray();
        Iterator<String> ids = retry.keys();
        // Takes up to 30 queued items, in the key order of the retry object.
        while (ids.hasNext() && batch.length() < 30) {
            batch.put(retry.getJSONObject(ids.next()));
        }
        // The cursor stays untouched; items that now succeed leave the retry queue.
        importPage(api, vault, batch, false);
        notify.run();
    }
}
