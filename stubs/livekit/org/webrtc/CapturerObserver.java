// Stands in for livekit.org.webrtc.CapturerObserver of io.github.webrtc-sdk:android-prefixed (its natives
// are Android-only): where a capturer delivers its frames.
package livekit.org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
