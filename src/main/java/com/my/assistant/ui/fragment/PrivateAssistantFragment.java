/*
 * Runs a chat screen that sends typed or example prompts to a streaming chat service and shows the
 * replies in a list. A send appends the question and a shared loading placeholder to chatInfos,
 * builds a trimmed, role-alternating context in requestHistory, and passes it to ChatStreamClient
 * with a ChatStreamCallback. That callback and StreamResponseTask write the answer back through
 * this fragment's package-private fields. The requesting and stopped flags and the adapter's
 * typing state gate sends, resets, favorites and the stop button. After deletes, clears and
 * finished replies, the list is saved as JSON under chat_data and chatDataKey.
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.gyf.immersionbar.ImmersionBar;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.my.xze.R;
import com.my.xze.contract.PageContract;
import com.my.xze.contract.UiContract;
import com.my.xze.contract.ViewContract;
import com.my.xze.core.callback.OnItemsClickListener;
import com.my.xze.core.callback.StreamListener;
import com.my.xze.core.chat.ChatStreamClient;
import com.my.xze.manager.ClipboardHelper;
import com.my.xze.manager.TrialManager;
import com.my.xze.manager.VipManager;
import com.my.xze.network.db.AppDatabase;
import com.my.xze.network.db.UserManager;
import com.my.xze.network.requests.bean.FavoriteRecords;
import com.my.xze.network.requests.bean.SendBottomBean;
import com.my.xze.network.requests.bean.StreamInfo;
import com.my.xze.utils.GsonUtils;
import com.my.xze.utils.SPUtils;
import com.my.xze.utils.StringUtil;
import com.my.xze.utils.Utils;
import com.my.xze.utils.rxbus.RefreshEvent;
import com.my.xze.xzui.BaseFragment;
import com.my.xze.xzui.activity.FavoriteRecordsActivity;
import com.my.xze.xzui.activity.mine.ChargeActivity;
import com.my.xze.xzui.adapter.rv.ChatAdapter;
import com.my.xze.xzui.adapter.rv.SendBottomAdapter;
import com.my.xze.xzui.adapter.rv.listener.OnItemChildClickListener;
import com.my.xze.xzui.adapter.rv.listener.OnItemLongClickListener;
import com.my.xze.xzui.dialog.ConfirmDialog;
import com.my.xze.xzui.dialog.DialogUtils;
import com.my.xze.xzui.widget.BaseDialog;
import com.my.xze.xzui.widget.PopupMenuDialog;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateAssistantFragment extends BaseFragment implements PageContract, ViewContract, UiContract {

    private NestedScrollView chatScrollView;

    private RecyclerView chatRecycler;
    /**
     * Package-private so ChatStreamCallback and StreamResponseTask can change its items and typing
     * state.
     */
    ChatAdapter chatAdapter;
    /**
     * Items handed to chatAdapter in initChatList; each send appends the question and then the
     * loading placeholder here.
     */
    List<StreamInfo> chatInfos = new ArrayList<>();
    /**
     * Context sent with each request. It is rebuilt from the latest items only when empty, then
     * grows by each question and each first answer chunk, and shrinks on deletes and flagged
     * replies.
     */
    List<StreamInfo> requestHistory = new ArrayList<>();

    /**
     * 用于发送层
     */
    private EditText inputEdit;

    /**
     * Package-private so HideStopButtonTask can hide it.
     */
    TextView stopAnswerTv;
    private ImageView sendIcon;
    private TextView exampleOneTv, exampleTwoTv, exampleThreeTv;
    private RecyclerView sendBottomRecycler;
    private SendBottomAdapter bottomAdapter;
    /**
     * Placeholder with role load, created on the first send and reused afterwards. It is kept out
     * of requestHistory and replaced in the list by the answer.
     */
    StreamInfo loadingInfo;
    private ChatStreamClient currentRequest;
    /**
     * True from the moment a request is issued until ChatStreamCallback reports an event, close or
     * failure. It is volatile because the callback writes it before switching to the UI thread.
     */
    volatile boolean requesting = false;
    private View exampleOneView, exampleTwoView, exampleThreeView;
    private View refreshView, sendView, stopAnswerView;
    /**
     * Maintained by onChatScrolled; true within 100 px of the end, so new content only
     * auto-scrolls a reader who has not scrolled up.
     */
    private boolean atBottom = true;
    private String chatDataKey;
    /**
     * Most items taken into a freshly built context.
     */
    private final int historyLimit = 20;
    private final int maxChatCount = 500;
    /**
     * Set when the user stops or resets an answer, and cleared when typing starts or a new send
     * raises the stop button. ChatStreamCallback.onClose reads it.
     */
    boolean stopped = false;

    /**
     * Puts back any text stored under crop_txt, then places the cursor at the end of whatever the
     * box now holds.
     */
    private void restoreDraft() {
        String cropText= (String) SPUtils.get("crop_txt","");
        if (StringUtil.isNotEmpty(cropText)){
            inputEdit.setText(cropText);
        }

        int position=inputEdit.getText().toString().length();
        if(position<0) {
            position=0;
        }
        inputEdit.setSelection(position);
    }

    /**
     * Used for SCROLL_BOTTOM events, so new content only moves the view when the reader was
     * already near the end.
     */
    public void scrollBottomIfAtBottom() {
        if (atBottom) {
            scrollToBottomDelayed();
        }
    }

    /**
     * Pairs with the RxBus registration in onCreateView; also ends the typing effect and cancels
     * the request if one was started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        chatAdapter.stopTyping();
        RxBus.get().unregister(this);
        if (currentRequest != null) {
            currentRequest.cancel();
        }
    }

    /**
     * Empties the list and the request context together, then overwrites the saved copy with the
     * empty list.
     */
    private void clearChatData() {
        chatAdapter.getData().clear();
        requestHistory.clear();
        chatAdapter.notifyDataSetChanged();
        SPUtils.put("chat_data", chatDataKey, GsonUtils.beanToJson(chatAdapter.getData()));
    }

    private void onChatScrolled(NestedScrollView scrollView, int scrollX, int scrollY,
                                int oldScrollX, int oldScrollY) {
        // Space left below the viewport is content height minus view height minus scroll offset.
        // Example: content 3000, view 1000 and scrollY 1950 give 50, which counts as at bottom.
        View child = scrollView.getChildAt(0);
        int distance = child.getHeight() - scrollView.getHeight() - scrollY;
        atBottom = distance <= 100;
    }

    private void scrollToBottom() {
        chatScrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * The scroll is posted so it runs after pending insertions are laid out; nothing happens
     * before the views are bound.
     */
    private void scrollToBottomDelayed() {
        if (chatRecycler == null) return;
        chatRecycler.post(this::scrollToLast);
    }

    private void scrollToLast() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) chatRecycler.getLayoutManager();
        // The recycler jumps only when the last item is not already visible; the outer
        // NestedScrollView is then scrolled to its end as well.
        int checkedPosition = layoutManager.findLastVisibleItemPosition();
        int lastPosition = chatAdapter.getItemCount() - 1;
        if (checkedPosition != lastPosition) {
            chatRecycler.scrollToPosition(lastPosition);
        }
        chatScrollView.post(this::scrollToBottom);
    }

    /**
     * Receives RxBus events tagged refresh on the main thread. camera_sysc restores the draft only
     * when isShowInput is set, which the picture entry of the bottom panel does. The flag is
     * cleared first, so one dialog leads to at most one restore.
     */
    @Subscribe(tags = {@Tag("refresh")}, thread = EventThread.MAIN_THREAD)
    public void onRefresh(RefreshEvent event) {
        String type = event.type;
        if ("SCROLL_BOTTOM".equals(type)) {
            scrollBottomIfAtBottom();
        } else if ("camera_sysc".equals(type)) {
            if ((boolean) SPUtils.get("isShowInput", false)) {
                SPUtils.put("isShowInput", false);
                restoreDraft();
            }
        }
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater,
                         @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_private_assistant_conversation, null);

        // Views must be bound before initChatList configures them.
        bindViews(view);
        RxBus.get().register(this);
        initChatList();
        return view;
    }

    /**
     * The example, refresh, send and stop views are looked up again as plain Views. Every listener
     * funnels into handleClick, which branches on the view id.
     */
    private void bindViews(View view) {
        chatScrollView = view.findViewById(R.id.nested_scrollview);
        chatRecycler = view.findViewById(R.id.recycler_view);

        inputEdit = view.findViewById(R.id.m_input_et);
        sendIcon = view.findViewById(R.id.m_send_iv);
        exampleOneTv = view.findViewById(R.id.example_one_tv);
        exampleTwoTv = view.findViewById(R.id.example_two_tv);
        exampleThreeTv = view.findViewById(R.id.example_three_tv);
        stopAnswerTv = view.findViewById(R.id.tv_stop_answer);

        sendBottomRecycler = view.findViewById(R.id.send_bottom_recycler);

        exampleOneView = view.findViewById(R.id.example_one_tv);
        exampleTwoView = view.findViewById(R.id.example_two_tv);
        exampleThreeView = view.findViewById(R.id.example_three_tv);
        refreshView = view.findViewById(R.id.m_refresh_iv);
        sendView = view.findViewById(R.id.m_send_iv);
        stopAnswerView = view.findViewById(R.id.tv_stop_answer);
        exampleOneView.setOnClickListener(this::onExampleOneClick);
        exampleTwoView.setOnClickListener(this::onExampleTwoClick);
        exampleThreeView.setOnClickListener(this::onExampleThreeClick);
        refreshView.setOnClickListener(this::onRefreshClick);
        sendView.setOnClickListener(this::onSendClick);
        stopAnswerView.setOnClickListener(this::onStopClick);

    }

    @SuppressLint("ClickableViewAccessibility")
    private void initChatList() {
        // Dark status-bar text, with the window resizing for the keyboard so the input stays
        // visible.
        ImmersionBar
                .with(this)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .keyboardEnable(true)
                .keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                .init();

        bottomAdapter = new SendBottomAdapter();
        bottomAdapter.setOnItemClickListener(sendBottomListener);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), 2);
        sendBottomRecycler.setLayoutManager(gridLayoutManager);
        sendBottomRecycler.setAdapter(bottomAdapter);


        chatAdapter = new ChatAdapter(requireContext());
        // When the adapter reports close and no request is in flight, the whole list is saved and
        // the last row is redrawn.
        chatAdapter.setStreamListener(new StreamListener() {
            @Override
            public void onClose() {
                if (!requesting) {
                    SPUtils.put("chat_data", chatDataKey,
                            GsonUtils.beanToJson(chatAdapter.getData()));
                    chatAdapter.notifyItemChanged(chatAdapter.getItemCount() - 1);
                }
            }
        });

        chatAdapter.setData(chatInfos);

        // Deletes from a row's del_tv; the item is dropped from the request context before it is
        // removed from the list by index.
        chatAdapter.setOnItemChildClickListener(R.id.del_tv, new OnItemChildClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onItemChildClick(RecyclerView recyclerView, View view, int position) {
                // This lookup must come before the removal below, which shifts the index onto
                // another item.
                requestHistory.remove(chatInfos.get(position));
                chatAdapter.getData().remove(position);
                chatAdapter.notifyItemRemoved(position);
                SPUtils.put("chat_data", chatDataKey,
                        GsonUtils.beanToJson(chatAdapter.getData()));
            }
        });

        chatAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, View view, int position) {
                showMessageMenu(view, position);
                return false;
            }
        });

        // Typing drives the stop button: it is shown, and stopped cleared, when typing starts. On
        // stop it is hidden only if the adapter has no typing left.
        chatAdapter.setOnTypingListener(new ChatAdapter.OnTypingListener() {
            @Override
            public void onStart() {
                stopAnswerTv.setVisibility(View.VISIBLE);
                stopped = false;
            }

            @Override
            public void onStop() {
                if (!chatAdapter.isTyping()) {
                    stopAnswerTv.setVisibility(View.GONE);
                }
            }
        });

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        // Lays items out from the bottom, so a short chat sits next to the input.
        linearLayoutManager.setStackFromEnd(true);
        chatRecycler.setLayoutManager(linearLayoutManager);
        chatRecycler.setAdapter(chatAdapter);


        chatScrollView.setOnScrollChangeListener(this::onChatScrolled);

        // The tag mirrors the current icon because handleClick reads it to decide whether an
        // empty-input tap opens or closes the bottom panel.
        sendIcon.setImageResource(R.mipmap.icon_private_talk_pic_add);
        sendIcon.setTag(R.mipmap.icon_private_talk_pic_add);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text shows the send image but leaves the tag unchanged; the tag is
                // only read when the input is empty.
                if (editable.length() > 0) {
                    sendIcon.setImageResource(R.mipmap.icon_private_talk_pic_send);
                } else {
                    sendIcon.setImageResource(R.mipmap.icon_private_talk_pic_add);
                    sendIcon.setTag(R.mipmap.icon_private_talk_pic_add);
                }
            }
        });

        // Showing and hiding the keyboard also switches the icon; see updateSendIcon.
        KeyboardVisibilityEvent.setEventListener(requireActivity(), this::updateSendIcon);
        // Sets the default chatDataKey and fills the bottom panel, after every view is configured.
        initSendBottom();
    }

    /**
     * Long-press menu anchored on the row's head_iv. Each entry acts on the captured position or
     * on the row view itself.
     */
    private void showMessageMenu(View view, int position) {
        PopupMenuDialog.Builder builder = new PopupMenuDialog.Builder(requireContext());
        builder.setAnimStyle(R.style.IOSAnimStyle);
        builder
                .setOnClickListener(R.id.del_tv, (dialog, v) -> deleteMessage(position, dialog, v))
                .setOnClickListener(R.id.copy_tv, (dialog, v) -> copyMessage(position, dialog, v))
                .setOnClickListener(R.id.del_all_tv, (dialog, v) -> clearChat(dialog, v))
                .setOnClickListener(R.id.collect_tv, (dialog, v) -> collectMessage(view, dialog, v))
                .setGravity(Gravity.BOTTOM)
                .showAsDropDown(view.findViewById(R.id.head_iv));
    }

    private void collectMessage(View view, BaseDialog dialog, View v) {
        // Refused while a reply is pending or still typing.
        if (requesting || chatAdapter.isTyping()) {
            showToast("思考中，请稍后尝试");
            return;
        }
        // Stores the text as displayed in the row's content_tv, not the StreamInfo content.
        TextView contentTv = view.findViewById(R.id.content_tv);
        String record = contentTv.getText().toString();

        FavoriteRecords favoriteRecords = new FavoriteRecords();
        favoriteRecords.record = record;
        AppDatabase.getFavoriteDao().insert(favoriteRecords);
        dialog.dismiss();
        showToast("收藏成功");
    }

    private void copyMessage(int position, BaseDialog dialog, View v) {
        // Unlike collectMessage, copies the model's content rather than the displayed text.
        StreamInfo streamInfo = chatAdapter.getItem(position);
        ClipboardHelper.getInstance(getActivity())
                .copy(getActivity(), streamInfo.getContent());
        dialog.dismiss();
    }

    private void deleteMessage(int position, BaseDialog dialog, View v) {

        // As in the del_tv handler, the context entry is looked up by position before the list
        // removal shifts indices.
        requestHistory.remove(chatInfos.get(position));

        chatAdapter.getData().remove(position);
        chatAdapter.notifyDataSetChanged();
        SPUtils.put("chat_data", chatDataKey,
                GsonUtils.beanToJson(chatAdapter.getData()));
        dialog.dismiss();
        showToast("删除成功");
    }

    private void clearChat(BaseDialog dialog, View v) {
        clearChatData();
        dialog.dismiss();
        showToast("清空成功");
    }

    @SuppressLint("NotifyDataSetChanged")
    private void replaceLoading(StreamInfo info) {
        if (chatAdapter != null) {
            if (loadingInfo != null) {
                chatAdapter.removeItem(loadingInfo);
            }
            chatAdapter.addItem(info);
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void sendMessage(String input) {

        // Guards run in this order: a second tap within 2000 ms, a pending request or an answer
        // still typing all give the same busy toast. Then login is checked, then VIP status or a
        // remaining trial count.
        if (Utils.isFastDoubleClick(2000) || requesting || chatAdapter.isTyping()) {
            showToast("思考中，请稍后尝试");
            return;
        }
        if(!UserManager.getInstance().isLogin()) {
            showToast("请登录后再使用");
            Utils.goLogin(requireActivity());
            return;
        }

        if(!(VipManager.getInstance().isVip()||TrialManager.getInstance().getRemainCount()>0)){
            showToastRes(R.string.trial_procedure);
            Intent intent_charge = new Intent(requireActivity(), ChargeActivity.class);
            startActivity(intent_charge);
            return;
        }

        StreamInfo questionInfo = new StreamInfo("user");
        questionInfo.setContent(input);
        String questionInfoJson = GsonUtils.beanToJson(questionInfo);
        // The limit applies to the serialized question JSON, so the role and field names also
        // count toward the 2000 characters.
        int maxNum = 2000;
        if (questionInfoJson.length() > maxNum) {
            showToast("请精简提问内容后重试");
            return;
        }
        chatInfos.add(questionInfo);
        chatAdapter.notifyItemInserted(chatInfos.size() - 1);

        // One placeholder object serves every send, so the remove(loadingInfo) calls elsewhere
        // find this same instance.
        if (loadingInfo == null) {
            loadingInfo = new StreamInfo("load");
        }
        chatInfos.add(loadingInfo);
        chatAdapter.notifyItemInserted(chatInfos.size() - 1);

        // The question and placeholder are shown and the stop button raised before any network
        // work starts.
        scrollToBottomDelayed();

        showStopButton();

        sendStreamMessage(questionInfo);
    }

    /**
     * Above 500 items nothing is sent. Whether or not the user resets, the placeholder is taken
     * off the list and the stop button hidden.
     */
    private void sendStreamMessage(StreamInfo questionInfo) {
        if (chatAdapter.getData() != null && chatAdapter.getData().size() > maxChatCount) {
            Utils.showTip(requireActivity(), "聊天记录过多，建议清空重置？",
                    "取消", "确定", new OnItemsClickListener() {
                @Override
                public void onItemsClick(int i) {
                    // Option 1 resets the chat first. Either choice then drops the placeholder and
                    // hides the stop button.
                    if (i == 1) {
                        resetChat();
                    }
                    chatAdapter.getData().remove(loadingInfo);
                    chatAdapter.notifyDataSetChanged();
                    stopAnswerTv.setVisibility(View.GONE);
                }
            });
            return;
        }
        // 取最近的最多 20 条非敏感消息作为上下文
        if (chatAdapter.getData() != null && requestHistory.isEmpty()) {
            int size = chatAdapter.getData().size();
            // Counts down so items come out oldest first: with 25 items and a limit of 20, indices
            // 5 to 24 are visited. The placeholder, added last, can be picked up here.
            for (int count = Math.min(historyLimit, size); count > 0; count--) {
                StreamInfo historyInfo = chatAdapter.getItem(size - count);
                if (!historyInfo.isSensitiveWords()) {
                    requestHistory.add(historyInfo);
                }
            }
        }
        // The placeholder has role load and must not reach the request.
        requestHistory.remove(loadingInfo);
        // After a fresh build the question is already last and is not added twice; otherwise the
        // existing context is extended with it.
        if (!questionInfo.equals(requestHistory.get(requestHistory.size() - 1))) {
            requestHistory.add(questionInfo);
        }
        // Merges same-role runs and shrinks the context until it fits.
        String requestJson = trimHistory();
        chatAdapter.resetTyping();
        inputEdit.setText("");
        hideKeyboard(inputEdit);
        // Set just before the request so the guards in sendMessage and handleClick reject
        // overlapping sends; ChatStreamCallback clears it.
        requesting = true;
        // Starts empty; StreamResponseTask fills it from the first non-empty chunk and swaps it in
        // for the placeholder.
        StreamInfo answerInfo = new StreamInfo("assistant");
        // The stop button and resetChat cancel through ChatStreamClient.getInstance(), not through
        // this field.
        currentRequest = ChatStreamClient.getInstance();
        currentRequest.request(requestJson, new ChatStreamCallback(this, answerInfo, questionInfo));
    }

    /**
     * Raises the stop control for a new send and clears any earlier stop.
     */
    private void showStopButton() {
        stopAnswerTv.setVisibility(View.VISIBLE);
        stopped = false;
    }

    private void onStopClick(View view) {
        handleClick(view);
    }

    private void onSendClick(View view) {
        // send 输入框的内容
        handleClick(view);
    }

    private void onRefreshClick(View view) {
        // 重置聊天
        handleClick(view);
    }

    /**
     * Passes the index through the fragment arguments, which Android keeps when the fragment is
     * recreated.
     */
    public static PrivateAssistantFragment newInstance(int index) {
        PrivateAssistantFragment fragment = new PrivateAssistantFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    private void onExampleOneClick(View view) {
        handleClick(view);
    }

    private void onExampleTwoClick(View view) {
        handleClick(view);
    }

    private void onExampleThreeClick(View view) {
        handleClick(view);
    }

    /**
     * Click dispatch keyed on view id. Example prompts send their own text. Refresh asks for
     * confirmation only when idle. Send either toggles the bottom panel or sends. Stop cancels the
     * live answer.
     */
    private void handleClick(View view) {
        switch (view.getId()) {
            case R.id.example_one_tv:
                sendMessage(exampleOneTv.getText().toString());
                break;
            case R.id.example_three_tv:
                sendMessage(exampleThreeTv.getText().toString());
                break;
            case R.id.example_two_tv:
                sendMessage(exampleTwoTv.getText().toString());
                break;
            case R.id.m_refresh_iv:
                // break leaves the switch once the dialog is shown; the busy path returns after
                // its toast.
                if (!requesting && !chatAdapter.isTyping()) {
                    DialogUtils.showConfirmDialog(getActivity(), "温馨提示",
                            "是否要进行重置？", "重置", "取消",
                            new ConfirmDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            resetChat();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    break;
                }
                showToast("思考中，请稍后尝试");
                return;
            case R.id.m_send_iv: {
                // The network check comes before anything else, including the panel toggle.
                if (!Utils.isHasNet(getActivity())) {
                    showToast("没有网络哦，请先联网~");
                    return;
                }
                String input = inputEdit.getText().toString().trim();
                // Example: with an empty box and the add icon, a tap hides the keyboard, shows the
                // panel and switches to the cancel icon. A second tap hides the panel and restores
                // the add icon.
                if (StringUtil.isEmpty(input)) {
                    // 输入为空时切换底部功能栏的显示
                    if ((Integer) sendIcon.getTag() == R.mipmap.icon_cancel) {
                        sendBottomRecycler.setVisibility(View.GONE);
                        sendIcon.setImageResource(R.mipmap.icon_private_talk_pic_add);
                        sendIcon.setTag(R.mipmap.icon_private_talk_pic_add);
                        break;
                    }
                    if ((Integer) sendIcon.getTag() == R.mipmap.icon_private_talk_pic_add) {
                        hideKeyboard(inputEdit);
                    }
                    sendBottomRecycler.setVisibility(View.VISIBLE);
                    sendIcon.setImageResource(R.mipmap.icon_cancel);
                    sendIcon.setTag(R.mipmap.icon_cancel);
                    break;
                }
                sendBottomRecycler.setVisibility(View.GONE);
                sendMessage(input);
                break;
            }
            case R.id.tv_stop_answer:
                // Typing is stopped before the stream is cancelled and reset afterwards.
                stopped = true;
                stopAnswerTv.setVisibility(View.GONE);
                removeCallbacks();
                chatAdapter.stopTyping();
                ChatStreamClient.getInstance().cancel();
                chatAdapter.resetTyping();
                break;
            default:
                break;
        }
    }

    /**
     * Used by StreamResponseTask for a 406 reply. The first character replaces the last list item,
     * the placeholder, at once, and the rest is appended 50 ms later. Example: message abc shows
     * a, then bc is appended.
     */
    final void applyStreamedAnswer(JSONObject json, StreamInfo answerInfo) throws JSONException {
        chatAdapter.stopTyping();
        String message = json.getString("message");
        answerInfo.setContent(message.substring(0, 1));
        chatAdapter.getData().set(chatAdapter.getItemCount() - 1, answerInfo);
        postDelayed(() -> appendMessage(message), 50L);
    }

    private void appendMessage(String message) {
        // Redraws the last row before appending so it already shows the new answer object.
        chatAdapter.notifyItemChanged(chatAdapter.getItemCount() - 1);
        chatAdapter.appendContent(message.substring(1), chatAdapter.getItemCount() - 1);
    }

    /**
     * Returns the JSON of requestHistory after shrinking it in place. Example: roles user, user,
     * assistant, user become user, assistant, user, keeping the second user message.
     */
    private String trimHistory() {
        // 合并连续同一角色的消息，只保留最后一条
        int m = 0;
        while (m < requestHistory.size()) {
            if (m > 0) {
                if (requestHistory.get(m).getRole().equals(requestHistory.get(m - 1).getRole())) {
                    int n = 1;
                    while (m + n < requestHistory.size()
                            && requestHistory.get(m + n).getRole().equals(requestHistory.get(m).getRole())) {
                        n++;
                    }
                    // The kept message now stands at m - 1 and a different role at m, so the walk
                    // goes on from m + 1.
                    requestHistory.subList(m - 1, m + n - 1).clear();
                }
            }
            m++;
        }
        String chatInfoRequestStr = GsonUtils.beanToJson(requestHistory);
        // At 2000 characters or more the oldest entry goes and the whole pass repeats. On return
        // the list already has an odd size, so the check below removes nothing more.
        if (requestHistory.size() > 0 && chatInfoRequestStr.length() >= 2000) {
            requestHistory.remove(0);
            chatInfoRequestStr = trimHistory();
        }

        // Keeps an odd count while anything is left. With roles alternating and the list ending on
        // the question, the history then starts with a user message.
        if (requestHistory.size() > 0 && requestHistory.size() % 2 == 0) {
            requestHistory.remove(0);
            chatInfoRequestStr = trimHistory();
        }

        Logger.log("mChatInfosRequest.size() = " + requestHistory.size());
        return chatInfoRequestStr;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void initSendBottom() {
        // Falls back to the key chat, which every save then uses.
        if (StringUtil.isEmpty(chatDataKey)) {
            chatDataKey = "chat";
        }
        bottomAdapter.setList(buildBottomItems());
    }


    /**
     * Keyboard listener. Opening hides the panel, scrolls to the end and focuses the input after
     * 200 ms. Closing keeps the send icon while text remains, and otherwise restores the add icon
     * and its tag.
     */
    private void updateSendIcon(boolean isOpen) {

        if (isOpen) {
            sendIcon.setImageResource(R.mipmap.icon_private_talk_pic_send);
            sendBottomRecycler.setVisibility(View.GONE);
            scrollToBottomDelayed();

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputEdit.requestFocus();
                }
            }, 200);

        } else {
            if (inputEdit.getText().length() > 0) {
                return;
            }
            sendIcon.setImageResource(R.mipmap.icon_private_talk_pic_add);
            sendIcon.setTag(R.mipmap.icon_private_talk_pic_add);
        }
    }

    /**
     * Icons and titles are parallel arrays. Their order fixes the positions that onBottomItemClick
     * switches on: 0 for favorites, 1 for pictures.
     */
    public List<SendBottomBean> buildBottomItems() {
        List<SendBottomBean> list = new ArrayList<SendBottomBean>();


        int[] pic = new int[]{
                R.mipmap.icon_private_talk_collect,
                R.mipmap.icon_private_talk_camera,
        };

        String[] title = new String[]{
                "我的收藏",
                "图片识别",
        };
        for (int i = 0; i < title.length; i++) {
            SendBottomBean bottomBean = new SendBottomBean();
            bottomBean.setSendBottomPic(pic[i]);
            bottomBean.setSendBottomTitle(title[i]);
            list.add(bottomBean);
        }
        return list;
    }

    /**
     * A visible stop button means an answer is in progress, so the same stop sequence as
     * tv_stop_answer runs first. Then the list and context are cleared and the panel is rebuilt.
     */
    public void resetChat() {
        if (stopAnswerTv.getVisibility() == View.VISIBLE) {
            stopped = true;
            stopAnswerTv.setVisibility(View.GONE);
            removeCallbacks();
            chatAdapter.stopTyping();
            ChatStreamClient.getInstance().cancel();
            chatAdapter.resetTyping();
        }
        clearChatData();
        initSendBottom();
    }

    /**
     * 底部图标
     */
    OnItemClickListener sendBottomListener = (adapter, view, position) -> onBottomItemClick(adapter, view, position);


    /**
     * Position 1 sets isShowInput before opening the picture dialog, which lets a later
     * camera_sysc event restore the draft. Other positions do nothing.
     */
    private void onBottomItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        switch (position) {
            case 0:
                startActivity(new Intent(requireContext(), FavoriteRecordsActivity.class));
                break;
            case 1:
                SPUtils.put("isShowInput", true);
                DialogUtils.showPictureDialog(requireActivity());
                break;
        }

    }
}
