package chat.oldy;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The foreground delivery service of the current account. Four loops share it: the outbox sender,
 * the live inbox (a long poll of the envelopes not yet acknowledged), the history sync with its
 * archive and expiry passes, and the media uploads. Each loop serves one vault and ends as soon as
 * the service stops or another vault becomes the shared one.
 */
public final class ChatService extends Service {
    static final int NOTICE = 8700;
    static volatile ChatService instance;
    /** The process-wide current account; callers drop their work when it is no longer theirs. */
    static volatile Vault shared;
    static volatile String state = "Не подключено";

    volatile boolean running;
    volatile Vault vault;
    volatile Api api;
    /** elapsedRealtime of the last answer from the server; 0 until the first one. */
    volatile long lastSuccessfulPoll;

    final DeliveryWake outbox = new DeliveryWake(), media = new DeliveryWake(), sync = new DeliveryWake(),
            inbox = new DeliveryWake();
    final DeliveryNetworkState network = new DeliveryNetworkState();
    final Handler main = new Handler(Looper.getMainLooper());
    /** Signals leave one at a time, so a call's offer, answer and ICE keep their order. */
    final ExecutorService signals = Executors.newSingleThreadExecutor();
    ExecutorService loops;
    HistoryRestore history;
    HistoryArchiveSync archive;
    MediaOutbox uploads;
    NewsNotifications news;
    ConnectivityManager.NetworkCallback callback;
    /** Set by requestSync and network changes: the next outbox pass ignores retry times. */
    volatile boolean retryNow;
    /** False once the server answered 404 to /inbox: history polling is then the only way in. */
    volatile boolean live = true;

    static Vault vault(Context c) throws Exception {
        Vault current = shared;
        if (current != null) return current;
        synchronized (ChatService.class) {
            if (shared == null) shared = new Vault(c.getApplicationContext());
            return shared;
        }
    }

    /** The open screens, the floating chat and the widgets read the vault again. */
    static void changed(Context c) {
        c.sendBroadcast(new Intent("chat.oldy.CHANGED").setPackage(c.getPackageName()));
        OldiWidgets.changed(c);
    }

    /** Wakes the sender of the running service for v, or starts the service for the current account. */
    static void queued(Vault v) {
        ChatService service = instance;
        if (service != null && service.running && service.vault == v) service.outbox.signal();
        else if (v == shared && !v.token().isEmpty()) DeliveryRestoreJob.start(v.context, "queued");
    }

    static void mediaQueued(Vault v) {
        ChatService service = instance;
        if (service != null && service.running && service.vault == v) service.media.signal();
        else if (v == shared && !v.token().isEmpty()) DeliveryRestoreJob.start(v.context, "media");
    }

