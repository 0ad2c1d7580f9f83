/*
 * Registers this device's push token with the server and turns each incoming push event id into a
 * handled message, channel post or call signal. init runs only in the main process, sets up the
 * providers and calls refresh to obtain tokens. token stores each accepted token in the
 * "push_delivery" preferences and queues register on the io pool. event fetches the envelope by
 * id, checks its addressing, decrypts it and dispatches it, and acknowledges it only afterwards;
 * on any exception it asks for a sync and returns false so the caller can retry. status keeps the
 * latest outcome as user-facing text, and signal and accept cover outgoing call signals and
 * answering a call.
 */
package chat.oldy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.rustore.sdk.pushclient.RuStorePushClient;

// A push only carries an event id; the envelope is fetched from the server and
// /ack is sent only after the message or signal has been handled locally.
final class PushDelivery {
    /**
     * Two worker threads carry both token registration and outgoing signals, so neither blocks the
     * caller's thread.
     */
    static final ExecutorService io = Executors.newFixedThreadPool(2);
    static volatile boolean initialized;
    static volatile boolean ruStoreInitialized;
    /**
     * Each stage overwrites status. registration holds the fingerprint of the last successful
     * register call and is cleared whenever a new token arrives.
     */
    static volatile String status = "Push не настроен для этой сборки", registration = "";
    /**
     * Elapsed-realtime time of the last successful registration, read together with registration
     * for the one-hour skip window.
     */
    static volatile long registerAt;

    static void init(Application application) {
        // Secondary processes return here, so providers and registration are set up from a single
        // process.
        if (!mainProcess(application)) return;
        boolean firebase = FirebaseDelivery.init(application);
        if (!"".isEmpty()) try {
            RuStorePushClient.INSTANCE.init(application, "");
            ruStoreInitialized = true;
        } catch (RuntimeException ignored) {}
        // initialized gates refresh and register; it stays false when no provider could be set up.
        initialized = firebase || ruStoreInitialized;
        if (initialized) {
            status = "Проверяем push-доставку";
            refresh(application);
        }
    }

    static boolean mainProcess(Context context) {
        // From API 28 the process name is available directly and is compared with the package
        // name.
        if (Build.VERSION.SDK_INT >= 28) return context.getPackageName().equals(Application.getProcessName());
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // Older versions scan the running processes for our pid; a null list or a missing pid
        // returns false, so init does nothing.
        if (processes != null) for (ActivityManager.RunningAppProcessInfo process : processes)
            if (process.pid == android.os.Process.myPid()) return process.processName.equals(context.getPackageName());
        return false;
    }

    static void refresh(Context context) {
        if (!initialized) return;
        FirebaseDelivery.refresh(context);
        // The RuStore token arrives asynchronously, and success goes through token(context, token)
        // with provider "rustore".
        if (ruStoreInitialized) RuStorePushClient.INSTANCE.getToken()
                .addOnSuccessListener(token -> token(context, token))
                .addOnFailureListener(error -> {
            // A failure only changes status when Firebase is not ready, so a working FCM path is
            // not reported as unavailable.
            if (!FirebaseDelivery.ready) status = "Push недоступен на этом устройстве";});
    }

    static void token(Context context, String token) { token(context, "rustore", token); }

    static void token(Context context, String provider, String token) {
        // Only "fcm" and "rustore" are stored; any other provider is dropped silently.
        if (!provider.equals("fcm") && !provider.equals("rustore")) return;
        // Tokens shorter than 16 or longer than 4096 characters never reach preferences, e.g. a
        // 10-character token is ignored.
        if (token == null || token.length() < 16 || token.length() > 4096) return;
        context.getSharedPreferences("push_delivery", Context.MODE_PRIVATE).edit()
                .putString("token_" + provider, token).apply();
        // Clearing the fingerprint makes the next register send even inside the one-hour window.
        registration = "";
        io.execute(() -> register(context));
    }

