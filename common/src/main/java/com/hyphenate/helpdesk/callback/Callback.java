package com.hyphenate.helpdesk.callback;

/**
 * Result of an asynchronous request, implemented by the caller.
 */
public interface Callback {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
