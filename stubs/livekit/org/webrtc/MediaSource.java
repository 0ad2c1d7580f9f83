// Stands in for livekit.org.webrtc.MediaSource of io.github.webrtc-sdk:android-prefixed.
package livekit.org.webrtc;

public class MediaSource {
    public void dispose() {}
}
