// Stands in for livekit.org.webrtc.Camera1Enumerator of io.github.webrtc-sdk:android-prefixed: the cameras
// are those android.hardware.Camera lists, named as the real enumerator names them; the capturer is
// the stand-in CameraCapturer.
package livekit.org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {}

    @SuppressWarnings("deprecation")
    @Override public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int index = 0; index < names.length; index++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            names[index] = "Camera " + index + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    + ", Orientation " + info.orientation;
        }
        return names;
    }

    @Override public boolean isFrontFacing(String name) { return name.contains(", Facing front,"); }

    @Override public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        return new CameraCapturer(this, name, events);
    }
}
