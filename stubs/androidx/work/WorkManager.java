// Stand-in for androidx.work (WorkManager 2.10) for builds and Robolectric runs where the real
// work-runtime cannot run (it needs Room, SQLite and about twelve more AARs). Only the members the
// app calls are kept; enqueued work runs for real on a background executor.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps unique work in memory (no persistence across processes) and runs each request's worker on
 * a small daemon pool. A Result.retry() runs the worker again after the request's backoff, with the
 * run attempt count raised by one; a network constraint that is not met is checked again every 5 s.
 */
public final class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "work-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Work> unique = new HashMap<>();

    private WorkManager(Context context) { this.context = context; }

    /** One instance per application object (a new Robolectric test brings a new application). */
    public static synchronized WorkManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            if (instance != null) instance.executor.shutdownNow();
            instance = new WorkManager(application);
        }
        return instance;
    }

    public Operation enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        synchronized (unique) {
            Work existing = unique.get(uniqueWorkName);
            if (existing != null && !existing.finished) {
                if (policy == ExistingWorkPolicy.KEEP) return new Operation() {};
                if (policy != ExistingWorkPolicy.REPLACE)
                    throw new UnsupportedOperationException("This WorkManager stand-in has no work chains");
                existing.cancelled = existing.finished = true;
            }
            Work work = new Work(request);
            unique.put(uniqueWorkName, work);
            executor.execute(() -> run(work));
        }
        return new Operation() {};
    }

    private void run(Work work) {
        if (work.cancelled) return;
        if (work.request.constraints.requiredNetworkType != NetworkType.NOT_REQUIRED && !connected()) {
            executor.schedule(() -> run(work), 5, TimeUnit.SECONDS);
            return;
        }
        ListenableWorker.Result result;
        try {
            ListenableWorker worker = work.request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(work.id, work.request.inputData, work.attempts));
            result = worker.execute();
        } catch (Throwable error) {
            // As in WorkManager, a worker that throws has failed.
            result = ListenableWorker.Result.failure();
        }
        synchronized (unique) {
            if (work.cancelled) return;
            if (!(result instanceof ListenableWorker.Result.Retry)) { work.finished = true; return; }
            work.attempts++;
        }
        executor.schedule(() -> run(work), backoff(work.request, work.attempts), TimeUnit.MILLISECONDS);
    }

    /** EXPONENTIAL: delay * 2^(attempts-1), LINEAR: delay * attempts, at most 5 hours (as the real library). */
    static long backoff(WorkRequest request, int attempts) {
        long delay = request.backoffPolicy == BackoffPolicy.LINEAR ? request.backoffDelayMillis * attempts
                : request.backoffDelayMillis << Math.min(30, attempts - 1);
        return Math.min(WorkRequest.MAX_BACKOFF_MILLIS, delay);
    }

    @SuppressWarnings("deprecation")
    private boolean connected() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static final class Work {
        final UUID id = UUID.randomUUID();
        final OneTimeWorkRequest request;
        int attempts;
        volatile boolean finished, cancelled;

        Work(OneTimeWorkRequest request) { this.request = request; }
    }
}
