/*
 * Builds the long-press row menu as a dialog in a fluent style: the constructor creates the dialog
 * and sets its layout, the setters attach click handlers and window settings, and showAsDropDown
 * shows it. Every setter works on the same dialog, so it must come before showing. Each click
 * handler receives that dialog, which lets it dismiss the menu itself.
 */
package com.my.xze.xzui.widget;

import android.content.Context;
import android.view.View;

import com.my.xze.R;

/**
 * Long-press menu of a chat row (delete, copy, clear, collect), shown as a dialog.
 */
public class PopupMenuDialog {

    public interface OnClickListener {
        void onClick(BaseDialog dialog, View v);
    }

    public static class Builder {
        private final BaseDialog dialog;

        public Builder(Context context) {
            dialog = new BaseDialog(context);
            // The layout must be set here, before any setOnClickListener call; otherwise
            // findViewById finds nothing and the listener call throws.
            dialog.setContentView(R.layout.dialog_popup_menu);
        }

        public Builder setAnimStyle(int style) {
            dialog.getWindow().setWindowAnimations(style);
            return this;
        }

        public Builder setOnClickListener(int viewId, OnClickListener l) {
            // An id that is not in dialog_popup_menu gives a null view and throws a
            // NullPointerException.
            dialog.findViewById(viewId).setOnClickListener(v -> l.onClick(dialog, v));
            return this;
        }

        public Builder setGravity(int gravity) {
            dialog.getWindow().setGravity(gravity);
            return this;
        }

        /**
         * Shows the menu, placed by the gravity (anchor is not used).
         */
        public BaseDialog showAsDropDown(View anchor) {
            // The anchor is ignored, so the position comes only from setGravity and the window
            // defaults.
            dialog.show();
            return dialog;
        }
    }
}
