/*
 * Fills each row of the bottom function panel from a SendBottomBean, with one image view and one
 * title text per row. Which functions appear and in what order depends only on the list given to
 * the adapter.
 */
package com.my.xze.xzui.adapter.rv;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.my.xze.R;
import com.my.xze.network.requests.bean.SendBottomBean;

/**
 * The bottom panel's functions: a picture and a title each.
 */
public class SendBottomAdapter extends BaseQuickAdapter<SendBottomBean, BaseViewHolder> {
    public SendBottomAdapter() {
        super(R.layout.item_send_bottom);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, SendBottomBean item) {
        // setImageResource returns the holder, so the title is set in the same chain. The picture
        // is a resource id held by the bean, not a loaded bitmap.
        holder.setImageResource(R.id.send_bottom_iv, item.getSendBottomPic())
                .setText(R.id.send_bottom_tv, item.getSendBottomTitle());
    }
}
