package com.solritec.golivecast.common;

/**
 * Tells the caller once how an asynchronous job ended; reason says why it failed.
 */
public interface GoLivecastReasonCallback {
    void onFinished(boolean success, String reason);
}