    /**
     * synchronized so that registrations queued on both io threads run one at a time over
     * registration and registerAt.
     */
    static synchronized void register(Context context) {
        if (!initialized) return;
        try {
            Vault vault = ChatService.vault(context);
            SharedPreferences delivery = context.getSharedPreferences("push_delivery", Context.MODE_PRIVATE);
            // FCM is chosen only when Firebase is ready and available and an fcm token is stored;
            // otherwise RuStore is used.
            String provider = FirebaseDelivery.ready && FirebaseDelivery.available(context)
                    && !delivery.getString("token_fcm", "").isEmpty() ? "fcm" : "rustore";
            if (provider.equals("rustore") && !ruStoreInitialized) return;
            String token = delivery.getString("token_" + provider, "");
            if (vault.token().isEmpty() || token.isEmpty()) return;
            // The fingerprint joins provider, nick and a SHA-256 of the account token plus the
            // push token, so a change in account or in either token changes it.
            String fingerprint = provider + ":" + vault.nick() + ":" + Crypto.hex(MessageDigest.getInstance("SHA-256")
                    .digest(Crypto.bytes(vault.token() + token)));
            // A matching fingerprint younger than 3,600,000 ms skips the request, e.g. a second
            // refresh 20 minutes later sends nothing.
            if (fingerprint.equals(registration) && SystemClock.elapsedRealtime() - registerAt < 3_600_000L) return;
            Api api = new Api(context);
            api.request(api.url(), "/push/register", new JSONObject().put("token", token)
                    .put("provider", provider), vault.token(), 2500, 3500);
            // If the shared vault changed during the request, the result is not recorded for the
            // new account.
            if (ChatService.shared != vault) return;
            registration = fingerprint;
            registerAt = SystemClock.elapsedRealtime();
            status = "Push зарегистрирован · " + (provider.equals("fcm") ? "Google" : "RuStore");
        } catch (Exception error) {
            status = "Push ещё не зарегистрирован на сервере";
        }
    }

    /**
     * Only these ops, which start or end calls, are acted on when a signal arrives by push.
     */
    static boolean wakesCall(String op) {
        return op.equals("call_offer") || op.equals("vc_invite")
                || op.equals("call_end") || op.equals("vc_end")
                || op.equals("vc_leave");
    }

    /**
     * Returns true when the event is handled or will never succeed; it returns false only from the
     * exception path, which the worker uses to retry.
     */
    static boolean event(Context context, String event) {
        // An id that is not exactly 48 lowercase hex characters counts as handled, so it is never
        // retried.
        if (event == null || !event.matches("[a-f0-9]{48}")) return true;
        try {
            Vault vault = ChatService.vault(context);
            if (vault.token().isEmpty()) return true;
            Api api = new Api(context);
            JSONObject response = api.request(api.url(), "/push/event", new JSONObject()
                    .put("event", event), vault.token(), 2500, 4000);
            if (ChatService.shared != vault || !response.optBoolean("available")) return true;
            JSONObject wire = response.getJSONObject("envelope");
            JSONObject sender = response.getJSONObject("peer");
            String from = wire.getString("from");
            // The envelope must be addressed to our nick and its sender must match the returned
            // peer; otherwise it is dropped without an ack.
            if (!wire.optString("to").equals(vault.nick()) || !from.equals(sender.optString("nick")))
                return true;
            // Version 2 envelopes with a public_record are channel posts. They are taken only when
            // the fetched room has premoderation set and the sender is not blocked, are not
            // decrypted, and get no ack here.
            if (wire.optInt("v") == 2 && wire.has("public_record")) {
                String roomId = wire.getString("room");
                JSONObject room = api.request(api.url(), "/room/" + roomId, null,
                        vault.token(), 2000, 3000);
                if (room.optBoolean("premoderation") && !vault.isBlocked(from)) {
                    vault.putRoom(room);
                    vault.pin(sender);
                    ChannelHistory.accept(vault, wire.getJSONObject("public_record"),
                            sender, roomId);
                    JSONObject push = vault.message(wire.getString("id"));
                    if (push != null) Notices.show(context, vault, push, sender);
                    ChatService.changed(context);
                }
                return true;
            }
            // The sender is pinned before decryption, which takes the sender as input.
            vault.pin(sender);
            JSONObject payload = Payload.parse(Crypto.decrypt(wire, vault.identity(), sender));
            String room = payload.optString("room");
            // The room inside the decrypted payload must equal the envelope's plain room field.
            // Direct messages from blocked senders are dropped, but room messages from them
            // continue.
            if (!wire.optString("room").equals(room) || vault.isBlocked(from) && room.isEmpty())
                return true;
            if (!room.isEmpty())
                vault.putRoom(api.request(api.url(), "/room/" + room, null,
                        vault.token(), 2000, 3000));
            // Checked again because the room fetch is a network call during which the account may
            // change.
            if (ChatService.shared != vault) return true;
            if (payload.optString("kind").equals("signal")) {
                // Room signals and ops outside wakesCall return true without being acknowledged.
                if (!room.isEmpty() || !wakesCall(payload.optString("op"))) return true;
                // Saved pending-call state is restored before the signal is handed to the call
                // code.
                JSONObject pending = PendingIncoming.read(context);
                PendingIncoming.restore(context, pending.optString("id"),
                        pending.optBoolean("video"));
                // Ops starting with "vc_" go to the conference call; all others go to the
                // one-to-one call.
                if (payload.optString("op").startsWith("vc_"))
                    ConferenceCall.receive(context, vault, from, payload);
                else LiveCall.receive(context, vault, from, payload);
            } else {
                // Storing and notifying happen under the vault lock, with the account checked
                // again, so a switch cannot interleave with them.
                synchronized (vault) {
                    if (ChatService.shared != vault) return true;
                    vault.receiveDecoded(wire, sender, payload);
                    JSONObject push = vault.message(wire.getString("id"));
                    if (push != null) Notices.show(context, vault, push, sender);
                }
            }
            ChatService.changed(context);
            status = "Push получен · " + DateFormat.format("HH:mm", System.currentTimeMillis());
            // The ack is sent only after local handling. If it fails, the exception path returns
            // false and the event is processed again.
            api.request(api.url(), "/ack", new JSONObject().put("from", from)
                    .put("id", wire.getString("id")), vault.token(), 2000, 2000);
            return true;
        } catch (Exception error) {
            status = "Событие push требует повторной синхронизации";
            // A running service syncs at once; without one, the restore job is scheduled instead.
            ChatService current = ChatService.instance;
            if (current != null) current.requestSync();
            else DeliveryRestoreJob.schedule(context, true);
            return false;
        }
    }

