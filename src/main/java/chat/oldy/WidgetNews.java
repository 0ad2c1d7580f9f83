/*
 * Keeps a small encrypted news cache for each account and category, for home-screen widgets and a
 * floating chat choice, and schedules the job that refreshes it. categories works out which feeds
 * are wanted from the widget configs and preferences. schedule registers or cancels the refresh
 * jobs depending on that set and on whether a token is stored. fetch requests each wanted feed and
 * passes it to store, which trims it and writes it atomically, and read returns the decrypted
 * cache. read and store synchronize on the class, so a read never overlaps a write.
 */
package chat.oldy;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Encrypted, private widget-only news cache and refresh scheduler. */
final class WidgetNews {
  /**
   * These job ids are shared with WidgetNewsJob: one for the recurring refresh and one for a
   * one-shot refresh.
   */
  static final int PERIODIC = 62081, NOW = 62082;

  static File file(Context context, String user, String category) {
    // The user must be 3 to 24 lowercase letters, digits or underscores, and the category must
    // pass OldiWidgets.category; otherwise IllegalArgumentException is thrown before any directory
    // or path is made.
    if (!user.matches("[a-z0-9_]{3,24}") || !OldiWidgets.category(category))
      throw new IllegalArgumentException();
    File directory = new File(context.getCacheDir(), "widget-news");
    directory.mkdirs();
    return new File(directory, user + "-" + category + ".vault");
  }

  static synchronized JSONObject read(Context context, String user, String category) {
    try {
      return new JSONObject(
          new String(
              Crypto.openLocal(new AtomicFile(file(context, user, category)).readFully()),
              StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  static synchronized void store(Context context, String user, String category, JSONObject feed)
      throws Exception {
    ArrayList<JSONObject> items = new ArrayList<>();
    JSONArray source = feed.optJSONArray("items");
    if (source != null)
      for (int i = 0; i < source.length(); i++) {
        JSONObject item = source.optJSONObject(i);
        // Items without an id are dropped before sorting.
        if (item != null && !item.optString("id").isEmpty()) items.add(item);
      }
    // Items are sorted newest first by released; an item with no released value counts as 0 and
    // sorts last.
    Collections.sort(items, (a, b) -> Long.compare(b.optLong("released"), a.optLong("released")));
    JSONArray trimmed = new JSONArray();
    // At most 12 items are kept, each with only four fields; if 20 items arrive and 3 lack an id,
    // 17 remain and the 12 newest are written.
    for (int i = 0; i < Math.min(12, items.size()); i++) {
      JSONObject item = items.get(i);
      trimmed.put(
          new JSONObject()
              .put("id", item.optString("id"))
              .put("title", OldiWidgets.clipped(item.optString("title"), 300))
              .put("category_title", OldiWidgets.categoryTitle(category))
              .put("released", item.optLong("released")));
    }
    AtomicFile storage = new AtomicFile(file(context, user, category));
    java.io.FileOutputStream out = null;
    try {
      out = storage.startWrite();
      out.write(
          Crypto.sealLocal(
              Crypto.bytes(
                  new JSONObject()
                      .put("items", trimmed)
                      .put("fetched", System.currentTimeMillis())
                      .toString())));
      // finishWrite puts the new file in place of the old one; on failure, failWrite discards the
      // partial file, the previous cache stays in place, and the exception reaches the caller.
      storage.finishWrite(out);
    } catch (Exception e) {
      if (out != null) storage.failWrite(out);
      throw e;
    }
  }

  /**
   * Returns the union of news targets for this user: each valid widget config of kind news for
   * this account, plus the floating choice when floating-active is true. Duplicates collapse in
   * the set, and floating JSON that fails to parse is ignored.
   */
  static Set<String> categories(Context context, String user) {
    Set<String> requested = new HashSet<>();
    for (int id : OldiWidgets.ids(context)) {
      JSONObject config = OldiWidgets.config(context, id);
      if (OldiWidgets.valid(config)
          && user.equals(config.optString("account"))
          && config.optString("kind").equals("news"))
        requested.add(config.optString("target"));
    }
    try {
      JSONObject floating =
          new JSONObject(OldiWidgets.prefs(context).getString("floating-chat-choice", "{}"));
      if (OldiWidgets.prefs(context).getBoolean("floating-active", false)
          && user.equals(floating.optString("account"))
          && floating.optString("kind").equals("news")
          && OldiWidgets.valid(floating)) requested.add(floating.optString("target"));
    } catch (Exception ignored) {
    }
    return requested;
  }

  static void schedule(Context context, boolean immediate) {
    try {
      JobScheduler scheduler = context.getSystemService(JobScheduler.class);
      Vault vault = ChatService.vault(context);
      // With no token or no wanted category, both jobs are cancelled, so no refresh runs for a
      // signed-out user or one without news widgets.
      if (vault.token().isEmpty() || categories(context, vault.nick()).isEmpty()) {
        scheduler.cancel(PERIODIC);
        scheduler.cancel(NOW);
        return;
      }
      ComponentName component = new ComponentName(context, WidgetNewsJob.class);
      // The periodic job is scheduled only when none is pending, so repeated calls do not restart
      // its 15-minute period (with a 5-minute flex); the job is persisted across reboots.
      if (scheduler.getPendingJob(PERIODIC) == null)
        scheduler.schedule(
            new JobInfo.Builder(PERIODIC, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(900000L, 300000L)
                .setPersisted(true)
                .build());
      // The immediate job runs as soon as any network is available and retries with exponential
      // backoff that starts at 30 seconds.
      if (immediate && scheduler.getPendingJob(NOW) == null)
        scheduler.schedule(
            new JobInfo.Builder(NOW, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .setBackoffCriteria(
                    30000L,
                    android.app.job.JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    } catch (Exception ignored) {
    }
  }

  static void fetch(Context context, BooleanSupplier cancelled) {
    try {
      Vault vault = ChatService.vault(context);
      String token = vault.token(), user = vault.nick();
      if (token.isEmpty()) return;
      Api api = new Api(context);
      for (String category : categories(context, user)) {
        // Before each category the loop stops if the job was cancelled, the vault instance changed
        // or the token was cleared, so signing out or switching accounts ends the refresh.
        if (cancelled.getAsBoolean() || ChatService.vault(context) != vault
            || vault.token().isEmpty()) return;
        // A failure in one category is swallowed so that the remaining categories are still
        // fetched.
        try {
          String base = api.url();
          if (base.equals("https://api.oldy.chat") && !Api.live.isEmpty()) base = Api.live;
          JSONObject feed =
              api.request(
                  base,
                  "/news/feed?timeline=1&category=" + category + "&saved=0&offset=0",
                  null,
                  token,
                  3000,
                  6000);
          // The same check is repeated after the request, so a response that arrives after
          // cancellation or sign-out is not written under the old user.
          if (!cancelled.getAsBoolean()
              && ChatService.vault(context) == vault
              && !vault.token().isEmpty()) store(context, user, category, feed);
        } catch (Exception ignored) {
        }
      }
    } catch (Exception ignored) {
    } finally {
      // The finally block notifies the widgets and sends a broadcast limited to this package, even
      // when fetch returns early or fails.
      OldiWidgets.changed(context);
      context.sendBroadcast(new Intent("chat.oldy.CHANGED").setPackage(context.getPackageName()));
    }
  }
}
