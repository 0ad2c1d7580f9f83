package chat.oldy;

import android.content.Context;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The per-account client database: one JSON document held in memory and kept sealed on disk, with
 * the outgoing queue, received messages, pinned contact keys, rooms, pins, reactions, read state
 * and history cursors around it. Callers that change data directly hold the vault lock and call
 * save() themselves; every method here locks the vault as well, and the lock is reentrant.
 */
final class Vault {
    static final String NICK = "[a-z0-9_]{3,24}";
    /**
     * Row fields that only make sense on this device. They are left out of the archived snapshot
     * of an outgoing message, together with VaultView.INTERNAL except "control".
     */
    static final String[] LOCAL = {"local", "status", "read", "upload_pending", "upload_progress", "upload_retry_at", "preview_pending", "preview_started"};
    final Context context;
    /** Null for a guest: nothing is written to disk. */
    final AtomicFile file;
    JSONObject data;
    volatile boolean erased;
    private volatile String nick = "", token = "";
    private volatile VaultView cached;
    /** True when data was saved after the cached view was built. */
    private volatile boolean stale = true;
    private boolean messagesChanged = true;
    /**
     * Ids reported read by /read-state before their messages arrived. HistoryRestore asks for the
     * read state of a page first and imports its items afterwards.
     */
    private final Set<String> accountReads = new HashSet<>();

    /**
     * Opens the selected account: files/active-account names it and files/accounts/NICK.vault
     * holds it. Without a selection the older single-account files/history.vault is used. With
     * neither, or with an invalid selection, the vault is an empty signed-out one.
     */
    Vault(Context c) throws Exception {
        context = c.getApplicationContext();
        File dir = context.getFilesDir(), selection = new File(dir, "active-account"), target = null;
        if (selection.isFile()) {
            String selected = new String(Files.readAllBytes(selection.toPath()), StandardCharsets.UTF_8).trim();
            if (selected.matches(NICK)) target = new File(new File(dir, "accounts"), selected + ".vault");
        } else target = new File(dir, "history.vault");
        if (target != null && target.isFile()) {
            file = new AtomicFile(target);
            data = new JSONObject(new String(Crypto.openLocal(file.readFully()), StandardCharsets.UTF_8));
        } else {
            file = null;
            data = new JSONObject();
        }
        prepare();
    }

    private Vault(Context c, AtomicFile file, JSONObject data) throws Exception {
        context = c.getApplicationContext();
        this.file = file;
        this.data = data;
        prepare();
    }

