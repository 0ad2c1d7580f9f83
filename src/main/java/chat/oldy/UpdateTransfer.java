/*
 * Downloads an update APK described by a JSON object into a file as PARTS byte ranges fetched in
 * parallel, resuming across calls. fetch ties a cache directory of part files to the release's
 * version code, hash and size. It then calls fastest to move a responsive source to the front, and
 * transfer to fill each part and join them. Finally it checks the result's SHA-256. Part files
 * stay between calls, so each part resumes from its current length, and clear removes them.
 */
package chat.oldy;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateTransfer {
/**
 * transfer calls this from several worker threads at once, each time passing the shared running
 * total.
 */
interface Progress { void update(long done, long total); }
interface Connection { HttpURLConnection open(String url) throws Exception; }

/**
 * Fixes both the worker count and the chunk size, which is size divided by PARTS and rounded up.
 */
static final int PARTS = 4;

static void fetch(Context c, JSONObject update, File output, Progress progress) throws Exception {
 int code = update.getInt("version_code");
 long size = update.getLong("size");
 String sha = update.getString("sha256");
 File directory = new File(c.getCacheDir(), "oldi-update-chunks");
 File marker = new File(directory, "release");
 // For example, version code 12 and size 1000 give "12:<sha>:1000"; any change in these three
 // values discards the stored parts.
 String stamp = code + ":" + sha + ":" + size;
 directory.mkdirs();
 // Parts left from a different release are discarded before resuming
 String old = marker.exists() ? new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8) : "";
 if (!stamp.equals(old)) {
  File[] all = directory.listFiles();
  // The marker file is deleted too and rewritten below; a failed delete aborts rather than resume
  // bytes from another release.
  if (all != null) for (File file : all) if (!file.delete()) throw new IOException("Cannot clear old download");
  Files.write(marker.toPath(), stamp.getBytes(StandardCharsets.UTF_8));
 }
 Api api = new Api(c);
 // The live backend address is preferred when set, otherwise the API's configured URL.
 String base = Api.live.isEmpty() ? api.url() : Api.live;
 String main = "https://releases.example/releases/" + code + "/Oldi.apk";
 String backup = Notices.prefs(c).getString("update_mirror", "https://203-0-113-10.sslip.io") + "/releases/" + code + "/Oldi.apk";
 String backendMirror = base + "/download/OldyChat-latest.apk";
 Connection connection = address -> {
 // The cast requires every source to be an https URL; NO_PROXY bypasses any system proxy.
 HttpsURLConnection value = (HttpsURLConnection) new URL(address).openConnection(Proxy.NO_PROXY);
  if (address.startsWith(base + "/")) value.setSSLSocketFactory(api.factory());
  return value;
 };
 // Only the first two sources are probed, so the backend mirror always stays last.
 String[] order = fastest(new String[] { main, backup, backendMirror }, size, connection);
 transfer(directory, output, size, order, connection, progress);
 // digest yields lowercase hex, hence the trim and case-insensitive compare; dropping the marker
 // makes the next call discard the parts and start over.
 if (!sha.trim().equalsIgnoreCase(digest(output))) {
  marker.delete();
  output.delete();
  throw new IOException("Checksum mismatch");
 }
}

private static String digest(File file) throws Exception {
 MessageDigest md = MessageDigest.getInstance("SHA-256");
 try (InputStream in = new FileInputStream(file)) {
  byte[] buffer = new byte[65536];
  while (true) { int n = in.read(buffer); if (n == -1) break; md.update(buffer, 0, n); }
 }
 StringBuilder hex = new StringBuilder();
 // Two lowercase hex digits per byte give a 64-character string.
 for (byte b : md.digest()) hex.append(String.format("%02x", b));
 return hex.toString();
}

// Probes the first two sources with a small range request and puts the first one that answers correctly in front
static String[] fastest(String[] sources, long size, Connection connection) {
 ExecutorService samplePool = Executors.newFixedThreadPool(2);
 CompletionService<String> completion = new ExecutorCompletionService<>(samplePool);
 // Requires at least two sources.
 for (int i = 0; i < 2; i++) {
  final String source = sources[i];
  completion.submit(() -> {
   HttpURLConnection probe = null;
   try {
    // For size 100000, end is 99999 and the expected header is "bytes 0-99999/100000"; larger
    // files sample 256 KiB.
    long end = Math.min(size - 1, 256 * 1024 - 1);
    probe = connection.open(source);
    probe.setConnectTimeout(3000);
    probe.setReadTimeout(3000);
    // A redirect then fails the 206 check instead of being followed.
    probe.setInstanceFollowRedirects(false);
    probe.setRequestProperty("Range", "bytes=0-" + end);
    probe.setRequestProperty("Accept-Encoding", "identity");
    if (probe.getResponseCode() != 206 || !Objects.equals(probe.getHeaderField("Content-Range"), "bytes 0-" + end + "/" + size)) return null;
    long received = 0;
    try (InputStream in = probe.getInputStream()) {
     byte[] buffer = new byte[16384];
     while (true) {
      int read = in.read(buffer);
      if (read == -1) break;
      received += read;
      // A body longer than requested disqualifies the source at once.
      if (received > end + 1) return null;
     }
    }
    return received == end + 1 ? source : null;
   } catch (Exception ignored) {
    return null;
   } finally {
    if (probe != null) probe.disconnect();
   }
  });
 }
 try {
  // Both polls share one 6-second budget.
  long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(6);
  for (int sampled = 0; sampled < 2; sampled++) {
   Future<String> future = completion.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
   if (future == null) break;
   String source = future.get();
   if (source != null) {
    String[] ordered = sources.clone();
    // Swapping puts the winner first; the third source keeps its place.
    if (source.equals(sources[1])) { ordered[0] = sources[1]; ordered[1] = sources[0]; }
    return ordered;
   }
  }
 } catch (Exception ignored) {
 } finally {
  // Interrupts a probe still running.
  samplePool.shutdownNow();
 }
 // Reached on timeout, on two failed probes or on an exception; the original order is then kept.
 return sources;
}

