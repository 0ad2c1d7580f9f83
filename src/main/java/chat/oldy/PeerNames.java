/*
 * Keeps contact display names in text views current. Callers register bindings of view, vault,
 * nick and suffix. A tick on the UI thread every 5 seconds paints cached names. When no fetch is
 * running, it sends up to eight on-screen nicks, least recently checked first, to one background
 * thread that fetches profiles and pins them in the vault. A generation counter, bumped by start,
 * stop and vault switches, lets a stale batch stop early and skip repainting.
 */
package chat.oldy;

import android.graphics.Rect;
import android.os.SystemClock;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PeerNames {
    interface Fetcher {
        JSONObject get(String nick, String token) throws Exception;
    }

    static final long INTERVAL_MS = 5000;
    static final int MAX_VISIBLE_REQUESTS = 8;

    final MainActivity activity;
    final ExecutorService network = Executors.newSingleThreadExecutor();
    final List<Binding> bindings = new ArrayList<>();
    /**
     * Nick to elapsed-realtime of its last attempted fetch; cleared when the active vault changes.
     */
    final Map<String, Long> checked = new LinkedHashMap<>();
    volatile Fetcher fetcher;
    Vault selected;
    /**
     * True from when a batch is queued until its finishing callback runs on the UI thread;
     * prevents overlapping batches.
     */
    boolean busy;
    volatile boolean resumed;
    volatile boolean closed;
    volatile int generation;

    PeerNames(MainActivity activity) {
        this.activity = activity;
        this.fetcher = (nick, token) -> activity.api.publicProfile(nick, token);
    }

    static void bind(MainActivity activity, TextView view, String nick) {
        bind(activity, view, nick, "");
    }

    static void bind(MainActivity activity, TextView view, String nick,
                     String suffix) {
        if (activity.peerNames == null || activity.vault == null || view == null
                || nick == null || !nick.matches("[a-z0-9_]{3,24}")) return;
        activity.peerNames.bindings.add(
                new Binding(view, activity.vault, nick, suffix));
    }

    void start() {
        if (closed) return;
        resumed = true;
        // Invalidates any batch in flight; removing before posting keeps a single tick chain.
        ++generation;
        activity.ui.removeCallbacks(tick);
        activity.ui.post(tick);
    }

    void stop() {
        resumed = false;
        ++generation;
        activity.ui.removeCallbacks(tick);
    }

    void close() {
        stop();
        closed = true;
        bindings.clear();
        // Interrupts a running batch, whose loop checks the interrupted flag.
        network.shutdownNow();
    }

    /**
     * Rejects a profile whose nick differs, with SecurityException. Updates only contacts the
     * vault already holds and returns false if it is erased. Otherwise pins the profile and
     * returns whether its JSON text changed.
     */
    static boolean apply(Vault vault, String nick, JSONObject peer) throws Exception {
        if (peer == null || !nick.equals(peer.optString("nick"))) {
            throw new SecurityException("Profile identity mismatch");
        }
        synchronized (vault) {
            if (vault.erased) return false;
            JSONObject before = vault.peer(nick);
            if (before == null) return false;
            boolean changed = !before.toString().equals(peer.toString());
            vault.pin(peer);
            return changed;
        }
    }

    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!resumed || closed || activity.isFinishing()) return;
            // A vault switch forgets check times and invalidates any running batch.
            if (selected != activity.vault) {
                selected = activity.vault;
                checked.clear();
                ++generation;
            }
            renderCached();
            // With no token nothing is fetched, but the tick still reschedules.
            if (!busy && selected != null && !selected.token().isEmpty()) {
                Vault owner = selected;
                int currentGeneration = generation;
                List<String> nicks = visible();
                if (!nicks.isEmpty()) {
                    busy = true;
                    Fetcher requestFetcher = fetcher;
                    String token = owner.token();
                    network.execute(() -> {
                        List<String> completed = new ArrayList<>();
                        try {
                            for (String nick : nicks) {
                                if (Thread.currentThread().isInterrupted()
                                        || !resumed
                                        || currentGeneration != generation) {
                                    return;
                                }
                                // Recorded before fetching, so a failed fetch still counts as
                                // checked and moves to the back of the queue.
                                completed.add(nick);
                                try {
                                    JSONObject profile = requestFetcher.get(nick, token);
                                    synchronized (owner) {
                                        // Under the vault lock, results are written only if the
                                        // vault is not erased and still has the token used for the
                                        // request.
                                        if (!owner.erased
                                                && token.equals(owner.token())) {
                                            apply(owner, nick, profile);
                                        }
                                    }
                                } catch (Exception ignored) {
                                    // Keep the cached name on transient failure.
                                }
                            }
                        } finally {
                            // Posted from finally so busy is cleared after early returns too.
                            activity.ui.post(() -> {
                                busy = false;
                                // Check times are kept only if the same vault is still selected.
                                if (selected == owner) {
                                    long now = SystemClock.elapsedRealtime();
                                    for (String nick : completed) checked.put(nick, now);
                                }
                                if (resumed && currentGeneration == generation
                                        && activity.vault == owner) renderCached();
                            });
                        }
                    });
                }
            }
            // Reschedules itself every INTERVAL_MS while resumed.
            activity.ui.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Drops bindings whose view was collected or whose vault is no longer active. Detached views
     * are skipped but kept. Text is the cached name, or the nick, plus the suffix; it is set only
     * when it differs.
     */
    void renderCached() {
        Iterator<Binding> iterator = bindings.iterator();
        while (iterator.hasNext()) {
            Binding binding = iterator.next();
            TextView view = binding.view.get();
            if (view == null || binding.owner != activity.vault) {
                iterator.remove();
                continue;
            }
            if (!view.isAttachedToWindow()) continue;
            try {
                JSONObject peer = binding.owner.peer(binding.nick);
                if (peer != null) {
                    String text = peer.optString("name", binding.nick)
                            + binding.suffix;
                    if (!text.contentEquals(view.getText())) view.setText(text);
                }
            } catch (Exception ignored) {
                // Keep visible text; do not crash on malformed local cache.
            }
        }
    }

    /**
     * Collects nicks whose view has an on-screen area and whose contact the vault holds; the map
     * removes duplicates. Sorted by last check, never-checked (0) first, then cut to eight. With
     * a=5000, b unchecked and c=2000, the order is b, c, a.
     */
    List<String> visible() {
        LinkedHashMap<String, Long> pending = new LinkedHashMap<>();
        Rect local = new Rect();
        Iterator<Binding> iterator = bindings.iterator();
        while (iterator.hasNext()) {
            Binding binding = iterator.next();
            TextView view = binding.view.get();
            if (view == null || binding.owner != activity.vault) {
                iterator.remove();
                continue;
            }
            // Unlike renderCached(), detached views are removed here.
            if (!view.isAttachedToWindow()) {
                iterator.remove();
                continue;
            }
            try {
                if (view.getGlobalVisibleRect(local)
                        && binding.owner.peer(binding.nick) != null) {
                    pending.put(binding.nick,
                            (Long) checked.getOrDefault(binding.nick, 0L));
                }
            } catch (Exception ignored) {
                // A single malformed binding must not affect the others.
            }
        }
        List<String> oldest = new ArrayList<>(pending.keySet());
        oldest.sort((left, right) -> Long.compare(
                pending.get(left), pending.get(right)));
        return oldest.size() > MAX_VISIBLE_REQUESTS
                ? new ArrayList<>(oldest.subList(0, MAX_VISIBLE_REQUESTS)) : oldest;
    }

    static final class Binding {
        final WeakReference<TextView> view;
        final Vault owner;
        final String nick;
        final String suffix;

        Binding(TextView view, Vault owner, String nick, String suffix) {
            // Held weakly so a registration does not keep a discarded view alive.
            this.view = new WeakReference<>(view);
            this.owner = owner;
            this.nick = nick;
            this.suffix = suffix;
        }
    }
}
