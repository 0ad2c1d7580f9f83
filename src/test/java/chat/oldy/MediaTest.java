package chat.oldy;

import static chat.oldy.VoiceTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import android.os.Looper;

import androidx.media3.common.Player;

import chat.oldy.stubs.ChatServer;
import chat.oldy.stubs.MediaEndpoints;
import chat.oldy.stubs.MediaRelay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.time.Duration;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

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
        // FileProvider keeps the folders of the first test's data directory, but each test has its own.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        server = ChatServer.start().configure(Notices.prefs(context));
        relay = MediaRelay.start(server).configure(Notices.prefs(context));
    }

    @After public void stop() {
        if (service != null) service.destroy();
        ChatService.shared = null;
        relay.stop();
        server.stop();
    }

    static Vault account(String nick) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject identity = Crypto.newIdentity();
        JSONObject me = new Api(context).call("/signup", Crypto.publicProfile(identity).put("handle", nick).put("name", nick)
                .put("accepted_version", "2026-01"), "");
        Vault v = Vault.create(context, nick, me.getString("token"), identity);
        v.profile(me);
        return ChatService.shared = v;
    }

    /** v's phone is online: its delivery service sends the queue (uploads first) and takes the inbox. */
    void online(Vault v) {
        ChatService.shared = v;
        if (service == null) service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        else service.get().serve();
    }

    /** from's phone sends everything it queued, then to's phone is online until the condition holds. */
    void deliver(Vault from, Vault to, Callable<Boolean> arrived) throws Exception {
        online(from);
        await(() -> {
            JSONArray rows = from.copy().getJSONArray("messages");
            for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).has("status")) return false;
            return true;
        });
        online(to);
        await(arrived);
    }

    /** A file as a document picker hands it out: a content Uri with its name, size and type. */
    Uri document(String name, byte[] bytes) throws Exception {
        File file = new File(context.getCacheDir(), "attachments/picked/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        Uri uri = FileProvider.getUriForFile(context, "chat.oldy.identityqr", file);
        // The provider answers the name, size and type; the bytes come through Robolectric, whose
        // file descriptors need a JDK module opened that this build does not open.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new java.io.FileInputStream(file); } catch (IOException e) { throw new IllegalStateException(e); }
        });
        return uri;
    }

    /** Answers the picker the activity started last with the document; returns its request code. */
    static int answer(Activity a, Uri document) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        return picker.requestCode;
    }

    /** Picks a file through the bubble of the open chat's attachment menu; returns the picker's request code. */
    int pick(MainActivity a, int bubble, String name, byte[] bytes) throws Exception {
        a.root.findViewWithTag("chat-attach").performClick();
        ChatScreenTest.sheet(a).findViewWithTag("attachment-" + bubble).performClick();
        return answer(a, document(name, bytes));
    }

    /** A solid-colour picture as PNG bytes. */
    static byte[] png(int colour, int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The newest message of v with the given file name. */
    static JSONObject named(Vault v, String name) throws Exception {
        JSONArray rows = v.copy().getJSONArray("messages");
        for (int i = rows.length() - 1; i >= 0; i--) if (rows.getJSONObject(i).optString("name").equals(name)) return rows.getJSONObject(i);
        return null;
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

    @Test public void twoDownloadsOfOneMessageAtOnceBothLeaveTheWholeFile() throws Exception {
        Vault alice = account("alice");
        byte[] plain = new byte[4_000_000];
        new Random(3).nextBytes(plain);
        String id = upload(alice, "bob", plain, "application/octet-stream");
        JSONObject message = alice.message(id);
        // Two renders of one row start two downloads of it at the same moment.
        CyclicBarrier together = new CyclicBarrier(2);
        Callable<Void> download = () -> { together.await(); CloudMedia.download(context, alice, message); return null; };
        for (Future<Void> one : Executors.newFixedThreadPool(2).invokeAll(Arrays.asList(download, download))) one.get();
        assertArrayEquals(plain, MediaFiles.bytes(context, id));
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

    @Test @Config(application = OldyApplication.class)
    public void photoVideoFileAndAudioPickedInAChatArriveAndOpenForThePeer() throws Exception {
        Vault anna = account("anna"), boris = account("boris");
        MainActivity a = ChatScreenTest.phone(anna, "boris");
        byte[] photo = png(0xffd03020, 64, 48), clip = wav(), pdf = "%PDF-1.4 notes".getBytes(StandardCharsets.US_ASCII), song = wav();
        Object[][] picks = {{0, 32, "photo.png", photo}, {1, 33, "clip.mp4", clip}, {10, 41, "notes.pdf", pdf}, {5, 40, "song.mp3", song}};
        // No video encoder can be had here: the "video" is a sound-only clip (see videoPlaysFromTheEncryptedStream).
        for (Object[] picked : picks) {
            assertEquals(picked[1], pick(a, (Integer) picked[0], (String) picked[2], (byte[]) picked[3]));
            await(() -> named(anna, (String) picked[2]) != null);
        }
        deliver(anna, boris, () -> named(boris, "song.mp3") != null);
        MainActivity b = ChatScreenTest.phone(boris, "anna");
        // The photo opens in the photo viewer, which fetches and decrypts the full picture.
        String photoId = named(boris, "photo.png").getString("id");
        ChatScreenTest.all(b.content.findViewWithTag(photoId), v -> v instanceof ImageView).get(0).performClick();
        await(() -> boris.message(photoId).has("local"));
        assertArrayEquals(photo, MediaFiles.bytes(context, boris.message(photoId).getString("local")));
        // The video streams from the encrypted blob in VideoActivity.
        String clipId = named(boris, "clip.mp4").getString("id");
        b.content.findViewWithTag("video-watch-" + clipId).performClick();
        Intent watch = shadowOf(b).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), watch.getComponent().getClassName());
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, watch).setup();
        await(() -> screen.get().player.getPlaybackState() >= Player.STATE_READY);
        assertEquals(2000, screen.get().player.getDuration(), 20);
        screen.pause().stop().destroy();
        // The file and the audio row open the attachment sheet with the decrypted file.
        for (String[] row : new String[][]{{"notes.pdf", "⇩ notes.pdf", "application/pdf"}, {"song.mp3", "▶ ", "audio/mpeg"}}) {
            JSONObject message = named(boris, row[0]);
            ChatScreenTest.text(b.content.findViewWithTag(message.getString("id")), row[1]).performClick();
            await(() -> b.activeSheet != null && ChatScreenTest.sheet(b).findViewWithTag("attachment-" + message.getString("id")) != null);
            ChatScreenTest.sheet(b).findViewWithTag("attachment-open").performClick();
            Intent view = shadowOf(b).getNextStartedActivity();
            assertEquals(row[2], view.getType());
            File shared = new File(context.getCacheDir(), "attachments/" + message.getString("id") + "/" + row[0]);
            assertEquals(view.getData(), FileProvider.getUriForFile(context, "chat.oldy.identityqr", shared));
            assertArrayEquals(row[0].equals("notes.pdf") ? pdf : song, Files.readAllBytes(shared.toPath()));
        }
    }

    /** The first visible text of the open sheet that reads as the Russian text does in the current language. */
    static TextView sheetText(MainActivity a, String russian) {
        return ChatScreenTest.text(ChatScreenTest.sheet(a), I18n.t(russian));
    }

    @Test @Config(application = OldyApplication.class)
    public void channelOwnerPublishesACreatorVideoWithItsOwnCover() throws Exception {
        // The stand-in grants creator video to its owner, the first account; /me tells the phone.
        Vault anna = account("anna"), boris = account("boris");
        assertTrue(anna.creatorVideo());
        assertFalse(boris.creatorVideo());
        JSONObject channel = new Api(context).call("/room/create", new JSONObject().put("kind", "channel").put("title", "Кино")
                .put("members", new JSONArray().put("boris")), anna.token());
        anna.putRoom(channel);
        boris.putRoom(channel);
        MainActivity a = ChatScreenTest.phone(anna, "room:" + channel.getString("id"));
        byte[] film = new byte[700_000];
        new Random(3).nextBytes(film);
        assertEquals(34, pick(a, 3, "film.mp4", film));
        // No frame can be decoded here, so the sheet offers the owner's own cover.
        await(() -> !a.videoPublish.loading);
        sheetText(a, "Загрузить свою обложку").performClick();
        assertEquals(39, answer(a, document("cover.png", png(0xff2060e0, 320, 180))));
        await(() -> a.videoPublish.ownCover && !a.videoPublish.loading);
        sheetText(a, "Опубликовать видео").performClick();
        JSONObject post = ChatScreenTest.await(() -> named(anna, "film.mp4"));
        String video = post.getString("cloud_video");
        // The chunks made up the whole file; the cover went to the server and its small copy into the post.
        assertEquals(Crypto.hex(MessageDigest.getInstance("SHA-256").digest(film)).toLowerCase(Locale.ROOT), post.getString("sha256"));
        assertBlue(MediaEndpoints.register(server).cover(video));
        deliver(anna, boris, () -> named(boris, "film.mp4") != null);
        assertEquals(video, named(boris, "film.mp4").getString("cloud_video"));
        assertBlue(Crypto.un64(named(boris, "film.mp4").getString("thumb")));
    }

    static void assertBlue(byte[] picture) {
        int pixel = BitmapFactory.decodeByteArray(picture, 0, picture.length).getPixel(5, 5);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) < 60 && Color.blue(pixel) > 200);
    }

    @Test @Config(application = OldyApplication.class)
    public void stickerMadeFromAChatPhotoIsSavedSentAndOfferedAsADraft() throws Exception {
        Vault anna = account("anna"), boris = account("boris");
        MainActivity a = ChatScreenTest.phone(anna, "boris");
        pick(a, 0, "face.png", png(0xffe0a020, 300, 300));
        String photo = ChatScreenTest.await(() -> named(anna, "face.png")).getString("id");
        ChatScreenTest.await(() -> a.content.findViewWithTag(photo));
        ChatScreenTest.menu(a, photo, "Сделать стикер");
        ShadowActivity.IntentForResult start = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(720, start.requestCode);
        StickerEditorActivity editor = Robolectric.buildActivity(StickerEditorActivity.class, start.intent).setup().get();
        await(() -> editor.referencePhoto != null && !editor.busy);
        editor.createKey.performClick();
        await(() -> editor.saveKey.getVisibility() == View.VISIBLE);
        // Opened from the chat, the editor saves the sticker to the collection and asks to send it there.
        assertEquals(StickerEditorActivity.tr("Сохранить и отправить", "Save and send"), editor.saveKey.getText().toString());
        editor.saveKey.performClick();
        await(editor::isFinishing);
        Intent made = shadowOf(editor).getResultIntent();
        assertEquals(1, new PersonalStickerStore(context, "anna").list().size());
        shadowOf(a).receiveResult(start.intent, shadowOf(editor).getResultCode(), made);
        JSONObject sent = ChatScreenTest.await(() -> {
            JSONArray rows = anna.copy().getJSONArray("messages");
            return rows.length() == 2 && rows.getJSONObject(1).optBoolean("custom_sticker") ? rows.getJSONObject(1) : null;
        });
        assertEquals(made.getData().getLastPathSegment(), sent.getString("sticker_id"));
        deliver(anna, boris, () -> boris.has(sent.getString("id")));
        assertEquals("anna", boris.message(sent.getString("id")).getString("sticker_author"));
        // Held in the chat, the own sticker can be offered for sale: a price and the rights, kept as a draft.
        ChatService.shared = anna;
        a.renderMessages();
        ChatScreenTest.menu(a, sent.getString("id"), "Предложить на продажу");
        ChatScreenTest.await(() -> sheetText(a, "Сохранить предложение"));
        ((EditText) ChatScreenTest.all(ChatScreenTest.sheet(a), v -> v instanceof EditText).get(0)).setText("149,90");
        sheetText(a, "Сохранить предложение").performClick();
        assertEquals(I18n.t("Для продажи нужны права на изображение"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((CheckBox) ChatScreenTest.all(ChatScreenTest.sheet(a), v -> v instanceof CheckBox).get(0)).setChecked(true);
        sheetText(a, "Сохранить предложение").performClick();
        ChatScreenTest.await(() -> a.activeSheet != null && sheetText(a, "149.90 ₽ · " + I18n.t("Черновик · оплата не подключена")) != null);
        JSONObject offer = new Api(context).call("/stickers/offers", null, anna.token()).getJSONArray("offers").getJSONObject(0);
        assertEquals(sent.getString("sticker_id"), offer.getString("id"));
        assertEquals(14990, offer.getLong("price_minor"));
        assertEquals("draft", offer.getString("state"));
        // A scene sent as a reply to the photo keeps its reply at boris's; not in the collection, it is not for sale.
        ChatScreenTest.menu(a, photo, "Ответить сценкой");
        ((View) sheetText(a, StoryScenes.NAMES[0]).getParent()).performClick();
        sheetText(a, "Отправить · ").performClick();
        String scene = ChatScreenTest.await(() -> named(anna, StoryScenes.NAMES[0])).getString("id");
        deliver(anna, boris, () -> boris.has(scene));
        assertEquals(photo, boris.message(scene).getJSONObject("reply").getString("id"));
        ChatService.shared = anna;
        a.renderMessages();
        a.content.findViewWithTag(scene).performLongClick();
        assertTrue(ChatScreenTest.sheet(a).findViewWithTag("message-menu-" + scene) != null
                && ChatScreenTest.sheet(a).findViewWithTag("menu-Предложить на продажу") == null);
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
        // Under Robolectric the sound plays out at once, so the clip may already have ended.
        await(() -> video.player.getPlaybackState() >= Player.STATE_READY);
        assertEquals(null, video.player.getPlayerError());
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

    @Test public void youTubeTrafficReachesTheOriginThroughTheProxyAndTheRelay() throws Exception {
        LocalTunnelService tunnel = Robolectric.buildService(LocalTunnelService.class).create().get();
        tunnel.credential = account("alice").token();
        MediaService.refreshRoute(tunnel, tunnel.network);
        MediaService.verifyRoute(tunnel, null);
        try {
            MediaService.connect(tunnel, tunnel.network, "example.org").close();
            fail("relay carried a host outside its rule");
        } catch (IOException refused) {
            assertEquals("DOMAIN_DENIED", MediaService.connectionError(refused));
        }
        LocalWebProxy proxy = new LocalWebProxy(tunnel);
        try (Socket browser = new Socket("127.0.0.1", proxy.port())) {
            String login = Base64.getEncoder().encodeToString(("oldi:" + proxy.password).getBytes(StandardCharsets.US_ASCII));
            browser.getOutputStream().write(("CONNECT m.youtube.com:443 HTTP/1.1\r\nProxy-Authorization: Basic " + login
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertEquals("HTTP/1.1 200 Connection Established", MediaService.header(browser.getInputStream()));
            // TLS with the origin runs inside the tunnel; the stand-in origin uses the relay's certificate.
            SSLSocket page = (SSLSocket) MediaService.factory(context).createSocket(browser, "m.youtube.com", 443, true);
            page.getOutputStream().write("GET / HTTP/1.1\r\nHost: m.youtube.com\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).endsWith("test origin: m.youtube.com\n"));
        } finally { proxy.close(); }
    }
}
