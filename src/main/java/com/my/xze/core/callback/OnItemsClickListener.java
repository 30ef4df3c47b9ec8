/*
 * Callback with one method that receives the chosen dialog button's index.
 */
package com.my.xze.core.callback;

/**
 * A choice among a dialog's buttons, by index.
 */
public interface OnItemsClickListener {
    void onItemsClick(int position);
}
