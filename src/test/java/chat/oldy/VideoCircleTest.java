/*
 * Records a video circle from the chat's attachment menu, looks at it in RoundReviewActivity,
 * sends it, and checks that it reaches the other account. start() builds on ChatScreenTest's two
 * accounts and adds a media relay, camera and microphone permissions, one front camera, copying
 * AVC and AAC encoders and a paced microphone. The test reads RoundActivity's capturer observer by
 * reflection and feeds it frames. It then records, reviews, sends, and checks the upload's mime,
 * size and name at both accounts.
 */
package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import chat.oldy.stubs.MediaRelay;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import livekit.org.webrtc.CapturerObserver;
import livekit.org.webrtc.VideoFrame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * A video circle recorded from the chat's attachment menu, looked at in RoundReviewActivity, sent
 * and delivered. Robolectric's codecs copy their input; the encoder's input surface and the end of
 * its stream, native in Android, come from SurfaceCodec below. The camera stand-in opens no camera,
 * so the test hands frames to the observer RoundActivity gave it, as the camera thread would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VideoCircleTest.SurfaceCodec.class)
public class VideoCircleTest {
    /** A surface-input encoder: a surface to draw into, and the end of input as an empty last buffer. */
    @Implements(MediaCodec.class)
    public static class SurfaceCodec extends ShadowMediaCodec {
        /**
         * A surface over SurfaceTexture(0) gives drawing code a target for the encoder's input.
         */
        @Implementation protected Surface createInputSurface() { return new Surface(new SurfaceTexture(0)); }

        @Implementation protected void signalEndOfInputStream() {
            // End of input becomes a zero-length input buffer flagged END_OF_STREAM. The -1
            // timeout waits until a buffer is free, so the flag enters the same queue as the data.
            native_queueInputBuffer(native_dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    final ChatScreenTest chat = new ChatScreenTest();
    MediaRelay relay;

    @Before public void start() throws Exception {
        chat.start();
        relay = MediaRelay.start(chat.server).configure(Notices.prefs(chat.context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(chat.context.getSystemService(CameraManager.class)).addCamera("0", front);
        // Both buffer sizes are 8192, and each output is a byte copy of its input.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        // The microphone gives a quiet tone in 20 ms blocks, at the pace a real one does.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
                // A sine of amplitude 2000 whose phase steps 0.1 per sample, so one period is
                // about 63 samples.
                for (int i = 0; i < size; i++) pcm[offset + i] = (short) (2000 * Math.sin(i / 10.0));
                // Each read takes 20 ms whatever its size; an interrupt ends the read with 0
                // samples.
                try { Thread.sleep(20); } catch (InterruptedException stop) { return 0; }
                return size;
            }
        });
    }

    @After public void stop() {
        // The relay goes first because it was started on chat's server.
        relay.stop();
        chat.stop();
    }

    @Test public void recordedCircleIsReviewedSentAndDelivered() throws Exception {
        MainActivity a = ChatScreenTest.phone(chat.anna, "boris");
        while (shadowOf(a).getNextStartedActivityForResult() != null) ; // the notification permission request
        a.root.findViewWithTag("chat-attach").performClick();
        ChatScreenTest.sheet(a).findViewWithTag("attachment-4").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
        // Request code 35 is the one the chat gets its result back under, at receiveResult below.
        assertEquals(35, opened.requestCode);
        ActivityController<RoundActivity> screen = Robolectric.buildActivity(RoundActivity.class, opened.intent).setup();
        RoundActivity round = screen.get();

        Field observer = round.camera.getClass().getDeclaredField("observer");
        observer.setAccessible(true);
        CapturerObserver camera = (CapturerObserver) observer.get(round.camera);
        // A 640×480 buffer with no pixel data; retain and release do nothing.
        VideoFrame.Buffer picture = new VideoFrame.Buffer() {
            public int getWidth() { return 640; }
            public int getHeight() { return 480; }
            public void retain() {}
            public void release() {}
        };
        // One frame arrives before recording starts, with rotation 270.
        camera.onFrameCaptured(new VideoFrame(picture, 270, System.nanoTime()));
        round.record.performClick();
        // The encoder is read after the first click, which starts recording.
        RoundEncoder encoder = round.encoder;
        // Fifteen frames about 33 ms apart, roughly half a second of video.
        for (int i = 0; i < 15; i++, Thread.sleep(33)) camera.onFrameCaptured(new VideoFrame(picture, 270, System.nanoTime()));
        round.record.performClick();
        ChatScreenTest.await(() -> round.ready);
        // A positive last video timestamp shows that frames reached the encoder.
        assertTrue(encoder.lastVideoNs > 0);
        File recorded = round.file;
        assertTrue(recorded.length() > 0);

        // After the recording is ready, the same button opens the review screen.
        round.record.performClick();
        ActivityController<RoundReviewActivity> looking = Robolectric.buildActivity(RoundReviewActivity.class, shadowOf(round).getNextStartedActivity()).setup();
        RoundReviewActivity review = looking.get();
        // Compared as canonical files, since the review may hold another path to the same file.
        assertEquals(recorded.getCanonicalFile(), review.file);
        // The ‹ control closes the review, and the activity is then torn down.
        ChatScreenTest.text(review.getWindow().getDecorView(), "‹").performClick();
        assertTrue(review.isFinishing());
        looking.pause().stop().destroy();

        round.send.performClick();
        assertTrue(round.isFinishing());
        // Robolectric does not deliver the result on its own, so the circle screen's result is
        // handed to the chat by hand.
        shadowOf(a).receiveResult(opened.intent, shadowOf(round).getResultCode(), shadowOf(round).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(round).getResultCode());
        screen.destroy();
        // Waits for anna's message named after the recorded file; its mime and size must match the
        // recording.
        JSONObject sent = ChatScreenTest.await(() -> MediaTest.named(chat.anna, recorded.getName()));
        assertEquals("video/mp4", sent.getString("mime"));
        assertEquals(recorded.length(), sent.getLong("size"));
        String id = sent.getString("id");
        ChatScreenTest.await(() -> a.content.findViewWithTag("message-row-" + id));
        // Delivery runs until boris has the message id; he keeps the recorded file name.
        chat.deliver(chat.anna, chat.boris, () -> chat.boris.has(id));
        assertEquals(recorded.getName(), chat.boris.message(id).getString("name"));
    }
}
