// Stands in for livekit.org.webrtc.SurfaceViewRenderer of io.github.webrtc-sdk:android-prefixed: a plain
// SurfaceView that accepts frames and draws nothing.
package livekit.org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }
    public void init(EglBase.Context shared, RendererCommon.RendererEvents events) {}
    public void setScalingType(RendererCommon.ScalingType type) {}
    public void setEnableHardwareScaler(boolean enabled) {}
    public void setFpsReduction(float fps) {}
    public void setMirror(boolean mirror) {}
    public void clearImage() {}
    public void release() {}
    @Override public void onFrame(VideoFrame frame) {}
}
