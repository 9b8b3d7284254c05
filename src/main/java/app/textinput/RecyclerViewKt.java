/*
 * Smoothly scrolls a RecyclerView to the end of its list, taking reversed layouts into account.
 */
package app.textinput;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerViewKt {
    public static final void scrollToEnd(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // A layout manager that is not a LinearLayoutManager, or no layout manager at all, leaves
        // the view unscrolled.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            layoutManager = null;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        if (linearLayoutManager != null) {
            Integer itemCount = Integer.valueOf(linearLayoutManager.getItemCount());
            // An empty list has no position to scroll to, so a count of zero does nothing.
            if (itemCount.intValue() <= 0) {
                itemCount = null;
            }
            if (itemCount != null) {
                int count = itemCount.intValue();
                // With a reversed layout the end is position 0, otherwise the last position.
                // For example, 10 items scroll to position 9.
                if (linearLayoutManager.getReverseLayout()) {
                    recyclerView.smoothScrollToPosition(0);
                } else {
                    recyclerView.smoothScrollToPosition(count - 1);
                }
            }
        }
    }
}
