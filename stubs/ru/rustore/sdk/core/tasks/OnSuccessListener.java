// Stand-in for the RuStore push client SDK (ru.rustore.sdk:pushclient), which is not served: only the
// members the app calls. It answers as a device without RuStore: no push token.
package ru.rustore.sdk.core.tasks;

public interface OnSuccessListener<TResult> { void onSuccess(TResult result); }
