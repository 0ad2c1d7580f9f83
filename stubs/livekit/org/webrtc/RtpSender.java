// Stands in for livekit.org.webrtc.RtpSender of io.github.webrtc-sdk:android-prefixed. It keeps its track
// and its one encoding; while the encoding is active and the connection is up, the frames of its
// video track reach the peer's remote track of the same media section.
package livekit.org.webrtc;

public class RtpSender {
    final PeerConnection pc;
    final RtpTransceiver transceiver;
    private MediaStreamTrack track;
    private boolean active = true;
    private Integer maxBitrateBps, maxFramerate;

    RtpSender(PeerConnection pc, RtpTransceiver transceiver, MediaStreamTrack track) {
        this.pc = pc;
        this.transceiver = transceiver;
        setTrack(track, false);
    }

    public synchronized boolean setTrack(MediaStreamTrack value, boolean takeOwnership) {
        if (track instanceof VideoTrack) ((VideoTrack) track).senders.remove(this);
        track = value;
        if (value instanceof VideoTrack) ((VideoTrack) value).senders.add(this);
        return true;
    }

    public synchronized RtpParameters getParameters() {
        RtpParameters parameters = new RtpParameters();
        RtpParameters.Encoding encoding = new RtpParameters.Encoding();
        encoding.active = active;
        encoding.maxBitrateBps = maxBitrateBps;
        encoding.maxFramerate = maxFramerate;
        parameters.encodings.add(encoding);
        return parameters;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.size() != 1) return false;
        RtpParameters.Encoding encoding = parameters.encodings.get(0);
        active = encoding.active;
        maxBitrateBps = encoding.maxBitrateBps;
        maxFramerate = encoding.maxFramerate;
        return true;
    }

    void forward(VideoFrame frame) {
        if (!active) return;
        MediaStreamTrack remote = pc.peerTrack(transceiver.mid);
        if (remote instanceof VideoTrack) ((VideoTrack) remote).frame(frame);
    }
}
