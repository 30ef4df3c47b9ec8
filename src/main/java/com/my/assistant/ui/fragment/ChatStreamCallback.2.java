package com.my.assistant.ui.fragment;

import stream.sse.StreamConnection;

import com.my.xze.chat.listener.ChatStreamListener;
import com.my.xze.network.requests.bean.StreamInfo;

class ChatStreamCallback implements ChatStreamListener {

    final ChatFragment outer;
    final StreamInfo userInfo;
    final StreamInfo assistantInfo;

    ChatStreamCallback(ChatFragment outer, StreamInfo bstreamInfo, StreamInfo streamInfo) {
        this.outer = outer;
        this.assistantInfo = bstreamInfo;
        this.userInfo = streamInfo;
    }

    @Override
    public void onEvent(StreamConnection call, String messageType, String model, String jsonString) {
        outer.requesting = false;
        outer.runOnUi(new ChatResponseRunnable(this, jsonString, call));
    }

    @Override
    public void onClose() {
        outer.requesting = false;
        outer.chatAdapter.setLoading(false);
        if (outer.answerStopped) {
            outer.chatAdapter.finishTyping();
        }
    }

    @Override
    public void onFailed() {
        outer.requesting = false;
        outer.chatAdapter.setLoading(false);
        outer.chatAdapter.getData().remove(outer.loadingInfo);
        outer.runOnUi(new HideStopAnswerRunnable(this));
    }
}
