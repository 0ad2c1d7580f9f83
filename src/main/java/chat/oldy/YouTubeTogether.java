/*
 * Runs a two-person YouTube watch session between chat peers. An invitation carries a random
 * session id and an 11-character video id, and opening it starts YouTubeHubActivity with both as
 * intent extras. There, join builds the one Session kept in current. The host's player state goes
 * to the peer through ChatService.signal, and incoming signals pass through the static receive and
 * accepts before Session.receive runs on the activity's ui handler. The guest keeps sending ready
 * and applies the host's latest state to its own page on every tick, while a newer join or close
 * retires the previous session.
 */
package chat.oldy;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

final class YouTubeTogether {
    /**
     * Written by join and close but read from the service side in receive, so it is volatile; a
     * second join replaces it.
     */
    static volatile Session current;

    static final class Session {
        final YouTubeHubActivity activity;
        final Vault owner;
        final String peer, id, video;
        final boolean host;
        /**
         * Monotonic start time for the two-hour limit, 2 × 60 × 60 × 1000 = 7,200,000 ms.
         */
        final long started = SystemClock.elapsedRealtime();
        /**
         * Outgoing numbers start at the wall-clock time rather than zero, so a Session rebuilt
         * later for the same id numbers above what an earlier one sent. lastSequence is the
         * highest number accepted from the peer, and the other three are elapsedRealtime stamps
         * that stay zero until first set.
         */
        long sequence = System.currentTimeMillis(), lastSequence, lastReceived, lastRequest;
        boolean ended, remoteReady;
        JSONObject desired;
        String note = "Ожидаем собеседника";

        Session(YouTubeHubActivity activity, Vault owner, String peer, JSONObject watch, boolean host) {
            this.activity = activity;
            this.owner = owner;
            this.peer = peer;
            id = watch.optString("id");
            video = watch.optString("video");
            this.host = host;
        }

        /**
         * Filters incoming signals: the session must be live and under two hours old, and the
         * sender must be this peer. Session id, video, an empty room and the watch op must all
         * match, or the signal is ignored.
         */
        boolean accepts(String sender, JSONObject message) {
            return !ended
                    && SystemClock.elapsedRealtime() - started < 2L * 60L * 60L * 1000L
                    && peer.equals(sender)
                    && id.equals(message.optString("sid"))
                    && video.equals(message.optString("video"))
                    && message.optString("room").isEmpty()
                    && message.optString("op").equals("youtube_watch");
        }

        void send(String action, JSONObject body) {
            // Sends nothing if the service isn't running or now holds a different vault than the
            // one this session was opened with.
            ChatService service = ChatService.instance;
            if (service == null || service.vault != owner) return;
            try {
                // Copies the body through its string form so the fields added below don't alter
                // the caller's object.
                JSONObject m = body == null ? new JSONObject() : new JSONObject(body.toString());
                m.put("op", "youtube_watch")
                        .put("action", action)
                        .put("sid", id)
                        .put("video", video)
                        .put("seq", ++sequence);
                service.signal(peer, m);
            } catch (Exception ignore) {}
        }

        void receive(JSONObject m) {
            // A missing seq reads as 0 and never passes, and duplicates or late arrivals are
            // dropped: after seq 105, a 104 returns here.
            long seq = m.optLong("seq");
            if (seq <= lastSequence) return;
            lastSequence = seq;
            String action = m.optString("action");
            // The peer's end marks this side ended without calling close, so no end is sent back.
            if (action.equals("end")) {
                ended = true;
                desired = null;
                note = "Совместный просмотр завершён";
                activity.connectionLabel();
                return;
            }
            // The host reacts only to ready and the guest only to state; every other pairing is
            // ignored.
            if (host && action.equals("ready")) {
                remoteReady = true;
                lastReceived = SystemClock.elapsedRealtime();
                note = "Смотрим вместе · вы управляете";
            } else if (!host && action.equals("state")) {
                double position = m.optDouble("position", Double.NaN);
                // Rejects NaN, infinite, negative or over-a-day positions (86400 s), and a playing
                // field that isn't a real boolean.
                if (!Double.isFinite(position) || position < 0 || position > 86400
                        || !(m.opt("playing") instanceof Boolean)) return;
                desired = m;
                lastReceived = SystemClock.elapsedRealtime();
                note = "Смотрим вместе · управляет @" + peer;
                apply();
            }
        }

