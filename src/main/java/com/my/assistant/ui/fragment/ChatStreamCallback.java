/*
 * Receives the stream events for one chat request and holds the fragment plus that request's
 * answer and question objects, which StreamResponseTask reads. Each callback clears the fragment's
 * requesting flag. Events are parsed on the UI thread. Close ends the loading state. Failure
 * removes the placeholder and hides the stop button.
 */
package com.my.assistant.ui.fragment;

import okhttp3.sse.EventSource;

import com.my.xze.core.callback.StreamListener;
import com.my.xze.network.requests.bean.StreamInfo;

class ChatStreamCallback implements StreamListener {

    final StreamInfo answerInfo;
    final StreamInfo questionInfo;
    final PrivateAssistantFragment fragment;

    ChatStreamCallback(PrivateAssistantFragment fragment
            , StreamInfo answerInfo, StreamInfo questionInfo) {
        this.fragment = fragment;
        this.answerInfo = answerInfo;
        this.questionInfo = questionInfo;
    }

    @Override
    public void onEvent(EventSource eventSource, String id
            , String type, String data) {
        fragment.requesting = false;
        fragment.runOnUiThread(new StreamResponseTask(this, data, eventSource));
    }

    @Override
    public void onClose() {
        fragment.requesting = false;
        fragment.chatAdapter.setLoading(false);
        // After a user stop, the typing state is reset only once the cancelled stream closes.
        if (fragment.stopped) {
            fragment.chatAdapter.resetTyping();
        }
    }

    @Override
    public void onFailed() {
        fragment.requesting = false;
        fragment.chatAdapter.setLoading(false);
        fragment.chatAdapter.getData().remove(fragment.loadingInfo);
        fragment.runOnUiThread(new HideStopButtonTask(this));
    }
}
