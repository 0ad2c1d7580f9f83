// Stands in for livekit.org.webrtc.RtpReceiver of io.github.webrtc-sdk:android-prefixed: holds the remote
// track of one media section.
package livekit.org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