        void tick() {
            if (ended) return;
            // After two hours, or once ChatService.shared no longer refers to the owning vault,
            // close ends the session and sends end to the peer.
            if (SystemClock.elapsedRealtime() - started > 2L * 60L * 60L * 1000L) {
                close();
                return;
            }
            if (ChatService.shared != owner) {
                close();
                return;
            }
            // The guest repeats ready every 8 s. hasPartner on the host allows three periods
            // (24 s), so one lost ready (at 0, 8, 16 s) doesn't drop the partner.
            if (!host && SystemClock.elapsedRealtime() - lastRequest > 8_000L) {
                lastRequest = SystemClock.elapsedRealtime();
                send("ready", null);
            }
            // Only applies once a signal has arrived; after 18 s of silence the note changes, and
            // the next accepted signal sets it back.
            if (lastReceived > 0 && SystemClock.elapsedRealtime() - lastReceived > 18_000L) {
                note = "Ожидаем соединение собеседника";
            }
            // Reapplying every tick pulls the guest's player back to the host's state if it
            // drifts, until that state is over 8 s old.
            if (!host) apply();
            activity.connectionLabel();
        }

        boolean hasPartner() {
            // A ready received at t = 100 s keeps the partner until t = 124 s.
            return remoteReady && SystemClock.elapsedRealtime() - lastReceived < 3 * 8_000L;
        }

        void state(JSONObject state) {
            // Only the host sends state, and only while the guest counts as present and the hub is
            // in the foreground. The reported url must parse to this same video with no ad
            // playing.
            if (ended || !host || !hasPartner() || !activity.foreground) return;
            YouTubeLinkDetector.Target target = YouTubeLinkDetector.parse(state.optString("url"));
            if (target == null || !video.equals(target.videoId) || state.optBoolean("ad")) return;
            try {
                // A missing time reads as NaN and fails the isFinite check.
                double position = state.optDouble("time");
                if (!Double.isFinite(position) || position < 0 || position > 86400) return;
                send("state", new JSONObject()
                        .put("position", position)
                        .put("playing", state.optBoolean("playing")));
            } catch (Exception ignore) {}
        }

        void apply() {
            // The page must be loaded and the state must be under 8 s old; an older state is not
            // replayed.
            if (ended || host || desired == null || !activity.foreground
                    || activity.web == null || !activity.loaded
                    || SystemClock.elapsedRealtime() - lastReceived > 8_000L) return;
            // The video id goes through JSONObject.quote so it forms a JavaScript string literal.
            // The script seeks only on more than 3 s of drift: at currentTime 10, a target of 12
            // leaves playback alone, while 14.5 jumps to 14.5.
            double position = desired.optDouble("position", 0);
            boolean playing = desired.optBoolean("playing");
            // Seeks and plays or pauses the page's video, unless another video or an ad is showing.
            String script = "(()=>{if(new URL(location.href).searchParams.get('v')!=="
                    + JSONObject.quote(video)
                    + "||document.querySelector('.ad-showing'))return;const v=document.querySelector('video');"
                    + "if(!v||v.readyState<2)return;if(Math.abs(v.currentTime-"
                    + Double.toString(position) + ")>3)v.currentTime="
                    + Double.toString(position) + ";"
                    + (playing ? "v.play().catch(()=>{});" : "v.pause();")
                    + "})()";
            activity.web.evaluateJavascript(script, null);
        }

        void pause() {
            // Host-only; sends the hub's last observed position as paused, skipping the partner
            // and foreground checks that state applies.
            if (!host || ended) return;
            try {
                send("state", new JSONObject()
                        .put("position", activity.observedPosition)
                        .put("playing", false));
            } catch (Exception ignore) {}
        }

        void close() {
            // end goes out at most once, and later calls only reset fields. current is cleared
            // only if it still points here, so closing an old session never drops a newer one.
            if (!ended) send("end", null);
            ended = true;
            desired = null;
            if (current == this) current = null;
        }
    }

    static boolean valid(JSONObject watch) {
        // The id must be 36 lowercase hex digits and dashes, the shape UUID.toString produces. The
        // video must be 11 letters, digits, underscores or dashes.
        return watch != null && watch.optString("id").matches("[a-f0-9-]{36}")
                && watch.optString("video").matches("[A-Za-z0-9_-]{11}");
    }

