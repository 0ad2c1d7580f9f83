package chat.oldy;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import livekit.org.webrtc.AudioSource;
import livekit.org.webrtc.AudioTrack;
import livekit.org.webrtc.DataChannel;
import livekit.org.webrtc.IceCandidate;
import livekit.org.webrtc.MediaConstraints;
import livekit.org.webrtc.MediaStream;
import livekit.org.webrtc.MediaStreamTrack;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.RtpReceiver;
import livekit.org.webrtc.RtpTransceiver;
import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The 1:1 audio call. The caller's call_offer carries its SDP, so the ring can be rebuilt from the
 * saved offer alone (PendingIncoming); the callee answers with call_answer, later candidates go as
 * call_ice, and either side ends with call_end and a reason code (CallEndReason).
 */
final class LiveCall {
    static volatile Session current;
    static final Set<String> ended = Collections.newSetFromMap(new ConcurrentHashMap<>());

    static void dial(MainActivity a, String peer) {
        // Checks run in order, as for a video call: signed in, a valid nick other than your own,
        // not blocked.
        if (a.vault == null || a.vault.token().isEmpty()) { a.error("Сначала войдите в аккаунт"); return; }
        if (peer == null || !peer.matches("[a-z0-9_]{3,24}") || peer.equals(a.vault.nick())) {
            a.error("Выберите другого собеседника"); return;
        }
        if (a.vault.isBlocked(peer)) { a.error("Сначала разблокируйте собеседника"); return; }
        Session session;
        synchronized (LiveCall.class) {
            // A second dial while a call is active only brings its screen forward; the peer is
            // ignored.
            if (current != null) session = current;
            else if (ConferenceCall.current != null) { a.error("Сначала завершите текущий звонок"); return; }
            else current = session = new Session(a, a.vault, peer, UUID.randomUUID().toString(), false, "");
        }
        a.startActivity(new Intent(a, CallActivity.class).putExtra("sid", session.sid));
    }

    static synchronized void receive(Context context, Vault v, String from, JSONObject op) {
        // Only the vault the chat service currently shares takes signals, and none from a blocked
        // sender.
        if (v != ChatService.shared || v.isBlocked(from)) return;
        String sid = op.optString("sid"), type = op.optString("op");
        // Ids of finished calls are refused, so late signals cannot revive them.
        if (!sid.matches("[a-f0-9-]{36}") || ended.contains(sid)
                || PendingIncoming.ended(context, v, from, sid)) return;
        // Signals older or newer than 90 seconds are ignored.
        if (Math.abs(System.currentTimeMillis() - op.optLong("sent_at")) > 90000) return;
        try {
            // With no session, an end signal can only concern a pending incoming notice.
            if (type.equals("call_end") && current == null) {
                PendingIncoming.clear(context, v, from, sid);
                context.getSystemService(NotificationManager.class).cancel(410);
                return;
            }
            if (type.equals("call_offer")) {
                String sdp = op.optString("sdp");
                if (sdp.isEmpty() || sdp.length() > 14000) return;
                if (current != null || ConferenceCall.current != null) {
                    // A repeated offer for the call in progress is ignored; any other gets busy.
                    if (current == null || !current.sid.equals(sid)) signal(v, from, new JSONObject().put("op", "call_busy").put("sid", sid));
                    return;
                }
                PendingIncoming.save(context, v, from, sid, op, false);
                Session session = new Session(context, v, from, sid, true, sdp);
                current = session;
                session.notice();
                // A ring not answered within 45 seconds, as long as the notification lasts, ends
                // as missed and tells the caller.
                session.timer.schedule(() -> { if (!session.accepted) session.end("Пропущенный звонок", true, CallEndReason.MISSED); },
                        45, TimeUnit.SECONDS);
                return;
            }
            Session session = current;
            if (session == null || !session.sid.equals(sid) || !session.peer.equals(from)) return;
            // Signals are handled on the session's io thread, in arrival order.
            session.execute(() -> session.handle(op));
        } catch (Exception ignored) {}
    }

    static void signal(Vault v, String to, JSONObject op) {
        try { PushDelivery.signal(v.context, v, to, op.put("sent_at", System.currentTimeMillis())); }
        catch (Exception ignored) {}
    }

