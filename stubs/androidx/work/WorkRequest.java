// Stand-in for androidx.work (WorkManager 2.10) for builds and Robolectric runs where the real
// work-runtime cannot run (it needs Room, SQLite and about twelve more AARs). Only the members the
// app calls are kept; enqueued work runs for real on a background executor.
package androidx.work;

import java.util.concurrent.TimeUnit;

public abstract class WorkRequest {
    /** The real library's bounds: backoff delays are clamped to 10 s .. 5 h. */
    static final long MIN_BACKOFF_MILLIS = 10_000L, MAX_BACKOFF_MILLIS = 5L * 60L * 60L * 1000L;

    final Class<? extends ListenableWorker> workerClass;
    final Data inputData;
    final Constraints constraints;
    final BackoffPolicy backoffPolicy;
    final long backoffDelayMillis;
    final OutOfQuotaPolicy expedited;

    WorkRequest(Builder<?, ?> builder) {
        workerClass = builder.workerClass;
        inputData = builder.inputData;
        constraints = builder.constraints;
        backoffPolicy = builder.backoffPolicy;
        backoffDelayMillis = builder.backoffDelayMillis;
        expedited = builder.expedited;
    }

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> workerClass;
        Data inputData = new Data.Builder().build();
        Constraints constraints = new Constraints.Builder().build();
        BackoffPolicy backoffPolicy = BackoffPolicy.EXPONENTIAL;
        long backoffDelayMillis = 30_000L;
        OutOfQuotaPolicy expedited;

        Builder(Class<? extends ListenableWorker> workerClass) { this.workerClass = workerClass; }

        abstract B getThis();

        abstract W buildInternal();

        public final B setInputData(Data data) { inputData = data; return getThis(); }

        public final B setConstraints(Constraints value) { constraints = value; return getThis(); }

        public final B setBackoffCriteria(BackoffPolicy policy, long backoffDelay, TimeUnit timeUnit) {
            backoffPolicy = policy;
            backoffDelayMillis = Math.max(MIN_BACKOFF_MILLIS, Math.min(MAX_BACKOFF_MILLIS, timeUnit.toMillis(backoffDelay)));
            return getThis();
        }

        public B setExpedited(OutOfQuotaPolicy policy) { expedited = policy; return getThis(); }

        public final W build() { return buildInternal(); }
    }
}