    /**
     * The text is what a chat shows, and the watch object is what render and open read back.
     */
    static JSONObject invitation(String video) throws Exception {
        return new JSONObject()
                .put("kind", "text")
                .put("text", "Смотреть вместе · https://www.youtube.com/watch?v=" + video)
                .put("watch", new JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("video", video));
    }

    static void invite(MainActivity activity, String url) {
        YouTubeLinkDetector.Target target = YouTubeLinkDetector.parse(url);
        if (target == null || target.videoId.isEmpty()) return;
        try {
            JSONObject message = invitation(target.videoId);
            // A non-community open chat gets the invitation directly. Otherwise a sheet lists
            // personal contacts except one's own nick and blocked ones, and every button sends the
            // same invitation with the same session id.
            if (activity.screen.equals("chat") && !Conversation.community(activity.chat)) {
                send(activity, activity.chat, message);
                return;
            }
            LinearLayout box = activity.col();
            JSONObject contacts = activity.vault.personalContacts();
            int count = 0;
            for (Iterator<String> it = contacts.keys(); it.hasNext(); ) {
                String peer = it.next();
                if (peer.equals(activity.vault.nick()) || activity.vault.isBlocked(peer)) continue;
                count++;
                box.addView(activity.button(
                        contacts.getJSONObject(peer).optString("name", peer) + " · @" + peer,
                        false, () -> send(activity, peer, message)));
                activity.space(box, 6);
            }
            if (count == 0) activity.paragraph(box, "Добавьте собеседника в контакты.");
            activity.sheet("Смотреть вместе", box);
        } catch (Exception e) {
            activity.error(Api.message(e));
        }
    }

    static void send(MainActivity activity, String peer, JSONObject message) {
        // The sender opens the hub as host once ChatSharing.send runs its callback.
        ChatSharing.send(activity, peer, message,
                () -> open(activity, peer, message.optJSONObject("watch"), true));
    }

    static void render(MainActivity activity, LinearLayout box, JSONObject message) {
        JSONObject watch = message.optJSONObject("watch");
        if (!valid(watch) || Conversation.community(message.optString("peer"))) return;
        box.addView(activity.button("▶ Смотреть вместе", true,
                () -> open(activity, message.optString("peer"), watch, message.optBoolean("out"))));
    }

    static void open(MainActivity activity, String peer, JSONObject watch, boolean host) {
        if (!valid(watch) || Conversation.community(peer)) return;
        // watch_account lets join refuse the session if a different account is active when the hub
        // starts.
        activity.startActivity(new Intent(activity, YouTubeHubActivity.class)
                .putExtra("url", "https://m.youtube.com/watch?v=" + watch.optString("video"))
                .putExtra("watch_id", watch.optString("id"))
                .putExtra("watch_peer", peer)
                .putExtra("watch_video", watch.optString("video"))
                .putExtra("watch_account", activity.vault.nick())
                .putExtra("watch_host", host));
    }

    static Session join(YouTubeHubActivity activity) {
        try {
            Intent intent = activity.getIntent();
            Vault vault = ChatService.vault(activity);
            String peer = intent.getStringExtra("watch_peer");
            JSONObject watch = new JSONObject()
                    .put("id", intent.getStringExtra("watch_id"))
                    .put("video", intent.getStringExtra("watch_video"));
            // The peer nick must be 3 to 24 lowercase letters, digits or underscores, not blocked.
            if (!valid(watch) || peer == null || !peer.matches("[a-z0-9_]{3,24}")
                    || vault.isBlocked(peer) || !vault.nick().equals(intent.getStringExtra("watch_account"))) return null;
            // Closing the earlier session sends end to its peer before the new one replaces it.
            if (current != null) current.close();
            current = new Session(activity, vault, peer, watch, intent.getBooleanExtra("watch_host", false));
            return current;
        } catch (Exception e) {
            // Any exception while reading the intent or vault leaves the hub without a session.
            return null;
        }
    }

    static void receive(ChatService service, String sender, JSONObject message) {
        Session session = current;
        if (session == null || session.owner != service.vault || !session.accepts(sender, message)) return;
        session.activity.ui.post(() -> {
            // The check repeats on the UI thread because the session may have been replaced or the
            // activity destroyed after posting.
            if (current == session && !session.activity.isDestroyed()) session.receive(message);
        });
    }
}
