/*
 * Holds the listener for the two answers of a confirm dialog.
 */
package com.my.xze.xzui.dialog;

/**
 * The two answers of a confirm dialog that DialogUtils shows.
 */
public class ConfirmDialog {
    public interface OnConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
