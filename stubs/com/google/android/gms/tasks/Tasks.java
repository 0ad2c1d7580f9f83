// Stand-in for Google Play services (play-services-basement / -tasks): only the members the app calls.
// It answers as a device without Google Play services.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    private Tasks() {}

    /** A task already failed with the exception; listeners run on the main thread, as in the real library. */
    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<TResult>() {
            @Override public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) { return this; }

            @Override public Task<TResult> addOnFailureListener(OnFailureListener listener) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(e));
                return this;
            }
        };
    }
}
