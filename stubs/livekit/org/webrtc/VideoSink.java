// Stands in for livekit.org.webrtc.VideoSink of io.github.webrtc-sdk:android-prefixed: receives video frames.
package livekit.org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
