// Stands in for livekit.org.webrtc.RtpTransceiver of io.github.webrtc-sdk:android-prefixed: one media
// section with its direction, kind and sender.
package livekit.org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
    }

    final MediaStreamTrack.MediaType kind;
    /**
     * Fixed here; the real class lets setDirection change it and exposes getters.
     */
    final RtpTransceiverDirection direction;
    final RtpSender sender;
    String mid;

    RtpTransceiver(PeerConnection pc, MediaStreamTrack.MediaType kind, RtpTransceiverDirection direction, MediaStreamTrack track) {
        this.kind = kind;
        this.direction = direction;
        sender = new RtpSender(pc, this, track);
    }
}
