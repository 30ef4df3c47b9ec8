/*
 * Applies one streamed chunk to the chat on the UI thread. An answer chunk fills the last row: the
 * first non-empty chunk replaces the placeholder with the answer row holding its first character
 * and adds the answer to the request context, and every later chunk is appended after 50 ms. A 406
 * code, or a parsed code of 400, marks the question and the answer as sensitive, drops both from
 * the context, cancels the stream and shows the error in place of the answer. Any exception
 * cancels the stream and tries to read the chunk as an error body instead.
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

/**
 * Holds the callback, which provides the fragment, the question and the answer, together with the
 * raw chunk and the stream to cancel.
 */
class ChatResponseRunnable implements Runnable {
    final ChatFragment.ChatStreamCallback callback;
    final String responseJson;
    final EventSource call;

    ChatResponseRunnable(ChatFragment.ChatStreamCallback callback, String responseJson, EventSource call) {
        this.callback = callback;
        this.responseJson = responseJson;
        this.call = call;
    }

    private void appendResponse(StreamChatInfo streamChatInfo) {
        callback.outer.chatAdapter.appendContent(streamChatInfo.getChatInfo(), callback.outer.chatAdapter.getItemCount() - 1);
    }

    /**
     * The first character was already placed when the answer row replaced the placeholder. For a
     * chunk "Hello", the row shows "H" and this appends "ello".
     */
    private void updateLastItem(StreamChatInfo streamChatInfo) {
        callback.outer.chatAdapter.notifyItemChanged(callback.outer.chatAdapter.getItemCount() - 1);
        callback.outer.chatAdapter.appendContent(streamChatInfo.getChatInfo().substring(1), callback.outer.chatAdapter.getItemCount() - 1);
    }

    private void showErrorText(StreamChatInfo streamChatInfo) {
        callback.outer.chatAdapter.notifyItemChanged(callback.outer.chatAdapter.getItemCount() - 1);
        callback.outer.chatAdapter.appendContent(streamChatInfo.message.substring(1), callback.outer.chatAdapter.getItemCount() - 1);
    }

    @Override
    public void run() {
        try {
            JSONObject jsonObject = new JSONObject(responseJson);
            String code = jsonObject.getString("code");
            // Checked on the raw JSON before any bean parsing. Sensitive rows are skipped when the
            // context is rebuilt in requestAnswer.
            if ("406".equals(code)) {
                //敏感词汇，不让再次上传到后台
                callback.assistantInfo.setSensitiveWords(true);
                callback.userInfo.setSensitiveWords(true);
                callback.outer.requestInfos.remove(callback.userInfo);
                callback.outer.requestInfos.remove(callback.assistantInfo);
                call.cancel();
                ViolationHandler.getInstance().handle(callback.outer.requireActivity(), UserManager.loginInfo);
                //json后台报错
                callback.outer.handleErrorMessage(jsonObject, callback.assistantInfo);
                return;
            }
            StreamChatInfo streamChatInfo = GsonUtils.jsonToBean(responseJson, StreamChatInfo.class);
            if (streamChatInfo == null || streamChatInfo.code != 200) {
                if (streamChatInfo.code == 400) {
                    //敏感词汇，不让再次上传到后台
                    callback.assistantInfo.setSensitiveWords(true);
                    callback.userInfo.setSensitiveWords(true);
                    callback.outer.requestInfos.remove(callback.userInfo);
                    callback.outer.requestInfos.remove(callback.assistantInfo);
                    call.cancel();
                    if (StringUtil.isEmpty(streamChatInfo.message)) {
                        streamChatInfo.message = "服务器错误，请修改后重试!";
                    }
                    // The message may itself be JSON with a result field. When that result is
                    // present it replaces the text; otherwise the raw message is shown.
                    MessageResultBean resultBean = GsonUtils.jsonToBean(streamChatInfo.message, MessageResultBean.class);
                    if (resultBean != null && !StringUtil.isEmpty(resultBean.getResult())) {
                        streamChatInfo.message = resultBean.getResult();
                    }
                    // Overwrites the last row, the placeholder, with the answer holding the first
                    // character. showErrorText types the rest after 50 ms.
                    callback.assistantInfo.setContent(streamChatInfo.message.substring(0, 1));
                    callback.outer.chatAdapter.getData().set(callback.outer.chatAdapter.getItemCount() - 1, callback.assistantInfo);
                    callback.outer.postDelayed(() ->
                            showErrorText(streamChatInfo), 50);
                    return;
                } else if ("用户id不存在".equals(streamChatInfo.message)) {
                    //直接跳转登录
                    call.cancel();
                    Utils.goLogin(callback.outer.requireActivity());
                    return;
                } else {
                    callback.outer.showToast(streamChatInfo.message);
                    callback.outer.chatAdapter.removeItem(callback.outer.loadingInfo);
                    return;
                }
            }
            //空片段不显示，回答从第一个有内容的片段开始
            if (StringUtil.isEmpty(streamChatInfo.getChatInfo())) {
                return;
            }
            // Content is null only until the first visible chunk, which is what separates
            // replacing the placeholder from appending.
            if (callback.assistantInfo.getContent() == null) {
                new ReplyFeedback(callback.outer.requireActivity()).trigger(1);
                //首字符逐字
                callback.assistantInfo.setContent(streamChatInfo.getChatInfo().substring(0, 1));
                callback.outer.chatAdapter.getData().set(callback.outer.chatAdapter.getItemCount() - 1, callback.assistantInfo);
                //记录请求内容
                callback.outer.requestInfos.add(callback.assistantInfo);
                callback.outer.postDelayed(() ->
                        updateLastItem(streamChatInfo), 50);
            } else {
                callback.outer.postDelayed(() ->
                        appendResponse(streamChatInfo), 50);
            }
        } catch (Exception e) {
            Logger.log(e.getMessage());
            e.printStackTrace();
            call.cancel();
            StreamChatErrInfo streamChatErrInfo = GsonUtils.jsonToBean(responseJson, StreamChatErrInfo.class);
            if (streamChatErrInfo != null && streamChatErrInfo.getCode() == 200) {
                //敏感词汇，不让再次上传到后台
                try {
                    // The answer text is the first result as a string. Any failure along that path
                    // falls back to the body's message.
                    callback.assistantInfo.setContent((String) streamChatErrInfo.getData().getResults().get(0));
                } catch (Exception re) {
                    callback.assistantInfo.setContent(streamChatErrInfo.getMessage());
                }
                callback.assistantInfo.setSensitiveWords(true);
                callback.userInfo.setSensitiveWords(true);
                callback.outer.requestInfos.remove(callback.userInfo);
                callback.outer.requestInfos.remove(callback.assistantInfo);
                // Replaces the placeholder by appending the answer row with its complete text,
                // without any typing.
                callback.outer.chatAdapter.getData().remove(callback.outer.loadingInfo);
                callback.outer.chatAdapter.getData().add(callback.assistantInfo);
                callback.outer.chatAdapter.notifyItemChanged(callback.outer.chatAdapter.getItemCount() - 1);
            }
        }
    }
}