    /** The kind of call and how long it was connected, from connectedAt (elapsedRealtime). */
    static String talked(String kind, long connectedAt) {
        long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
        return kind + String.format(Locale.ROOT, " · %d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The call note in the chat with the peer: a row of this device only, never sent. Its text
     * is also the call status of that row (Rtc.status).
     */
    static void log(Context c, Vault vault, String peer, String text) {
        String id = UUID.randomUUID().toString();
        try {
            synchronized (vault) {
                if (vault.erased || vault.nick().isEmpty()) return;
                JSONArray messages = vault.data.getJSONArray("messages");
                JSONObject row = new JSONObject().put("id", id).put("peer", peer).put("from", vault.nick())
                        .put("out", true).put("kind", "text").put("text", text).put("time", ChatClock.now());
                // The note follows the latest row of the chat even when the clocks disagree.
                JSONObject latest = MessageTimeline.latest(messages, peer);
                if (latest != null) row.put("local_after", latest.optString("id"));
                messages.put(row);
                vault.save();
            }
            Rtc.status.put(id, text);
            ChatService.changed(c);
        } catch (Exception ignored) {}
    }

    /** A call-related notice for the user. */
    static void note(Context c, String text) {
        Context app = c.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, I18n.t(text), Toast.LENGTH_LONG).show());
    }

    /** Only a lost offer or answer stops the call; losing any other signal is ignored. */
    static void deliveryFailed(Vault v, String sid, String type, Exception error) {
        Session session = current;
        if (session == null || session.vault != v || !session.sid.equals(sid) || session.ended
                || !type.equals("call_offer") && !type.equals("call_answer")) return;
        String reason = error instanceof Api.Failure && ((Api.Failure) error).status == 428
                ? I18n.t("Примите актуальные правила в настройках и повторите звонок")
                : Api.message(error);
        session.execute(() -> session.fail(I18n.t("Не удалось связаться с @") + session.peer + ": " + reason));
    }

    static final class Session {
        final Context c;
        final Vault vault;
        final String sid, peer;
        final boolean incoming;
        /** The caller's offer, for an incoming call. */
        final String remoteSdp;
        final ExecutorService io = Executors.newSingleThreadExecutor();
        final ScheduledExecutorService timer = new ScheduledThreadPoolExecutor(1);
        final OutgoingRingback ringback = new OutgoingRingback();
        final List<IceCandidate> ice = new ArrayList<>();
        PeerConnectionFactory factory;
        AudioSource audioSource;
        AudioTrack audio;
        PeerConnection pc;
        PeerConnection.IceConnectionState link;
        boolean sent, ringingReported;
        int iceSent;
        long iceWindow;
        volatile String state;
        volatile boolean accepted, ended, connected, muted, speaker, sendAudio;
        volatile long connectedAt;

        Session(Context context, Vault vault, String peer, String sid, boolean incoming, String remoteSdp) {
            c = context.getApplicationContext();
            this.vault = vault; this.peer = peer; this.sid = sid;
            this.incoming = incoming; this.remoteSdp = remoteSdp;
            state = I18n.t(incoming ? "Входящий звонок" : "Подготавливаем звонок…");
        }

        /**
         * Work is dropped once the call has ended. Any exception inside it ends the call, and tasks
         * rejected after the executor shut down are ignored.
         */
        void execute(Runnable work) {
            if (ended) return;
            try { io.execute(() -> { if (!ended) try { work.run(); } catch (Exception ignored) { end("Не удалось продолжить звонок", true); } }); }
            catch (RejectedExecutionException ignored) {}
        }

