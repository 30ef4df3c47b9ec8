/*
 * Contract for long presses on a whole row, whose boolean result tells whether the press was
 * consumed.
 */
package com.my.xze.xzui.adapter.rv.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Called when a row is long-pressed; view is the row's itemView. Returns whether it was consumed.
 */
public interface OnItemLongClickListener {
    boolean onItemLongClick(RecyclerView recyclerView, View view, int position);
}
