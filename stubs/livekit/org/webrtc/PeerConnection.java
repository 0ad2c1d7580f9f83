// Stands in for livekit.org.webrtc.PeerConnection of io.github.webrtc-sdk:android-prefixed, whose natives
// are Android-only. No network is used: two connections of this process find each other by the
// session ids in their descriptions. createOffer/createAnswer write a small SDP (one media section
// per transceiver) that the other side can apply and answer; setLocalDescription then gathers one
// host candidate (it reaches the Observer and is added to the description); setRemoteDescription
// gives the Observer a remote track for each section the other side sends. Once both connections
// hold each other's descriptions, both Observers see CHECKING and then CONNECTED, and video frames
// of each sender reach the other side's remote track. close() makes the other side DISCONNECTED.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        final String uri, username, password;

        IceServer(String uri, String username, String password) { this.uri = uri; this.username = username; this.password = password; }

        public static Builder builder(String uri) { return new Builder(uri); }

        public static class Builder {
            private final String uri;
            private String username = "", password = "";

            Builder(String uri) { this.uri = uri; }
            public Builder setUsername(String value) { username = value; return this; }
            public Builder setPassword(String value) { password = value; return this; }
            public IceServer createIceServer() { return new IceServer(uri, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    }

    /** One lock for every connection, so two connections never wait on each other. */
    static final Object LOCK = new Object();
    static final Set<PeerConnection> open = ConcurrentHashMap.newKeySet();

    final Observer observer;
    final String session = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    final List<RtpTransceiver> transceivers = new ArrayList<>();
    final Map<String, RtpReceiver> receivers = new HashMap<>();
    SessionDescription local, remote;
    PeerConnection peer;
    boolean gathered, closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        open.add(this);
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (LOCK) {
            RtpTransceiver transceiver = new RtpTransceiver(this, kind(track), RtpTransceiver.RtpTransceiverDirection.SEND_RECV, track);
            transceivers.add(transceiver);
            return transceiver.sender;
        }
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
        synchronized (LOCK) {
            RtpTransceiver transceiver = new RtpTransceiver(this, type, init.direction, null);
            transceivers.add(transceiver);
            return transceiver;
        }
    }

    /**
     * The library calls the SdpObserver back later on its signaling thread. Here, this method,
     * createAnswer and both set methods call back synchronously on the caller's thread once LOCK
     * is released, and the constraints are ignored.
     */
    public void createOffer(SdpObserver result, MediaConstraints constraints) {
        String sdp;
        synchronized (LOCK) {
            if (closed) { result.onCreateFailure("CreateOffer called when PeerConnection is closed."); return; }
            StringBuilder text = header();
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mid == null) transceiver.mid = String.valueOf(transceivers.indexOf(transceiver));
                section(text, transceiver.kind, transceiver.mid, direction(transceiver.direction));
            }
            sdp = text.toString();
        }
        result.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    public void createAnswer(SdpObserver result, MediaConstraints constraints) {
        String sdp;
        synchronized (LOCK) {
            if (closed || remote == null || remote.type != SessionDescription.Type.OFFER) {
                result.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                return;
            }
            StringBuilder text = header();
            for (String[] section : sections(remote.description)) {
                RtpTransceiver own = transceiver(section[1]);
                boolean theySend = section[2].equals("sendrecv") || section[2].equals("sendonly");
                boolean weSend = own != null && own.sender != null && (own.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                        || own.direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
                boolean theyReceive = section[2].equals("sendrecv") || section[2].equals("recvonly");
                weSend &= theyReceive;
                section(text, kind(section[0]), section[1], weSend ? theySend ? "sendrecv" : "sendonly" : theySend ? "recvonly" : "inactive");
            }
            sdp = text.toString();
        }
        result.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    public void setLocalDescription(SdpObserver result, SessionDescription description) {
        IceCandidate candidate = null;
        synchronized (LOCK) {
            if (closed) { result.onSetFailure("PeerConnection is closed."); return; }
            local = description;
            if (!gathered) {
                gathered = true;
                // The library gathers candidates from network interfaces and ICE servers. Here one
                // loopback host candidate is made, only on the first call, with port 10000 +
                // floorMod(session.hashCode(), 50000), so it is always within 10000..59999; a hash
                // of -7 gives 49993, so port 59993.
                String line = "candidate:1 1 udp 2122260223 127.0.0.1 " + (10000 + Math.floorMod(session.hashCode(), 50000)) + " typ host";
                candidate = new IceCandidate("0", 0, line);
                local = new SessionDescription(description.type, description.description + "a=" + line + "\r\n");
            }
        }
        observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        result.onSetSuccess();
        if (candidate != null) {
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(candidate);
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        connect();
    }

    public void setRemoteDescription(SdpObserver result, SessionDescription description) {
        List<RtpReceiver> added = new ArrayList<>();
        synchronized (LOCK) {
            if (closed) { result.onSetFailure("PeerConnection is closed."); return; }
            // The library parses the whole SDP and rejects malformed input. Here only a leading
            // v=0 and an o= line with a second field are checked.
            if (description == null || !description.description.startsWith("v=0") || session(description.description) == null) {
                result.onSetFailure("Failed to parse SessionDescription.");
                return;
            }
            remote = description;
            for (String[] section : sections(description.description)) {
                MediaStreamTrack.MediaType kind = kind(section[0]);
                // An offer's sections take the own transceivers of the same kind, in order; a
                // section without one gets a receive-only transceiver.
                if (description.type == SessionDescription.Type.OFFER && transceiver(section[1]) == null) {
                    RtpTransceiver free = null;
                    for (RtpTransceiver transceiver : transceivers)
                        if (free == null && transceiver.mid == null && transceiver.kind == kind) free = transceiver;
                    if (free == null) transceivers.add(free = new RtpTransceiver(this, kind,
                            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, null));
                    free.mid = section[1];
                }
                boolean theySend = section[2].equals("sendrecv") || section[2].equals("sendonly");
                if (theySend && !receivers.containsKey(section[1])) {
                    MediaStreamTrack track = kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack() : new VideoTrack();
                    RtpReceiver receiver = new RtpReceiver(track);
                    receivers.put(section[1], receiver);
                    added.add(receiver);
                }
            }
        }
        observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        result.onSetSuccess();
        for (RtpReceiver receiver : added) {
            MediaStream stream = new MediaStream();
            if (receiver.track() instanceof AudioTrack) stream.audioTracks.add((AudioTrack) receiver.track());
            else stream.videoTracks.add((VideoTrack) receiver.track());
            observer.onAddTrack(receiver, new MediaStream[]{stream});
        }
        connect();
    }

    public SessionDescription getLocalDescription() { synchronized (LOCK) { return local; } }

    public SessionDescription getRemoteDescription() { synchronized (LOCK) { return remote; } }

    /** Accepted once a remote description is set, as the real connection does. */
    public boolean addIceCandidate(IceCandidate candidate) { synchronized (LOCK) { return !closed && remote != null; } }

    /**
     * The library reports CLOSED to this connection's own Observer. Here that Observer hears
     * nothing, and only the paired peer's Observer is called, with DISCONNECTED, outside LOCK.
     */
    public void close() {
        PeerConnection other;
        synchronized (LOCK) {
            if (closed) return;
            closed = true;
            other = peer;
            peer = null;
            if (other != null) other.peer = null;
        }
        if (other != null) other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
    }

    public void dispose() {
        close();
        open.remove(this);
    }

    /** The track that the connected peer receives for a media section of this connection. */
    MediaStreamTrack peerTrack(String mid) {
        synchronized (LOCK) {
            RtpReceiver receiver = peer == null || mid == null ? null : peer.receivers.get(mid);
            return receiver == null ? null : receiver.track();
        }
    }

    private void connect() {
        PeerConnection other = null;
        synchronized (LOCK) {
            // Stands in for ICE. The first set call that finds both sides holding both
            // descriptions does the pairing, and a connection matches only when each side's remote
            // o= session id is the other's own. If several match, the last one met in open wins,
            // and both Observers then get CHECKING and CONNECTED on this thread, outside LOCK.
            if (closed || peer != null || local == null || remote == null) return;
            for (PeerConnection candidate : open)
                if (candidate != this && !candidate.closed && candidate.peer == null && candidate.local != null && candidate.remote != null
                        && session.equals(session(candidate.remote.description))
                        && candidate.session.equals(session(remote.description))) other = candidate;
            if (other == null) return;
            peer = other;
            other.peer = this;
        }
        for (PeerConnection side : new PeerConnection[]{this, other}) {
            side.observer.onIceConnectionChange(IceConnectionState.CHECKING);
            side.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    private RtpTransceiver transceiver(String mid) {
        for (RtpTransceiver transceiver : transceivers) if (mid.equals(transceiver.mid)) return transceiver;
        return null;
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(session).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private static void section(StringBuilder text, MediaStreamTrack.MediaType kind, String mid, String direction) {
        boolean audio = kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        text.append("m=").append(audio ? "audio" : "video").append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96")
                .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\na=").append(direction).append("\r\n");
    }

    /** {kind, mid, direction} of each media section. */
    private static List<String[]> sections(String sdp) {
        List<String[]> result = new ArrayList<>();
        String[] current = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) result.add(current = new String[]{line.substring(2, line.indexOf(' ')), "", "sendrecv"});
            else if (current != null && line.startsWith("a=mid:")) current[1] = line.substring(6);
            else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) current[2] = line.substring(2);
        }
        return Collections.unmodifiableList(result);
    }

    private static String session(String sdp) {
        for (String line : sdp.split("\r\n")) if (line.startsWith("o=")) {
            String[] parts = line.split(" ");
            return parts.length > 1 ? parts[1] : null;
        }
        return null;
    }

    private static String direction(RtpTransceiver.RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_ONLY: return "sendonly";
            case RECV_ONLY: return "recvonly";
            case INACTIVE: return "inactive";
            default: return "sendrecv";
        }
    }

    private static MediaStreamTrack.MediaType kind(MediaStreamTrack track) {
        return track instanceof VideoTrack ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }

    private static MediaStreamTrack.MediaType kind(String media) {
        return media.equals("video") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }
}
