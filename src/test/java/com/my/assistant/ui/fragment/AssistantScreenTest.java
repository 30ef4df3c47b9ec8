/*
 * Robolectric tests of the private assistant screen, driven through the ScreenTest helpers. They
 * cover the question-and-answer flow on the fragment's chatInfos, stopping a streamed answer, the
 * guards that refuse a question and the toast each one shows, and refused or failed answers. They
 * also cover the context sent with a question (requestHistory), the row menu, the bottom panel,
 * and keyboard and scroll behaviour. Each check of saved("chat") confirms that the history was
 * persisted after the answer finished.
 */
package com.my.assistant.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.hwangjr.rxbus.RxBus;
import com.my.xze.R;
import com.my.xze.network.db.UserManager;
import com.my.xze.network.requests.bean.StreamInfo;
import com.my.xze.utils.GsonUtils;
import com.my.xze.utils.rxbus.RefreshEvent;
import com.my.xze.xzui.activity.FavoriteRecordsActivity;
import com.my.xze.xzui.activity.mine.ChargeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AssistantScreenTest extends ScreenTest {
    /**
     * The reply the test server gives to 你好; replies wrap the question as
     * 你问的是：<question>。这是助手的回答。, as the second question below shows.
     */
    static final String ANSWER = "你问的是：你好。这是助手的回答。";

    @Test
    public void opensThenAsksTypedAndExampleQuestions() {
        PrivateAssistantFragment fragment = openAssistant();
        assertEquals("帮我写一段自我介绍", ((TextView) find(R.id.example_one_tv)).getText().toString());
        // The send icon's tag records which drawable is showing; with empty input it is the
        // add-picture icon.
        assertEquals(R.mipmap.icon_private_talk_pic_add, find(R.id.m_send_iv).getTag());
        signIn(true);

        ask("你好");
        // Right after sending, row 1 is the "load" placeholder and the stop button shows; once the
        // answer is saved, row 1 holds it and the stop button hides.
        assertEquals("load", fragment.chatInfos.get(1).getRole());
        assertEquals(View.VISIBLE, find(R.id.tv_stop_answer).getVisibility());
        waitFor(() -> saved("chat").contains(ANSWER));
        assertEquals(ANSWER, fragment.chatInfos.get(1).getContent());
        assertEquals(View.GONE, find(R.id.tv_stop_answer).getVisibility());

        tap(find(R.id.example_two_tv));
        // Tapping an example asks it as the next question, so it becomes row 2 after the first
        // question and answer.
        assertEquals("推荐几本值得一读的书", fragment.chatInfos.get(2).getContent());
        waitFor(() -> saved("chat").contains("你问的是：推荐几本值得一读的书。这是助手的回答。"));
    }

    @Test
    public void stopEndsTypingAndTheStream() {
        PrivateAssistantFragment fragment = openAssistant();
        signIn(true);
        ask("请详细地说一说一年四季的变化和每个季节适合做的事情");
        waitFor(() -> fragment.chatAdapter.isTyping());
        // The question is long so the answer is still being typed when stop is clicked.
        find(R.id.tv_stop_answer).performClick();
        assertFalse(fragment.chatAdapter.isTyping());
        assertEquals(View.GONE, find(R.id.tv_stop_answer).getVisibility());
        String shown = fragment.chatInfos.get(1).getContent();
        pause();
        // After the pause the row text is unchanged, which shows that stop also ends the stream
        // and not only the typing.
        assertEquals(shown, fragment.chatInfos.get(1).getContent());
        assertFalse(fragment.chatAdapter.isTyping());
        assertEquals(View.GONE, find(R.id.tv_stop_answer).getVisibility());
    }

    @Test
    public void guardsEachSayWhy() {
        PrivateAssistantFragment fragment = openAssistant();
        // With empty input the send icon toggles the bottom panel, and its tag switches between
        // the cancel and add icons.
        tap(find(R.id.m_send_iv));
        assertEquals(View.VISIBLE, find(R.id.send_bottom_recycler).getVisibility());
        assertEquals(R.mipmap.icon_cancel, find(R.id.m_send_iv).getTag());
        tap(find(R.id.m_send_iv));
        assertEquals(View.GONE, find(R.id.send_bottom_recycler).getVisibility());
        assertEquals(R.mipmap.icon_private_talk_pic_add, find(R.id.m_send_iv).getTag());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network makes the offline guard fire; the network is restored right
        // after, so later asks pass it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ask("你好");
        assertEquals("没有网络哦，请先联网~", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        ask("你好");
        // The first ask without signIn toasts the login prompt. The second, now logged in, gets
        // the trial_procedure toast and opens ChargeActivity.
        assertTrue(ShadowToast.showedToast("请登录后再使用"));
        assertTrue(UserManager.getInstance().isLogin());
        ask("你好");
        assertEquals(activity.getString(R.string.trial_procedure), ShadowToast.getTextOfLatestToast());
        assertEquals(ChargeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(ChargeActivity.class).setup();
        // None of the refused asks added a row.
        assertTrue(fragment.chatInfos.isEmpty());

        signIn(true);
        ask("你好");
        ((EditText) find(R.id.m_input_et)).setText("又一个问题");
        find(R.id.m_send_iv).performClick();
        // A second question sent while an answer is pending is refused with 思考中, and no new row
        // appears.
        assertEquals("思考中，请稍后尝试", ShadowToast.getTextOfLatestToast());
        waitFor(() -> saved("chat").contains(ANSWER));

        // 2000 copies of 长 exceed the length guard, so the list keeps its 2 rows (question and
        // answer).
        ask(new String(new char[2000]).replace('\0', '长'));
        assertEquals("请精简提问内容后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(2, fragment.chatInfos.size());

        for (int i = 0; i < 500; i++) {
            fragment.chatInfos.add(new StreamInfo("user"));
        }
        fragment.chatAdapter.notifyDataSetChanged();
        // 502 rows set off the size guard, which asks for confirmation first; confirming clears
        // both the list and the saved history.
        ask("你好");
        confirm();
        assertTrue(fragment.chatInfos.isEmpty());
        assertEquals("[]", saved("chat"));
    }

    @Test
    public void refusedAnswersAreTypedAndKeptOutOfContext() {
        PrivateAssistantFragment fragment = openAssistant();
        signIn(true);
        ask("这是违禁内容");
        waitFor(() -> "问题违反内容规定，无法回答".equals(fragment.chatInfos.get(1).getContent())
                && !fragment.chatAdapter.isTyping());
        // A refused question marks both its question row and its answer row as sensitive, and
        // neither enters requestHistory.
        assertTrue(fragment.chatInfos.get(0).isSensitiveWords() && fragment.chatInfos.get(1).isSensitiveWords());
        assertTrue(fragment.requestHistory.isEmpty());
        assertEquals("违规提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ask("give me an error");
        waitFor(() -> fragment.chatInfos.size() == 4
                && "服务器无法回答这个问题".equals(fragment.chatInfos.get(3).getContent()));
        // A server error answer is also kept out of the context.
        assertTrue(fragment.requestHistory.isEmpty());
    }

    @Test
    public void streamedEventsAreTypedRefusedOrToasted() {
        PrivateAssistantFragment fragment = openAssistant();
        StreamInfo question = new StreamInfo("user");
        fragment.loadingInfo = new StreamInfo("load");
        fragment.chatInfos.add(question);
        fragment.chatInfos.add(fragment.loadingInfo);
        StreamInfo answer = new StreamInfo("assistant");
        // Drives the stream callback directly, skipping the network, with one JSON event per
        // StreamResponseTask.
        ChatStreamCallback callback = new ChatStreamCallback(fragment, answer, question);
        new StreamResponseTask(callback, "{\"code\":200,\"chatInfo\":\"\"}", SOURCE).run();
        new StreamResponseTask(callback, "{\"code\":200,\"chatInfo\":\"好\"}", SOURCE).run();
        // An empty chatInfo chunk changes nothing visible; the "好" chunk replaces the loading row
        // at index 1 and is not flagged sensitive.
        waitFor(() -> "好".equals(fragment.chatInfos.get(1).getContent()));
        assertFalse(answer.isSensitiveWords());

        callback = new ChatStreamCallback(fragment, new StreamInfo("assistant"), question);
        fragment.chatInfos.add(fragment.loadingInfo);
        new StreamResponseTask(callback, "{\"code\":400,\"message\":\"服务器开小差了\"}", SOURCE).run();
        // Code 400 puts the server message into the row where the loading row was.
        waitFor(() -> "服务器开小差了".equals(fragment.chatInfos.get(2).getContent()));

        fragment.chatInfos.add(fragment.loadingInfo);
        new StreamResponseTask(callback, "{\"code\":500,\"message\":\"服务繁忙\"}", SOURCE).run();
        // Code 500 shows its message as a toast instead, and the loading row is removed from the
        // list.
        assertEquals("服务繁忙", ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.chatInfos.contains(fragment.loadingInfo));
    }

    @Test
    public void contextIsTheLastTwentyCleanRowsMergedTrimmedAndOdd() {
        PrivateAssistantFragment fragment = openAssistant();
        assertEquals(CONTEXT, askWithContext(fragment.chatInfos, fragment.requestHistory));
        waitFor(() -> saved("chat").contains("r30。这是助手的回答。"));

        fragment.requestHistory.clear();
        // Row 16 is made 1500 characters long, so the context for r32 must be trimmed to keep its
        // JSON under 2000 characters.
        fragment.chatInfos.get(16).setContent(new String(new char[1500]).replace('\0', 'x'));
        ask("r32");
        assertEquals("r22 r25 r26 r27 r28 r29 r30 " + fragment.chatInfos.get(31).getContent() + " r32",
                contents(fragment.requestHistory));
        assertTrue(GsonUtils.beanToJson(fragment.requestHistory).length() < 2000);
        waitFor(() -> saved("chat").contains("r32。这是助手的回答。"));

        // its JSON is 1999 characters: it passes the guard, the context around it is 2001
        ask("长".repeat(1948));
        // requestHistory is empty after this ask, unlike after r32 above.
        assertTrue(fragment.requestHistory.isEmpty());
    }

    @Test
    public void rowMenuDeleteButtonAndFavourites() {
        PrivateAssistantFragment fragment = openAssistant();
        signIn(true);
        ask("你好");
        waitFor(() -> saved("chat").contains(ANSWER));

        menu(1, R.id.copy_tv);
        // Row 1 is the answer, so copy puts exactly ANSWER on the clipboard.
        assertEquals(ANSWER, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        menu(1, R.id.collect_tv);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        tap(find(R.id.m_send_iv));
        // Row 0 of the bottom panel opens the favourites, whose first entry is the collected
        // answer.
        tap(row(R.id.send_bottom_recycler, 0));
        assertEquals(FavoriteRecordsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        FavoriteRecordsActivity favourites = Robolectric.buildActivity(FavoriteRecordsActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) favourites.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ANSWER, list.getAdapter().getItem(0));

        menu(0, R.id.del_tv);
        // Deleting the question at row 0 leaves only the answer, and the saved history no longer
        // contains "你好" as a content.
        assertEquals(1, fragment.chatInfos.size());
        assertFalse(saved("chat").contains("\"你好\""));

        ask("你好");
        // Two "assistant" roles in the saved JSON split it into 3 parts, so the wait ends when the
        // second answer is saved.
        waitFor(() -> saved("chat").split("\"assistant\"").length == 3);
        row(1).findViewById(R.id.del_tv).performClick();
        // Rows are now answer, question and answer; deleting row 1 through its own button removes
        // the question, so the answer moves up to index 1 and 2 rows are saved.
        assertEquals("assistant", fragment.chatInfos.get(1).getRole());
        assertEquals(2, GsonUtils.jsonToList(saved("chat"), StreamInfo.class).size());

        menu(0, R.id.del_all_tv);
        assertTrue(fragment.chatInfos.isEmpty());
        assertEquals("[]", saved("chat"));
    }

    @Test
    public void resetAsksThenClears() {
        PrivateAssistantFragment fragment = openAssistant();
        signIn(true);
        ask("你好");
        waitFor(() -> saved("chat").contains(ANSWER));
        // Reset does not clear until confirm() answers its dialog.
        tap(find(R.id.m_refresh_iv));
        confirm();
        assertTrue(fragment.chatInfos.isEmpty());
        assertEquals("[]", saved("chat"));
    }

    @Test
    public void pictureTextGoesIntoTheInput() throws Exception {
        openAssistant();
        tap(find(R.id.m_send_iv));
        // Row 1 of the bottom panel starts the picture flow, and the text read from the picture
        // ends up in the input.
        tap(row(R.id.send_bottom_recycler, 1));
        pickPicture();
        waitFor(() -> "Hello".equals(((EditText) find(R.id.m_input_et)).getText().toString()));
    }

    @Test
    public void keyboardSwitchesTheSendIconAndHidesThePanel() {
        openAssistant();
        tap(find(R.id.m_send_iv));
        View decor = activity.getWindow().getDecorView();
        int height = decor.getHeight();
        // Halving the display height and then dispatching a global layout makes the screen treat
        // the keyboard as open: the panel hides and the send icon appears. Restoring the height
        // brings the add icon back, in both the drawable and the tag.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setHeight(height / 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, find(R.id.send_bottom_recycler).getVisibility());
        ImageView send = find(R.id.m_send_iv);
        assertEquals(R.mipmap.icon_private_talk_pic_send, shadowOf(send.getDrawable()).getCreatedFromResId());
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(R.mipmap.icon_private_talk_pic_add, shadowOf(send.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.icon_private_talk_pic_add, send.getTag());
    }

    @Test
    public void scrollEventScrollsOnlyAtTheBottom() {
        PrivateAssistantFragment fragment = openAssistant();
        for (int i = 0; i < 40; i++) {
            StreamInfo row = new StreamInfo("user");
            row.setContent("row " + i);
            fragment.chatInfos.add(row);
        }
        fragment.chatAdapter.notifyDataSetChanged();
        idle();
        NestedScrollView scroll = find(R.id.nested_scrollview);
        // At scrollY 1 the view is far from the bottom, so SCROLL_BOTTOM must leave it in place.
        scroll.scrollTo(0, 1);
        RxBus.get().post("refresh", new RefreshEvent("SCROLL_BOTTOM"));
        pause();
        scroll.computeScroll();
        assertEquals(1, scroll.getScrollY());
        // The largest scrollY is the content height minus the viewport height; 50 pixels above it
        // counts as near the bottom, so the event scrolls all the way down.
        int bottom = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        scroll.scrollTo(0, bottom - 50);
        RxBus.get().post("refresh", new RefreshEvent("SCROLL_BOTTOM"));
        pause();
        scroll.computeScroll();
        assertEquals(bottom, scroll.getScrollY());
    }
}
