/*
 * Base for Robolectric screen tests that drive MainActivity the way a user would. Each test calls
 * open, through openAssistant or openChat, which builds the activity, starts ChatServer on the
 * port taken from chat_server_url and returns the fragment held in android.R.id.content. Because
 * signOut pauses frames, the main-looper clock moves only through idle, waitFor, pause and tap.
 * The input helpers (ask, menu, confirm, pickPicture) and the readers (row, contents, saved) all
 * rely on the activity field that open sets.
 */
package com.my.assistant.ui.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.my.xze.R;
import com.my.xze.network.db.UserManager;
import com.my.xze.network.requests.bean.LoginInfo;
import com.my.xze.network.requests.bean.StreamInfo;
import com.my.xze.network.requests.bean.ToolsBean;
import com.my.xze.stub.ChatServer;
import com.my.xze.utils.GsonUtils;
import com.my.xze.utils.SPUtils;
import com.my.xze.utils.Utils;
import com.my.xze.xzui.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okhttp3.sse.EventSource;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the chat server stand-in and MainActivity, as the start command does, and drives the
 * screen the way a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * Set only by open; close uses it after every test, so a test that never opens the screen
     * fails there with a NullPointerException.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void signOut() throws Exception {
        // Frames wait for the clock instead of moving it on, so the clock moves only as the test
        // says and waitFor sees every state the typing passes through.
        ShadowChoreographer.setPaused(true);
        // Null here means signed out; signIn replaces it with a LoginInfo.
        UserManager.loginInfo = null;
        // The private static lastClickTime is set back to 0 through reflection (null target,
        // static field), so no earlier test's tap time carries over into this one.
        java.lang.reflect.Field last = Utils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.set(null, 0L);
    }

    @After
    public void close() {
        // Pause, stop and destroy run in the order the real lifecycle takes after setup's create,
        // start and resume.
        controller.pause().stop().destroy();
    }

    <T> T open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The port is read from the activity's resources, so the server can only start once the
        // activity exists; ChatServer.start returns at once when a server already runs, so later
        // tests reuse the first one.
        ChatServer.start(Uri.parse(activity.getString(R.string.chat_server_url)).getPort());
        idle();
        // The cast is unchecked; the caller's declared type picks T, so a fragment of another type
        // fails with a ClassCastException where the result is assigned.
        return (T) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    PrivateAssistantFragment openAssistant() {
        return open(new Intent());
    }

    ChatFragment openChat(String title, String toolsJson) {
        return open(new Intent().putExtra("TITLE", title)
                .putExtra("TEXT", GsonUtils.jsonToBean(toolsJson, ToolsBean.class)));
    }

    /** A stream that a handled event is said to come from; cancelling it does nothing. */
    static final EventSource SOURCE = new EventSource() {
        // Code handed SOURCE must not rely on request(), which gives null.
        public Request request() {
            return null;
        }

        public void cancel() {
        }
    };

    static void signIn(boolean vip) {
        UserManager.loginInfo = new LoginInfo("tester", vip, 0);
    }

    static void idle() {
        // Runs every main-looper task due within the next 50 ms of the paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Lets the clock and the stream run until the condition holds, looked at every 10 ms of the
     * clock: a chunk is typed 30 ms after it is queued.
     */
    static void waitFor(BooleanSupplier condition) {
        // The 20 s limit is real time, while each pass moves the looper clock by only 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real 5 ms sleep gives the stream's network thread time to post its next
                // event. For example, a chunk queued at clock time t is typed at t+30, so it shows
                // up within three passes once it arrives.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the stream's thread and the clock run a while. */
    static void pause() {
        try {
            // The 300 ms of real time lets the network thread post its events before the 1 s of
            // clock time runs them.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the view 2 s after the last tap. */
    void tap(View view) {
        // The clock moves only when a helper moves it, so two taps at the same clock time would
        // fall inside the 2 s window. 2100 ms clears that window with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        view.performClick();
    }

    void ask(String question) {
        ((EditText) find(R.id.m_input_et)).setText(question);
        tap(find(R.id.m_send_iv));
    }

    /** Long-presses the row and picks the menu entry. */
    void menu(int position, int entry) {
        row(position).performLongClick();
        // The entry is a view id inside the dialog the long press just opened; the latest dialog
        // is assumed to be that one.
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        idle();
    }

    <V extends View> V find(int id) {
        return activity.findViewById(id);
    }

    View row(int position) {
        return row(R.id.recycler_view, position);
    }

    View row(int recyclerId, int position) {
        RecyclerView recycler = find(recyclerId);
        // Right after notifyDataSetChanged the holder may not be bound yet, and one idle lets
        // layout run. If it is still null, the next line throws a NullPointerException.
        if (recycler.findViewHolderForAdapterPosition(position) == null) {
            idle();
        }
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The context of a question asked after thirty alternating rows r0..r29 whose rows 19, 21 and
     * 24 are sensitive: rows 12..31 less those, the users 18, 20, 22 merged into 22 and the
     * assistants 23, 25 into 25.
     */
    static final String CONTEXT = "r12 r13 r14 r15 r16 r17 r22 r25 r26 r27 r28 r29 r30";

    /**
     * chat must be the list behind recycler_view's adapter, so the 30 rows show up. Even rows are
     * user and odd rows assistant, and 19, 21 and 24 are marked sensitive. The return value, the
     * contents of context, is what gets compared with CONTEXT.
     */
    String askWithContext(List<StreamInfo> chat, List<StreamInfo> context) {
        signIn(true);
        for (int i = 0; i < 30; i++) {
            StreamInfo row = new StreamInfo(i % 2 == 0 ? "user" : "assistant");
            row.setContent("r" + i);
            row.setSensitiveWords(i == 19 || i == 21 || i == 24);
            chat.add(row);
        }
        ((RecyclerView) find(R.id.recycler_view)).getAdapter().notifyDataSetChanged();
        ask("r30");
        return contents(context);
    }

    static String contents(List<StreamInfo> rows) {
        StringBuilder text = new StringBuilder();
        for (StreamInfo info : rows) {
            // A space goes only between contents, so an empty list gives an empty string.
            text.append(text.length() > 0 ? " " : "").append(info.getContent());
        }
        return text.toString();
    }

    static String saved(String key) {
        // Returns "[]" when the chat_data preferences hold nothing under the key.
        return (String) SPUtils.get("chat_data", key, "[]");
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the test picture from the album in the picture dialog that is shown. */
    void pickPicture() throws Exception {
        // Clicks list position 1, the second item, which must open the album. The activity must
        // then have started an ACTION_PICK for result, and the assert checks that.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent picked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(Intent.ACTION_PICK.equals(picked.getAction()));
        File picture = File.createTempFile("ocr", ".png");
        Files.copy(getClass().getResourceAsStream("/hello.png"), Paths.get(picture.getPath()),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The copied picture comes back as a RESULT_OK reply holding the file's Uri, as the album
        // would send it.
        shadowOf(activity).receiveResult(picked, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }
}
