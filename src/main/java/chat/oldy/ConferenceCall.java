/*
 * Runs a group video call of two to five members as a mesh of WebRTC peer connections, with
 * signalling sent as JSON ops through push delivery. dial builds an outgoing Session. receive
 * checks each incoming op, builds an incoming Session on vc_invite, and otherwise passes the op to
 * the current Session's single-thread io executor. The host keeps the joined roster and sends
 * versioned vc_roster messages. Each member opens one Link per other roster member, and the side
 * whose nick sorts first makes the offer. The static current session is shared app-wide, and ended
 * keeps finished call ids so late ops for them are dropped.
 */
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import livekit.org.webrtc.AudioSource;
import livekit.org.webrtc.AudioTrack;
import livekit.org.webrtc.CameraEnumerator;
import livekit.org.webrtc.CameraVideoCapturer;
import livekit.org.webrtc.DataChannel;
import livekit.org.webrtc.DefaultVideoDecoderFactory;
import livekit.org.webrtc.DefaultVideoEncoderFactory;
import livekit.org.webrtc.EglBase;
import livekit.org.webrtc.IceCandidate;
import livekit.org.webrtc.MediaConstraints;
import livekit.org.webrtc.MediaStream;
import livekit.org.webrtc.MediaStreamTrack;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.RtpParameters;
import livekit.org.webrtc.RtpReceiver;
import livekit.org.webrtc.RtpSender;
import livekit.org.webrtc.RtpTransceiver;
import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;
import livekit.org.webrtc.SurfaceTextureHelper;
import livekit.org.webrtc.VideoCapturer;
import livekit.org.webrtc.VideoFrame;
import livekit.org.webrtc.VideoSink;
import livekit.org.webrtc.VideoSource;
import livekit.org.webrtc.VideoTrack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConferenceCall {
    /**
     * The one active conference. dial and receive read and set it under the class lock, while end
     * clears it from the io thread, and only if it still points to that session.
     */
    static volatile Session current;
    /**
     * Ids of finished calls, added by Session.end; receive drops any op whose cid is here. The
     * whole set is cleared once it passes 100 entries, so older ids are then no longer remembered.
     */
    static final Set<String> ended = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * If a conference already exists, this only reopens the call screen, even when the targets
     * differ. The caller's own nick goes first and the set drops duplicates, so targets [bob, bob]
     * give members {me, bob}, size 2, which is accepted. One invalid or blocked nick aborts the
     * whole dial.
     */
    static synchronized void dial(Context c, List<String> targets) throws Exception {
        if (current != null) { c.startActivity(new Intent(c, VideoCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; }
        if (LiveCall.current != null) throw new Exception("Сначала завершите текущий звонок");
        Vault v = ChatService.vault(c);
        LinkedHashSet<String> members = new LinkedHashSet<>();
        members.add(v.nick());
        for (String nick : targets) {
            if (!nick.matches("[a-z0-9_]{3,24}") || v.isBlocked(nick)) throw new Exception("Участник недоступен");
            members.add(nick);
        }
        // The count includes the caller, so 2 to 5 members means 1 to 4 others. A target equal to
        // the caller's own nick merges into the set and can leave the size at 1.
        if (members.size() < 2 || members.size() > 5) throw new Exception("Выберите от 1 до 4 собеседников");
        // Outgoing session whose id is a fresh random UUID, which fits the 36-character cid
        // pattern that receive checks on replies.
        current = new Session(c, v, UUID.randomUUID().toString(), v.nick(), members, false);
        c.startActivity(new Intent(c, VideoCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Entry point from the service; ops that arrive while the service is not running are dropped.
     */
    static void receive(ChatService service, String from, JSONObject op) {
        if (service.running) receive(service, service.vault, from, op);
    }

    /**
     * Checks an op and dispatches it. Only ops for the shared vault from unblocked senders get
     * through, and the cid must look like a UUID and must not belong to a finished or
     * pending-ended call. Any exception during dispatch is swallowed, so one malformed op does not
     * stop the handling of later ones.
     */
    static synchronized void receive(Context context, Vault v, String from, JSONObject op) {
        if (v != ChatService.shared || v.isBlocked(from)) return;
        String cid = op.optString("cid"), type = op.optString("op");
        if (!cid.matches("[a-f0-9-]{36}") || ended.contains(cid)
                || PendingIncoming.ended(context, v, from, cid)) return;
        // Signals older or newer than 90 seconds are ignored.
        if (Math.abs(System.currentTimeMillis() - op.optLong("sent_at")) > 90000) return;
        try {
            // An end for a call that never became a session here only clears the stored pending
            // invitation and its notification.
            if (type.equals("vc_end") && current == null) {
                PendingIncoming.clear(context, v, from, cid);
                context.getSystemService(NotificationManager.class).cancel(420);
                return;
            }
            if (type.equals("vc_invite")) {
                // Only the host may invite, and the op's host field must name the sender.
                if (!from.equals(op.optString("host"))) return;
                LinkedHashSet<String> members = members(op.getJSONArray("members"));
                // The member list must contain both the sender and this device's nick, or the
                // invite is ignored.
                if (!members.contains(from) || !members.contains(v.nick())) return;
                // While another call or conference is active, the sender gets vc_busy. The
                // exception is a repeated invite carrying the current conference's id, which is
                // ignored without a reply.
                if (current != null || LiveCall.current != null) {
                    if (current == null || !current.id.equals(cid)) signal(v, from, new JSONObject().put("op", "vc_busy").put("cid", cid));
                    return;
                }
                // The invite is stored through PendingIncoming before the session exists; end
                // later clears it for this host and id.
                PendingIncoming.save(context, v, from, cid, op, true);
                Session session = new Session(context, v, cid, from, members, true);
                current = session;
                // Tells the host that the invite arrived. The host shows this unless the peer has
                // already reported ringing.
                session.send(from, "vc_delivered", new JSONObject());
                session.notice();
                // Missed-call timeout: if start has not set accepted within 55 seconds, the
                // session ends and notifies the host with reason code missed.
                session.timer.schedule(() -> { if (!session.accepted) session.end("Пропущенный видеозвонок", true, "missed"); }, 55, TimeUnit.SECONDS);
                return;
            }
            // Every other op needs a current session with a matching cid and a sender among the
            // invited members.
            Session session = current;
            if (session == null || !session.id.equals(cid) || !session.invited.contains(from)) return;
            // Camera state is applied at once under the session lock; every other op runs in order
            // on the session's io thread.
            if (type.equals("vc_camera")) session.applyCameraState(from, op);
            else session.execute(() -> session.handle(from, op));
        } catch (Exception ignored) {}
    }

    /**
     * Parses a member list of 2 to 5 distinct valid nicks and keeps their order. A duplicate fails
     * because add returns false, so ["alice", "alice"] throws instead of shrinking to one entry.
     */
    static LinkedHashSet<String> members(JSONArray array) throws Exception {
        if (array.length() < 2 || array.length() > 5) throw new Exception();
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            String nick = array.getString(i);
            if (!nick.matches("[a-z0-9_]{3,24}") || !result.add(nick)) throw new Exception();
        }
        return result;
    }

    /**
     * Stamps sent_at, which receivers compare against their own clock, and sends through
     * PushDelivery. Failures are swallowed here.
     */
    static void signal(Vault v, String to, JSONObject op) {
        try { PushDelivery.signal(v.context, v, to, op.put("sent_at", System.currentTimeMillis())); }
        catch (Exception ignored) {}
    }

    /**
     * Called when an op could not be delivered. Only setup ops react to this, such as invite,
     * join, offer, answer and roster. Failures of end, leave, busy, camera, delivered, ringing and
     * ICE ops are ignored, and so is any failure for a closed or different session.
     */
    static void deliveryFailed(Vault v, String cid, String peer, String type, Exception error) {
        Session session = current;
        if (session == null || session.vault != v || !session.id.equals(cid) || session.closed
                || type.equals("vc_end") || type.equals("vc_leave") || type.equals("vc_busy")
                || type.equals("vc_camera") || type.equals("vc_delivered") || type.equals("vc_ringing")
                || type.equals("vc_ice")) return;
        // Status 428 gets its own message; every other error is turned into text by Api.message.
        String reason = error instanceof Api.Failure && ((Api.Failure) error).status == 428
                ? "Примите актуальные правила в настройках и повторите звонок"
                : Api.message(error);
        session.execute(() -> {
            session.states.put(peer, "Приглашение не доставлено");
            session.state = "Не удалось связаться с @" + peer + ": " + reason;
            // A two-member call, or a join that could not reach the host, cannot go on without
            // that peer, so the session fails. In a larger call only that peer's state changes.
            if (session.invited.size() == 2 || type.equals("vc_join")) session.fail(session.state);
            else ChatService.changed(session.c);
        });
    }

    /**
     * One conference as this device sees it. Signalling work runs in order on io, and timer runs
     * the timeouts and delayed SDP sends. The WebRTC objects are created in start and released by
     * end on io.
     */
    static final class Session {
        final Context c;
        final Vault vault;
        final String id, host;
        final Set<String> invited;
        final boolean incoming;
        /**
         * Tasks from handle, setRoster, Link callbacks and teardown all run on this one thread.
         * That is why links, joined and waitingOffers are plain collections.
         */
        final ExecutorService io = Executors.newSingleThreadExecutor();
        final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        /**
         * One peer connection per other roster member, keyed by nick, in insertion order.
         */
        final Map<String, Link> links = new LinkedHashMap<>();
        /**
         * Current roster. The host adds itself in start before anyone else joins.
         */
        final Set<String> joined = new LinkedHashSet<>();
        /**
         * Offers that arrived before their sender was in the roster, at most four peers, one offer
         * each. setRoster replays them.
         */
        final Map<String, JSONObject> waitingOffers = new HashMap<>();
        /**
         * Remote video sink per peer. It is created on the first remote video track and removed
         * when that link closes.
         */
        final ConcurrentHashMap<String, Sink> pictures = new ConcurrentHashMap<>();
        /**
         * Per-peer status text. The constructor sets it to the invitation state for every other
         * member.
         */
        final ConcurrentHashMap<String, String> states = new ConcurrentHashMap<>();
        final Sink local = new Sink();
        final ConcurrentHashMap<String, Boolean> remoteCameraOff = new ConcurrentHashMap<>();
        /**
         * Highest camera revision seen per peer, read and written only inside the synchronized
         * applyCameraState.
         */
        final Map<String, Long> remoteCameraRevisions = new HashMap<>();
        final OutgoingRingback ringback = new OutgoingRingback();
        PeerConnectionFactory factory;
        EglBase egl;
        AudioSource audioSource;
        AudioTrack audio;
        VideoCapturer camera;
        SurfaceTextureHelper texture;
        VideoSource videoSource;
        VideoTrack video;
        CameraFrameGate cameraGate;
        volatile String state;
        volatile boolean muted;
        volatile boolean closed;
        volatile boolean accepted;
        volatile boolean sendAudio;
        volatile boolean sendVideo;
        volatile boolean cameraOff;
        volatile boolean cameraChanging;
        volatile boolean previewHidden;
        volatile boolean switchingCamera;
        volatile boolean frontCamera = true;
        volatile boolean captureRunning;
        volatile boolean ringingReported;
        volatile boolean ready;
        volatile long connectedAt;
        /**
         * Highest roster revision accepted from the host. It starts at -1 so that any revision of
         * 0 or more is accepted first.
         */
        int acceptedVersion = -1;
        /**
         * Host-side roster counter. broadcastRoster bumps it before sending, so the first
         * broadcast carries revision 1.
         */
        volatile int rosterVersion;
        /**
         * Local camera counter, bumped on each camera change so that peers can drop vc_camera ops
         * that arrive out of order.
         */
        long cameraRevision;

        /**
         * Copies the members into an unmodifiable ordered set and gives every member other than
         * this device the invitation state.
         */
        Session(Context context, Vault v, String id, String host, Set<String> members, boolean incoming) {
            c = context.getApplicationContext();
            vault = v; this.id = id; this.host = host;
            invited = Collections.unmodifiableSet(new LinkedHashSet<>(members));
            this.incoming = incoming;
            state = incoming ? "Входящий видеозвонок" : "Подготавливаем звонок…";
            for (String nick : members) if (!nick.equals(v.nick())) states.put(nick, "Приглашение");
        }

        /**
         * Queues work on io. A task that throws ends the call and notifies peers. Work is skipped
         * once closed is set, and submissions after io.shutdown are dropped silently.
         */
        void execute(Runnable work) {
            if (closed) return;
            try { io.execute(() -> { if (!closed) try { work.run(); } catch (Exception ignored) { end("Не удалось продолжить звонок", true); } }); }
            catch (RejectedExecutionException ignored) {}
        }

        /**
         * Accepts or starts the call. It runs once per session because accepted guards against a
         * second call. Without a running service for this vault, the call ends instead.
         */
        synchronized void start() {
            if (closed || accepted) return;
            if (ChatService.instance == null || ChatService.instance.vault != vault) {
                end("Откройте чат и повторите звонок", true); return;
            }
            // Send directions follow the device permissions. Without audio, no track is created
            // and muted stays true; without video, the camera stays off.
            sendAudio = DeviceMedia.audio(c);
            sendVideo = DeviceMedia.video(c);
            muted = !sendAudio;
            cameraOff = !sendVideo;
            accepted = true;
            c.getSystemService(NotificationManager.class).cancel(420);
            // The service must enter the foreground. If that throws, the call ends before any
            // media is built.
            try { ChatService.instance.callForeground(true, "Видеосвязь"); }
            catch (Exception ignored) { end("Разрешите доступ к камере и микрофону", true); return; }
            execute(() -> {
                try {
                    // The host joins its own roster and invites every other member, sending the
                    // full member list with each invite.
                    if (host.equals(vault.nick())) {
                        joined.add(host);
                        for (String nick : invited) if (!nick.equals(host)) send(nick, "vc_invite",
                                new JSONObject().put("host", host).put("members", new JSONArray(invited)));
                    }
                    CallAudio.start(c);
                    // WebRTC setup order: initialize, then one shared EGL context for the encoder
                    // and decoder, then the factory built on it.
                    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                            .builder(c).createInitializationOptions());
                    egl = EglBase.create();
                    factory = PeerConnectionFactory.builder()
                            .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                            .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                            .createPeerConnectionFactory();
                    MediaConstraints audioConstraints = new MediaConstraints();
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
                    if (sendAudio) { audioSource = factory.createAudioSource(audioConstraints);
                        audio = factory.createAudioTrack("oldi-audio", audioSource); audio.setEnabled(!muted); }
                    // A video track always exists, even without camera permission, so every link
                    // can add a video sender. Without a camera it just stays disabled.
                    videoSource = factory.createVideoSource(false);
                    video = factory.createVideoTrack("oldi-video", videoSource);
                    video.addSink(local);
                    video.setEnabled(sendVideo);
                    // A camera failure does not end the call: the call goes on without video, with
                    // the gate blocked and the track disabled.
                    if (sendVideo) try {
                        CameraEnumerator cameras = DeviceMedia.cameras(c);
                        String name = DeviceMedia.cameraName(cameras);
                        if (name == null) throw new Exception("Нет камеры");
                        frontCamera = cameras.isFrontFacing(name);
                        camera = cameras.createCapturer(name, null);
                        if (camera == null) throw new Exception("Камера недоступна");
                        texture = SurfaceTextureHelper.create("oldi-camera", egl.getEglBaseContext());
                        // Frames reach the video source only while the gate is open.
                        cameraGate = new CameraFrameGate(videoSource.getCapturerObserver());
                        camera.initialize(texture, c, cameraGate);
                        capture();
                        // Frames are let through only when the camera is meant to be on.
                        if (!cameraOff) cameraGate.allow();
                    } catch (Exception cameraFailure) {
                        if (cameraGate != null) cameraGate.block(); cameraOff = true; sendVideo = false;
                        video.setEnabled(false);
                    }
                    // ready lets handle process join, roster, offer, answer and ICE ops. Before
                    // this point only delivered, ringing, end, leave and busy are acted on.
                    ready = true;
                    state = host.equals(vault.nick()) ? "Отправляем приглашение…" : "Соединяемся…";
                    // A guest asks the host to join, and the host replies with a roster.
                    if (!host.equals(vault.nick())) send(host, "vc_join", new JSONObject());
                    // Connection timeout: if no link has connected 80 seconds after setup, the
                    // call ends with code timeout.
                    timer.schedule(() -> execute(() -> { if (connectedAt == 0) end("Время ожидания звонка истекло", true, "timeout"); }),
                            80, TimeUnit.SECONDS);
                    ChatService.changed(c);
                } catch (Exception e) { end("Не удалось включить камеру или микрофон", true); }
            });
        }

        /**
         * Starts capture once: 1280x720 at 24 fps for two members, or 480x360 at 20 fps for three
         * or more. It does nothing without a camera, while capture already runs, or while the
         * camera is off.
         */
        void capture() throws Exception {
            if (camera == null || captureRunning || cameraOff) return;
            int width = invited.size() > 2 ? 480 : 1280, height = invited.size() > 2 ? 360 : 720, fps = invited.size() > 2 ? 20 : 24;
            videoSource.adaptOutputFormat(width, height, fps);
            camera.startCapture(width, height, fps);
            captureRunning = true;
        }

        /**
         * Adds op and cid to the payload, then signals it; JSON errors are dropped.
         */
        void send(String to, String op, JSONObject payload) {
            try { ConferenceCall.signal(vault, to, payload.put("op", op).put("cid", id)); }
            catch (Exception ignored) {}
        }

        /**
         * Handles one op on the io thread, and the order of checks matters. Delivered, ringing,
         * end, leave and busy work even before ready, while the rest need ready and, mostly, a
         * joined sender. Any exception only marks the sender's state as failed.
         */
        void handle(String from, JSONObject op) {
            try {
                String type = op.optString("op");
                if (type.equals("vc_delivered")) {
                    // Once a peer has joined, delivery notices no longer change its state.
                    if (!joined.contains(from)) {
                        String available = "У собеседника звонит";
                        // A late delivery notice does not overwrite a ringing state with the
                        // earlier delivered state.
                        if (!available.equals(states.get(from))) {
                            states.put(from, "Вызов доставлен");
                            if (connectedAt == 0) state = "Вызов доставлен @" + from;
                        }
                        ChatService.changed(c);
                    }
                    return;
                }
                if (type.equals("vc_ringing")) {
                    if (joined.contains(from)) return;
                    // Ringback plays only on outgoing calls, and only before any link connects.
                    if (!incoming && connectedAt == 0) ringback.start();
                    states.put(from, "У собеседника звонит");
                    if (connectedAt == 0) state = "У @" + from + " звонит…";
                    ChatService.changed(c);
                    return;
                }
                // Only the host's end closes the whole call. A vc_end from anyone else matches no
                // later branch and is ignored.
                if (type.equals("vc_end") && from.equals(host)) { end(CallEndReason.text(op.optString("reason")), false); return; }
                if (type.equals("vc_leave") || type.equals("vc_busy")) {
                    states.put(from, type.equals("vc_busy") ? "Занят" : CallEndReason.text(op.optString("reason")));
                    // The host takes the leaver out of the roster and sends the new roster to the
                    // others.
                    if (host.equals(vault.nick()) && joined.remove(from)) broadcastRoster();
                    Link link = links.remove(from); if (link != null) link.close();
                    // In a two-member call, a leave or busy ends the call without signalling back.
                    if (invited.size() == 2) end(type.equals("vc_busy") ? "Собеседник занят" : CallEndReason.text(op.optString("reason")), false);
                    return;
                }
                if (!ready) return;
                // Host only: a guest's join. A repeated join gets the current roster resent rather
                // than a new revision.
                if (type.equals("vc_join") && host.equals(vault.nick())) {
                    ringback.close();
                    states.put(from, "Вызов принят");
                    if (connectedAt == 0) state = "Вызов принят · соединяем…";
                    ChatService.changed(c);
                    if (joined.add(from)) broadcastRoster(); else sendRoster(from);
                    return;
                }
                if (type.equals("vc_roster") && from.equals(host)) {
                    LinkedHashSet<String> members = members(op.getJSONArray("members"));
                    int version = op.getInt("revision");
                    // A roster is taken only if it is newer, names only invited nicks, and
                    // includes both this device and the host. For example, with acceptedVersion 2,
                    // revision 2 is dropped and revision 3 is applied.
                    if (version <= acceptedVersion || !invited.containsAll(members) || !members.contains(vault.nick()) || !members.contains(host)) return;
                    acceptedVersion = version; setRoster(members); return;
                }
                // Offers from peers not yet in the roster are kept until the roster includes them.
                if (type.equals("vc_offer") && !joined.contains(from)) {
                    // A later offer replaces an earlier one from the same peer. Once four peers
                    // are waiting, further offers are dropped, even from those same peers.
                    if (waitingOffers.size() < 4) waitingOffers.put(from, new JSONObject(op.toString()));
                    return;
                }
                // From here on, the sender must be in the roster and must not be this device.
                if (!joined.contains(from) || from.equals(vault.nick())) return;
                Link link = links.get(from);
                if (type.equals("vc_offer")) {
                    // Offers are taken only from a peer whose nick sorts before ours, which is the
                    // side that offers, and only once per link. After the remote description is
                    // set, buffered ICE is applied and an answer is created.
                    if (from.compareTo(vault.nick()) >= 0 || link == null || link.pc.getRemoteDescription() != null) return;
                    // SDP over 14000 characters is ignored, the same cap that sendSdp applies to
                    // outgoing SDP.
                    String sdp = op.optString("sdp"); if (sdp.length() > 14000) return;
                    link.pc.setRemoteDescription(link.observer(() -> { link.flushIce(); link.pc.createAnswer(link.description(), new MediaConstraints()); }),
                            new SessionDescription(SessionDescription.Type.OFFER, sdp));
                }
                // Answers apply only when we made the offer, meaning our nick sorts first, and
                // only once per link.
                if (type.equals("vc_answer") && link != null && vault.nick().compareTo(from) < 0
                        && link.pc.getRemoteDescription() == null) {
                    String sdp = op.optString("sdp"); if (sdp.length() > 14000) return;
                    link.pc.setRemoteDescription(link.observer(link::flushIce),
                            new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                }
                if (type.equals("vc_ice") && link != null) {
                    String candidate = op.optString("candidate");
                    int line = op.optInt("line", -1);
                    // Candidates are capped at 1500 characters, and the m-line index must be 0 to
                    // 8.
                    if (candidate.length() > 1500 || line < 0 || line > 8) return;
                    IceCandidate value = new IceCandidate(op.optString("mid"), line, candidate);
                    // Before the remote description exists, candidates are buffered, up to 24;
                    // flushIce adds them once it is set.
                    if (link.pc.getRemoteDescription() != null) link.pc.addIceCandidate(value);
                    else if (link.ice.size() < 24) link.ice.add(value);
                }
            } catch (Exception e) { states.put(from, "Не удалось соединиться"); }
        }

        /**
         * Sends the host's current roster at the current revision without bumping it.
         */
        void sendRoster(String to) throws Exception {
            send(to, "vc_roster", new JSONObject().put("members", new JSONArray(joined)).put("revision", rosterVersion));
        }

        /**
         * Host only: bumps the revision, sends the roster to every joined guest, then applies it
         * locally.
         */
        void broadcastRoster() throws Exception {
            rosterVersion++;
            for (String nick : joined) if (!nick.equals(vault.nick())) sendRoster(nick);
            setRoster(new LinkedHashSet<>(joined));
        }

        /**
         * Makes joined equal to the roster, closes links to peers no longer in it, and opens links
         * to new ones, replaying any waiting offer. If a link fails to create, it is removed and
         * the error is rethrown to handle, which marks the sender of the triggering op as failed.
         */
        void setRoster(Set<String> roster) throws Exception {
            joined.clear(); joined.addAll(roster);
            for (String nick : new ArrayList<>(links.keySet())) if (!roster.contains(nick)) {
                links.remove(nick).close(); states.put(nick, "Вышел из звонка");
            }
            for (String nick : roster) if (!nick.equals(vault.nick()) && !links.containsKey(nick) && !vault.isBlocked(nick)) {
                Link link = new Link(nick); links.put(nick, link);
                try { link.create(); } catch (Exception e) { links.remove(nick); link.close(); throw e; }
                JSONObject offer = waitingOffers.remove(nick);
                // Replaying through handle works here because the nick is already in joined.
                if (offer != null) handle(nick, offer);
            }
        }

        /**
         * Without an audio track this does nothing. The flag flips at once, and the track follows
         * on io.
         */
        void mute() {
            if (!sendAudio) return; muted = !muted;
            execute(() -> { if (audio != null) audio.setEnabled(!muted); });
        }
        /**
         * Toggles the camera. cameraChanging blocks overlapping toggles until the io task's
         * finally runs. Turning off blocks frames and announces at once; turning on announces only
         * after capture restarts and frames are let through.
         */
        synchronized void camera() {
            if (closed || !ready || cameraChanging || cameraGate == null) return;
            boolean turnOn = cameraOff; cameraChanging = true; cameraGate.block();
            if (!turnOn) { cameraOff = true; cameraRevision++; announceCamera(); } ChatService.changed(c);
            execute(() -> {
                VideoTrack currentVideo = video;
                try {
                    if (turnOn) {
                        currentVideo.setEnabled(true);
                        for (Link link : links.values()) link.transmit(true);
                        cameraOff = false; capture();
                        if (!closed) { cameraGate.allow(); synchronized (ConferenceCall.Session.this) {
                            cameraRevision++; announceCamera(); } }
                        return;
                    }
                    // Off path: disable the track, clear the sender on every link, then stop
                    // capture. The next turn-on restarts capture through capture().
                    currentVideo.setEnabled(false);
                    for (Link link : links.values()) link.transmit(false);
                    if (captureRunning) { camera.stopCapture(); captureRunning = false; }
                } catch (Exception failure) {
                    cameraGate.block(); cameraOff = true;
                    if (video != null) try { video.setEnabled(false); } catch (RuntimeException ignored) {}
                    for (Link link : links.values()) try { link.transmit(false); }
                        catch (Exception linkFailure) { link.close(); }
                    if (captureRunning) try { camera.stopCapture(); captureRunning = false; } catch (Exception ignored) {}
                    synchronized (ConferenceCall.Session.this) { cameraRevision++; announceCamera(); }
                    state = "Камера выключена. Не удалось переключить устройство камеры";
                    if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
                } finally { cameraChanging = false; ChatService.changed(c); }
            });
        }

        /**
         * Sends this device's camera flag and revision to one invited peer. It also runs each time
         * a link connects.
         */
        synchronized void cameraStateTo(String nick) {
            if (closed || nick.equals(vault.nick()) || !invited.contains(nick)) return;
            try { send(nick, "vc_camera", new JSONObject().put("off", cameraOff)
                    .put("revision", cameraRevision)); }
            catch (Exception ignored) {}
        }

        void announceCamera() { for (String nick : invited) cameraStateTo(nick); }

        /**
         * Applies a peer's camera state. For example, if revisions 3 then 2 arrive, 3 is stored
         * and 2 is dropped.
         */
        synchronized void applyCameraState(String from, JSONObject op) {
            if (closed || from.equals(vault.nick()) || !invited.contains(from)
                    || !(op.opt("off") instanceof Boolean)) return;
            long revision = op.optLong("revision", -1);
            // Only newer revisions from a peer replace its camera state.
            if (revision < 0 || revision <= remoteCameraRevisions.getOrDefault(from, -1L)) return;
            remoteCameraRevisions.put(from, revision);
            boolean cameraOff = op.optBoolean("off");
            // The state is stored even without a sink, so track() can block a later sink from its
            // first frame.
            remoteCameraOff.put(from, cameraOff); Sink sink = pictures.get(from);
            if (sink != null) sink.block(cameraOff); ChatService.changed(c);
        }
        /**
         * Switches between front and back cameras on io, only while the camera is on and no other
         * change is pending. Both callbacks clear switchingCamera.
         */
        void flip() { execute(() -> { if (ready && !cameraOff && !cameraChanging && !switchingCamera
                && camera instanceof CameraVideoCapturer) {
            switchingCamera = true;
            ((CameraVideoCapturer) camera).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override public void onCameraSwitchDone(boolean front) {
                    frontCamera = front; switchingCamera = false; ChatService.changed(c); }
                @Override public void onCameraSwitchError(String ignored) {
                    switchingCamera = false; state = "Не удалось переключить мою камеру"; ChatService.changed(c); }
            }); } }); }

        void notice() { IncomingVideoUi.refresh(); postNotice(); }

        /**
         * If the notification posts, the host is told the call is ringing; otherwise the state
         * asks the user to check notification permission.
         */
        synchronized void postNotice() {
            if (closed || accepted) return;
            if (IncomingCallNotice.post(c, true, id, host)) presented();
            else state = "Входящий видеозвонок · проверьте разрешения уведомлений"; ChatService.changed(c);
        }

        /**
         * Sends vc_ringing at most once, and only for an unanswered incoming call.
         */
        synchronized void presented() {
            if (incoming && !closed && !accepted && !ringingReported) {
                ringingReported = true;
                send(host, "vc_ringing", new JSONObject());
            }
        }
        /**
         * Shows the reason as a toast on the main thread, then ends the call and notifies peers.
         */
        void fail(String reason) { new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(c, reason, Toast.LENGTH_LONG).show()); end(reason, true); }
        /**
         * Only an unanswered incoming call can be declined, and it ends with code declined.
         */
        synchronized void decline() { if (incoming && !accepted && !closed) end("Видеозвонок отклонён", true, "declined"); }
        void end(String reason, boolean notify) { end(reason, notify, "ended"); }

        /**
         * Ends the call once. The host sends vc_end to every other member, and a guest sends
         * vc_leave to the host, each with the reason code. current is cleared only in the final io
         * step, so until then dial only reopens the call screen and new invites get busy.
         */
        synchronized void end(String reason, boolean notify, String reasonCode) {
            if (closed) return; closed = true; ringback.close();
            if (cameraGate != null) cameraGate.close();
            state = reason;
            IncomingVideoUi.refresh();
            if (notify) {
                if (host.equals(vault.nick())) {
                    for (String nick : invited) if (!nick.equals(host)) send(nick, "vc_end", endPayload(reasonCode));
                } else send(host, "vc_leave", endPayload(reasonCode));
            }
            PendingIncoming.clear(c, vault, host, id); ConferenceCall.ended.add(id);
            // A call of two leaves its note in the chat with the other, as an audio call does.
            if (invited.size() == 2) for (String nick : invited) if (!nick.equals(vault.nick()))
                LiveCall.log(c, vault, nick, connectedAt == 0 ? I18n.t(reason)
                        : LiveCall.talked(I18n.t(incoming ? "Входящий видеозвонок" : "Исходящий видеозвонок"), connectedAt));
            if (ConferenceCall.ended.size() > 100) ConferenceCall.ended.clear();
            // Stops pending timeouts. Any timer task already running still goes through execute,
            // which checks closed.
            timer.shutdownNow();
            c.getSystemService(NotificationManager.class).cancel(420);
            // Teardown runs in two stages: on the main thread it first detaches the UI, then it
            // queues the release work on io.
            new Handler(Looper.getMainLooper()).post(() -> {
                VideoCallActivity.detach(this);
                // This task is queued before io.shutdown, so it runs after work already queued,
                // which skips itself because closed is set. Links go first, then the camera and
                // tracks, with the factory and EGL released last.
                io.execute(() -> {
                    try {
                        for (Link link : links.values()) link.close();
                        if (camera != null) {
                            if (captureRunning) try { camera.stopCapture(); } catch (InterruptedException ignored) {}
                            camera.dispose();
                        }
                        if (video != null) { video.removeSink(local); video.dispose(); }
                        if (videoSource != null) videoSource.dispose();
                        if (texture != null) texture.dispose();
                        if (audio != null) audio.dispose();
                        if (audioSource != null) audioSource.dispose();
                        if (factory != null) factory.dispose();
                        if (egl != null) egl.release();
                    } finally {
                        CallAudio.stop(c);
                        if (current == this) current = null;
                        ChatService service = ChatService.instance;
                        if (service != null && service.vault == vault) service.callForeground(false, "");
                        ChatService.changed(c);
                    }
                });
                io.shutdown();
            });
        }

        /**
         * Payload carrying the reason code; if the put fails, an empty object is returned.
         */
        JSONObject endPayload(String reason) {
            JSONObject payload = new JSONObject();
            try { payload.put("reason", reason); } catch (JSONException ignored) {}
            return payload;
        }

        /**
         * One peer connection to one roster member. sent keeps the SDP to a single signal, ice
         * buffers remote candidates, and iceSent with iceWindow limit how fast outgoing ICE is
         * sent.
         */
        final class Link {
            final String peer; PeerConnection pc; boolean initiator, sent;
            RtpSender videoSender;
            final List<IceCandidate> ice = new ArrayList<>();
            int iceSent; long iceWindow;
            // The side with the lexicographically smaller nick sends the offer.
            Link(String peer) { this.peer = peer; initiator = vault.nick().compareTo(peer) < 0; }
            /**
             * Fetches ICE servers for this peer from /call-config and builds the connection. It
             * adds audio, or receive-only audio when there is no local track, then video, and the
             * initiator creates the offer.
             */
            void create() throws Exception {
                JSONObject config = new Api(c).call("/call-config",
                        new JSONObject().put("peer", peer), vault.token());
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
                // The server response can force relay-only transport.
                if (config.optBoolean("relay_only")) rtc.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
                pc = factory.createPeerConnection(rtc, new PeerConnection.Observer() {
                    // Local candidates are signalled only after the SDP has gone out and within
                    // the rate limit. Earlier ones are not sent, since an SDP sent when gathering
                    // completes already lists the candidates gathered so far.
                    @Override public void onIceCandidate(IceCandidate candidate) { execute(() -> { if (!sent || !allowIceSignal()) return;
                        try { send(peer, "vc_ice", new JSONObject().put("candidate", candidate.sdp)
                                .put("mid", candidate.sdpMid).put("line", candidate.sdpMLineIndex)); } catch (Exception ignored) {} }); }
                    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                        if (closed) return; execute(() -> {
                            if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) {
                                states.put(peer, "На связи"); Session.this.state = "На связи";
                                cameraStateTo(peer);
                                // connectedAt is set once, by the first link that connects. This
                                // stops the 80-second timeout and freezes the pre-connect status
                                // texts.
                                if (connectedAt == 0) connectedAt = SystemClock.elapsedRealtime();
                            } else if (state == PeerConnection.IceConnectionState.FAILED) states.put(peer, "Соединение прервалось");
                            else if (state == PeerConnection.IceConnectionState.DISCONNECTED) states.put(peer, "Восстанавливаем связь…");
                        });
                    }
                    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                        // SDP goes out when gathering completes or 4 seconds after
                        // setLocalDescription, whichever comes first; sent keeps it to one
                        // message.
                        if (state == PeerConnection.IceGatheringState.COMPLETE) execute(() -> sendSdp()); }
                    @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] media) {
                        if (receiver.track() instanceof VideoTrack) track((VideoTrack) receiver.track());
                        if (receiver.track() instanceof AudioTrack) ((AudioTrack) receiver.track()).setEnabled(true);
                    }
                    @Override public void onAddStream(MediaStream media) { for (VideoTrack track : media.videoTracks) track(track);
                        for (AudioTrack track : media.audioTracks) track.setEnabled(true); }
                    // Remote video goes into the peer's Sink, blocked from the start if the peer
                    // last reported its camera off.
                    void track(VideoTrack track) { execute(() -> {
                        Sink sink = pictures.computeIfAbsent(peer, ignored -> new Sink());
                        sink.block(Boolean.TRUE.equals(remoteCameraOff.get(peer))); track.addSink(sink);
                    }); }
                    @Override public void onIceCandidatesRemoved(IceCandidate[] removed) {}
                    @Override public void onRenegotiationNeeded() {}
                    // Data channels are not used, so any channel the peer opens is closed.
                    @Override public void onDataChannel(DataChannel channel) { channel.close(); }
                    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
                    @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
                    @Override public void onRemoveStream(MediaStream stream) {}
                });
                if (pc == null) throw new Exception("WebRTC недоступен");
                if (audio != null) pc.addTrack(audio, Collections.singletonList("oldi-conference"));
                else pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                videoSender = pc.addTrack(video, Collections.singletonList("oldi-conference"));
                // With the camera off, the sender starts with no track and inactive encodings, so
                // nothing is sent until transmit(true).
                if (!videoSender.setTrack(cameraOff ? null : video, false))
                    throw new Exception("Не удалось подключить видеопоток");
                RtpParameters outgoing = videoSender.getParameters();
                for (RtpParameters.Encoding encoding : outgoing.encodings) {
                    encoding.active = !cameraOff;
                    // Limits per encoding: 280 kbps and 20 fps in group calls, 1.8 Mbps and 24 fps
                    // one-to-one.
                    encoding.maxBitrateBps = invited.size() > 2 ? 280000 : 1_800_000;
                    encoding.maxFramerate = invited.size() > 2 ? 20 : 24;
                }
                videoSender.setParameters(outgoing);
                states.put(peer, "Соединяемся…");
                if (initiator) pc.createOffer(description(), new MediaConstraints());
            }

            // At most 64 ICE signals per 30-second window.
            boolean allowIceSignal() {
                // Example: the first 64 signals in a window pass, and the 65th returns false until
                // 30 seconds after the window began.
                long now = SystemClock.elapsedRealtime();
                if (now - iceWindow >= 30000) { iceWindow = now; iceSent = 0; }
                return iceSent++ < 64;
            }
            /**
             * Observer for setting a description; on success it runs next on io. Failures only
             * mark the peer's state.
             */
            SdpObserver observer(Runnable next) { return new SdpObserver() {
                @Override public void onSetSuccess() { execute(next); }
                @Override public void onCreateSuccess(SessionDescription description) {}
                @Override public void onCreateFailure(String error) { states.put(peer, "Ошибка соединения"); }
                @Override public void onSetFailure(String error) { states.put(peer, "Ошибка соединения"); }
            }; }

            /**
             * Observer for creating an offer or answer. It sets the local description, then
             * schedules sendSdp 4 seconds later as a fallback in case gathering is slow.
             */
            SdpObserver description() { return new SdpObserver() {
                @Override public void onCreateSuccess(SessionDescription description) {
                    execute(() -> pc.setLocalDescription(observer(() -> timer.schedule(
                            () -> execute(() -> sendSdp()), 4, TimeUnit.SECONDS)), description)); }
                @Override public void onSetSuccess() {}
                @Override public void onCreateFailure(String error) { states.put(peer, "Ошибка соединения"); }
                @Override public void onSetFailure(String error) { states.put(peer, "Ошибка соединения"); }
            }; }
            /**
             * Sends the local SDP once. If it is over 14000 characters, it is not sent and the
             * peer is marked as failing to negotiate.
             */
            void sendSdp() { if (sent || closed || pc == null || pc.getLocalDescription() == null) return;
                String sdp = pc.getLocalDescription().description;
                if (sdp.length() > 14000) { states.put(peer, "Не удалось согласовать связь"); return; }
                try { sent = true; send(peer, initiator ? "vc_offer" : "vc_answer", new JSONObject().put("sdp", sdp)); }
                catch (Exception ignored) {} }
            /**
             * Turning off makes the encodings inactive before clearing the track, and turning on
             * sets the track before making them active, so the encodings stay inactive whenever
             * the track is absent.
             */
            void transmit(boolean active) throws Exception {
                if (videoSender == null) return;
                if (!active) {
                    RtpParameters stopped = videoSender.getParameters();
                    for (RtpParameters.Encoding encoding : stopped.encodings) encoding.active = false;
                    if (!videoSender.setParameters(stopped))
                        throw new Exception("Не удалось остановить отправку видео");
                }
                if (!videoSender.setTrack(active ? video : null, false))
                    throw new Exception("Не удалось переключить передачу видео");
                if (active) {
                    RtpParameters started = videoSender.getParameters();
                    for (RtpParameters.Encoding encoding : started.encodings) encoding.active = true;
                    if (!videoSender.setParameters(started))
                        throw new Exception("Не удалось возобновить отправку видео");
                }
            }
            /**
             * Adds the buffered candidates once the remote description is set, then empties the
             * buffer.
             */
            void flushIce() { for (IceCandidate candidate : ice) pc.addIceCandidate(candidate); ice.clear(); }
            /**
             * Unhooks the peer's sink from its view and disposes the connection. Calling it again
             * does nothing, since pc becomes null and the sink is already removed.
             */
            void close() { Sink sink = pictures.remove(peer); if (sink != null) sink.target = null;
                if (pc != null) { pc.close(); pc.dispose(); pc = null; } }
        }
    }

    /**
     * Forwards frames to target unless blocked. lastFrameAt holds the time of the last forwarded
     * frame and is reset to 0 on blocking.
     */
    static final class Sink implements VideoSink {
        volatile VideoSink target;
        volatile boolean blocked;
        volatile long lastFrameAt;

        synchronized void block(boolean value) { blocked = value; if (value) lastFrameAt = 0; }

        /**
         * Synchronized with block, so a frame is never forwarded after block(true) returns.
         */
        @Override public synchronized void onFrame(VideoFrame frame) {
            if (blocked) return;
            lastFrameAt = SystemClock.elapsedRealtime();
            VideoSink target = this.target;
            if (target != null) target.onFrame(frame);
        }
    }
}
