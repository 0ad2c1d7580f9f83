// Stand-in for androidx.work (WorkManager 2.10) for builds and Robolectric runs where the real
// work-runtime cannot run (it needs Room, SQLite and about twelve more AARs). Only the members the
// app calls are kept; enqueued work runs for real on a background executor.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context context;
    private final WorkerParameters parameters;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        context = appContext;
        parameters = workerParams;
    }

    public final Context getApplicationContext() { return context; }

    public final Data getInputData() { return parameters.inputData; }

    public final int getRunAttemptCount() { return parameters.runAttemptCount; }

    /** Runs the work on the calling (background) thread; the real class returns a future instead. */
    abstract Result execute();

    public abstract static class Result {
        Result() {}

        public static Result success() { return new Success(); }

        public static Result retry() { return new Retry(); }

        public static Result failure() { return new Failure(); }

        @Override public boolean equals(Object other) { return other != null && other.getClass() == getClass(); }

        @Override public int hashCode() { return getClass().getName().hashCode(); }

        static final class Success extends Result { @Override public String toString() { return "Success"; } }

        static final class Retry extends Result { @Override public String toString() { return "Retry"; } }

        static final class Failure extends Result { @Override public String toString() { return "Failure"; } }
    }
}