    /**
     * Reuses the running service's connection when it belongs to the same vault; otherwise the
     * signal is encrypted and sent over HTTP on io.
     */
    static void signal(Context context, Vault vault, String to, JSONObject payload) {
        ChatService current = ChatService.instance;
        if (current != null && current.running && current.vault == vault) {
            current.signal(to, payload);
            return;
        }
        // A vault that is no longer the shared one sends nothing.
        if (vault != ChatService.shared) return;
        io.execute(() -> {
            // Failures while sending the signal are ignored.
            try {
                Api api = new Api(context);
                JSONObject recipient = api.publicProfile(to, vault.token());
                vault.pin(recipient);
                // Parsing the payload's text builds a new object, so adding "kind" leaves the
                // caller's payload unchanged.
                JSONObject signal = new JSONObject(payload.toString()).put("kind", "signal");
                // Each signal gets a fresh UUID and the current time, and CallWake picks the route
                // from the op.
                api.sendSignal(Crypto.encrypt(vault.nick(), to, Payload.wire(signal), UUID.randomUUID().toString(),
                        System.currentTimeMillis(), vault.identity(), recipient).put("action", "signal"),
                        vault.token(), CallWake.route(signal.optString("op")));
            } catch (Exception ignored) {}
        });
    }

    /**
     * Starts the foreground service, then polls on the main thread until the service is running
     * for the owner's vault, and only then runs action.
     */
    static void accept(Activity activity, Vault owner, Runnable action) {
        if (owner != ChatService.shared) return;
        try {
            activity.startForegroundService(new Intent(activity, ChatService.class));
        } catch (RuntimeException error) {
            LiveCall.note(activity, "Не удалось запустить соединение звонка");
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            int remaining = 40;
            @Override public void run() {
                // Polling stops silently once the activity is finishing or the account has
                // changed.
                if (activity.isFinishing() || owner != ChatService.shared) return;
                ChatService current = ChatService.instance;
                if (current != null && current.running && current.vault == owner) {
                    action.run();
                    return;
                }
                // remaining starts at 40, so the check runs 40 times with 100 ms between runs
                // (about 3.9 s); the 40th failing run shows the note.
                if (--remaining > 0) main.postDelayed(this, 100);
                else LiveCall.note(activity, "Соединение не запустилось. Повторите ответ на звонок.");
            }
        });
    }
}
