// Stands in for livekit.org.webrtc.SurfaceTextureHelper of io.github.webrtc-sdk:android-prefixed; holds no
// texture.
package livekit.org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context shared) { return new SurfaceTextureHelper(); }
    public void dispose() {}
}
