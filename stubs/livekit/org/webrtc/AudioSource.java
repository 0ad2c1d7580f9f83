// Stands in for livekit.org.webrtc.AudioSource of io.github.webrtc-sdk:android-prefixed; captures nothing.
package livekit.org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {}
}
