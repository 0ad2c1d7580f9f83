// Stands in for livekit.org.webrtc.CameraVideoCapturer of io.github.webrtc-sdk:android-prefixed.
package livekit.org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String error);
        void onCameraDisconnected();
        void onCameraFreezed(String error);
        void onCameraOpening(String name);
        void onFirstFrameAvailable();
        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean front);
        void onCameraSwitchError(String error);
    }

    /**
     * The library also has switchCamera(handler, cameraName); only this form exists here.
     */
    void switchCamera(CameraSwitchHandler handler);
}
