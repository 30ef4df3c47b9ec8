/*
 * Handles one server-sent event on the UI thread, turning its JSON into changes to the fragment's
 * chat list and request context. A 406 code, or a parsed 400 code, flags the question and answer
 * as sensitive, drops both from the context, cancels the stream and shows the message. A 200 code
 * streams text into the request's answer object, and other replies send the user to log in or show
 * a toast. Answer text is shown by setting the first character at once and appending the rest 50
 * ms later. A body that throws while being handled is parsed again as an error shape that may
 * still carry a result.
 */
package com.my.assistant.ui.fragment;

import logging.core.output.Logger;

import okhttp3.sse.EventSource;

import com.my.xze.core.chat.ReplyFeedback;
import com.my.xze.manager.ViolationHandler;
import com.my.xze.network.db.UserManager;
import com.my.xze.network.requests.bean.MessageResultBean;
import com.my.xze.network.requests.bean.StreamChatErrInfo;
import com.my.xze.network.requests.bean.StreamChatInfo;
import com.my.xze.utils.GsonUtils;
import com.my.xze.utils.StringUtil;
import com.my.xze.utils.Utils;

import org.json.JSONObject;

class StreamResponseTask implements Runnable {

    private final ChatStreamCallback callback;
    private final String responseJson;
    private final EventSource eventSource;

    StreamResponseTask(ChatStreamCallback callback
            , String responseJson, EventSource eventSource) {
        this.callback = callback;
        this.responseJson = responseJson;
        this.eventSource = eventSource;
    }

