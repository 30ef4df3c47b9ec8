/*
 * Plain platform dialog type, passed to menu click listeners so they can dismiss the menu.
 */
package com.my.xze.xzui.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * Plain dialog handed to menu click listeners, so they can dismiss it.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }
}
