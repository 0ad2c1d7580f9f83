package chat.oldy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.Player;

import chat.oldy.stubs.ChatServer;
import chat.oldy.stubs.MediaEndpoints;
import chat.oldy.stubs.MediaRelay;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Encrypted attachments, cloud video and sticker generation against the chat server and media relay stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;
    MediaRelay relay;
    ServiceController<ChatService> service;

    @Before public void start() throws Exception {
        server = ChatServer.start().configure(Notices.prefs(context));
        relay = MediaRelay.start(server).configure(Notices.prefs(context));
    }

    @After public void stop() {
        if (service != null) service.destroy();
        ChatService.shared = null;
        relay.stop();
        server.stop();
    }

    Vault account(String nick) throws Exception {
        JSONObject identity = Crypto.newIdentity();
        JSONObject me = new Api(context).call("/signup", Crypto.publicProfile(identity).put("handle", nick).put("name", nick), "");
        return ChatService.shared = Vault.create(context, nick, me.getString("token"), identity);
    }

    void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stages a file for chat and runs the outbox once, as ChatService's media loop does. */
    String upload(Vault vault, String chat, byte[] bytes, String mime) throws Exception {
        File source = File.createTempFile("attachment", ".bin", context.getCacheDir());
        Files.write(source.toPath(), bytes);
        JSONObject file = MediaFiles.importFile(context, Uri.fromFile(source), mime, "clip");
        String local = file.getString("local");
        file.remove("local");
        String id = MediaOutbox.stage(vault, chat, file, local);
        assertTrue(new MediaOutbox().pass(context, new Api(context), vault, () -> {}));
        assertEquals("pending", vault.message(id).getString("status"));
        return id;
    }

    @Test public void attachmentFromOneAccountDecryptsForAnotherAndATamperedRecordIsRefused() throws Exception {
        Vault bob = account("bob"), alice = account("alice");
        byte[] plain = new byte[100_000];
        new Random(7).nextBytes(plain);
        String id = upload(alice, "bob", plain, "application/octet-stream");
        String blob = alice.message(id).getString("cloud_blob");
        // The server holds the records only: same length as the cipher gives, none of the plaintext.
        byte[] stored = MediaEndpoints.register(server).blob(blob);
        assertEquals(AttachmentCipher.encryptedSize(plain.length), stored.length);
        assertFalse(new String(stored, "ISO-8859-1").contains(new String(plain, 0, 64, "ISO-8859-1")));
        service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        await(() -> !alice.message(id).has("status"));
        service.destroy();
        // Bob's phone receives the message through its own delivery service and fetches the blob.
        ChatService.shared = bob;
        service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        await(() -> bob.message(id) != null);
        CloudMedia.download(context, bob, bob.message(id));
        assertArrayEquals(plain, MediaFiles.bytes(context, bob.message(id).getString("local")));
        // One flipped bit in the second record fails its GCM tag; no file is left behind.
        MediaEndpoints.register(server).tamper(blob, 40_000);
        JSONObject copy = bob.message(id).put("id", UUID.randomUUID().toString());
        try {
            CloudMedia.download(context, bob, copy, false);
            fail("tampered record accepted");
        } catch (IOException refused) {
            assertFalse(MediaFiles.path(context, copy.getString("id")).exists());
        }
    }

    /** Two seconds of 16 kHz mono PCM as a WAV file. */
    static byte[] wav() {
        int rate = 16_000, data = rate * 2 * 2;
        ByteBuffer out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        for (int i = 0; i < rate * 2; i++) out.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        return out.array();
    }

    @Test public void videoPlaysFromTheEncryptedStream() throws Exception {
        Vault alice = account("alice");
        account("bob");
        ChatService.shared = alice;
        // No video encoder can be had here, so the "video" is a sound-only clip; ExoPlayer picks
        // its extractor from the bytes it reads through EncryptedMediaSource.
        String id = upload(alice, "bob", wav(), "video/x-wav");
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class,
                new Intent(context, VideoActivity.class).putExtra("cloud_mid", id).putExtra("cloud_account", "alice")).setup();
        VideoActivity video = screen.get();
        await(() -> video.player.getPlaybackState() == Player.STATE_READY);
        assertEquals(2000, video.player.getDuration(), 20);
        // Another account's video is not opened.
        assertTrue(Robolectric.buildActivity(VideoActivity.class, new Intent(context, VideoActivity.class)
                .putExtra("cloud_mid", id).putExtra("cloud_account", "bob")).setup().get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test public void stickerIsGeneratedAndSavedThenTheDailyLimitStopsTheNext() throws Exception {
        account("alice");
        relay.dailyLimit = 1;
        StickerEditorActivity first = Robolectric.buildActivity(StickerEditorActivity.class,
                new Intent().putExtra("text_mode", true)).setup().get();
        first.description.setText("рыжий кот в синей толстовке");
        first.createKey.performClick();
        await(() -> first.saveKey.getVisibility() == android.view.View.VISIBLE);
        first.saveKey.performClick();
        await(first::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertEquals(1, new PersonalStickerStore(context, "alice").list().size());
        StickerEditorActivity second = Robolectric.buildActivity(StickerEditorActivity.class,
                new Intent().putExtra("text_mode", true)).setup().get();
        second.description.setText("серый пёс");
        second.createKey.performClick();
        await(() -> second.status.getText().toString().equals(StickerEditorActivity.errorText("STICKER_DAILY_LIMIT")));
    }
}
