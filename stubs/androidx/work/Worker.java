// Stand-in for androidx.work (WorkManager 2.10) for builds and Robolectric runs where the real
// work-runtime cannot run (it needs Room, SQLite and about twelve more AARs). Only the members the
// app calls are kept; enqueued work runs for real on a background executor.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) { super(context, workerParams); }

    public abstract Result doWork();

    /** As in the real class: a worker that may run expedited before API 31 must override this. */
    public ForegroundInfo getForegroundInfo() {
        throw new IllegalStateException("Expedited WorkRequests require a Worker to provide an implementation for getForegroundInfo()");
    }

    @Override final Result execute() { return doWork(); }
}
