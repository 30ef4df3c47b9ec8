/*
 * Holds the chat rows as a StreamInfo list that is shared with the caller, and gives each row a
 * layout chosen by its role. Answer text can arrive through appendContent from any thread. It is
 * moved to the main thread and queued, then a 30 ms tick types up to three characters into one row
 * and asks the list to scroll. OnTypingListener hears when typing starts and stops. The
 * StreamListener's onClose fires only when loading is false and the queue is empty, whichever
 * happens last.
 */
package com.my.xze.xzui.adapter.rv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hwangjr.rxbus.RxBus;
import com.my.xze.R;
import com.my.xze.core.callback.StreamListener;
import com.my.xze.network.requests.bean.StreamInfo;
import com.my.xze.utils.rxbus.RefreshEvent;
import com.my.xze.xzui.adapter.rv.listener.OnItemChildClickListener;
import com.my.xze.xzui.adapter.rv.listener.OnItemLongClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat rows; answers are typed into their row a few characters per tick, on the main thread.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onStart fires when appendContent fills an empty queue. onStop fires when the queue drains,
     * or when resetTyping clears queued text.
     */
    public interface OnTypingListener {
        void onStart();

        void onStop();
    }

    private final Context context;
    /**
     * Carries both the tick and runOnMain's posts; halt removes only the tick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<StreamInfo> data = new ArrayList<>();
    /**
     * Stays View.NO_ID until a child listener is set, and findViewById returns null for NO_ID, so
     * no child click is bound.
     */
    private int childClickId = View.NO_ID;
    private OnItemChildClickListener childClickListener;
    private OnItemLongClickListener longClickListener;
    private OnTypingListener typingListener;
    private StreamListener streamListener;

    //打字状态，只在主线程使用
    private final StringBuilder queue = new StringBuilder();
    /**
     * Each appendContent overwrites this, so any text still queued is typed into the row named
     * last.
     */
    private int typingPosition;
    /**
     * True while a tick is posted; it keeps appendContent from starting a second tick chain.
     */
    private boolean ticking;
    /**
     * Starts false, so until setLoading(true) every drained queue also calls
     * streamListener.onClose.
     */
    private boolean loading;

    /**
     * One Runnable instance, so removeCallbacks(tick) in halt finds the one that was posted.
     */
    private final Runnable tick = this::tick;

    public ChatAdapter(Context context) {
        this.context = context;
    }

    //持有同一个列表，不复制
    public void setData(List<StreamInfo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public List<StreamInfo> getData() {
        return data;
    }

    public StreamInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void addItem(StreamInfo info) {
        data.add(info);
        notifyItemInserted(data.size() - 1);
    }

    public void removeItem(StreamInfo info) {
        // StreamInfo declares no equals, so this matches the same object; an absent one is
        // ignored.
        int position = data.indexOf(info);
        if (position >= 0) {
            removeAt(position);
        }
    }

    public void removeAt(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    public void setOnItemChildClickListener(int viewId, OnItemChildClickListener listener) {
        childClickId = viewId;
        childClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnTypingListener(OnTypingListener listener) {
        typingListener = listener;
    }

    //onClose: 流已结束且打字结束时调用
    public void setStreamListener(StreamListener listener) {
        streamListener = listener;
    }

    //排队打进position行
    public void appendContent(String text, int position) {
        runOnMain(() -> {
            // text must be non-null. Empty text returns before anything changes, so it neither
            // starts typing nor resumes typing after stopTyping.
            if (text.isEmpty()) {
                return;
            }
            // Read before appending, so onStart fires only on the change from empty to non-empty;
            // resuming after stopTyping does not fire it again.
            boolean wasTyping = isTyping();
            typingPosition = position;
            queue.append(text);
            if (!wasTyping && typingListener != null) {
                typingListener.onStart();
            }
            // If a tick is already pending, that chain picks up the new text.
            if (!ticking) {
                tickLater();
            }
        });
    }

    private void tickLater() {
        ticking = true;
        handler.postDelayed(tick, 30);
    }

    //每次打出3个字符
    private void tick() {
        ticking = false;
        // For example, "Hello world" (11 characters) is typed as "Hel", "lo ", "wor" and "ld" over
        // four ticks, about 120 ms.
        int n = Math.min(3, queue.length());
        // If the row is gone, the characters are still taken off the queue but written nowhere.
        if (typingPosition >= 0 && typingPosition < data.size()) {
            StreamInfo info = data.get(typingPosition);
            // Null content is treated as empty, so the first chunk does not start with "null".
            String old = info.getContent() == null ? "" : info.getContent();
            info.setContent(old + queue.substring(0, n));
            notifyItemChanged(typingPosition);
        }
        queue.delete(0, n);
        // Posted on every tick, even when the row was out of range.
        RxBus.get().post("refresh", new RefreshEvent("SCROLL_BOTTOM"));
        // Checked after deleting, so the tick that empties the queue ends typing at once.
        if (isTyping()) {
            tickLater();
        } else {
            onTypingEnded();
        }
    }

    public boolean isTyping() {
        return queue.length() > 0;
    }

    //暂停，保留队列；下次 appendContent 继续
    public void stopTyping() {
        runOnMain(this::halt);
    }

    public void resetTyping() {
        // Unlike stopTyping, this also empties the queue. onTypingEnded runs only if text was
        // queued, so resetting an idle adapter calls neither listener.
        runOnMain(() -> {
            halt();
            if (isTyping()) {
                queue.setLength(0);
                onTypingEnded();
            }
        });
    }

    private void halt() {
        // Leaves the queue and listeners alone; only the pending tick is cancelled.
        handler.removeCallbacks(tick);
        ticking = false;
    }

    //false 表示流已结束
    public void setLoading(boolean loading) {
        runOnMain(() -> {
            this.loading = loading;
            // If characters are still queued, the close comes later from onTypingEnded;
            // setLoading(true) only records the state.
            if (!loading && !isTyping() && streamListener != null) {
                streamListener.onClose();
            }
        });
    }

    private void onTypingEnded() {
        if (typingListener != null) {
            typingListener.onStop();
        }
        if (!loading && streamListener != null) {
            streamListener.onClose();
        }
    }

    private void runOnMain(Runnable r) {
        // On the main thread the task runs at once, keeping the caller's order. Other threads post
        // it, and posts run on the main thread in the order they were made.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    //view type 即行布局
    @Override
    public int getItemViewType(int position) {
        String role = data.get(position).getRole();
        if ("user".equals(role)) {
            return R.layout.item_chat_user;
        }
        // A null or unknown role gets the assistant layout.
        return "load".equals(role) ? R.layout.item_chat_load : R.layout.item_chat_assistant;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(viewType, parent, false);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        // Load rows get no long-press handler.
        if (viewType != R.layout.item_chat_load) {
            view.setOnLongClickListener(v -> {
                // The position is read at press time because rows shift after inserts and
                // removals. NO_POSITION returns false, which leaves the press unconsumed.
                int p = holder.getBindingAdapterPosition();
                return longClickListener != null && p != RecyclerView.NO_POSITION
                        && longClickListener.onItemLongClick((RecyclerView) v.getParent(), v, p);
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView contentTv = holder.itemView.findViewById(R.id.content_tv);
        // A layout without content_tv shows no text.
        if (contentTv != null) {
            contentTv.setText(data.get(position).getContent());
        }
        View child = holder.itemView.findViewById(childClickId);
        if (child != null) {
            // The listener is set again on every bind and reads the position at click time, so a
            // recycled view never reports a stale row.
            child.setOnClickListener(v -> {
                int p = holder.getBindingAdapterPosition();
                if (p != RecyclerView.NO_POSITION) {
                    // setOnItemChildClickListener sets this together with childClickId, so a found
                    // child has a listener unless null was passed in.
                    childClickListener.onItemChildClick(
                            (RecyclerView) holder.itemView.getParent(), v, p);
                }
            });
        }
    }
}
