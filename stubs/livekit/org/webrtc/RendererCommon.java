// Stands in for livekit.org.webrtc.RendererCommon of io.github.webrtc-sdk:android-prefixed: only the
// nested types the app names.
package livekit.org.webrtc;

public class RendererCommon {
    public interface GlDrawer {}
    public interface RendererEvents {}
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
