/*
 * Forwards each download event unchanged to the callback given at construction, so the downloading
 * code and its listener share no other state.
 */
package com.lanravo.storage;

/**
 * Hands a download's progress (percent), completion and error on to its callback.
 */
public class FileUpdateProgressReceiver {
    private final Callback mCallback;

    public interface Callback {
        void onProgress(int progress);

        void onCompleted(boolean hasNewVersion);

        void onError(Exception e);
    }

    public FileUpdateProgressReceiver(Callback callback) {
        // The callback is not checked for null, so a null callback throws on the first event.
        mCallback = callback;
    }

    public void onProgress(int progress) {
        mCallback.onProgress(progress);
    }

    public void onCompleted(boolean hasNewVersion) {
        mCallback.onCompleted(hasNewVersion);
    }

    public void onError(Exception e) {
        mCallback.onError(e);
    }
}
