package app.chat.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Base of the chat transcript's rows. A row that follows the same author's row sits close to it;
 * one that starts an author's run keeps a gap above.
 */
public abstract class BaseChatViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseChatViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T event);

    public final void setupViewDependingOnPreviousMessage(View root, boolean previousSameAuthor, Function0<Unit> onSameAuthor, Function0<Unit> onDifferentAuthor) {
        float density = root.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = (int) ((previousSameAuthor ? 2 : 12) * density);
            root.setLayoutParams(params);
        }
        if (previousSameAuthor) {
            onSameAuthor.invoke();
        } else {
            onDifferentAuthor.invoke();
        }
    }

    /** Bits 4 and 8 of mask leave out the callbacks: neither does anything then. */
    public static void setupViewDependingOnPreviousMessage$default(BaseChatViewHolder<?> holder, View root, boolean previousSameAuthor, Function0<Unit> onSameAuthor, Function0<Unit> onDifferentAuthor, int mask, Object marker) {
        holder.setupViewDependingOnPreviousMessage(root, previousSameAuthor,
                (mask & 4) != 0 ? NoOpFirstCallback.INSTANCE : onSameAuthor,
                (mask & 8) != 0 ? NoOpSecondCallback.INSTANCE : onDifferentAuthor);
    }
}