static void transfer(File directory, File output, long size, String[] sources, Connection connection, Progress progress) throws Exception {
  if (size < 1 || size > 800_000_000L) throw new IOException("Invalid size");
  directory.mkdirs();
  // For size 10, chunk is 3 and the ranges are 0-2, 3-5, 6-8 and 9-9.
  long chunk = (size + PARTS - 1) / PARTS;
  AtomicLong done = new AtomicLong();
  for (int i = 0; i < PARTS; i++) {
  // With size 2, chunk is 1, so parts 2 and 3 expect 0 bytes; max keeps the negative result for
  // part 3 at zero.
  long expected = Math.max(0, Math.min(chunk, size - (long) i * chunk));
  File part = new File(directory, "part-" + i);
  // A missing file reports length 0; an oversized part is dropped and fetched again from scratch.
  if (part.length() > expected && !part.delete()) throw new IOException();
   // Bytes already on disk count toward the initial progress.
   done.addAndGet(part.length());
  }
  progress.update(done.get(), size);
  ExecutorService pool = Executors.newFixedThreadPool(PARTS);
   List<Future<Void>> futures = new ArrayList<>();
  try {
    for (int i = 0; i < PARTS; i++) {
 final int index = i;
      futures.add(pool.submit(() -> {
    long start = (long) index * chunk;
 long end = Math.min(size - 1, start + chunk - 1);
     File part = new File(directory, "part-" + index);
  HttpURLConnection http = null;
   // Empty trailing ranges, such as parts 2 and 3 in the size-2 case, need no request.
   if (start > end) return null;
  Exception last = null;
        // Bytes kept from a failed source are not refetched: each later source is asked only for
        // the rest of the range.
        for (String source : sources) {
  if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        long existing = part.length();
        long expected = end - start + 1;
        if (existing == expected) return null;
        try {
          http = connection.open(source);
         http.setConnectTimeout(6000);
 http.setReadTimeout(20000);
             http.setInstanceFollowRedirects(false);
    http.setRequestProperty("Range", "bytes=" + (start + existing) + "-" + end);
             http.setRequestProperty("Accept-Encoding", "identity");
         // The Range request must be answered by exactly the requested range; a full 200 response
         // is treated as a failed source.
         if (http.getResponseCode() != 206 || !Objects.equals(http.getHeaderField("Content-Range"), "bytes " + (start + existing) + "-" + end + "/" + size)) throw new IOException("Server did not return requested range");
  // Appends to what is already in the part file.
  try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part, true)) {
              byte[] buffer = new byte[65536];
           long remaining = expected - existing;
      while (true) {
       int n = in.read(buffer);
            if (n == -1) break;
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      // Checked before writing, so a part never grows past its range.
      if (n > remaining) throw new IOException("Range overflow");
           out.write(buffer, 0, n);
             remaining -= n;
    progress.update(done.addAndGet(n), size);
      }
         // A short body counts as a failure, so the next source resumes the range.
         if (remaining != 0) throw new IOException("Interrupted range");
         }
           return null;
              } catch (InterruptedException e) {
             throw e;
     } catch (Exception e) {
             last = e;
           } finally {
                if (http != null) http.disconnect();
                http = null;
     }
        }
  // last is null only when sources is empty.
  throw last == null ? new IOException("No download sources") : last;
      }));
  }
   for (Future<Void> future : futures) {
// Waits in part order; the first failure is rethrown with its cause, and finally stops the other
// workers.
try { future.get(); }
        catch (ExecutionException e) { throw new IOException("Download interrupted", e.getCause()); }
        }
  } finally {
        pool.shutdownNow();
  // Stops all workers and waits for them before the method goes on.
  pool.awaitTermination(25, TimeUnit.SECONDS);
     }
     try (OutputStream out = new FileOutputStream(output)) {
   byte[] buffer = new byte[65536];
        // Concatenates the parts in index order, overwriting output.
        for (int i = 0; i < PARTS; i++) try (InputStream in = new FileInputStream(new File(directory, "part-" + i))) {
    while (true) { int n = in.read(buffer); if (n == -1) break; out.write(buffer, 0, n); }
     }
  }
 if (output.length() != size) throw new IOException("Incomplete assembled APK");
   progress.update(size, size);
 }

 /**
  * Removes the part files and marker, then the directory itself, which File.delete removes only
  * when empty.
  */
 static void clear(Context c) {
   File directory = new File(c.getCacheDir(), "oldi-update-chunks");
  File[] files = directory.listFiles();
  if (files != null) for (File file : files) file.delete();
    directory.delete();
  }
 }
