/*
 * Binds each preset question of a tool to an item_question row; the only thing shown is the
 * question's content text, placed in question_tv.
 */
package com.my.xze.xzui.adapter.rv;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.my.xze.R;
import com.my.xze.network.requests.bean.TextBean;

/**
 * A tool's preset questions.
 */
public class QuestionAdapter extends BaseQuickAdapter<TextBean, BaseViewHolder> {
    public QuestionAdapter() {
        super(R.layout.item_question);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, TextBean item) {
        holder.setText(R.id.question_tv, item.content);
    }
}
