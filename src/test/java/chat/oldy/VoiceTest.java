package chat.oldy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecordingConfiguration;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import chat.oldy.stubs.ChatServer;
import chat.oldy.stubs.MediaRelay;
import chat.oldy.stubs.SpeechModelFiles;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Voice notes: the length limit, local and cloud transcription, slide-to-cancel, a held note sent
 * and played at the peer, and the audio workshop.
 * Robolectric has no real codecs: its MediaExtractor serves the PCM a test registers as the
 * recording's "AAC" track, and the AAC decoder and encoder registered here pass bytes through.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;
    MediaRelay relay;
    /** Two accounts, anna and boris, on the chat server stand-in, as the chat screen tests have them. */
    ChatScreenTest chats;

    @After public void stop() {
        ChatService.shared = null;
        if (relay != null) relay.stop();
        if (chats != null) chats.stop();
        if (server != null) server.stop();
    }

    /** The audio service's report on a recording: this app's microphone, not silenced. */
    @Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
    public static class RecordingMonitor {
        @Implementation protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
            AudioFormat mono = new AudioFormat.Builder().setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
            return new AudioRecordingConfiguration(Process.myUid(), 1, MediaRecorder.AudioSource.MIC, mono, mono, 1, "chat.oldy");
        }
    }

    static void passThrough() {
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
    }

    /** A recording as the extractor will find it: 48 kHz mono, this long, with pcm as its samples. */
    static void recording(DataSource source, long durationUs, byte[] pcm) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(source, format, pcm);
    }

    /** 48 kHz 16-bit PCM: toneMs of a loud 440 Hz tone, then quietMs of silence. */
    static byte[] tone(int toneMs, int quietMs) {
        ByteBuffer out = ByteBuffer.allocate((toneMs + quietMs) * 96).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < toneMs * 48; i++) out.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 48000)));
        return out.array();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity as the voice classes use it, attached but with no screen built. */
    static MainActivity attached() {
        return Robolectric.buildActivity(MainActivity.class).get();
    }

    @Test public void voiceNoteOverTenMinutesIsRefused() throws Exception {
        recording(DataSource.toDataSource("MediaDataSource"), 601_000_000L, new byte[0]);
        try {
            SpeechDecoder.validateDuration(new byte[16]);
            fail("a 10 min 1 s recording passed");
        } catch (IOException refused) {
            assertEquals(SpeechDecoder.limit(), refused.getMessage());
        }
    }

    @Test public void receivedVoiceNoteIsTranscribedOnThePhone() throws Exception {
        // The model download comes from the media relay stand-in, which needs the chat server's.
        server = ChatServer.start().configure(Notices.prefs(context));
        relay = MediaRelay.start(server).configure(Notices.prefs(context));
        SpeechModelFiles models = SpeechModelFiles.serve(relay, Notices.prefs(context));
        MainActivity a = attached();
        Vault alice = a.vault = ChatService.shared = Vault.create(context, "alice", "t", Crypto.newIdentity());
        // Bob's voice note, already on the phone: 1.5 s of speech and a pause.
        File note = new File(context.getCacheDir(), "note.m4a");
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        JSONObject file = MediaFiles.importFile(context, Uri.fromFile(note), "audio/mp4", "voice.m4a");
        String id = UUID.randomUUID().toString();
        alice.receiveDecoded(new JSONObject().put("id", id).put("from", "bob").put("to", "alice").put("time", 1L),
                new JSONObject().put("nick", "bob"), file);
        recording(DataSource.toDataSource("MediaDataSource"), 2_000_000L, tone(1500, 500));
        passThrough();
        SpeechNotes.start(a, alice.message(id), "ru");
        await(() -> SpeechNotes.job == null);
        assertEquals("речь 1.5 с", SpeechNotes.saved(alice, id));
        // The model came from the relay once and is installed for the next note.
        assertEquals(1, (int) models.downloads.get("vosk-model-small-ru-0.22.zip"));
        assertTrue(SpeechModels.ready(context, "ru"));
    }

    @Test public void voiceNoteSlidAwayIsDiscarded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        passThrough();
        // The microphone gives silence in real time. (Robolectric's AudioRecord fails the
        // recorder's first level report, so only starting and discarding can be seen here.)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                SystemClock.sleep(size / 48);
                return size;
            }
        });
        MainActivity a = attached();
        Vault alice = a.vault = ChatService.shared = Vault.create(context, "alice", "t", Crypto.newIdentity());
        a.chat = "bob";
        a.compose = new EditText(a);
        View mic = new View(a);
        new FrameLayout(a).addView(mic);
        VoiceGesture gesture = new VoiceGesture(a);
        gesture.onTouch(mic, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        assertTrue(a.voice.running && a.voice.file.isFile());
        gesture.onTouch(mic, MotionEvent.obtain(0, 900, MotionEvent.ACTION_MOVE, 300 - a.dp(100), 10, 0));
        assertEquals(I18n.t("Отпустите — запись удалится"), a.compose.getHint().toString());
        gesture.onTouch(mic, MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 300 - a.dp(100), 10, 0));
        a.sending.submit(() -> {}).get();
        assertFalse(a.voice.running);
        assertEquals(0, alice.copy().getJSONArray("messages").length());
        String[] left = context.getCacheDir().list((dir, name) -> name.startsWith("voice-"));
        assertEquals(0, left.length);
    }

    @Test public void audioWorkshopWritesItsWav() throws Exception {
        passThrough();
        File picked = new File(context.getCacheDir(), "picked.m4a");
        Files.write(picked.toPath(), new byte[]{1});
        Uri uri = Uri.fromFile(picked);
        // Half a second of silence, 1 s of tone, half a second of silence.
        byte[] pcm = new byte[2000 * 96];
        System.arraycopy(tone(1000, 0), 0, pcm, 500 * 96, 1000 * 96);
        recording(DataSource.toDataSource(context, uri), 2_000_000L, pcm);
        // The workshop opens from its card on the services page.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationPages.services(home);
        ArrayList<View> card = new ArrayList<>();
        home.root.findViewsWithText(card, "Аудиомастерская", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        card.get(0).performClick();
        AudioLabActivity lab = Robolectric.buildActivity(AudioLabActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        lab.pick.performClick();
        Intent picker = shadowOf(lab).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(lab).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        await(() -> lab.result != null);
        byte[] wav = Files.readAllBytes(lab.result.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(AudioCodec.RATE, header.getInt(24));
        // The silence is cut to 50 ms on each side: 1.1 s at 32 kHz, 16-bit.
        assertEquals(1.1 * AudioCodec.RATE * 2, header.getInt(40), 400);
        short peak = 0;
        for (int i = 44; i < wav.length; i += 2) peak = (short) Math.max(peak, Math.abs(header.getShort(i)));
        assertEquals(AudioLabActivity.PEAK, peak, 2);
    }

    @Test @Config(shadows = RecordingMonitor.class)
    public void voiceNoteHeldAndReleasedInAChatPlaysAtThePeer() throws Exception {
        chats = new ChatScreenTest();
        chats.start();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        passThrough();
        // The microphone hears a loud 500 Hz square wave, in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) audio[offset + i] = (short) (i % 96 < 48 ? 8000 : -8000);
                SystemClock.sleep(size / 48);
                try { Thread.sleep(size / 48); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        MainActivity a = ChatScreenTest.phone(chats.anna, "boris");
        View mic = a.root.findViewWithTag("chat-send");
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        // The level reaches the hint from the recorder's thread, through the main looper.
        await(() -> SystemClock.elapsedRealtime() - a.voice.started >= 1200 && a.compose.getHint().toString().contains("▮▮▮▮▮"));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 1200, MotionEvent.ACTION_UP, 300, 10, 0));
        a.sending.submit(() -> {}).get();
        JSONObject sent = chats.anna.copy().getJSONArray("messages").getJSONObject(0);
        byte[] recorded = MediaFiles.bytes(context, sent.getString("local"));
        assertEquals("audio/mp4", sent.getString("mime"));
        // The pass-through "AAC" encoder keeps the samples: at least a second of the square wave.
        assertTrue(recorded.length >= 2 * 48000);
        assertEquals(8000, ByteBuffer.wrap(recorded).order(ByteOrder.nativeOrder()).getShort(0));
        String id = sent.getString("id");
        chats.deliver(chats.anna, chats.boris, () -> chats.boris.has(id));
        // On boris's phone the voice row fetches and decrypts the note and hands it to a player.
        MainActivity b = ChatScreenTest.phone(chats.boris, "anna");
        ChatScreenTest.text(b.content.findViewWithTag(id), "▶ ").performClick();
        await(() -> b.activeSheet != null && ChatScreenTest.sheet(b).findViewWithTag("attachment-" + id) != null);
        ChatScreenTest.sheet(b).findViewWithTag("attachment-open").performClick();
        Intent play = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/mp4", play.getType());
        File shared = new File(context.getCacheDir(), "attachments/" + id + "/" + sent.getString("name"));
        assertEquals(FileProvider.getUriForFile(context, "chat.oldy.identityqr", shared), play.getData());
        assertArrayEquals(recorded, Files.readAllBytes(shared.toPath()));
    }

    @Test public void receivedVoiceNoteIsTranscribedInTheCloud() throws Exception {
        chats = new ChatScreenTest();
        chats.start();
        relay = MediaRelay.start(chats.server).configure(Notices.prefs(context));
        // boris's voice note, already on anna's phone.
        File note = new File(context.getCacheDir(), "note.m4a");
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        JSONObject file = MediaFiles.importFile(context, Uri.fromFile(note), "audio/mp4", "voice.m4a");
        String id = UUID.randomUUID().toString();
        chats.anna.receiveDecoded(new JSONObject().put("id", id).put("from", "boris").put("to", "anna").put("time", 1L),
                new JSONObject().put("nick", "boris"), file);
        recording(DataSource.toDataSource("MediaDataSource"), 2_000_000L, tone(1500, 500));
        // The row's button sends the note to the relay's recogniser in the interface language.
        MainActivity a = ChatScreenTest.phone(chats.anna, "boris");
        // The row's poll from its attachment has run and found no job; the tap starts another.
        shadowOf(Looper.getMainLooper()).idle();
        ChatScreenTest.text(a.content.findViewWithTag(id), LegalCenter.tr("Перевести в текст", "Transcribe to text")).performClick();
        // The open chat's row follows the job and offers the transcript when it ends.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            return ChatScreenTest.text(a.content.findViewWithTag(id), LegalCenter.tr("Aa  Развернуть текст", "Aa  Expand text")) != null;
        });
        assertEquals(I18n.english() ? "Test transcript of a recording of 3 bytes." : "Тестовая расшифровка записи размером 3 байт.",
                SpeechNotes.saved(chats.anna, id));
    }
}
