// Stands in for livekit.org.webrtc.MediaStream of io.github.webrtc-sdk:android-prefixed.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * No getId, addTrack, removeTrack or dispose, unlike the library.
 */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();

    MediaStream() {}
}