        synchronized void start() {
            // `accepted` makes start run once.
            if (ended || accepted) return;
            if (ChatService.instance == null || ChatService.instance.vault != vault) {
                end("Откройте чат и повторите звонок", true); return;
            }
            // Without a microphone (or its permission) the call still goes on, muted, so the
            // peer can be heard.
            sendAudio = DeviceMedia.audio(c);
            muted = !sendAudio;
            accepted = true;
            c.getSystemService(NotificationManager.class).cancel(410);
            IncomingVideoUi.refresh();
            try { ChatService.instance.callForeground(true, I18n.t("Звонок")); }
            catch (Exception ignored) { end("Разрешите доступ к микрофону", true); return; }
            execute(() -> {
                try {
                    CallAudio.start(c);
                    speaker = CallAudio.isSpeaker(c);
                    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                            .builder(c).createInitializationOptions());
                    factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                    MediaConstraints constraints = new MediaConstraints();
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
                    if (sendAudio) { audioSource = factory.createAudioSource(constraints);
                        audio = factory.createAudioTrack("oldi-audio", audioSource); audio.setEnabled(!muted); }
                    connection();
                    state = I18n.t("Соединяемся…");
                    // The caller offers; the callee applies the saved offer and answers it.
                    if (incoming) pc.setRemoteDescription(observer(() -> { flushIce();
                            pc.createAnswer(description(), new MediaConstraints()); }),
                            new SessionDescription(SessionDescription.Type.OFFER, remoteSdp));
                    else pc.createOffer(description(), new MediaConstraints());
                    // A call that does not connect within 60 seconds of setup ends: unanswered
                    // for the caller that has no answer yet, a timeout otherwise.
                    timer.schedule(() -> execute(() -> {
                        if (connectedAt != 0) return;
                        boolean unanswered = !incoming && pc.getRemoteDescription() == null;
                        end(unanswered ? "Собеседник не ответил" : "Время ожидания звонка истекло", true,
                                unanswered ? CallEndReason.MISSED : CallEndReason.TIMEOUT);
                    }), 60, TimeUnit.SECONDS);
                    ChatService.changed(c);
                } catch (Exception e) { end("Не удалось начать звонок", true); }
            });
        }

