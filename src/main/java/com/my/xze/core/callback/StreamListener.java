/*
 * Only onClose must be implemented; onEvent and onFailed default to doing nothing.
 */
package com.my.xze.core.callback;

import okhttp3.sse.EventSource;

/**
 * Receives the events of one chat stream.
 */
public interface StreamListener {
    default void onEvent(EventSource eventSource, String id, String type, String data) {
    }

    void onClose();

    default void onFailed() {
    }
}
