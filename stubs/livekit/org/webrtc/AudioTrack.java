// Stands in for livekit.org.webrtc.AudioTrack of io.github.webrtc-sdk:android-prefixed: no sound is
// captured or played, only the enabled state is kept.
package livekit.org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {}
}
