// Stand-in for the RuStore push client SDK (ru.rustore.sdk:pushclient), which is not served: only the
// members the app calls. It answers as a device without RuStore: no push token.
package ru.rustore.sdk.core.tasks;

import android.os.Handler;
import android.os.Looper;

/** A finished task: either a result or an error; listeners run on the main thread. */
public final class Task<TResult> {
    private final TResult result;
    private final Throwable error;

    Task(TResult result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public static <TResult> Task<TResult> failed(Throwable error) { return new Task<>(null, error); }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (error == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (error != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(error));
        return this;
    }
}
