// Stands in for livekit.org.webrtc.VideoDecoderFactory of io.github.webrtc-sdk:android-prefixed (no codecs
// are rebuilt, so it names no members).
package livekit.org.webrtc;

public interface VideoDecoderFactory {}
