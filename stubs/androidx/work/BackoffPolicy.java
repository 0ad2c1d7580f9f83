// Stand-in for androidx.work (WorkManager 2.10) for builds and Robolectric runs where the real
// work-runtime cannot run (it needs Room, SQLite and about twelve more AARs). Only the members the
// app calls are kept; enqueued work runs for real on a background executor.
package androidx.work;

public enum BackoffPolicy { EXPONENTIAL, LINEAR }
