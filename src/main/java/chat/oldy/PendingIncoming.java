/*
 * Keeps one record about an incoming call in a single sealed file, so that a ring can be brought
 * back after the app is restarted and a call that has already ended is not rung again. The record
 * is either a ringing entry (owner, peer, id, offer payload, video flag, expiry) or an ended
 * marker with the flag "ended" and no payload. Each write replaces the whole record. save stores
 * the ringing entry, clear turns it into the ended marker, and ended and restore check the record
 * against the current vault and call before acting on it.
 */
package chat.oldy;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PendingIncoming {
    static AtomicFile file(Context c) {
        return new AtomicFile(new File(c.getFilesDir(), "push-ringing.vault"));
    }

    /**
     * Any failure, such as a missing file, bytes Crypto.openLocal cannot open, or text that is not
     * JSON, yields an empty object. Callers then see no record rather than an exception.
     */
    static synchronized JSONObject read(Context c) {
        try {
            return new JSONObject(new String(Crypto.openLocal(file(c).readFully()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * AtomicFile commits the new bytes only on finishWrite. On failure, failWrite discards the
     * partial write, so the previous record stays readable.
     */
    static synchronized void write(Context c, JSONObject obj) {
        AtomicFile f = file(c);
        FileOutputStream out = null;
        try {
            out = f.startWrite();
            out.write(Crypto.sealLocal(Crypto.bytes(obj.toString())));
            f.finishWrite(out);
        } catch (Exception ignored) {
            if (out != null) f.failWrite(out);
        }
    }

    /**
     * The ring window is 55 s for video and 45 s for voice. For example, a video call saved at t =
     * 0 expires at t = 55 000 ms.
     */
    static void save(Context c, Vault owner, String from, String call, JSONObject payload, boolean video) {
        try {
            JSONObject pending = new JSONObject()
                    .put("owner", owner.nick())
                    .put("peer", from)
                    .put("id", call)
                    .put("payload", payload)
                    .put("video", video)
                    .put("expires", System.currentTimeMillis() + (video ? 55_000L : 45_000L));
            write(c, pending);
        } catch (Exception ignored) {}
    }

    static boolean ended(Context c, Vault owner, String from, String call) {
        JSONObject pending = read(c);
        // This is true only for an unexpired ended marker whose owner, peer and call id all match.
        // A ringing entry has no "ended" flag, so it never counts.
        return pending.optBoolean("ended") && pending.optString("owner").equals(owner.nick())
                && pending.optString("peer").equals(from) && pending.optString("id").equals(call)
                && pending.optLong("expires") > System.currentTimeMillis();
    }

    static void clear(Context c, Vault owner, String from, String call) {
        JSONObject old = read(c);
        // An unexpired ringing entry for a different call is left in place, so ending one call
        // cannot erase the ring of another. Ended markers carry no payload, so they can always be
        // overwritten.
        if (old.has("payload") && old.optLong("expires") > System.currentTimeMillis()
                && !call.equals(old.optString("id"))) return;
        try {
            // The marker lives 90 s, longer than either ring window, so ended can still report the
            // call as finished after its ring would have expired.
            write(c, new JSONObject().put("owner", owner.nick()).put("peer", from)
                    .put("id", call).put("ended", true)
                    .put("expires", System.currentTimeMillis() + 90_000L));
        } catch (Exception ignored) {}
    }

    static void restore(Context c, String call, boolean video) {
        if (call == null) return;
        try {
            Vault vault = ChatService.vault(c);
            JSONObject pending = read(c);
            long ttl = pending.optLong("expires") - System.currentTimeMillis();
            // A ring is restored only if its remaining time is between 1 and 55 000 ms, it is not
            // ended, the video flag and call id match, it belongs to the current vault's nick, and
            // the peer is not blocked.
            if (pending.optBoolean("ended") || ttl <= 0 || ttl > 55_000L
                    || pending.optBoolean("video") != video || !call.equals(pending.optString("id"))
                    || !vault.nick().equals(pending.optString("owner"))
                    || vault.isBlocked(pending.optString("peer"))) return;
            String from = pending.getString("peer");
            JSONObject payload = pending.getJSONObject("payload");
            // Each branch locks both classes, in the same order, and checks both current fields. A
            // restored ring starts only when neither call kind is current.
            if (video) synchronized (ConferenceCall.class) { synchronized (LiveCall.class) {
                if (ConferenceCall.current == null && LiveCall.current == null) {
                    ConferenceCall.Session session = new ConferenceCall.Session(c, vault,
                            call, from, ConferenceCall.members(payload.getJSONArray("members")), true);
                    ConferenceCall.current = session;
                    // The miss timer uses the remaining ttl, not a fresh window. If 20 000 ms are
                    // left, the call ends as missed 20 s later unless it has been accepted.
                    session.timer.schedule(() -> {
                        if (!session.accepted) session.end("Пропущенный видеозвонок", true, "missed");
                    }, ttl, TimeUnit.MILLISECONDS);
                }
                // Returns so that a video ring never falls through to the voice branch below.
                return;
            } }
            synchronized (ConferenceCall.class) { synchronized (LiveCall.class) {
                if (LiveCall.current == null && ConferenceCall.current == null) {
                    LiveCall.Session session = new LiveCall.Session(c, vault, from,
                            call, true, payload.optString("sdp"));
                    LiveCall.current = session;
                    session.timer.schedule(() -> {
                        if (!session.accepted) session.end("Пропущенный звонок", true, CallEndReason.MISSED);
                    }, ttl, TimeUnit.MILLISECONDS);
                }
            } }
        } catch (Exception ignored) {}
    }
}
