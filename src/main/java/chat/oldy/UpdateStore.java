/*
 * Keeps one downloaded update APK and its release JSON in the app's files directory and decides
 * whether that download can be installed. prepare reuses any complete file that passes verify;
 * otherwise it fetches into a partial file tagged with the release key, verifies it, moves it into
 * place and saves the metadata. verify stacks the release field checks with the exact size, the
 * SHA-256 and the archive's package name, version and signing certificates. ready later reads the
 * saved metadata to report a finished download without fetching it again.
 */
package chat.oldy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateStore {
	interface Fetcher { void fetch(File target) throws Exception; }
	static File folder(Context context) { return new File(context.getFilesDir(), "pending-update"); }
	static File apk(Context context) { return new File(folder(context), "update.apk"); }
	static AtomicFile metadata(Context context) { return new AtomicFile(new File(folder(context), "release.json")); }
	/**
	 * The key identifies a release for partial downloads: version 42, an uppercase hash and size
	 * 12345678 give "42:<lowercase hash>:12345678", so hash case does not change it.
	 */
	static String key(JSONObject update) {
		return update.optInt("version_code") + ":" + update.optString("sha256").toLowerCase(Locale.ROOT) + ":" + update.optLong("size");
	}
	/**
	 * Sizes below 1000 or above 800000000 bytes are rejected, and so is any release that is not
	 * newer than the installed version.
	 */
	static void validateRelease(Context context, JSONObject update) throws Exception {
		if (!"/download/OldyChat-latest.apk".equals(update.optString("path")) ||
				!update.optString("sha256").matches("[a-fA-F0-9]{64}") || update.optLong("size") < 1_000 ||
				update.optLong("size") > 800_000_000 || update.optInt("version_code") <= Updates.installed(context))
			throw new SecurityException("Это обновление не подходит приложению");
	}
	static JSONObject ready(Context context) {
		try {
			JSONObject update = new JSONObject(new String(metadata(context).readFully(), StandardCharsets.UTF_8));
			// Metadata for an installed or older version deletes both files; otherwise only the
			// APK length is compared, not its hash, and any read or parse error gives null.
			if (update.optInt("version_code") <= Updates.installed(context)) { clear(context); return null; }
			validateRelease(context, update);
			return apk(context).isFile() && apk(context).length() == update.getLong("size") ? update : null;
		} catch (Exception ignored) { return null; }
	}
	static void save(Context context, JSONObject update) throws Exception {
		// AtomicFile keeps the previous metadata intact if writing fails, because failWrite
		// discards the unfinished copy.
		folder(context).mkdirs(); AtomicFile metadata = metadata(context); FileOutputStream output = null;
		try { output = metadata.startWrite(); output.write(update.toString().getBytes(StandardCharsets.UTF_8));
			metadata.finishWrite(output); } catch (Exception problem) { if (output != null) metadata.failWrite(output); throw problem; }
	}
	static void clear(Context context) { metadata(context).delete(); apk(context).delete(); }
	static void verify(Context context, File file, JSONObject update) throws Exception {
		validateRelease(context, update);
		if (!file.isFile() || file.length() != update.getLong("size"))
			throw new SecurityException("Файл обновления повреждён. Проверь обновления ещё раз.");
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream input = new FileInputStream(file)) {
			// The file is hashed in 64 KiB chunks, so a large APK is never read into memory at
			// once.
			byte[] buffer = new byte[65536]; for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
		}
		if (!Crypto.hex(digest.digest()).equalsIgnoreCase(update.getString("sha256")))
			throw new SecurityException("Проверка файла обновления не пройдена. Проверь обновления ещё раз.");
		// The archive must be this package, the announced newer version and signed with the same certificates
		PackageManager manager = context.getPackageManager();
		PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		PackageInfo current = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		if (candidate == null || !context.getPackageName().equals(candidate.packageName) ||
				candidate.versionCode != update.getInt("version_code") || candidate.versionCode <= current.versionCode ||
				candidate.signatures == null || current.signatures == null ||
				candidate.signatures.length != current.signatures.length)
			throw new SecurityException("Это обновление не подходит приложению");
		// Certificates must match one to one in the same order.
		for (int index = 0; index < current.signatures.length; index++) if (!current.signatures[index].equals(candidate.signatures[index]))
			throw new SecurityException("Подпись разработчика не совпала");
	}
	/**
	 * synchronized, so concurrent callers in this process do not fetch into or move the same files
	 * at the same time.
	 */
	static synchronized File prepare(Context context, JSONObject update, Fetcher fetcher) throws Exception {
		validateRelease(context, update); folder(context).mkdirs();
		File destination = apk(context), legacy = new File(context.getCacheDir(), "oldy-update.apk"),
				partial = new File(context.getCacheDir(), "oldy-update.part");
		// Reuse any already complete and valid download before fetching again
		for (File candidate : new File[]{destination, legacy, partial}) if (candidate.isFile() && candidate.length() == update.getLong("size")) {
			// A file of the right size that fails verification is skipped and left where it is;
			// the first one that passes is moved to destination and becomes the pending update.
			try { verify(context, candidate, update); }
			catch (SecurityException invalidOldFile) { continue; }
			if (!candidate.equals(destination)) Files.move(candidate.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			save(context, update); UpdateTransfer.clear(context); return destination;
		}
		// A partial file belonging to another release cannot be resumed
		String key = key(update); SharedPreferences preferences = Notices.prefs(context);
		if (!key.equals(preferences.getString("update-part-key", "")) || partial.length() > update.getLong("size")) {
			if (partial.exists() && !partial.delete()) throw new IOException("Cannot reset partial update");
			// commit stores the key synchronously, before fetching into the reset partial file
			// begins.
			preferences.edit().putString("update-part-key", key).commit();
		}
		// Only a SecurityException discards the partial file; other failures leave it and its
		// stored key in place.
		try { fetcher.fetch(partial); verify(context, partial, update); }
		catch (SecurityException invalid) { partial.delete(); UpdateTransfer.clear(context); throw invalid; }
		Files.move(partial.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING); save(context, update);
		// The old cache copy is removed once the new APK is in the files directory.
		UpdateTransfer.clear(context); legacy.delete(); return destination;
	}
}