        void connection() throws Exception {
            JSONObject config = new Api(c).call("/call-config", new JSONObject().put("peer", peer), vault.token());
            List<PeerConnection.IceServer> servers = new ArrayList<>();
            JSONArray configured = config.getJSONArray("servers");
            for (int i = 0; i < configured.length(); i++) {
                JSONObject server = configured.getJSONObject(i);
                PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(server.getString("url"));
                if (server.has("username")) builder.setUsername(server.getString("username"))
                        .setPassword(server.getString("credential"));
                servers.add(builder.createIceServer());
            }
            PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(servers);
            rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            rtc.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            rtc.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            if (config.optBoolean("relay_only")) rtc.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
            pc = factory.createPeerConnection(rtc, new PeerConnection.Observer() {
                // Candidates are trickled only after our SDP went out, within the rate limit.
                @Override public void onIceCandidate(IceCandidate candidate) { execute(() -> { if (!sent || !allowIceSignal()) return;
                    try { send("call_ice", new JSONObject().put("candidate", candidate.sdp)
                            .put("mid", candidate.sdpMid).put("line", candidate.sdpMLineIndex)); } catch (Exception ignored) {} }); }
                @Override public void onIceConnectionChange(PeerConnection.IceConnectionState value) {
                    if (ended) return; execute(() -> {
                        link = value;
                        if (value == PeerConnection.IceConnectionState.CONNECTED || value == PeerConnection.IceConnectionState.COMPLETED) {
                            ringback.close();
                            state = I18n.t("На связи");
                            // connectedAt is set once, so the shown time survives a reconnect.
                            if (connectedAt == 0) connectedAt = SystemClock.elapsedRealtime();
                            connected = true;
                        } else if (value == PeerConnection.IceConnectionState.FAILED) {
                            end(CallEndReason.text(CallEndReason.LOST), true, CallEndReason.LOST);
                        } else if (value == PeerConnection.IceConnectionState.DISCONNECTED) {
                            state = I18n.t("Восстанавливаем связь…");
                            // A connection not back within 20 seconds is lost.
                            timer.schedule(() -> execute(() -> { if (link == PeerConnection.IceConnectionState.DISCONNECTED)
                                end(CallEndReason.text(CallEndReason.LOST), true, CallEndReason.LOST); }), 20, TimeUnit.SECONDS);
                        }
                        ChatService.changed(c);
                    });
                }
                @Override public void onIceGatheringChange(PeerConnection.IceGatheringState value) {
                    if (value == PeerConnection.IceGatheringState.COMPLETE) execute(() -> sendSdp()); }
                @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] media) {
                    if (receiver.track() instanceof AudioTrack) ((AudioTrack) receiver.track()).setEnabled(true); }
                @Override public void onAddStream(MediaStream media) { for (AudioTrack track : media.audioTracks) track.setEnabled(true); }
                @Override public void onIceCandidatesRemoved(IceCandidate[] removed) {}
                @Override public void onRenegotiationNeeded() {}
                // The call uses no data channels, so any the peer opens are closed.
                @Override public void onDataChannel(DataChannel channel) { channel.close(); }
                @Override public void onIceConnectionReceivingChange(boolean receiving) {}
                @Override public void onSignalingChange(PeerConnection.SignalingState value) {}
                @Override public void onRemoveStream(MediaStream stream) {}
            });
            if (pc == null) throw new Exception("WebRTC недоступен");
            // Without a microphone a receive-only transceiver still brings the peer's voice.
            if (audio != null) pc.addTrack(audio, Collections.singletonList("oldi-call"));
            else pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                    new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        }

        // At most 64 ICE signals per 30-second window.
        boolean allowIceSignal() {
            long now = SystemClock.elapsedRealtime();
            if (now - iceWindow >= 30000) { iceWindow = now; iceSent = 0; }
            return iceSent++ < 64;
        }

        SdpObserver observer(Runnable next) { return new SdpObserver() {
            @Override public void onSetSuccess() { execute(next); }
            @Override public void onCreateSuccess(SessionDescription description) {}
            @Override public void onCreateFailure(String error) { execute(() -> end("Не удалось согласовать связь", true)); }
            @Override public void onSetFailure(String error) { execute(() -> end("Не удалось согласовать связь", true)); }
        }; }

        SdpObserver description() { return new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {
                // The SDP goes out when ICE gathering completes, or 4 seconds after the local
                // description is set; `sent` makes the first of the two the only send.
                execute(() -> pc.setLocalDescription(observer(() -> timer.schedule(
                        () -> execute(() -> sendSdp()), 4, TimeUnit.SECONDS)), description)); }
            @Override public void onSetSuccess() {}
            @Override public void onCreateFailure(String error) { execute(() -> end("Не удалось согласовать связь", true)); }
            @Override public void onSetFailure(String error) { execute(() -> end("Не удалось согласовать связь", true)); }
        }; }

        /** Read at send time, the SDP carries the candidates gathered so far. */
        void sendSdp() {
            if (sent || ended || pc == null || pc.getLocalDescription() == null) return;
            String sdp = pc.getLocalDescription().description;
            if (sdp.length() > 14000) { end("Не удалось согласовать связь", true); return; }
            sent = true;
            try { send(incoming ? "call_answer" : "call_offer", new JSONObject().put("sdp", sdp)); }
            catch (Exception ignored) {}
            if (!incoming) { state = String.format(I18n.t("Вызываем @%s…"), peer); ChatService.changed(c); }
        }

        void flushIce() { for (IceCandidate candidate : ice) pc.addIceCandidate(candidate); ice.clear(); }

        void send(String op, JSONObject payload) {
            try { LiveCall.signal(vault, peer, payload.put("op", op).put("sid", sid)); }
            catch (Exception ignored) {}
        }

        void handle(JSONObject op) {
            try {
                String type = op.optString("op");
                if (type.equals("call_ringing")) {
                    if (incoming || connectedAt != 0 || pc == null || pc.getRemoteDescription() != null) return;
                    ringback.start();
                    state = String.format(I18n.t("У @%s звонит…"), peer);
                    ChatService.changed(c);
                    return;
                }
                if (type.equals("call_busy")) { if (!incoming) end("Собеседник занят", false, CallEndReason.UNAVAILABLE); return; }
                if (type.equals("call_end")) {
                    // An incoming call the caller ends before it was answered is a missed one.
                    String reason = op.optString("reason");
                    end(incoming && !accepted ? "Пропущенный звонок" : CallEndReason.text(reason), false, reason);
                    return;
                }
                if (type.equals("call_answer")) {
                    // Only the caller takes an answer, and only the first one.
                    if (incoming || pc == null || pc.getRemoteDescription() != null) return;
                    String sdp = op.optString("sdp"); if (sdp.isEmpty() || sdp.length() > 14000) return;
                    ringback.close();
                    state = I18n.t("Вызов принят · соединяем…");
                    pc.setRemoteDescription(observer(this::flushIce), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                    ChatService.changed(c);
                    return;
                }
                if (type.equals("call_ice")) {
                    String candidate = op.optString("candidate");
                    int line = op.optInt("line", -1);
                    if (candidate.length() > 1500 || line < 0 || line > 8) return;
                    IceCandidate value = new IceCandidate(op.optString("mid"), line, candidate);
                    // Candidates before the remote description (or before the callee answered)
                    // wait, at most 24, for flushIce.
                    if (pc != null && pc.getRemoteDescription() != null) pc.addIceCandidate(value);
                    else if (ice.size() < 24) ice.add(value);
                }
            } catch (Exception e) { state = I18n.t("Не удалось соединиться"); }
        }

        void mute() {
            // Without an audio track, mute cannot be toggled.
            if (!sendAudio) return; muted = !muted;
            execute(() -> { if (audio != null) audio.setEnabled(!muted); });
        }

        synchronized void speaker() {
            if (!accepted || ended) return;
            if (CallAudio.speaker(c, !speaker)) speaker = !speaker;
        }

        void notice() { IncomingVideoUi.refresh(); postNotice(); }

        synchronized void postNotice() {
            if (ended || accepted) return;
            // Ringing is reported to the caller only once the notification was actually posted.
            if (IncomingCallNotice.post(c, false, sid, peer)) presented();
            else state = I18n.t("Входящий звонок · проверьте разрешения уведомлений");
            ChatService.changed(c);
        }

        synchronized void presented() {
            if (incoming && !ended && !accepted && !ringingReported) {
                ringingReported = true;
                send("call_ringing", new JSONObject());
            }
        }

        void fail(String reason) { note(c, reason); end(reason, true); }

        synchronized void decline() { if (incoming && !accepted && !ended) end("Звонок отклонён", true, CallEndReason.DECLINED); }

        void end(String reason, boolean notifyPeer) { end(reason, notifyPeer, CallEndReason.ENDED); }

        synchronized void end(String reason, boolean notifyPeer, String reasonCode) {
            // `ended` makes end run once; later calls from timers and failed tasks return at once.
            if (ended) return; ended = true; ringback.close();
            state = I18n.t(reason);
            IncomingVideoUi.refresh();
            if (notifyPeer) {
                JSONObject payload = new JSONObject();
                try { payload.put("reason", reasonCode); } catch (JSONException ignored) {}
                send("call_end", payload);
            }
            PendingIncoming.clear(c, vault, peer, sid); LiveCall.ended.add(sid);
            // Past 100 ids the set is emptied; older ids are then held off by the freshness check.
            if (LiveCall.ended.size() > 100) LiveCall.ended.clear();
            timer.shutdownNow();
            c.getSystemService(NotificationManager.class).cancel(410);
            log(c, vault, peer, connectedAt == 0 ? state
                    : talked(I18n.t(incoming ? "Входящий звонок" : "Исходящий звонок"), connectedAt));
            // Disposal runs on io after any queued work; io.shutdown() still lets it run.
            try {
                io.execute(() -> {
                    try {
                        if (pc != null) { pc.close(); pc.dispose(); pc = null; }
                        if (audio != null) audio.dispose();
                        if (audioSource != null) audioSource.dispose();
                        if (factory != null) factory.dispose();
                    } finally {
                        if (accepted) CallAudio.stop(c);
                        // Clears the global only if no newer session has replaced this one.
                        synchronized (LiveCall.class) { if (current == this) current = null; }
                        ChatService service = ChatService.instance;
                        if (accepted && service != null && service.vault == vault) service.callForeground(false, "");
                        ChatService.changed(c);
                    }
                });
            } catch (RejectedExecutionException ignored) {}
            io.shutdown();
        }
    }
}
