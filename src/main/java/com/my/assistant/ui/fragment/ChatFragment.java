/*
 * Runs a chat screen that sends the typed or preset question as a streamed request and types the
 * answer into the last row of a scrolling list. The conversation is saved per title under the
 * "chat_data" preference key. Setup runs in order: onCreateView calls bindViews, registers with
 * RxBus, then calls setupViews, which calls loadArguments last. A send goes from handleClick
 * through sendMessage and requestAnswer, then buildRequestJson, then ChatStreamClient. Each
 * streamed chunk comes back through ChatStreamCallback and is applied on the UI thread by
 * ChatResponseRunnable. The flags requesting and answerStopped, the loadingInfo placeholder and
 * the requestInfos context are shared by all of these.
 */
package com.my.assistant.ui.fragment;

import logging.core.output.Logger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.my.xze.contract.PageContract;
import com.my.xze.contract.UiContract;
import com.my.xze.contract.ViewContract;
import com.my.xze.core.callback.OnItemsClickListener;
import com.my.xze.core.callback.StreamListener;
import com.my.xze.core.chat.ChatStreamClient;
import com.my.xze.R;
import com.my.xze.manager.ClipboardHelper;
import com.my.xze.network.db.AppDatabase;
import com.my.xze.network.requests.bean.FavoriteRecords;
import com.my.xze.network.requests.bean.SendBottomBean;
import com.my.xze.network.requests.bean.StreamInfo;
import com.my.xze.network.requests.bean.TextBean;
import com.my.xze.network.requests.bean.ToolsBean;
import com.my.xze.utils.GsonUtils;
import com.my.xze.utils.SPUtils;
import com.my.xze.utils.StringUtil;
import com.my.xze.utils.Utils;
import com.my.xze.utils.rxbus.RefreshEvent;
import com.my.xze.utils.widget.SlideRecyclerView;
import com.my.xze.xzui.BaseFragment;
import com.my.xze.xzui.activity.FavoriteRecordsActivity;
import com.my.xze.xzui.activity.mine.ChargeActivity;
import com.my.xze.xzui.adapter.rv.ChatAdapter;
import com.my.xze.xzui.adapter.rv.SendBottomAdapter;
import com.my.xze.xzui.adapter.rv.QuestionAdapter;
import com.my.xze.xzui.adapter.rv.listener.OnItemChildClickListener;
import com.my.xze.xzui.adapter.rv.listener.OnItemLongClickListener;
import com.my.xze.xzui.dialog.DialogUtils;
import com.my.xze.xzui.widget.BaseDialog;
import com.my.xze.xzui.widget.PopupMenuDialog;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import okhttp3.sse.EventSource;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends BaseFragment implements UiContract, PageContract, ViewContract {
    //输入内容
    private EditText inputEditText;
    //滚动View
    private NestedScrollView scrollView;
    //聊天记录
    private SlideRecyclerView chatRecyclerView;
    /**
     * Package-visible so that ChatStreamCallback and ChatResponseRunnable can edit rows and typing
     * state. setupViews gives it chatItems, and this code edits the same rows through both
     * chatItems and getData().
     */
    ChatAdapter chatAdapter;
    //发送
    private ImageView sendImageView;
    //拍照
    private View photoFetchView;
    //加号展开的底部功能栏
    private RecyclerView sendBottomRecycler;
    private SendBottomAdapter sendBottomAdapter;
    //预设问题
    private LinearLayout expLayout;
    private RecyclerView expRecyclerView;
    private TextView expTitleTv;
    private TextView expSubNameTv;
    //停止回答
    TextView stopAnswerTv;
    //loading
    StreamInfo loadingInfo;
    //聊天对象
    List<StreamInfo> chatItems = new ArrayList<>();
    //请求上下文
    List<StreamInfo> requestInfos = new ArrayList<>();
    //正在请求
    volatile boolean requesting = false;
    //自动滚动
    private boolean autoScroll = true;
    //请求记录最多20条
    private final int requestHistoryLimit = 20;
    //聊天记录超过500条时提示清空
    private final int maxChatRecords = 500;
    /**
     * Second key for every "chat_data" read and write, so each title keeps its own saved
     * conversation. It falls back to "chat" when the argument is empty.
     */
    private String title;
    /**
     * Holds the stream client used for the last request, so that onDestroy can cancel a stream
     * that is still open.
     */
    private ChatStreamClient chatRequest;
    private View sendView;
    private View stopAnswerView;

    /**
     * sendView and sendImageView resolve the same m_send_iv view, and stopAnswerView and
     * stopAnswerTv resolve the same tv_stop_answer view. Each click lambda ends in handleClick,
     * which switches on the view id. This must run before setupViews, which uses every field set
     * here.
     */
    private void bindViews(View view) {
        scrollView = view.findViewById(R.id.nested_scrollview);
        chatRecyclerView = view.findViewById(R.id.recycler_view);
        inputEditText = view.findViewById(R.id.m_input_et);
        //底部
        sendBottomRecycler = view.findViewById(R.id.send_bottom_recycler);
        sendImageView = view.findViewById(R.id.m_send_iv);
        expLayout = view.findViewById(R.id.chat_exp_ll);
        expRecyclerView = view.findViewById(R.id.chat_exp_rv);
        expSubNameTv = view.findViewById(R.id.exp_subName_tv);
        expTitleTv = view.findViewById(R.id.exp_title_tv);
        stopAnswerTv = view.findViewById(R.id.tv_stop_answer);

        sendView = view.findViewById(R.id.m_send_iv);
        photoFetchView = view.findViewById(R.id.photo_fetch_iv);
        stopAnswerView = view.findViewById(R.id.tv_stop_answer);
        expTitleTv.setOnClickListener(v -> onExpTitleClick(v));
        sendView.setOnClickListener(v -> onSendClick(v));
        photoFetchView.setOnClickListener(v -> onPhotoClick(v));
        stopAnswerView.setOnClickListener(v -> onStopClick(v));
    }

    /**
     * Removes the placeholder row and then appends the answer, so the answer takes the
     * placeholder's place at the end of the list. Nothing happens if the adapter has not been
     * created yet.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void replaceLoadingWith(StreamInfo info) {
        if (chatAdapter != null) {
            if (loadingInfo != null) {
                chatAdapter.removeItem(loadingInfo);
            }
            chatAdapter.addItem(info);
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called for the "camera_sysc" RxBus event. It restores text stored under "crop_txt" into the
     * input and puts the cursor after the last character.
     */
    private void restoreCropInput() {
        String cropText = (String) SPUtils.get("crop_txt", "");
        if (StringUtil.isNotEmpty(cropText))
            inputEditText.setText(cropText);
        int length = inputEditText.getText().toString().length();
        length = length < 0 ? 0 : length;
        inputEditText.setSelection(length);
    }

    /**
     * The saved conversation JSON for this title, with "[]" as the default. loadArguments and
     * loadHistory compare it with "[]" to tell whether anything was saved.
     */
    String savedChatJson;

    /**
     * The caller has already put the first character into the last row, so only the rest is typed
     * in from index 1. For example, a message "Busy" shows "B" first and then gets "usy" appended.
     * fullContent must therefore hold at least one character.
     */
    private void appendTyping(String fullContent) {
        chatAdapter.notifyItemChanged(chatAdapter.getItemCount() - 1);
        chatAdapter.appendContent(fullContent.substring(1), chatAdapter.getItemCount() - 1);
    }

    /**
     * Reads the arguments written by newInstance. A ToolsBean with preset questions shows the
     * question panel and leaves history to be loaded on demand. Otherwise the saved history is
     * loaded at once. When the bean carries a first exchange and nothing is saved, that exchange
     * is shown as a canned question and answer.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void loadArguments() {

        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("TITLE");
            ToolsBean item = bundle.getParcelable("TEXT");
            // Read once here; loadHistory later parses this value rather than reading preferences
            // again.
            savedChatJson = (String) SPUtils.get("chat_data", title, "[]");
            //有预设问题时展示问题列表
            if (item.getQuestionList() != null && !item.getQuestionList().isEmpty()) {
                expLayout.setVisibility(View.VISIBLE);
                QuestionAdapter adapter = new QuestionAdapter();
                adapter.setOnItemClickListener((bAdapter, view, position) ->
                        onQuestionClicked(adapter, bAdapter, view, position)
                );

                adapter.setNewInstance(item.getQuestionList());
                expRecyclerView.setAdapter(adapter);
                expRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

                inputEditText.setHint("向AI提问");
                expSubNameTv.setText(item.getDesc());

                expTitleTv.getPaint().setUnderlineText(true);
            } else {
                expLayout.setVisibility(View.GONE);
                inputEditText.setHint("想和我聊点什么？");
                loadHistory();
            }
            // The canned exchange is added only when no conversation was saved, so a restored chat
            // is never prefixed with it again.
            if (!StringUtil.isEmpty(item.firstContent) && "[]".equals(savedChatJson)) {
                if (!StringUtil.isEmpty(item.firstContent)) {
                    StreamInfo info = new StreamInfo("user");
                    info.setContent(item.firstContent);
                    chatItems.add(info);
                }
                if (loadingInfo == null) {
                    loadingInfo = new StreamInfo("load");
                }
                chatItems.add(loadingInfo);
                chatAdapter.notifyDataSetChanged();
                // The placeholder row stays visible for 650 ms, and then replaceLoadingWith swaps
                // it for the canned answer.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StreamInfo answerInfo = new StreamInfo("assistant");
                        answerInfo.setContent(item.secondContent);
                        replaceLoadingWith(answerInfo);
                    }
                }, 650);
            }
        }

        if (StringUtil.isEmpty(title))
            this.title = "chat";
        // The two-item bottom panel is refilled on every call, including the calls made from
        // resetChat.
        sendBottomAdapter.setList(sendBottomItems());
    }

    /**
     * Opens the long-press menu below the row's head_iv. The row position feeds delete and copy,
     * and the row view feeds collect, which reads the text shown in that view.
     */
    private void showChatMenu(View view, int position) {
        new PopupMenuDialog.Builder(requireContext())
                .setAnimStyle(R.style.IOSAnimStyle)
                .setOnClickListener(R.id.del_tv, (dialog, v) -> deleteChatItem(position, dialog, v))
                .setOnClickListener(R.id.copy_tv, (dialog, v) -> copyMessage(position, dialog, v))
                .setOnClickListener(R.id.del_all_tv, (dialog, v) -> clearAllChats(dialog, v))
                .setOnClickListener(R.id.collect_tv, (dialog, v) -> collectMessage(view, dialog, v))
                .setGravity(Gravity.BOTTOM)
                .showAsDropDown(view.findViewById(R.id.head_iv));
    }

    private void onPhotoClick(View v) {
        handleClick(v);
    }

    /**
     * The keys "TITLE" and "TEXT" must match the ones loadArguments reads.
     */
    public static ChatFragment newInstance(String title, ToolsBean toolsBean) {
        Bundle args = new Bundle();
        ChatFragment fragment = new ChatFragment();
        args.putString("TITLE", title);
        args.putParcelable("TEXT", toolsBean);
        fragment.setArguments(args);
        return fragment;
    }

    private void onStopClick(View v) {
        handleClick(v);
    }

    /**
     * Checks run in this order: a double tap within 2000 ms, or a reply that is still requested or
     * typing, gives a toast; no login opens login; a non-VIP user with no trials left is sent to
     * ChargeActivity. Only after all checks pass are the user row and the placeholder row
     * appended, the list scrolled, the stop button shown and the request started.
     */
    private void sendMessage(String content) {
        if (Utils.isFastDoubleClick(2000) || requesting || chatAdapter.isTyping()) {
            showToast("思考中，请稍后尝试");
            return;
        }
        if (!com.my.xze.network.db.UserManager.getInstance().isLogin()) {
            Utils.goLogin(requireActivity());
            return;
        }

        if (!com.my.xze.manager.VipManager.getInstance().isVip() && com.my.xze.manager.TrialManager.getInstance().getRemainCount() <= 0) {
            showToastRes(R.string.trial_procedure);
            startActivity(new Intent(requireActivity(), ChargeActivity.class));
            return;
        }
        StreamInfo streamInfo = new StreamInfo("user");
        streamInfo.setContent(content);
        //判断输入字符
        if (GsonUtils.beanToJson(streamInfo).length() > 2000) {
            showToast("请精简提问内容后重试");
            return;
        }
        chatItems.add(streamInfo);
        chatAdapter.notifyItemInserted(chatItems.size() - 1);
        //添加
        if (loadingInfo == null) {
            loadingInfo = new StreamInfo("load");
        }
        chatItems.add(loadingInfo);
        chatAdapter.notifyItemInserted(chatItems.size() - 1);
        scrollToBottomDelayed();
        showStopAnswer();
        requestAnswer(streamInfo);
    }

    /**
     * Called by ChatResponseRunnable when the code is 406. The first character of "message" goes
     * into the answer, which overwrites the last row (the placeholder). After 50 ms, appendTyping
     * types out the rest, so the error appears like a normal reply. It throws JSONException when
     * "message" is missing.
     */
    final void handleErrorMessage(JSONObject json, StreamInfo answerInfo) throws JSONException {
        chatAdapter.stopTyping();
        String result = json.getString("message");
        answerInfo.setContent(result.substring(0, 1));
        chatAdapter.getData().set(chatAdapter.getItemCount() - 1, answerInfo);
        postDelayed(() ->
                appendTyping(result), 50);
    }

    /**
     * Refused while a reply is requested or typing. Otherwise clearChatHistory empties both the
     * rows and the context and saves the empty list.
     */
    private void clearAllChats(BaseDialog d, View v) {
        if (requesting || chatAdapter.isTyping()) {
            showToast("思考中，请稍后尝试");
            return;
        }
        clearChatHistory();
        d.dismiss();
        showToast("清空成功");
    }

    /**
     * The single dispatcher for the four click handlers wired in bindViews.
     */
    private void handleClick(View v) {
        switch (v.getId()) {
            // In preset-question mode this is where the saved history gets loaded. It is blocked
            // while an answer is in progress.
            case R.id.exp_title_tv:
                if (requesting || chatAdapter.isTyping()) {
                    showToast("正在回答，请稍后查看历史");
                    return;
                }
                loadHistory();
                if (chatItems == null || chatItems.isEmpty()) {
                    showToast("暂无历史");
                }
                break;
            // With empty input, the send button toggles the bottom panel. The Integer tag holds
            // the current icon resource: when it is icon_cancel the panel closes, and otherwise
            // the panel opens and the icon becomes icon_cancel. With text present, the panel
            // closes and the text is sent.
            case R.id.m_send_iv:
                if (!Utils.isHasNet(getActivity())) {
                    showToast("没有网络哦，请先联网~");
                    return;
                }
                String message = inputEditText.getText().toString().trim();
                if (StringUtil.isEmpty(message)) {
                    // The tag, not the image, records the panel state. Typing swaps the image to
                    // icon_send but leaves the tag, and setupViews sets the tag before any click
                    // so the cast is never given a missing tag.
                    if ((Integer) sendImageView.getTag() == R.mipmap.icon_cancel) {
                        //尝试缩起
                        sendBottomRecycler.setVisibility(View.GONE);
                        sendImageView.setImageResource(R.mipmap.icon_add);
                        sendImageView.setTag(R.mipmap.icon_add);
                        return;
                    }
                    if ((Integer) sendImageView.getTag() == R.mipmap.icon_add) {
                        hideKeyboard(inputEditText);
                    }
                    sendBottomRecycler.setVisibility(View.VISIBLE);
                    sendImageView.setImageResource(R.mipmap.icon_cancel);
                    sendImageView.setTag(R.mipmap.icon_cancel);
                    return;
                }
                sendBottomRecycler.setVisibility(View.GONE);
                sendMessage(message);
                break;
            case R.id.photo_fetch_iv:
                SPUtils.put("isShowInput", false);
                //识别
                DialogUtils.showPictureDialog(requireActivity());
                break;
            // answerStopped makes ChatStreamCallback.onClose reset typing. Posted typing steps are
            // dropped, typing stops and the stream is cancelled, in that order.
            case R.id.tv_stop_answer:
                answerStopped = true;
                stopAnswerTv.setVisibility(View.GONE);
                removeCallbacks();
                chatAdapter.stopTyping();
                ChatStreamClient.getInstance().cancel();
                chatAdapter.resetTyping();
                break;
        }
    }

    private void scrollViewToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Also removes the message from requestInfos, so a deleted row is never sent again as context.
     * The remaining rows are then saved.
     */
    private void deleteChatItem(int position, BaseDialog d, View v) {
        if (requesting || chatAdapter.isTyping()) {
            showToast("思考中，请稍后尝试");
            return;
        }
        requestInfos.remove(chatItems.get(position));
        chatAdapter.getData().remove(position);
        chatAdapter.notifyDataSetChanged();
        //存储
        SPUtils.put("chat_data", title, GsonUtils.beanToJson(chatAdapter.getData()));
        d.dismiss();
        showToast("删除成功");
    }

    /**
     * Saves the text currently shown in the row's content_tv as a favorite record, using the view
     * captured by the long press.
     */
    private void collectMessage(View view, BaseDialog d, View v) {
        if (requesting || chatAdapter.isTyping()) {
            showToast("思考中，请稍后尝试");
            return;
        }
        String record = ((TextView) view.findViewById(R.id.content_tv)).getText().toString();
        FavoriteRecords favoriteRecords = new FavoriteRecords();
        favoriteRecords.record = record;
        AppDatabase.getFavoriteDao().insert(favoriteRecords);
        d.dismiss();
        showToast("收藏成功");
    }

    /**
     * A preset question goes through sendMessage, so it passes the same checks as typed input.
     */
    private void onQuestionClicked(QuestionAdapter adapter, BaseQuickAdapter bAdapter, View view, int position) {
        TextBean textBean = adapter.getItem(position);
        sendMessage(textBean.content);
    }

    /**
     * Set by the stop actions and cleared by showStopAnswer and the typing onStart.
     * ChatStreamCallback.onClose reads it to decide whether to reset typing.
     */
    boolean answerStopped = false;

    /**
     * Above 500 rows, no request is sent. The dialog's position 1 resets the chat, and either
     * answer removes the placeholder and hides the stop button. Otherwise the context is rebuilt
     * if needed, the question is appended, the JSON is built, the input is cleared, requesting is
     * set and the stream starts with a new, empty assistant StreamInfo.
     */
    private void requestAnswer(StreamInfo questionInfo) {
        //回答过多
        if (chatAdapter.getData() != null && chatAdapter.getData().size() > maxChatRecords) {
            Utils.showTip(requireActivity(), "聊天记录过多，建议清空重置？", "取消", "确定", new OnItemsClickListener() {
                @Override
                public void onItemsClick(int position) {
                    if (position == 1)
                        resetChat();
                    chatAdapter.getData().remove(loadingInfo);
                    chatAdapter.notifyDataSetChanged();
                    stopAnswerTv.setVisibility(View.GONE);
                }
            });
            return;
        }
        // An empty context (first send, after a clear, or after a restore) is rebuilt from the
        // newest min(20, size) rows in order, skipping rows marked sensitive. With 30 rows, index
        // counts from 20 down to 1, so rows 10 to 29 are taken.
        if (chatAdapter.getData() != null && requestInfos.isEmpty()) {
            //恢复请求上下文
            int size = chatAdapter.getData().size();
            int min = Math.min(requestHistoryLimit, size);
            for (int index = min; index > 0; index--) {
                StreamInfo chatInfo = chatAdapter.getItem(size - index);
                if (!chatInfo.isSensitiveWords()) {
                    requestInfos.add(chatInfo);
                }
            }
        }
        // The rebuilt context includes the placeholder row that was just appended, so it is
        // dropped here.
        requestInfos.remove(loadingInfo);
        // After a rebuild from the rows, the question is already the last entry and is not added a
        // second time.
        if (!questionInfo.equals(requestInfos.get(requestInfos.size() - 1))) {
            requestInfos.add(questionInfo);
        }

        String requestJson = buildRequestJson();
        chatAdapter.resetTyping();
        inputEditText.setText("");
        hideKeyboard(inputEditText);
        // Set before the request starts. ChatStreamCallback clears it on the first event, on close
        // or on failure.
        requesting = true;
        StreamInfo streamInfo = new StreamInfo("assistant");
        chatRequest = ChatStreamClient.getInstance();
        chatRequest.request(requestJson, new ChatStreamCallback(this, streamInfo, questionInfo));
    }

    /**
     * Edits requestInfos in place, so the trimming lasts for later requests. First, each run of
     * consecutive entries with the same role collapses to its last entry: roles u,a,a,a,u become
     * u,a,u, keeping the third a. Then, while the JSON is 2000 characters or more, the oldest
     * entry is dropped and the whole method runs again. Finally, an even count also drops the
     * oldest entry, so the list starts with the same role it ends with.
     */
    private String buildRequestJson() {
        for (int index = 0; index < this.requestInfos.size(); index++) {
            if (index > 0 && this.requestInfos.get(index).getRole().equals(this.requestInfos.get(index - 1).getRole())) {
                // When the loop stops, sameStart points one past the run. For u,a,a,a,u at index
                // 2, sameStart is 4, so subList(1, 3) removes the first two a entries.
                int sameStart = index + 1;
                int sameEnd = index + 1;
                while ((sameEnd < this.requestInfos.size()) &&
                        this.requestInfos.get(sameEnd).getRole().equals(this.requestInfos.get(index).getRole())) {
                    sameEnd++;
                    sameStart = sameEnd;
                }
                //相同角色连续出现时只保留最后一个
                this.requestInfos.subList(index - 1, sameStart - 1).clear();
            }
        }
        String requestJson = GsonUtils.beanToJson(this.requestInfos);
        //过长时移除最早的一条记录
        if (this.requestInfos.size() > 0 && requestJson.length() >= 2000) {
            this.requestInfos.remove(0);
            requestJson = buildRequestJson();
        }
        //保证条数为奇数
        if (this.requestInfos.size() > 0 && this.requestInfos.size() % 2 == 0) {
            this.requestInfos.remove(0);
            requestJson = buildRequestJson();
        }
        Logger.log("mChatInfosRequest.size() = " + this.requestInfos.size());
        return requestJson;
    }

    /**
     * When the keyboard opens, the panel closes, the icon shows send, the list scrolls and focus
     * returns to the input after 200 ms. When it closes with an empty input, the icon and the tag
     * both go back to icon_add.
     */
    private void onKeyboardVisibilityChanged(boolean isOpen) {
        if (isOpen) {
            sendImageView.setImageResource(R.mipmap.icon_send);
            sendBottomRecycler.setVisibility(View.GONE);
            scrollToBottomDelayed();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputEditText.requestFocus();
                }
            }, 200);
            return;
        }
        int length = inputEditText.getText().length();
        if (length <= 0) {
            sendImageView.setImageResource(R.mipmap.icon_add);
            sendImageView.setTag(R.mipmap.icon_add);
        }
    }

    /**
     * The RecyclerView sits inside a NestedScrollView. The inner list jumps to its last row only
     * when that row is not already the last visible one, and the outer view then scrolls fully
     * down in a posted step so it runs after the list has laid out.
     */
    private void scrollToBottom() {
        LinearLayoutManager lManager = (LinearLayoutManager) chatRecyclerView.getLayoutManager();
        int lastVisiblePosition = lManager.findLastVisibleItemPosition();
        int childPosition = chatAdapter.getItemCount() - 1;
        if (lastVisiblePosition != childPosition)
            chatRecyclerView.scrollToPosition(childPosition);
        scrollView.post(() -> scrollViewToBottom());
    }

    /**
     * distance is how far the viewport is from the bottom of the content. With content 3000 px
     * high, viewport 1000 px and scrollY 1950, distance is 50, so auto-scroll stays on. At scrollY
     * 1500, distance is 500 and auto-scroll turns off.
     */
    private void onScrollChanged(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        View childView = scrollView.getChildAt(0);
        int distance = childView.getHeight() - scrollView.getHeight() - scrollY;
        autoScroll = distance <= 100;
    }

    private void onExpTitleClick(View v) {
        handleClick(v);
    }

    /**
     * Empties the rows and the request context together, so the next request rebuilds its context
     * from scratch, and saves the now-empty rows.
     */
    private void clearChatHistory() {
        chatAdapter.getData().clear();
        requestInfos.clear();
        chatAdapter.notifyDataSetChanged();
        //存储
        SPUtils.put("chat_data", title, GsonUtils.beanToJson(chatAdapter.getData()));
    }

    /**
     * Posting defers the scroll until the RecyclerView has handled pending layout. The null check
     * covers calls made before bindViews.
     */
    private void scrollToBottomDelayed() {
        if (chatRecyclerView == null)
            return;
        chatRecyclerView.post(() -> scrollToBottom());
    }

    private void showStopAnswer() {
        stopAnswerTv.setVisibility(View.VISIBLE);
        answerStopped = false;
    }

    /**
     * Saved JSON is parsed only when it contains a user-role entry. A saved value without one is
     * replaced by "[]". Parsed rows are appended to chatItems, and the scroll runs after 200 ms so
     * the rows are laid out first.
     */
    private void loadHistory() {
        if (!"[]".equals(savedChatJson)) {
            if (savedChatJson.contains("\"role\":\"user\"")) {
                chatItems.addAll(GsonUtils.jsonToList(savedChatJson, StreamInfo.class));
                chatAdapter.notifyDataSetChanged();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToBottomDelayed();
                    }
                }, 200);
            } else
                SPUtils.put("chat_data", title, "[]");
        }
    }

    /**
     * Copies the row's stored content from the adapter data, unlike collect, which reads the text
     * shown in the view.
     */
    private void copyMessage(int position, BaseDialog d, View v) {
        if (requesting || chatAdapter.isTyping()) {
            showToast("思考中，请稍后尝试");
            return;
        }
        StreamInfo chatInfo = chatAdapter.getItem(position);
        ClipboardHelper.getInstance(getActivity()).copy(getActivity(), chatInfo.getContent());
        d.dismiss();
    }

    private void onSendClick(View v) {
        handleClick(v);
    }

    /**
     * Builds both adapters and all listeners first, then calls loadArguments, which needs
     * chatAdapter, sendBottomAdapter and the input already set up.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        sendBottomAdapter = new SendBottomAdapter();
        sendBottomAdapter.setOnItemClickListener(sendBottomListener);
        GridLayoutManager manager = new GridLayoutManager(requireContext(), 2);
        sendBottomRecycler.setLayoutManager(manager);
        sendBottomRecycler.setAdapter(sendBottomAdapter);
        chatAdapter = new ChatAdapter(requireContext());
        // Runs when the adapter's typing ends. If no request is pending, the whole chat is saved
        // under the title and the last row is redrawn.
        chatAdapter.setStreamListener(new StreamListener() {
            @Override
            public void onClose() {
                if (!requesting) {
                    SPUtils.put("chat_data", title, GsonUtils.beanToJson(chatAdapter.getData()));
                    chatAdapter.notifyItemChanged(chatAdapter.getItemCount() - 1);
                }
            }
        });

        chatAdapter.setData(chatItems);
        // Inline delete. Like the menu delete, it is blocked during a reply, drops the message
        // from the context and saves the remaining rows.
        chatAdapter.setOnItemChildClickListener(R.id.del_tv, new OnItemChildClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onItemChildClick(RecyclerView adapter, View view, int position) {
                if (requesting || chatAdapter.isTyping()) {
                    showToast("思考中，请稍后尝试");
                    return;
                }
                requestInfos.remove(chatItems.get(position));
                chatAdapter.removeAt(position);
                //更新
                chatAdapter.notifyDataSetChanged();
                //存储
                SPUtils.put("chat_data", title, GsonUtils.beanToJson(chatAdapter.getData()));
            }
        });
        chatAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView adapter, View view, int position) {
                //菜单
                showChatMenu(view, position);
                return false;
            }
        });
        // Ties the stop button to typing. It shows when typing starts, and it hides on stop only
        // if the adapter reports that no typing remains.
        chatAdapter.setOnTypingListener(new ChatAdapter.OnTypingListener() {
            @Override
            public void onStart() {
                stopAnswerTv.setVisibility(View.VISIBLE);
                answerStopped = false;
            }

            @Override
            public void onStop() {
                if (!chatAdapter.isTyping())
                    stopAnswerTv.setVisibility(View.GONE);
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        // New rows fill from the bottom, so a short chat sits just above the input.
        linearLayoutManager.setStackFromEnd(true);
        chatRecyclerView.setLayoutManager(linearLayoutManager);
        chatRecyclerView.setAdapter(chatAdapter);

        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY)
        );
        // handleClick casts this tag to Integer, so the tag must be set before the first click.
        sendImageView.setImageResource(R.mipmap.icon_add);
        sendImageView.setTag(R.mipmap.icon_add);

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text shows the send image but keeps the tag, so the panel state
                // survives. Empty text restores both the add image and the add tag.
                int length = editable.length();
                if (length > 0) {
                    sendImageView.setImageResource(R.mipmap.icon_send);
                } else {
                    sendImageView.setImageResource(R.mipmap.icon_add);
                    sendImageView.setTag(R.mipmap.icon_add);
                }
            }
        });
        KeyboardVisibilityEvent.setEventListener(requireActivity(), isOpen -> onKeyboardVisibilityChanged(isOpen));
        loadArguments();
    }

    /**
     * A visible stop button means an answer is in progress, so it is stopped with the same steps
     * as tv_stop_answer. The chat is then cleared and loadArguments runs again to rebuild the
     * panels and any canned exchange.
     */
    public void resetChat() {
        if (stopAnswerTv.getVisibility() == View.VISIBLE) {
            answerStopped = true;
            stopAnswerTv.setVisibility(View.GONE);
            removeCallbacks();
            chatAdapter.stopTyping();
            ChatStreamClient.getInstance().cancel();
            chatAdapter.resetTyping();
        }
        clearChatHistory();
        loadArguments();
    }

    /**
     * Positions follow the order of sendBottomItems: 0 is the same picture dialog as the photo
     * button, and 1 opens the favorites list.
     */
    OnItemClickListener sendBottomListener = new OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
            switch (position) {
                case 0:
                    //拍照识别
                    SPUtils.put("isShowInput", false);
                    //识别
                    DialogUtils.showPictureDialog(requireActivity());
                    break;
                case 1:
                    //跳转收藏
                    startActivity(new Intent(requireContext(), FavoriteRecordsActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Icons and titles are paired by index, so changing their order changes which action
     * sendBottomListener runs.
     */
    public List<SendBottomBean> sendBottomItems() {
        List<SendBottomBean> list = new ArrayList<>();
        int[] icons = {R.mipmap.icon_identify, R.mipmap.icon_collect};
        String[] titles = {"图片识别", "收藏记录"};
        for (int i = 0; i < titles.length; i++) {
            SendBottomBean bean = new SendBottomBean();
            bean.setSendBottomPic(icons[i]);
            bean.setSendBottomTitle(titles[i]);
            list.add(bean);
        }
        return list;
    }

    /**
     * Scrolls only when onScrollChanged last found the viewport within 100 px of the bottom, so a
     * user reading older rows is not pulled down.
     */
    public void scrollIfAutoScroll() {
        if (autoScroll)
            scrollToBottomDelayed();
    }

    /**
     * bindViews must run before setupViews, and RxBus registration comes before setupViews so
     * events can reach the fragment once its views exist.
     */
    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, null);
        bindViews(view);
        RxBus.get().register(this);
        setupViews();
        return view;
    }

    /**
     * Stops typing, unregisters from RxBus and cancels an open stream, so no later chunk reaches
     * this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        chatAdapter.stopTyping();
        RxBus.get().unregister(this);
        if (chatRequest != null)
            chatRequest.cancel();
    }

    /**
     * Receives RxBus events tagged "refresh" on the main thread. SCROLL_BOTTOM scrolls only when
     * auto-scroll is on, and camera_sysc restores the cropped text into the input.
     */
    @Subscribe(tags = {
            @Tag("refresh")
    }, thread = EventThread.MAIN_THREAD)
    public void onRefresh(RefreshEvent event) {
        String type = event.type;
        if ("SCROLL_BOTTOM".equals(type)) {
            scrollIfAutoScroll();
        } else if ("camera_sysc".equals(type)) {
            restoreCropInput();
        }
    }

    /**
     * Static, and holds the fragment in outer. userInfo is the question and assistantInfo is the
     * answer, which starts with no content. Note that the constructor takes assistantInfo before
     * userInfo.
     */
    static class ChatStreamCallback implements StreamListener {

        final ChatFragment outer;
        final StreamInfo userInfo;
        final StreamInfo assistantInfo;

        ChatStreamCallback(ChatFragment outer, StreamInfo assistantInfo, StreamInfo userInfo) {
            this.outer = outer;
            this.assistantInfo = assistantInfo;
            this.userInfo = userInfo;
        }

        @Override
        public void onEvent(EventSource call, String id, String type, String jsonString) {
            outer.requesting = false;
            outer.runOnUiThread(new ChatResponseRunnable(this, jsonString, call));
        }

        @Override
        public void onClose() {
            outer.requesting = false;
            outer.chatAdapter.setLoading(false);
            if (outer.answerStopped) {
                outer.chatAdapter.resetTyping();
            }
        }

        @Override
        public void onFailed() {
            outer.requesting = false;
            outer.chatAdapter.setLoading(false);
            outer.chatAdapter.getData().remove(outer.loadingInfo);
            outer.runOnUiThread(new HideStopAnswerRunnable(this));
        }
    }
}
