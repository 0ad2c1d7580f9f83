// Stands in for livekit.org.webrtc.DefaultVideoDecoderFactory of io.github.webrtc-sdk:android-prefixed; inert.
package livekit.org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context shared) {}
}
