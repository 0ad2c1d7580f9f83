// Stands in for livekit.org.webrtc.CameraEnumerator of io.github.webrtc-sdk:android-prefixed.
package livekit.org.webrtc;

/**
 * Lacks the library's isBackFacing and getSupportedFormats.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();
    boolean isFrontFacing(String name);
    CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events);
}