    @Override
    public void run() {
        try {
            JSONObject jsonObject = new JSONObject(responseJson);
            // The 406 case is read straight from the raw JSON and returns before the bean parse.
            String code = jsonObject.getString("code");
            if ("406".equals(code)) {
                callback.answerInfo.setSensitiveWords(true);
                callback.questionInfo.setSensitiveWords(true);
                callback.fragment.requestHistory.remove(callback.questionInfo);
                callback.fragment.requestHistory.remove(callback.answerInfo);

                // Ends further events for this request; the violation handler then runs before the
                // message is shown.
                eventSource.cancel();

                ViolationHandler.getInstance().handle(callback.fragment.requireActivity(), UserManager.loginInfo);

                callback.fragment.applyStreamedAnswer(jsonObject, callback.answerInfo);

                return;
            }
            StreamChatInfo streamChatInfo = GsonUtils.jsonToBean(responseJson, StreamChatInfo.class);

            if (streamChatInfo != null
                    && streamChatInfo.code == 200) {
                // An empty chunk has nothing to show; the answer starts with the first chunk that
                // has text.
                if (StringUtil.isEmpty(streamChatInfo.getChatInfo())) {
                    return;
                }

                // Null content marks the first text chunk of this answer. That chunk gives
                // feedback, replaces the placeholder at the end of the list and enters the context
                // once.
                if (callback.answerInfo.getContent() == null) {
                    new ReplyFeedback(callback.fragment.requireActivity()).trigger(1);
                    callback.answerInfo.setContent(streamChatInfo.getChatInfo().substring(0,1));

                    // 更新回调信息数据
                    callback.fragment.chatAdapter.getData().set(callback.fragment.chatAdapter.getItemCount() - 1, callback.answerInfo);
                    callback.fragment.requestHistory.add(callback.answerInfo);
                    // The rest of this chunk, from its second character, is appended 50 ms later.
                    callback.fragment.postDelayed(() -> appendStreamChunk(streamChatInfo), 50);
                } else {
                    // Later chunks are appended whole to the last row.
                    callback.fragment.postDelayed(() -> appendChatInfo(streamChatInfo), 50);
                }

            } else if (streamChatInfo.code == 400) {
                callback.answerInfo.setSensitiveWords(true);
                callback.questionInfo.setSensitiveWords(true);
                callback.fragment.requestHistory.remove(callback.questionInfo);
                callback.fragment.requestHistory.remove(callback.answerInfo);

                eventSource.cancel();
                // A missing message gets a default, so the first-character split below has text.
                if (StringUtil.isEmpty(streamChatInfo.message)) {
                    streamChatInfo.message = "服务器错误，请修改后重试!";
                }

                // The message may itself be JSON with a result field, which then replaces it.
                MessageResultBean bean = GsonUtils.jsonToBean(streamChatInfo.message,
                        MessageResultBean.class);
                if (bean != null && !StringUtil.isEmpty(bean.getResult())) {
                    streamChatInfo.message = bean.getResult();
                }

                callback.answerInfo.setContent(streamChatInfo.message.substring(0,1));
                // 更新回调信息数据
                callback.fragment.chatAdapter.getData()
                        .set(callback.fragment.chatAdapter.getItemCount() - 1, callback.answerInfo);
                callback.fragment.postDelayed(() -> appendMessageText(streamChatInfo),
                        50);
            } else if ("用户id不存在".equals(streamChatInfo.message)){
                eventSource.cancel();
                // This message ends the stream and sends the user to log in.
                Utils.goLogin(callback.fragment.requireActivity());
            }else {
                // Any other reply shows its message and removes the placeholder.
                callback.fragment.showToast(streamChatInfo.message);
                callback.fragment.chatAdapter.removeItem(callback.fragment.loadingInfo);
            }

        } catch (Exception e1) {
            Logger.log(e1.getMessage());
            e1.printStackTrace();
            // Any exception, whether in parsing or in a step above, ends the stream and parses the
            // body again as StreamChatErrInfo.
            eventSource.cancel();
            StreamChatErrInfo streamChatErrInfo = GsonUtils.jsonToBean(responseJson,
                    StreamChatErrInfo.class);
            if (streamChatErrInfo != null
                    && streamChatErrInfo.getCode() == 200) {
                try {
                    // Takes the first result when present, and otherwise the message.
                    callback.answerInfo.setContent((String) streamChatErrInfo.getData().getResults().get(0));
                } catch (Exception e) {
                    callback.answerInfo.setContent(streamChatErrInfo.getMessage());
                }
                callback.answerInfo.setSensitiveWords(true);
                callback.questionInfo.setSensitiveWords(true);
                callback.fragment.requestHistory.remove(callback.questionInfo);
                callback.fragment.requestHistory.remove(callback.answerInfo);
                // 更新回调信息数据
                callback.fragment.chatAdapter.getData().remove(callback.fragment.loadingInfo);
                callback.fragment.chatAdapter.getData().add(callback.answerInfo);
                callback.fragment.chatAdapter.notifyItemChanged(callback.fragment.chatAdapter.getItemCount() - 1);
            }
        }
    }

    /**
     * Redraws the last row, now answerInfo, and appends the chunk minus its first character, which
     * was already set.
     */
    private void appendStreamChunk(StreamChatInfo streamChatInfo) {
        callback.fragment.chatAdapter.notifyItemChanged(callback.fragment.chatAdapter.getItemCount() - 1);
        // 追加回调的信息数据
        callback.fragment.chatAdapter.appendContent(streamChatInfo.getChatInfo().substring(1)
                , callback.fragment.chatAdapter.getItemCount() - 1);
    }

    /**
     * Appends a whole follow-up chunk to the last row.
     */
    private void appendChatInfo(StreamChatInfo streamChatInfo) {
        // 追加回调的信息数据
        callback.fragment.chatAdapter.appendContent(streamChatInfo.getChatInfo()
                , callback.fragment.chatAdapter.getItemCount() - 1);
    }

    /**
     * The same split as appendStreamChunk, applied to the 400 message.
     */
    private void appendMessageText(StreamChatInfo streamChatInfo) {
        callback.fragment.chatAdapter.notifyItemChanged(callback.fragment.chatAdapter.getItemCount() - 1);
        // 追加回调的信息数据
        callback.fragment.chatAdapter.appendContent(streamChatInfo.message.substring(1)
                , callback.fragment.chatAdapter.getItemCount() - 1);
    }
}
