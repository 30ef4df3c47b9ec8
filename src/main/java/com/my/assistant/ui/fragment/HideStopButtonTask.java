/*
 * Hides the fragment's stop-answer button; ChatStreamCallback posts it to the UI thread after a
 * failed request.
 */
package com.my.assistant.ui.fragment;

import android.view.View;

class HideStopButtonTask implements Runnable {

    private final ChatStreamCallback callback;

    HideStopButtonTask(ChatStreamCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.stopAnswerTv.setVisibility(View.GONE);
    }
}
