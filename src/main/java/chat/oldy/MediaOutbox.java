/*
 * Outgoing media moves through two phases: attach imports the picked file and stages it as a
 * queued message flagged upload_pending in the vault's message list, then pass, run by a
 * background caller, encrypts the local copy into a temp file, uploads it and records the blob key
 * and IV through finish. progress, retry and finish each lock the vault, find the message by id
 * and act only while upload_pending is still set, so progress and finish throw once the message is
 * gone or already finished. ACTIVE is shared by all instances so two passes never upload the same
 * nick and id at once. A failed pass marks the message upload_failed and delays its next attempt
 * by 30 seconds.
 */
package chat.oldy;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stages outgoing attachments in the vault and uploads them encrypted in the background. */
final class MediaOutbox {
	/**
	 * Keys are nick plus message id, so equal ids in different accounts do not collide; being
	 * static, every MediaOutbox instance sees the same set.
	 */
	private static final Set<String> ACTIVE = ConcurrentHashMap.newKeySet();
	final Uploader uploader;

	MediaOutbox() {
		// The default uploader delegates to CloudMedia.uploadFile and passes whether the cloud
		// gallery is supported for this api and vault; the other constructor accepts any Uploader
		// instead.
		this((api, vault, peer, file, progress) -> CloudMedia.uploadFile(api, vault, peer, file,
				CloudGallery.supported(api, vault), progress));
	}

	MediaOutbox(Uploader value) {
		uploader = value;
	}

	/**
	 * The returned string is stored as cloud_blob; the progress callback may throw to abort the
	 * upload.
	 */
	interface Uploader {
		String upload(Api api, Vault vault, String peer, File file, CloudMedia.Progress progress) throws Exception;
	}

	/**
	 * Queues the message, then under the same vault lock marks it uploading at 0 percent and
	 * stamps preview_started, which lets pass wait up to 15 seconds for an image thumbnail;
	 * returns the id from queueLocal.
	 */
	static String stage(Vault vault, String chat, JSONObject payload, String local) throws Exception {
		synchronized (vault) {
			String id = vault.queueLocal(chat, payload, local);
			JSONArray array = vault.data.getJSONArray("messages");
			for (int i = 0; i < array.length(); i++) {
				JSONObject message = array.getJSONObject(i);
				if (message.optString("id").equals(id)) {
					boolean preview = payload.optBoolean("preview_pending");
					message.put("preview_pending", preview)
							.put("preview_started", System.currentTimeMillis())
							.put("upload_pending", true).put("upload_progress", 0).put("status", "uploading");
					break;
				}
			}
			vault.save();
			return id;
		}
	}

	static void attach(MainActivity activity, Uri uri, String mime, String name, String chat, String text) throws Exception {
		attach(activity, uri, mime, name, chat, text, null);
	}

