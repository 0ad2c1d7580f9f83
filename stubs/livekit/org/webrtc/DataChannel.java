// Stands in for livekit.org.webrtc.DataChannel of io.github.webrtc-sdk:android-prefixed; the stand-in
// peer connection never opens one.
package livekit.org.webrtc;

public class DataChannel {
    public void close() {}
}
