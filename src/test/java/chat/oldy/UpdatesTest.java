/*
 * Runs the in-app update from the Обновления settings row against a release registered on the
 * local ChatServer. Before each test, the setup fills a 300000-byte archive and signs the
 * installed package. It also registers a version-2 record with the same signature for the partial
 * and final download files, allows install requests and grants the notification permission. The
 * ArchiveParser shadow makes getPackageArchiveInfo answer from those records. One test follows a
 * good release through to the installer intent. The other gives a mismatched SHA-256 and expects
 * an error and no file.
 */
package chat.oldy;

import static chat.oldy.PeopleTest.await;
import static chat.oldy.SettingsTest.click;
import static chat.oldy.SettingsTest.dialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import chat.oldy.stubs.ChatServer;
import chat.oldy.stubs.SettingsEndpoints;

import java.io.File;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

/** An update from Settings against a release served by the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdatesTest.ArchiveParser.class)
public class UpdatesTest {
    /**
     * Android's APK parser does not run under Robolectric (it answers null), so the archive's
     * package record is registered with the package manager, as Robolectric itself does on API 31-32.
     */
    @Implements(value = android.app.ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ArchiveParser extends ShadowApplicationPackageManager {
        /**
         * Answers from the records registered with setPackageArchiveInfo instead of parsing the
         * file.
         */
        @Implementation protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            return getShadowPackageArchiveInfo(path, flags);
        }
    }

    final Application context = RuntimeEnvironment.getApplication();
    /**
     * The size is chosen so the download splits into four 75000-byte parts.
     */
    final byte[] apk = new byte[300_000];
    ChatServer server;
    SettingsEndpoints settings;

    @Before public void start() throws Exception {
        server = ChatServer.start().configure(Notices.prefs(context));
        settings = SettingsEndpoints.register(server);
        // The fixed seed makes the archive bytes, and so their digest, the same on every run.
        new Random(7).nextBytes(apk);
        // The release is this package, version 2, signed like the installed app.
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        Signature developer = new Signature("308201a1");
        // The installed package and the release carry the same signature, so the release looks
        // like it comes from the same signer.
        packages.getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{developer};
        PackageInfo release = new PackageInfo();
        release.packageName = context.getPackageName();
        release.versionCode = 2;
        release.signatures = new Signature[]{developer};
        // The version-2 record is registered for both the partial file and the final UpdateStore
        // file, so a lookup on either path finds it.
        for (File file : new File[]{new File(context.getCacheDir(), "oldy-update.part"), UpdateStore.apk(context)})
            packages.setPackageArchiveInfo(file.getAbsolutePath(), release);
        packages.setCanRequestPackageInstalls(true);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stop() { server.stop(); }

    static String sha256(byte[] data) throws Exception {
        // Hex SHA-256 of the bytes, in the form the release declares next to its archive.
        return Crypto.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Opens Settings → Обновления and accepts the offered update. */
    MainActivity update() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.settings();
        click(a.root, "settings-row-Обновления");
        AlertDialog offer = dialog();
        // The offer's title ends with the version name 1.1 that each test registers.
        assertTrue(shadowOf(offer).getTitle().toString().endsWith("1.1"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return a;
    }

    @Test public void anUpdateIsFoundDownloadedInPartsVerifiedAndHandedToTheInstaller() throws Exception {
        // Arguments: version code 2, version name 1.1, release notes, the archive bytes and their
        // real digest.
        settings.release(2, "1.1", "Быстрее и надёжнее", apk, sha256(apk));
        MainActivity a = update();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        // The installer gets a content URI from the app's provider with the package-archive MIME
        // type.
        assertEquals(Uri.parse("content://chat.oldy.updates/latest.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Four parts, each asked for as its own range.
        for (int part = 0; part < 4; part++)
            assertTrue(settings.ranges.contains("bytes " + part * 75_000 + "-" + (part * 75_000 + 74_999) + "/300000"));
        // The installer finds the verified file behind the URI (reading it needs file descriptors,
        // which Robolectric opens only with java.io opened to it, so its bytes are compared on disk).
        try (android.database.Cursor file = context.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The provider reports the full archive size in its SIZE column.
            assertEquals(apk.length, file.getLong(file.getColumnIndexOrThrow(android.provider.OpenableColumns.SIZE)));
        }
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(UpdateStore.apk(context).toPath()));
        // The check also announced the version once.
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(UpdateNewsJob.NOTICE));
    }

    @Test public void aReleaseWithAWrongSha256IsRefused() throws Exception {
        // The declared digest belongs to different bytes, so the downloaded archive cannot match
        // it.
        settings.release(2, "1.1", "Подменённый файл", apk, sha256("другой файл".getBytes()));
        MainActivity a = update();
        AlertDialog[] error = new AlertDialog[1];
        // A lambda cannot assign a local variable, so the one-slot array holds the dialog. Each
        // poll re-reads the latest dialog until its message starts with the interrupted-download
        // text.
        await(() -> (error[0] = dialog()) != null && shadowOf(error[0]).getMessage() != null
                && shadowOf(error[0]).getMessage().toString().startsWith("Загрузка прервалась"));
        // A refused archive starts no installer, leaves no ready record and deletes the downloaded
        // file.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(UpdateStore.ready(context));
        assertFalse(UpdateStore.apk(context).exists());
    }
}
