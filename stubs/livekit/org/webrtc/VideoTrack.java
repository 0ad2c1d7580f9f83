// Stands in for livekit.org.webrtc.VideoTrack of io.github.webrtc-sdk:android-prefixed. An enabled track
// hands each frame to its sinks and, while a connected peer connection sends it, to the peer's
// remote track of that sender.
package livekit.org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    final List<RtpSender> senders = new CopyOnWriteArrayList<>();

    VideoTrack() {}

    public void addSink(VideoSink sink) { if (!sinks.contains(sink)) sinks.add(sink); }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    void frame(VideoFrame frame) {
        if (!enabled) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
        for (RtpSender sender : senders) sender.forward(frame);
    }
}
