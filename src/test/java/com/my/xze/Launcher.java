/*
 * Single Robolectric test that builds MainActivity, starts ChatServer on the chat_server_url port,
 * runs the main-looper tasks that are due, and prints the visible screen text depth-first.
 */
package com.my.xze;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.my.xze.stub.ChatServer;
import com.my.xze.xzui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's part. Starts the chat server stand-in on the port of the chat_server_url
 * setting, runs MainActivity under Robolectric and prints the text that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChatServer.start(Uri.parse(activity.getString(R.string.chat_server_url)).getPort());
        // idle() runs only tasks already due and does not move the clock on.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty EditText prints its hint in brackets. An EditText with text falls through to
        // the TextView branch, because EditText extends TextView.
        if (view instanceof EditText && ((EditText) view).length() == 0) {
            System.out.println("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
