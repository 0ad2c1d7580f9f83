// Stands in for livekit.org.webrtc.VideoCapturer of io.github.webrtc-sdk:android-prefixed.
package livekit.org.webrtc;

import android.content.Context;

/**
 * Lacks the real changeCaptureFormat and isScreencast.
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);
    void startCapture(int width, int height, int fps);
    void stopCapture() throws InterruptedException;
    void dispose();
}