    static Vault guest(Context c) {
        try { return new Vault(c, null, new JSONObject()); }
        catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Sign-up: writes the new account's vault, then selects it in files/active-account. An
     * existing vault of the same nick on this device is replaced.
     */
    static Vault create(Context c, String nick, String token, JSONObject identity) throws Exception {
        if (!nick.matches(NICK)) throw new IOException("Неверный ник");
        File dir = new File(c.getApplicationContext().getFilesDir(), "accounts");
        dir.mkdirs();
        Vault vault = new Vault(c, new AtomicFile(new File(dir, nick + ".vault")),
                new JSONObject().put("nick", nick).put("token", token).put("identity", new JSONObject(identity.toString())));
        vault.save();
        AtomicFile selection = new AtomicFile(new File(vault.context.getFilesDir(), "active-account"));
        FileOutputStream out = selection.startWrite();
        try { out.write(Crypto.bytes(nick)); selection.finishWrite(out); }
        catch (IOException e) { selection.failWrite(out); throw e; }
        return vault;
    }

    /** Every document has a message list and a rooms object; the cached nick and token follow data. */
    private void prepare() throws Exception {
        if (!data.has("messages")) data.put("messages", new JSONArray());
        if (!data.has("rooms")) data.put("rooms", new JSONObject());
        nick = data.optString("nick");
        token = data.optString("token");
    }

    /** Deletes a file or a folder with its contents. A symbolic link is removed, not followed. */
    static void eraseTree(File dir) {
        if (dir == null) return;
        File[] children = Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
        if (children != null) for (File child : children) eraseTree(child);
        dir.delete();
    }

    String token() { return token; }

    String nick() { return nick; }

    synchronized JSONObject identity() throws Exception { return data.getJSONObject("identity"); }

    /** The own public profile, as a peer sees it, for archive copies sealed to oneself. */
    private static JSONObject self(String nick, JSONObject identity) throws Exception {
        return Crypto.publicProfile(identity).put("nick", nick);
    }

    synchronized JSONObject copy() throws Exception { return new JSONObject(data.toString()); }

    synchronized void save() throws Exception { persist(true); }

    /**
     * With messages false only the other sections changed, so the next view keeps the message
     * indexes of the previous one.
     */
    private synchronized void persist(boolean messages) throws Exception {
        // An erased account is never written again, so late background work cannot restore it.
        if (erased) throw new IOException("Аккаунт удалён");
        nick = data.optString("nick");
        token = data.optString("token");
        stale = true;
        if (messages) messagesChanged = true;
        if (file == null) return;
        byte[] sealed = Crypto.sealLocal(Crypto.bytes(data.toString()));
        FileOutputStream out = file.startWrite();
        try { out.write(sealed); file.finishWrite(out); }
        catch (IOException e) { file.failWrite(out); throw e; }
    }

    /**
     * Removes this account's files: the vault, its selection, its drafts and its personal
     * stickers. The in-memory document is emptied and every later save throws.
     */
    synchronized void erase() throws Exception {
        erased = true;
        if (file != null) {
            file.delete();
            File dir = context.getFilesDir(), selection = new File(dir, "active-account");
            if (selection.isFile() && new String(Files.readAllBytes(selection.toPath()), StandardCharsets.UTF_8).trim().equals(nick)) selection.delete();
            if (nick.matches(NICK)) {
                eraseTree(new File(dir, "accounts/" + nick + ".drafts"));
                eraseTree(new File(dir, "personal-stickers/" + nick));
            }
        }
        data = new JSONObject().put("messages", new JSONArray()).put("rooms", new JSONObject());
        nick = token = "";
        accountReads.clear();
        cached = null;
        stale = true;
    }

    /** The live section, created and attached when absent. */
    synchronized JSONObject bucket(String name) throws Exception {
        JSONObject value = data.optJSONObject(name);
        if (value == null) data.put(name, value = new JSONObject());
        return value;
    }

    /**
     * The cached view when the caller is the UI thread, does not hold the lock and nothing was
     * saved since the view was built; otherwise null and the caller reads data under the lock.
     */
    private VaultView snapshot() {
        VaultView current = cached;
        return current != null && !stale && Looper.getMainLooper().isCurrentThread() && !Thread.holdsLock(this) ? current : null;
    }

    boolean uiRead() { return snapshot() != null; }

    VaultView view() throws Exception {
        VaultView current = cached;
        if (current != null && !stale) return current;
        synchronized (this) {
            if (cached == null || stale) {
                cached = new VaultView(data, cached, messagesChanged || cached == null);
                stale = false;
                messagesChanged = false;
            }
            return cached;
        }
    }

    /** The live stored row, or null. Callers hold the lock. */
    private JSONObject row(String id) throws Exception {
        JSONArray messages = data.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.optString("id").equals(id)) return message;
        }
        return null;
    }

    JSONObject message(String id) throws Exception {
        VaultView view = snapshot();
        if (view != null) return view.message(id);
        synchronized (this) {
            JSONObject message = row(id);
            return message == null ? null : new JSONObject(message.toString());
        }
    }

    synchronized boolean has(String id) throws Exception { return row(id) != null; }

    /** A copy of one object in a section, from the view on the UI thread, else from data. */
    private JSONObject object(String section, String key) throws Exception {
        VaultView view = snapshot();
        if (view != null) return view.object(section, key);
        synchronized (this) {
            JSONObject values = data.optJSONObject(section), value = values == null ? null : values.optJSONObject(key);
            return value == null ? null : new JSONObject(value.toString());
        }
    }

    /** A string in a section, or null when the key is absent. */
    private String text(String section, String key) {
        VaultView view = snapshot();
        if (view != null) return view.bucket(section).has(key) ? view.bucket(section).optString(key) : null;
        synchronized (this) {
            JSONObject values = data.optJSONObject(section);
            return values == null || !values.has(key) ? null : values.optString(key);
        }
    }

    boolean saved(String id) { return text("saved", id) != null; }

    JSONObject reactions(String id) throws Exception {
        JSONObject value = object("reactions", id);
        return value == null ? new JSONObject() : value;
    }

    boolean isBlocked(String nick) { return "true".equals(text("blocked", nick)); }

    synchronized boolean moderator() { return data.optBoolean("moderator"); }

    synchronized boolean creatorVideo() throws Exception { return data.optBoolean("creator_video"); }

    /**
     * Merges the /me profile. The nick, the token, the identity, the messages and the rooms belong
     * to this device's account record and are kept.
     */
    synchronized void profile(JSONObject me) throws Exception {
        for (Iterator<String> keys = me.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.matches("nick|token|identity|messages|rooms")) data.put(key, me.get(key));
        }
        persist(false);
    }

    synchronized void rooms(JSONArray rooms) throws Exception {
        JSONObject result = new JSONObject();
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.getJSONObject(i);
            result.put(room.getString("id"), new JSONObject(room.toString()));
        }
        data.put("rooms", result);
        persist(false);
    }

    JSONObject room(String roomId) throws Exception { return object("rooms", roomId); }

    /** Takes a community that the server no longer has out of the stored rooms. */
    synchronized void dropRoom(String roomId) throws Exception {
        if (bucket("rooms").remove(roomId) != null) persist(false);
    }

    /** Saves only when the record differs, since every received room message refreshes it. */
    synchronized void putRoom(JSONObject room) throws Exception {
        JSONObject rooms = bucket("rooms"), old = rooms.optJSONObject(room.getString("id"));
        if (old != null && old.toString().equals(room.toString())) return;
        rooms.put(room.getString("id"), new JSONObject(room.toString()));
        persist(false);
    }

    JSONObject peer(String nick) throws Exception { return object("contacts", nick); }

    /**
     * Trust on first use. A new contact, or one whose keys are unchanged, is stored as given. When
     * the keys differ from the pinned ones the old keys stay, and the new profile waits in
     * peer_key_changes with the fingerprint it replaces until acceptPeerKeys.
     */
    synchronized void pin(JSONObject profile) throws Exception {
        String nick = profile.getString("nick");
        JSONObject contacts = bucket("contacts"), changes = bucket("peer_key_changes"), old = contacts.optJSONObject(nick);
        if (old == null || Crypto.fingerprint(old).equals(Crypto.fingerprint(profile))) {
            // Keys that match the pinned ones again also end a pending change.
            if (old != null && old.toString().equals(profile.toString()) && !changes.has(nick)) return;
            contacts.put(nick, new JSONObject(profile.toString()));
            changes.remove(nick);
        } else {
            JSONObject pending = changes.optJSONObject(nick);
            if (pending != null && pending.getJSONObject("peer").toString().equals(profile.toString())) return;
            changes.put(nick, new JSONObject().put("peer", new JSONObject(profile.toString()))
                    .put("previous", Crypto.fingerprint(old)).put("at", System.currentTimeMillis()));
        }
        persist(false);
    }

    synchronized PeerKeyChange.Changed pendingPeerKey(String nick) throws Exception {
        JSONObject changes = data.optJSONObject("peer_key_changes"), pending = changes == null ? null : changes.optJSONObject(nick);
        return pending == null ? null : new PeerKeyChange.Changed(pending.getJSONObject("peer"), pending.optString("previous"));
    }

    /**
     * The user confirmed the new keys. Outgoing messages held back for this contact (status
     * "held") go back to the queue; refused incoming ones come again with the next sync.
     */
    synchronized void acceptPeerKeys(JSONObject fresh, String previous) throws Exception {
        String nick = fresh.getString("nick");
        JSONObject changes = bucket("peer_key_changes"), pending = changes.optJSONObject(nick);
        if (pending == null || !pending.optString("previous").equals(previous)) throw new IOException("Ключ снова изменился. Открой чат заново.");
        bucket("contacts").put(nick, new JSONObject(fresh.toString()));
        changes.remove(nick);
        JSONArray messages = data.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.optBoolean("out") && message.optString("peer").equals(nick) && message.optString("status").equals("held")) message.put("status", "pending");
        }
        persist(true);
    }

    JSONObject personalContacts() throws Exception { return view().personalContacts(); }

    /** A local entry wins; an empty local entry hides the shared pin on this device. */
    String pinned(String peer) throws Exception {
        String local = text("local_pins", peer);
        if (local != null) return local;
        String shared = text("pins", peer);
        return shared == null ? "" : shared;
    }

    boolean personalPin(String peer) throws Exception {
        String local = text("local_pins", peer);
        return local != null && !local.isEmpty();
    }

    synchronized void pinHere(String peer, String mid) throws Exception {
        bucket("local_pins").put(peer, mid);
        persist(false);
    }

    String queuePayload(String peer, JSONObject payload, String localFile) throws Exception {
        String id = queueLocal(peer, payload, localFile);
        ChatService.queued(this);
        return id;
    }

    /**
     * Appends an outgoing row. The payload to send is kept in outbox_payload, with the route of a
     * community chat added. A control op takes effect here at once, as it will for the others.
     */
    synchronized String queueLocal(String peer, JSONObject payload, String localFile) throws Exception {
        if (erased) throw new IOException("Аккаунт удалён");
        String id = UUID.randomUUID().toString();
        long time = ChatClock.now();
        JSONObject outgoing = new JSONObject(payload.toString());
        if (Conversation.community(peer)) outgoing.put("room", Conversation.room(peer)).put("thread", Conversation.post(peer));
        JSONArray messages = data.getJSONArray("messages");
        // The new row follows the latest one of the chat even when the clocks disagree.
        JSONObject latest = MessageTimeline.latest(messages, peer);
        JSONObject row = fields(outgoing).put("id", id).put("peer", peer).put("from", nick).put("out", true)
                .put("time", time).put("status", "pending").put("outbox_payload", outgoing);
        if (latest != null) row.put("local_after", latest.optString("id"));
        if (localFile != null) row.put("local", localFile);
        if (row.optString("kind").equals("control")) control(peer, nick, outgoing, time);
        messages.put(row);
        persist(true);
        return id;
    }

    /** The row fields of a payload: a control row keeps the whole op under "control". */
    private static JSONObject fields(JSONObject payload) throws Exception {
        String kind = payload.optString("kind", "text");
        JSONObject row = new JSONObject().put("kind", kind);
        if (kind.equals("control")) return row.put("control", new JSONObject(payload.toString()));
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("room") && !key.equals("thread")) row.put(key, payload.get(key));
        }
        return row.put("kind", kind);
    }

    /**
     * Applies pins, reactions, expiry ops and deletions. In a community only the room owner pins for
     * everyone; a pin from anyone else is ignored.
     */
    private void control(String peer, String from, JSONObject op, long time) throws Exception {
        String mid = op.optString("mid");
        switch (op.optString("op")) {
            case "pin":
            case "unpin": {
                if (Conversation.community(peer)) {
                    JSONObject room = bucket("rooms").optJSONObject(Conversation.room(peer));
                    if (room == null || !from.equals(room.optString("owner"))) return;
                }
                JSONObject pins = bucket("pins");
                if (op.optString("op").equals("pin")) pins.put(peer, mid);
                else if (mid.equals(pins.optString(peer))) pins.remove(peer);
                // A shared pin change ends a pin hidden on this device, but not a personal pin.
                if ("".equals(bucket("local_pins").optString(peer, null))) bucket("local_pins").remove(peer);
                return;
            }
            case "reaction": {
                JSONObject all = bucket("reactions"), on = all.optJSONObject(mid);
                String emoji = op.optString("emoji");
                // An empty emoji removes the sender's reaction.
                if (emoji.isEmpty()) {
                    if (on != null) { on.remove(from); if (on.length() == 0) all.remove(mid); }
                } else {
                    if (on == null) all.put(mid, on = new JSONObject());
                    on.put(from, new JSONObject().put("emoji", emoji).put("time", time));
                }
                return;
            }
            case "expire_config": EventExpiry.configure(this, message(mid), from, op, time); return;
            case "expire_event": EventExpiry.receipt(this, message(mid), from, op); return;
            case "delete": {
                // As /posts/delete checks: the author, the owner of the message's room, or a moderator
                // (as the server's profile of the sender says).
                JSONObject message = row(mid), sender = peer(from);
                if (message == null) return;
                JSONObject room = bucket("rooms").optJSONObject(Conversation.room(message.optString("peer")));
                if (from.equals(message.optString("from")) || room != null && from.equals(room.optString("owner"))
                        || Conversation.community(message.optString("peer")) && sender != null && sender.optBoolean("moderator")) deletion(op);
                return;
            }
            default:
        }
    }

    /**
     * Stores a decrypted incoming envelope with its original. A message from a contact whose keys
     * changed is refused until the user accepts them: the caller then keeps it for a later sync.
     */
    synchronized void receiveDecoded(JSONObject wire, JSONObject sender, JSONObject payload) throws Exception {
        String from = wire.getString("from");
        PeerKeyChange.Changed pending = pendingPeerKey(from);
        if (pending != null) throw pending;
        store(wire, from, payload);
    }

    /** A room message recovered through group history, checked by GroupHistorySync already. */
    synchronized void receiveGroupHistory(JSONObject original, JSONObject sender, JSONObject block, JSONObject item) throws Exception {
        String from = original.getString("from");
        PeerKeyChange.Changed pending = pendingPeerKey(from);
        if (pending != null) throw pending;
        JSONObject row = store(original, from, block);
        if (row != null && MessageTimeline.copy(row, item)) persist(true);
    }

    /** Known and deleted ids are skipped, so the same envelope never makes two rows. */
    private JSONObject store(JSONObject envelope, String from, JSONObject payload) throws Exception {
        if (erased) throw new IOException("Аккаунт удалён");
        String id = envelope.getString("id");
        JSONObject deleted = data.optJSONObject("deleted_posts");
        if (row(id) != null || deleted != null && deleted.has(id)) return null;
        String room = payload.optString("room"), thread = payload.optString("thread");
        boolean out = from.equals(nick);
        String peer = room.isEmpty() ? (out ? envelope.optString("to") : from) : thread.isEmpty() ? "room:" + room : "thread:" + room + ":" + thread;
        long time = envelope.optLong("time");
        JSONObject row = fields(payload).put("id", id).put("peer", peer).put("from", from).put("out", out)
                .put("time", time).put("envelope", new JSONObject(envelope.toString()));
        if (!out) row.put("read", accountReads.remove(id));
        if (row.optString("kind").equals("control")) control(peer, from, row.getJSONObject("control"), time);
        data.getJSONArray("messages").put(row);
        EventExpiry.receivedReply(this, row);
        persist(true);
        return row;
    }

    /**
     * One of our own sent messages from the server history: a self-addressed archive envelope
     * whose snapshot must carry the envelope's id.
     */
    synchronized void restoreSnapshot(JSONObject envelope) throws Exception {
        if (erased) throw new IOException("Аккаунт удалён");
        String id = envelope.getString("id");
        JSONObject deleted = data.optJSONObject("deleted_posts");
        if (row(id) != null || deleted != null && deleted.has(id)) return;
        JSONObject block = Payload.parse(Crypto.decrypt(envelope, identity(), self(nick, identity())));
        JSONObject snapshot = block.optJSONObject("snapshot");
        if (!block.optString("kind").equals("archive") || snapshot == null || !snapshot.optString("id").equals(id) || !snapshot.optBoolean("out"))
            throw new SecurityException("Invalid history snapshot");
        JSONObject row = new JSONObject(snapshot.toString()).put("from", nick).put("history_copy_v2", true);
        if (row.optString("kind").equals("control")) control(row.optString("peer"), nick, row.getJSONObject("control"), row.optLong("time"));
        data.getJSONArray("messages").put(row);
        persist(true);
    }

    /**
     * The copy uploaded to /history/store: the stored original of an incoming message, or a
     * self-addressed {kind:"archive", snapshot} for an outgoing one.
     */
    JSONObject archiveEnvelope(JSONObject row) throws Exception {
        if (!row.optBoolean("out")) {
            JSONObject original = row.optJSONObject("envelope");
            if (original == null) throw new IOException("Нет исходного сообщения");
            return new JSONObject(original.toString());
        }
        JSONObject snapshot = new JSONObject(row.toString());
        for (String key : VaultView.INTERNAL) if (!key.equals("control")) snapshot.remove(key);
        for (String key : LOCAL) snapshot.remove(key);
        String own;
        JSONObject identity;
        synchronized (this) { own = nick; identity = new JSONObject(identity().toString()); }
        JSONObject wire = Crypto.encrypt(own, own, Payload.wire(new JSONObject().put("kind", "archive").put("snapshot", snapshot)),
                row.getString("id"), row.optLong("time"), identity, self(own, identity));
        String peer = row.optString("peer");
        if (Conversation.community(peer)) wire.put("room", Conversation.room(peer)).put("thread", Conversation.post(peer));
        return wire;
    }

    synchronized void cloudSaved(String id) throws Exception {
        JSONObject message = row(id);
        if (message == null) return;
        message.put(message.optBoolean("out") ? "history_copy_v2" : "cloud", true);
        persist(false);
    }

    synchronized void timeline(String id, JSONObject historyItem) throws Exception {
        JSONObject message = row(id);
        if (message != null && MessageTimeline.copy(message, historyItem)) persist(true);
    }

    /** Ids not stored yet are remembered, so the message is read when it arrives. */
    synchronized void applyAccountReads(JSONArray readIds) throws Exception {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < readIds.length(); i++) ids.add(readIds.getString(i));
        boolean changed = false;
        JSONArray messages = data.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (!ids.remove(message.optString("id")) || message.optBoolean("out") || message.optBoolean("read", true)) continue;
            message.put("read", true);
            changed = true;
        }
        accountReads.addAll(ids);
        if (changed) persist(true);
    }

    synchronized long historyCursor() { return data.optLong("history_cursor"); }

    synchronized void historyCursor(long seq) throws Exception {
        if (data.optLong("history_cursor") == seq) return;
        data.put("history_cursor", seq);
        persist(false);
    }

    synchronized void historyRetry(String id, JSONObject item) throws Exception { retry("history_retry82", id, item); }

    synchronized long groupHistoryCursor() { return data.optLong("group_history_cursor"); }

    synchronized void groupHistoryCursor(long seq) throws Exception {
        if (data.optLong("group_history_cursor") == seq) return;
        data.put("group_history_cursor", seq);
        persist(false);
    }

    synchronized JSONObject groupHistoryRetries() throws Exception { return new JSONObject(bucket("group_history_retry").toString()); }

    synchronized void groupHistoryRetry(String id, JSONObject item) throws Exception { retry("group_history_retry", id, item); }

    /** Parks the item, or clears it with null; saves only when something changed. */
    private void retry(String section, String id, JSONObject item) throws Exception {
        JSONObject parked = bucket(section);
        if (item == null) {
            if (parked.remove(id) == null) return;
        } else parked.put(id, new JSONObject(item.toString()));
        persist(false);
    }

    /**
     * Applies a /posts/delete result or a peer's delete op: the row goes, and its id stays in
     * deleted_posts so history does not bring it back. The caller saves.
     */
    synchronized void deletion(JSONObject serverResult) throws Exception {
        String mid = serverResult.optString("mid");
        if (mid.isEmpty()) return;
        JSONArray messages = data.getJSONArray("messages");
        for (int i = messages.length() - 1; i >= 0; i--) if (messages.getJSONObject(i).optString("id").equals(mid)) messages.remove(i);
        bucket("deleted_posts").put(mid, System.currentTimeMillis());
    }
}
