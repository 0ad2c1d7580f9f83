// Stands in for livekit.org.webrtc.Camera2Enumerator of io.github.webrtc-sdk:android-prefixed: the cameras
// are those CameraManager lists; the capturer is the stand-in CameraCapturer.
package livekit.org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) { manager = context.getSystemService(CameraManager.class); }

    /** False when any camera is a LEGACY one, as the real check says. */
    public static boolean isSupported(Context context) {
        // Any Exception here gives false without logging, while the library catches only
        // AndroidException and logs it, so other runtime errors would be thrown there.
        try {
            CameraManager manager = context.getSystemService(CameraManager.class);
            for (String id : manager.getCameraIdList()) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
            }
            return true;
        } catch (Exception unavailable) {
            return false;
        }
    }

    @Override public String[] getDeviceNames() {
        try { return manager.getCameraIdList(); }
        catch (Exception unavailable) { return new String[0]; }
    }

    @Override public boolean isFrontFacing(String name) {
        try {
            Integer facing = manager.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (Exception unavailable) {
            return false;
        }
    }

    @Override public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        return new CameraCapturer(this, name, events);
    }
}
