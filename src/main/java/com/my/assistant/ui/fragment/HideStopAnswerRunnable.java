/*
 * Hides the stop-answer button of the fragment reached through the callback, run on the UI thread
 * when a stream fails.
 */
package com.my.assistant.ui.fragment;

import android.view.View;

class HideStopAnswerRunnable implements Runnable {
    final ChatFragment.ChatStreamCallback callback;

    HideStopAnswerRunnable(ChatFragment.ChatStreamCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.outer.stopAnswerTv.setVisibility(View.GONE);
    }
}
