/*
 * Fragment base whose one main-looper handler serves both postDelayed and runOnUiThread. Because
 * the handler is shared, removeCallbacks cancels everything the fragment has queued, delayed or
 * not.
 */
package com.my.xze.xzui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * What the chat screens share: toasts, the keyboard, and work posted to the main thread.
 */
public class BaseFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void showToast(String message) {
        // requireContext throws when the fragment is not attached, so toasts must come while
        // attached.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showToastRes(int resId) {
        showToast(getString(resId));
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the EditText's window token, so it does nothing if the view is not attached to a
        // window.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Drops every runnable that postDelayed or runOnUiThread still holds, so nothing of a
     * stopped answer runs later.
     */
    public void removeCallbacks() {
        // A null token matches every runnable and message on this handler, but nothing posted
        // through other handlers.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called from the stream's thread.
     */
    public void runOnUiThread(Runnable runnable) {
        // Always posts, even when called on the main thread, so the runnable runs after the
        // current work.
        handler.post(runnable);
    }
}
