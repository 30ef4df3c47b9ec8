/*
 * Static helpers for throttling clicks, checking connectivity, signing in as a guest and showing a
 * two-button dialog. All callers of isFastDoubleClick share one static timestamp, so a click on
 * one button can block a click on another.
 */
package com.my.xze.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.Toast;

import com.my.xze.core.callback.OnItemsClickListener;
import com.my.xze.network.db.UserManager;
import com.my.xze.network.requests.bean.LoginInfo;

public class Utils {
    /**
     * Zero until the first call passes, and updated only by calls that pass.
     */
    private static long lastClickTime;

    /**
     * True for a second call within ms of the last one that passed; the first call ever passes.
     */
    public static boolean isFastDoubleClick(long ms) {
        long now = SystemClock.uptimeMillis();
        // With ms 500, calls at 1000, 1300 and 1600 give false, true and false: 1300 is blocked
        // and does not move the mark, and 1600 is 600 past 1000.
        if (lastClickTime != 0 && now - lastClickTime < ms) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isHasNet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Stand-in for the sign-in service, which is not rebuilt here: signs a guest in at once,
     * unpaid and with no trials left, and says so.
     */
    public static void goLogin(Activity activity) {
        // A user that is not VIP and has zero remaining makes VipManager false and TrialManager 0.
        UserManager.loginInfo = new LoginInfo("guest", false, 0);
        Toast.makeText(activity, "已以访客身份登录（非会员，无试用次数）", Toast.LENGTH_SHORT).show();
    }

    /**
     * A dialog whose cancel button calls onItemsClick(0) and whose ok button calls onItemsClick(1).
     */
    public static void showTip(Activity activity, String message, String cancelText, String okText,
                               OnItemsClickListener listener) {
        // Back or an outside touch cancels the dialog without calling the listener.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(cancelText, (dialog, which) -> listener.onItemsClick(0))
                .setPositiveButton(okText, (dialog, which) -> listener.onItemsClick(1))
                .show();
    }
}