	static void attach(MainActivity activity, Uri uri, String mime, String name, String chat, String text, JSONObject style)
			throws Exception {
		Vault vault = activity.vault;
		JSONObject payload = MediaFiles.importFile(activity, uri, mime, name);
		String local = payload.getString("local");
		// Until stage succeeds, the finally block deletes the imported file, so a failed attach
		// leaves no orphan copy behind.
		boolean ready = false;
		try {
			if (mime.startsWith("image/")) {
				// Images above 26214400 bytes are refused; non-images get a video thumbnail built
				// immediately instead of a pending preview.
				if (payload.getLong("size") > 26214400L)
					throw new IOException("\u0424\u043e\u0442\u043e \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u043c\u0435\u043d\u044c\u0448\u0435 25 \u041c\u0411");
				payload.put("preview_pending", true);
			} else payload.put("thumb", CreatorVideo.thumbnail(activity, uri));
			// Only these style keys are copied, and only those present in style.
			if (style != null) for (String key : new String[]{"custom_sticker", "icq_smiley", "sticker_id", "sticker_author", "reply"})
				if (style.has(key)) payload.put(key, style.get(key));
			payload.remove("local");
			payload.put("text", text);
			// The import can take time; if the activity switched to another vault meanwhile, the
			// message is not staged into the old one.
			if (vault != activity.vault) throw new IOException("\u0410\u043a\u043a\u0430\u0443\u043d\u0442 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f");
			String id = stage(vault, chat, payload, local);
			// Once staged, the local file belongs to the queued message and must be kept.
			ready = true;
			activity.runOnUiThread(() -> {
				// The UI is refreshed only when the user is still in the same account and chat,
				// and the compose box is cleared only if it still holds the sent text.
				if (activity.vault == vault && activity.chat.equals(chat)) {
					if (activity.compose != null && activity.compose.getText().toString().trim().equals(text))
						activity.compose.setText("");
					if (activity.chatScroll != null) activity.chatScroll.following = true;
					activity.renderMessages();
				}
			});
			if (mime.startsWith("image/")) {
				String thumb = "";
				// A thumbnail failure stores an empty thumb but still clears preview_pending,
				// which releases the message to pass without waiting out the 15-second window.
				try { thumb = activity.makeThumb(local); } catch (Exception ignored) {}
				synchronized (vault) {
					JSONArray array = vault.data.getJSONArray("messages");
					for (int i = 0; i < array.length(); i++) {
						JSONObject message = array.getJSONObject(i);
						if (!message.optString("id").equals(id)) continue;
						message.put("thumb", thumb).remove("preview_pending");
						JSONObject stored = message.optJSONObject("outbox_payload");
						// The stored outbox_payload is updated too, because finish also works on
						// that copy.
						if (stored != null) stored.put("thumb", thumb).remove("preview_pending");
						break;
					}
					vault.save();
				}
			}
			ChatService.mediaQueued(vault);
			ChatService.changed(activity);
		} finally { if (!ready) MediaFiles.path(activity, local).delete(); }
	}

	/**
	 * Failed uploads show a retry label; otherwise the upload percentage, 0 when the field is
	 * absent.
	 */
	static String label(JSONObject message) {
		return message.optString("status").equals("upload_failed") ? "\u21bb \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443"
				: "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u00b7 " + message.optInt("upload_progress") + "%";
	}

	static void retry(MainActivity activity, String id) {
		try { retry(activity.vault, id); ChatService.mediaQueued(activity.vault); activity.renderMessages(); }
		catch (Exception error) { activity.error(Api.message(error)); }
	}

	/**
	 * Setting upload_retry_at to 0 makes the message eligible on the next pass instead of after
	 * the 30-second delay; an id that is no longer pending is left unchanged without error.
	 */
	static void retry(Vault vault, String id) throws Exception {
		synchronized (vault) {
			JSONArray array = vault.data.getJSONArray("messages");
			for (int i = 0; i < array.length(); i++) {
				JSONObject message = array.getJSONObject(i);
				if (message.optString("id").equals(id) && message.optBoolean("upload_pending")) {
					message.put("status", "uploading").put("upload_retry_at", 0);
					vault.save();
					break;
				}
			}
		}
	}

	/**
	 * Throws when no pending message with this id remains, which aborts an upload whose message
	 * was removed.
	 */
	static void progress(Vault vault, String id, int percent) throws Exception {
		synchronized (vault) {
			JSONArray array = vault.data.getJSONArray("messages");
			for (int i = 0; i < array.length(); i++) {
				JSONObject message = array.getJSONObject(i);
				if (message.optString("id").equals(id) && message.optBoolean("upload_pending")) {
					message.put("upload_progress", percent).put("status", "uploading");
					vault.save();
					return;
				}
			}
			throw new IOException("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0430");
		}
	}

	/**
	 * Copies the four blob fields into both the message and its outbox_payload, drops the upload
	 * bookkeeping and sets status to pending.
	 */
	static void finish(Vault vault, String id, JSONObject blob) throws Exception {
		synchronized (vault) {
			JSONArray array = vault.data.getJSONArray("messages");
			for (int i = 0; i < array.length(); i++) {
				JSONObject message = array.getJSONObject(i);
				if (!message.optString("id").equals(id) || !message.optBoolean("upload_pending")) continue;
				JSONObject payload = message.getJSONObject("outbox_payload");
				payload.remove("preview_pending");
				message.remove("preview_pending");
				message.remove("preview_started");
				for (String key : new String[]{"cloud_blob", "blob_format", "blob_key", "blob_iv"}) {
					message.put(key, blob.get(key));
					payload.put(key, blob.get(key));
				}
				message.remove("upload_pending");
				message.remove("upload_retry_at");
				message.remove("upload_progress");
				message.put("status", "pending");
				vault.save();
				return;
			}
			throw new IOException("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0430");
		}
	}

