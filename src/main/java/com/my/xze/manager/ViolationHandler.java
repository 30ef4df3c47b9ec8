/*
 * Shared instance that shows a modal alert with a title, a message and one button.
 */
package com.my.xze.manager;

import android.app.Activity;
import android.app.AlertDialog;

import com.my.xze.network.requests.bean.LoginInfo;

/**
 * Tells the user that a question broke the content rules.
 */
public class ViolationHandler {
    private static final ViolationHandler INSTANCE = new ViolationHandler();

    public static ViolationHandler getInstance() {
        return INSTANCE;
    }

    public void handle(Activity activity, LoginInfo loginInfo) {
        // The positive button has a null listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("违规提醒")
                .setMessage("您的提问违反了内容规范，请文明提问")
                .setPositiveButton("知道了", null)
                .show();
    }
}
