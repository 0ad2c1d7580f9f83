// Stands in for the capturers (Camera1Capturer, Camera2Capturer) of io.github.webrtc-sdk:android-prefixed.
// No camera is opened and no frame is made: start and stop are reported to the observer and the
// events handler, and a switch goes to the next camera the enumerator lists.
package livekit.org.webrtc;

import android.content.Context;

class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator cameras;
    private final CameraEventsHandler events;
    private String name;
    private CapturerObserver observer;

    CameraCapturer(CameraEnumerator cameras, String name, CameraEventsHandler events) {
        this.cameras = cameras;
        this.name = name;
        this.events = events;
    }

    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }

    @Override public void startCapture(int width, int height, int fps) {
        if (events != null) events.onCameraOpening(name);
        observer.onCapturerStarted(true);
    }

    @Override public void stopCapture() throws InterruptedException {
        observer.onCapturerStopped();
        if (events != null) events.onCameraClosed();
    }

    @Override public void switchCamera(CameraSwitchHandler handler) {
        String[] names = cameras.getDeviceNames();
        if (names.length < 2) { handler.onCameraSwitchError("No camera to switch to."); return; }
        int index = 0;
        while (index < names.length && !names[index].equals(name)) index++;
        name = names[(index + 1) % names.length];
        handler.onCameraSwitchDone(cameras.isFrontFacing(name));
    }

    @Override public void dispose() {}
}