	/**
	 * Scans a snapshot copy for the first outgoing pending message whose preview wait is over and
	 * whose retry time has passed. Returns false when nothing is eligible or another pass holds
	 * the same key; otherwise true, whether the upload succeeded or failed.
	 */
	boolean pass(Context context, Api api, Vault vault, Runnable refresh) throws Exception {
		JSONArray messages = vault.copy().getJSONArray("messages");
		JSONObject item = null;
		for (int i = 0; i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			if (!message.optBoolean("out") || !message.optBoolean("upload_pending")) continue;
			// Example: preview_started 10 seconds ago means the message keeps waiting; 16 seconds
			// ago it goes ahead without a thumbnail.
			boolean previewWaiting = message.optBoolean("preview_pending")
					&& System.currentTimeMillis() - message.optLong("preview_started") <= 15_000;
			if (!previewWaiting && message.optLong("upload_retry_at") <= System.currentTimeMillis()) { item = message; break; }
		}
		if (item == null) return false;
		String id = item.getString("id"), key = vault.nick() + ":" + id;
		if (!ACTIVE.add(key)) return false;
		File file = null;
		byte[] aes = null, nonce = null;
		boolean ready = false; String blob = "";
		try {
			// The encrypted copy lives in the cache directory and is deleted in finally.
			file = File.createTempFile("queued-media-", ".encrypted", context.getCacheDir());
			// A fresh 32-byte key and 8-byte nonce are drawn per attempt; the key array is zeroed
			// in finally.
			aes = Crypto.random(32); nonce = Crypto.random(8);
			if (vault.erased || Thread.currentThread().isInterrupted()) throw new IOException("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430");
			// Fails before encrypting if the message was already removed.
			progress(vault, id, 0); refresh.run();
			try (InputStream input = MediaFiles.open(context, item.getString("local"));
			     FileOutputStream output = new FileOutputStream(file)) {
				AttachmentCipher.encrypt(input, output, item.getLong("size"), aes, nonce);
				// Syncing flushes the ciphertext to disk before the uploader reads the file.
				output.getFD().sync();
			}
			// Last reported percent, held in an array so the lambda can update it; the vault is
			// written only when the integer percent changes.
			int[] shown = {-1};
			blob = uploader.upload(api, vault, item.getString("peer"), file, (sent, total) -> {
				if (Thread.currentThread().isInterrupted() || vault.erased) throw new IOException("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430");
				// Capped at 99 so 100 never shows before finish runs, and a total of 0 is treated
				// as 1 to avoid dividing by zero. Example: 512 of 2048 bytes gives 25.
				int percent = (int) Math.min(99L, sent * 100L / Math.max(1L, total));
				if (percent != shown[0]) { progress(vault, id, percent); shown[0] = percent; refresh.run(); }
			});
			finish(vault, id, new JSONObject().put("cloud_blob", blob).put("blob_format", "aes-gcm-records-v1")
					.put("blob_key", Crypto.b64(aes)).put("blob_iv", Crypto.b64(nonce)));
			ready = true; ChatService.queued(vault); refresh.run();
			return true;
		} catch (Exception error) {
			// If the upload returned a blob but a later step failed, the remote blob is cancelled
			// so it is not left unreferenced.
			if (!ready && !blob.isEmpty()) CloudMedia.cancel(api, vault, blob);
			synchronized (vault) {
				JSONArray all = vault.data.getJSONArray("messages");
				for (int i = 0; i < all.length(); i++) {
					JSONObject message = all.getJSONObject(i);
					if (message.optString("id").equals(id) && message.optBoolean("upload_pending")) {
						// The failed attempt waits 30 seconds before pass picks it again, unless
						// retry clears the delay.
						message.put("status", "upload_failed").put("upload_retry_at", System.currentTimeMillis() + 30_000);
						vault.save();
						break;
					}
				}
			}
			refresh.run();
			return true;
		} finally {
			if (aes != null) Arrays.fill(aes, (byte) 0);
			if (file != null) file.delete();
			// Releasing the key lets a later pass retry the same message.
			ACTIVE.remove(key);
		}
	}
}