    /**
     * Registers the post with the server once, so /threads and /posts/delete know its room. A 404
     * comes from an older server without registration and counts as done.
     */
    static void register(Api api, Vault v, JSONObject message) throws Exception {
        if (message == null || message.optBoolean("registered")) return;
        String id = message.getString("id"), peer = message.optString("peer");
        try {
            api.call("/posts/register", new JSONObject().put("mid", id).put("room", Conversation.room(peer))
                    .put("thread", Conversation.post(peer)).put("video", message.optString("cloud_video")), v.token());
        } catch (Api.Failure failure) {
            if (failure.status != 404) throw failure;
        }
        synchronized (v) {
            JSONArray messages = v.data.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject row = messages.getJSONObject(i);
                if (row.optString("id").equals(id)) { row.put("registered", true); v.save(); return; }
            }
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        // startForegroundService requires this within a few seconds, even when the service stops
        // again at once for want of an account.
        callForeground(false, "");
        news = new NewsNotifications(this);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) {
                DeliveryTrace.mark("network", network.available(n) ? "switched" : "available");
                requestSync();
            }
            @Override public void onLost(Network n) {
                if (network.lost(n)) state = "Нет сети";
            }
        };
        try { getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(callback); }
        catch (RuntimeException unavailable) { callback = null; }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        DeliveryTrace.mark("service", intent == null ? "restarted" : String.valueOf(intent.getStringExtra("restore_source")));
        return serve() ? START_STICKY : START_NOT_STICKY;
    }

    /** Starts the loops for the shared vault, unless they already serve it. False means the service stopped. */
    boolean serve() {
        Vault v;
        try { v = vault(this); }
        catch (Exception error) {
            DeliveryRestoreJob.failed(this, Api.message(error));
            stopSelf();
            return false;
        }
        if (v.token().isEmpty() || v.erased) {
            state = "Не подключено";
            stopSelf();
            return false;
        }
        if (running && vault == v) { requestSync(); return true; }
        if (loops != null) loops.shutdownNow();
        vault = v;
        api = new Api(this);
        history = new HistoryRestore();
        archive = new HistoryArchiveSync();
        uploads = new MediaOutbox();
        lastSuccessfulPoll = 0;
        state = "Подключение…";
        running = true;
        Api client = api;
        loops = Executors.newFixedThreadPool(4);
        loops.execute(() -> sending(v, client));
        loops.execute(() -> receiving(v, client));
        loops.execute(() -> syncing(v, client));
        loops.execute(() -> uploading(v, client));
        DeliveryRestoreJob.started(this);
        UpdateNewsJob.schedule(this);
        // The push token may have come before this account signed in.
        PushDelivery.io.execute(() -> PushDelivery.register(this));
        return true;
    }

    @Override public void onDestroy() {
        running = false;
        if (instance == this) instance = null;
        if (loops != null) loops.shutdownNow();
        signals.shutdown();
        if (callback != null) try { getSystemService(ConnectivityManager.class).unregisterNetworkCallback(callback); }
        catch (RuntimeException ignored) {}
        if (news != null) news.close();
        state = "Не подключено";
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** Non-blocking: the loops run their passes now and the outbox retries without waiting. */
    void requestSync() {
        retryNow = true;
        sync.signal();
        inbox.signal();
        outbox.signal();
    }

    /** A loop goes on only while the service runs for this vault and that vault is still the current one. */
    boolean alive(Vault v) {
        if (running && vault == v && shared != v && !Thread.currentThread().isInterrupted()) main.post(() -> {
            // Another account became current: serve it, or stop when it is signed out.
            if (running && vault == v && shared != v) serve();
        });
        return running && vault == v && shared == v && !v.erased && !Thread.currentThread().isInterrupted();
    }

    void answered() {
        lastSuccessfulPoll = SystemClock.elapsedRealtime();
        state = "Подключено";
    }

    void unreachable(Exception error) {
        state = error instanceof Api.Failure && ((Api.Failure) error).status == 401
                ? "Войдите в аккаунт заново" : "Нет связи с сервером";
        DeliveryTrace.mark("offline", Api.message(error));
    }

    /** 2 s after the first failure, doubling to at most 60 s. */
    static long backoff(int failures) {
        return Math.min(60_000L, 2_000L << Math.min(5, Math.max(0, failures - 1)));
    }

    void sending(Vault v, Api a) {
        try {
            while (alive(v)) {
                long wait;
                try { wait = send(v, a); }
                catch (Exception error) { wait = 30_000L; }
                outbox.await(wait);
            }
        } catch (InterruptedException stopped) {}
    }

    /**
     * One pass over the pending outgoing rows, oldest first. Returns how long to wait before the
     * next retry falls due. A lost connection or a server error keeps the row pending and retries
     * it with backoff; 403/404/410 and rows that cannot be sealed fail; a pending key change holds
     * it. After a failure that may pass, later rows of the same chat wait too, so a chat's messages
     * leave in order.
     */
    long send(Vault v, Api a) throws Exception {
        boolean now = retryNow;
        retryNow = false;
        JSONArray messages = v.copy().getJSONArray("messages");
        Map<String, JSONObject> profiles = new HashMap<>();
        Set<String> waiting = new HashSet<>();
        long next = 60_000L;
        for (int i = 0; i < messages.length() && alive(v); i++) {
            JSONObject row = messages.getJSONObject(i);
            String peer = row.optString("peer"), id = row.optString("id");
            // Attachments still uploading are sent once MediaOutbox.finish makes them pending.
            if (!row.optBoolean("out") || !row.optString("status").equals("pending")
                    || row.optBoolean("upload_pending") || waiting.contains(peer)) continue;
            long due = row.optLong("retry_at") - System.currentTimeMillis();
            if (due > 0 && !now) { waiting.add(peer); next = Math.min(next, due); continue; }
            try {
                deliver(v, a, row, profiles);
                if (Conversation.community(peer)) register(a, v, row);
                answered();
                mark(v, id, null, null);
                DeliveryTrace.mark("sent", id);
            } catch (PeerKeyChange.Changed changed) {
                // Held until the user accepts the new keys; acceptPeerKeys makes it pending again.
                mark(v, id, "held", null);
            } catch (Api.Failure failure) {
                // The recipient is gone or may not be written to: retrying cannot help.
                if (failure.status == 403 || failure.status == 404 || failure.status == 410) mark(v, id, "failed", failure);
                else { waiting.add(peer); next = Math.min(next, retry(v, id, failure)); }
            } catch (IOException lost) {
                waiting.add(peer);
                next = Math.min(next, retry(v, id, lost));
            } catch (Exception broken) {
                // A row that cannot be sealed (bad payload or keys) fails the same way every time.
                mark(v, id, "failed", broken);
            }
        }
        return next;
    }

    /**
     * One envelope per recipient, all with the row's id and time: the peer of a direct chat, or
     * every other member of a room. A member who left or deleted the account is skipped.
     */
    void deliver(Vault v, Api a, JSONObject row, Map<String, JSONObject> profiles) throws Exception {
        String peer = row.getString("peer"), id = row.getString("id"), nick = v.nick();
        JSONObject payload = row.getJSONObject("outbox_payload");
        long time = row.optLong("time") > 0 ? row.optLong("time") : ChatClock.now();
        List<String> recipients = new ArrayList<>();
        String room = Conversation.room(peer);
        boolean community = Conversation.community(peer);
        if (community) {
            // The server's current member list, so a member added since the room was stored gets it too.
            JSONObject record = a.call("/room/" + room, null, v.token());
            v.putRoom(record);
            JSONArray members = record.getJSONArray("members");
            for (int i = 0; i < members.length(); i++)
                if (!members.getString(i).equals(nick)) recipients.add(members.getString(i));
        } else if (!peer.equals(nick)) recipients.add(peer);
        String plain = Payload.wire(new JSONObject(payload.toString()));
        for (String to : recipients) {
            try {
                JSONObject wire = Crypto.encrypt(nick, to, plain, id, time, v.identity(), profile(v, a, to, profiles));
                if (community) wire.put("room", room).put("thread", Conversation.post(peer));
                a.call("/send", wire, v.token());
            } catch (Api.Failure failure) {
                if (!community || failure.status != 404 && failure.status != 410) throw failure;
            } catch (PeerKeyChange.Changed changed) {
                // One member's new keys hold back only that member's copy of a room message.
                if (!community) throw changed;
            }
        }
    }

    /** The recipient's keys, fetched once per pass and pinned; a pending key change stops the send. */
    JSONObject profile(Vault v, Api a, String nick, Map<String, JSONObject> profiles) throws Exception {
        JSONObject profile = profiles.get(nick);
        if (profile != null) return profile;
        v.pin(a.publicProfile(nick, v.token()));
        PeerKeyChange.Changed pending = v.pendingPeerKey(nick);
        if (pending != null) throw pending;
        profile = v.peer(nick);
        profiles.put(nick, profile);
        return profile;
    }

    /** Sets the row's status (null = sent) while it is still waiting to leave, and saves. */
    void mark(Vault v, String id, String status, Exception error) throws Exception {
        synchronized (v) {
            JSONArray messages = v.data.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject row = messages.getJSONObject(i);
                if (!row.optString("id").equals(id) || !row.optString("status").equals("pending")) continue;
                row.remove("retry_at");
                row.remove("send_attempts");
                if (status == null) row.remove("status");
                else row.put("status", status);
                if (error != null) row.put("error", Api.message(error));
                v.save();
                break;
            }
        }
        changed(this);
    }

    /** The row stays pending; its next try waits 2 s, 4 s, 8 s … at most 60 s. Returns that wait. */
    long retry(Vault v, String id, Exception error) throws Exception {
        unreachable(error);
        synchronized (v) {
            JSONArray messages = v.data.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject row = messages.getJSONObject(i);
                if (!row.optString("id").equals(id) || !row.optString("status").equals("pending")) continue;
                int attempts = row.optInt("send_attempts") + 1;
                long wait = backoff(attempts);
                row.put("send_attempts", attempts).put("retry_at", System.currentTimeMillis() + wait);
                v.save();
                return wait;
            }
        }
        return 0;
    }

    /** Sends an encrypted signal to a peer in the background; a failed vc_* signal is reported to the call. */
    void signal(String to, JSONObject op) {
        Vault v = vault;
        Api a = api;
        try {
            signals.execute(() -> {
                try {
                    JSONObject recipient = a.publicProfile(to, v.token());
                    v.pin(recipient);
                    JSONObject signal = new JSONObject(op.toString()).put("kind", "signal");
                    a.sendSignal(Crypto.encrypt(v.nick(), to, Payload.wire(signal), UUID.randomUUID().toString(),
                            System.currentTimeMillis(), v.identity(), recipient).put("action", "signal"),
                            v.token(), CallWake.route(signal.optString("op")));
                    DeliveryTrace.mark("signal", signal.optString("op"));
                } catch (Exception error) {
                    String type = op.optString("op");
                    if (type.startsWith("vc_")) ConferenceCall.deliveryFailed(v, op.optString("cid"), to, type, error);
                    else if (type.startsWith("call_")) LiveCall.deliveryFailed(v, op.optString("sid"), type, error);
                }
            });
        } catch (RejectedExecutionException stopped) {}
    }

    /**
     * Long-polls /inbox for envelopes not yet acknowledged. The cursor lives in memory: an item
     * that could not be taken is left unacknowledged for the history sync and not asked for again.
     */
    void receiving(Vault v, Api a) {
        long after = 0;
        int failures = 0;
        try {
            while (alive(v) && live) {
                try {
                    JSONArray items = a.request(a.url(), "/inbox?after=" + after + "&wait=25", null, v.token(), 5000, 35000)
                            .getJSONArray("items");
                    answered();
                    failures = 0;
                    for (int i = 0; i < items.length() && alive(v); i++) {
                        JSONObject item = items.getJSONObject(i);
                        receive(v, a, item);
                        after = Math.max(after, item.optLong("seq"));
                    }
                } catch (Api.Failure failure) {
                    if (failure.status == 404) { live = false; sync.signal(); return; }
                    unreachable(failure);
                    inbox.await(backoff(++failures));
                } catch (Exception error) {
                    unreachable(error);
                    inbox.await(backoff(++failures));
                }
            }
        } catch (InterruptedException stopped) {}
    }

    /** Only a lost connection is thrown, so that the item is asked for again. */
    void receive(Vault v, Api a, JSONObject item) throws Exception {
        JSONObject wire = item.getJSONObject("envelope"), sender = item.getJSONObject("peer");
        String from = wire.getString("from"), id = wire.getString("id");
        DeliveryTrace.mark("inbox", id);
        try {
            // Envelopes for someone else, or whose sender does not match the profile, are dropped.
            if (wire.optString("to").equals(v.nick()) && from.equals(sender.optString("nick"))) accept(v, a, wire, sender);
            a.call("/ack", new JSONObject().put("from", from).put("id", id), v.token());
        } catch (IOException lost) {
            throw lost;
        } catch (Exception refused) {
            // Not acknowledged: the history sync tries it again, e.g. after new keys were accepted.
            DeliveryTrace.mark("refused", id);
        }
    }

    void accept(Vault v, Api a, JSONObject wire, JSONObject sender) throws Exception {
        String from = wire.getString("from"), id = wire.getString("id");
        v.pin(sender);
        JSONObject payload = Payload.parse(Crypto.decrypt(wire, v.identity(), sender));
        String room = payload.optString("room");
        // The room inside must be the room outside; a blocked sender reaches only shared rooms.
        if (!wire.optString("room").equals(room) || v.isBlocked(from) && room.isEmpty()) return;
        if (!room.isEmpty() && v.room(room) == null) v.putRoom(a.call("/room/" + room, null, v.token()));
        if (payload.optString("kind").equals("signal")) {
            if (room.isEmpty()) dispatch(v, from, payload);
            return;
        }
        JSONObject message;
        synchronized (v) {
            if (!alive(v)) throw new IOException("Служба остановлена");
            boolean known = v.has(id);
            v.receiveDecoded(wire, sender, payload);
            message = known ? null : v.message(id);
        }
        if (message != null) Notices.show(this, v, message, sender);
        DeliveryTrace.mark("stored", id);
        changed(this);
    }

    void dispatch(Vault v, String from, JSONObject signal) {
        String op = signal.optString("op");
        if (op.startsWith("vc_")) ConferenceCall.receive(this, from, signal);
        else if (op.equals("youtube_watch")) YouTubeTogether.receive(this, from, signal);
        else if (op.startsWith("call_")) LiveCall.receive(this, v, from, signal);
    }

    /**
     * History after the stored cursor, then the archive copies and the expiry deletions. Without
     * the live inbox this is the only way in and runs every 10 s instead of every minute.
     */
    void syncing(Vault v, Api a) {
        int failures = 0;
        try {
            while (alive(v)) {
                boolean more = false;
                try {
                    more = history.pass(a, v, () -> changed(this));
                    answered();
                    archive.pass(a, v);
                    // Once per catch-up, not per history page.
                    if (!more) dropDeletedRooms(v, a);
                    EventExpiry.drain(this);
                    failures = 0;
                } catch (Exception error) {
                    unreachable(error);
                    failures++;
                }
                if (!more) sync.await(failures > 0 ? backoff(failures) : live ? 60_000L : 10_000L);
            }
        } catch (InterruptedException stopped) {}
    }

    /**
     * A stored community that /rooms no longer lists and whose /room/<id> answers 404 was deleted:
     * it leaves this phone too. One that only this account left or was removed from answers 403.
     */
    void dropDeletedRooms(Vault v, Api a) throws Exception {
        Set<String> listed = new HashSet<>();
        JSONArray rooms = a.call("/rooms", null, v.token()).getJSONArray("rooms");
        for (int i = 0; i < rooms.length(); i++) listed.add(rooms.getJSONObject(i).getString("id"));
        // Only the stored room ids are taken, under the vault's lock, not a copy of the whole vault.
        JSONArray stored;
        synchronized (v) { stored = v.bucket("rooms").names(); }
        if (stored == null) return;
        for (int i = 0; i < stored.length(); i++) {
            String id = stored.getString(i);
            if (listed.contains(id)) continue;
            try { a.call("/room/" + id, null, v.token()); }
            catch (Api.Failure failure) {
                if (failure.status != 404) continue;
                v.dropRoom(id);
                changed(this);
            }
        }
    }

    /** MediaOutbox.pass until nothing is eligible; failed uploads come due again after 30 s. */
    void uploading(Vault v, Api a) {
        try {
            while (alive(v)) {
                try { while (alive(v) && uploads.pass(this, a, v, () -> changed(this))) {} }
                catch (Exception ignored) {}
                media.await(30_000L);
            }
        } catch (InterruptedException stopped) {}
    }

    /**
     * The ongoing notice, with the microphone (and the camera, when allowed) added for a call. A
     * missing permission makes startForeground throw SecurityException, which the call reports.
     */
    void callForeground(boolean inCall, String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("oldi-delivery", "Получение сообщений",
                NotificationManager.IMPORTANCE_MIN));
        PendingIntent open = PendingIntent.getActivity(this, NOTICE, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notice = new Notification.Builder(this, "oldi-delivery")
                .setSmallIcon(R.drawable.ic_notice).setContentTitle("OldЫ Chat")
                .setContentText(inCall ? text : I18n.t("Получение сообщений и звонков"))
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).build();
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        if (inCall) {
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        // Service types exist from API 29; camera and microphone from API 30.
        if (Build.VERSION.SDK_INT >= 30) startForeground(NOTICE, notice, type);
        else startForeground(NOTICE, notice);
    }
}
