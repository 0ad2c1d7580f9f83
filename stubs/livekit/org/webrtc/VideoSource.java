// Stands in for livekit.org.webrtc.VideoSource of io.github.webrtc-sdk:android-prefixed: frames given to
// its capturer observer go to every track made from it.
package livekit.org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        @Override public void onFrameCaptured(VideoFrame frame) { for (VideoTrack track : tracks) track.frame(frame); }
    };

    VideoSource() {}

    public void adaptOutputFormat(int width, int height, int fps) {}

    public CapturerObserver getCapturerObserver() { return observer; }
}
