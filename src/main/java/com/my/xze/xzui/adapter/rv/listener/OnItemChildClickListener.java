/*
 * Contract for clicks on a row's child views, giving the list, the clicked child and the row
 * position.
 */
package com.my.xze.xzui.adapter.rv.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Called when a registered child view of a row is clicked.
 */
public interface OnItemChildClickListener {
    void onItemChildClick(RecyclerView recyclerView, View view, int position);
}
