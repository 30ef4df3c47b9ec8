/*
 * Robolectric tests of a tool's chat screen, opened by openChat with the tool name and the tool's
 * JSON. The tool name is also the key of its saved history, which is how saved("写作") is read. The
 * tests cover the preset-question panel, the history link, the opening greeting, refused, failed
 * and stopped answers, the length guard, the context and picture text.
 */
package com.my.assistant.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.my.xze.R;
import com.my.xze.network.requests.bean.StreamInfo;
import com.my.xze.utils.SPUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatScreenTest extends ScreenTest {
    /**
     * A tool with one preset question and a description; the description is shown as the panel's
     * subtitle.
     */
    static final String TOOLS = "{\"questionList\":[{\"content\":\"写一首诗\"}],\"desc\":\"写作助手\"}";

    @Test
    public void opensWithQuestionsAndAsksAListedOne() {
        ChatFragment fragment = openChat("写作", TOOLS);
        assertEquals(View.VISIBLE, find(R.id.chat_exp_ll).getVisibility());
        assertEquals("向AI提问", ((EditText) find(R.id.m_input_et)).getHint().toString());
        assertEquals("写作助手", ((TextView) find(R.id.exp_subName_tv)).getText().toString());
        assertTrue(((TextView) find(R.id.exp_title_tv)).getPaint().isUnderlineText());
        tap(find(R.id.exp_title_tv));
        // With no saved history, the underlined history title only toasts 暂无历史.
        assertEquals("暂无历史", ShadowToast.getTextOfLatestToast());

        signIn(true);
        tap(row(R.id.chat_exp_rv, 0));
        assertEquals("写一首诗", fragment.chatItems.get(0).getContent());
        waitFor(() -> fragment.chatAdapter.isTyping());
        find(R.id.exp_title_tv).performClick();
        // While an answer is typing, both the history title and the row delete are refused with a
        // toast.
        assertEquals("正在回答，请稍后查看历史", ShadowToast.getTextOfLatestToast());
        menu(0, R.id.del_tv);
        assertEquals("思考中，请稍后尝试", ShadowToast.getTextOfLatestToast());
        waitFor(() -> saved("写作").contains("你问的是：写一首诗。这是助手的回答。"));
        assertEquals(2, fragment.chatItems.size());
        assertEquals(View.GONE, find(R.id.tv_stop_answer).getVisibility());
    }

    @Test
    public void opensOnSavedHistoryOrTheToolsOpening() {
        // History is stored under "chat_data" with the tool name as key. A tool with no questions
        // opens on its saved rows and hides the question panel.
        SPUtils.put("chat_data", "翻译", "[{\"role\":\"user\",\"content\":\"旧问题\"}]");
        ChatFragment fragment = openChat("翻译", "{}");
        assertEquals(View.GONE, find(R.id.chat_exp_ll).getVisibility());
        assertEquals("旧问题", fragment.chatItems.get(0).getContent());

        SPUtils.put("chat_data", "写作", "[{\"role\":\"user\",\"content\":\"写过的\"}]");
        fragment = openChat("写作", TOOLS);
        // A tool with questions opens empty even when history exists, and tapping the title loads
        // that history.
        assertTrue(fragment.chatItems.isEmpty());
        tap(find(R.id.exp_title_tv));
        assertEquals("写过的", fragment.chatItems.get(0).getContent());

        fragment = openChat("问候", "{\"firstContent\":\"你好\",\"secondContent\":\"你好，我是写作助手\"}");
        // A tool with first and second content opens with a loading row, which becomes the
        // greeting after the pause.
        assertEquals("load", fragment.chatItems.get(1).getRole());
        pause();
        assertEquals("你好，我是写作助手", fragment.chatItems.get(1).getContent());
    }

    @Test
    public void refusedAndStoppedAnswers() {
        ChatFragment fragment = openChat("写作", "{}");
        signIn(true);
        ask("这是违禁内容");
        waitFor(() -> "问题违反内容规定，无法回答".equals(fragment.chatItems.get(1).getContent())
                && !fragment.chatAdapter.isTyping());
        assertTrue(fragment.chatItems.get(0).isSensitiveWords() && fragment.chatItems.get(1).isSensitiveWords());
        assertEquals("违规提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ask("give me an error");
        waitFor(() -> fragment.chatItems.size() == 4
                && "服务器无法回答这个问题".equals(fragment.chatItems.get(3).getContent()));
        assertTrue(fragment.requestInfos.isEmpty());

        ask("请详细地说一说一年四季的变化和每个季节适合做的事情");
        waitFor(() -> fragment.chatAdapter.isTyping());
        find(R.id.tv_stop_answer).performClick();
        // Rows 0–1 are the refused pair and rows 2–3 the error pair, so the stopped answer is row
        // 5.
        String shown = fragment.chatItems.get(5).getContent();
        pause();
        assertEquals(shown, fragment.chatItems.get(5).getContent());
        assertFalse(fragment.chatAdapter.isTyping());
        assertEquals(View.GONE, find(R.id.tv_stop_answer).getVisibility());

        ask(new String(new char[2000]).replace('\0', '长'));
        assertEquals("请精简提问内容后重试", ShadowToast.getTextOfLatestToast());
        // The oversized question adds no row, so the count stays at 6.
        assertEquals(6, fragment.chatItems.size());

        StreamInfo answer = new StreamInfo("assistant");
        fragment.chatItems.add(fragment.loadingInfo);
        // The callback is driven directly for the question at row 4; the loading row appended at
        // index 6 is replaced by "好".
        ChatFragment.ChatStreamCallback callback = new ChatFragment.ChatStreamCallback(fragment, answer, fragment.chatItems.get(4));
        new ChatResponseRunnable(callback, "{\"code\":200,\"chatInfo\":\"\"}", SOURCE).run();
        new ChatResponseRunnable(callback, "{\"code\":200,\"chatInfo\":\"好\"}", SOURCE).run();
        waitFor(() -> "好".equals(fragment.chatItems.get(6).getContent()));
        assertFalse(answer.isSensitiveWords());
    }

    @Test
    public void contextIsTheLastTwentyCleanRowsMergedAndOdd() {
        ChatFragment fragment = openChat("写作", "{}");
        assertEquals(CONTEXT, askWithContext(fragment.chatItems, fragment.requestInfos));
        waitFor(() -> saved("写作").contains("r30。这是助手的回答。"));

        // its JSON is 1999 characters: it passes the guard, the context around it is 2001
        ask("长".repeat(1948));
        // As on the assistant screen, requestInfos ends empty after a question near the length
        // limit.
        assertTrue(fragment.requestInfos.isEmpty());
    }

    @Test
    public void photoTextGoesIntoTheInput() throws Exception {
        openChat("写作", "{}");
        // On this screen the photo icon starts the picture flow directly, without the bottom
        // panel.
        tap(find(R.id.photo_fetch_iv));
        pickPicture();
        waitFor(() -> "Hello".equals(((EditText) find(R.id.m_input_et)).getText().toString()));
    }
}
