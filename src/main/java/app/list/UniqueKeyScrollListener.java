/*
 * On each scroll, walks the visible positions, skips those the subclass reports as loaded, and
 * passes each non-blank key not seen before to onUniqueKey. Seen keys build up in seenKeys for the
 * listener's life, so a key reported at one position is not reported again at another.
 */
package app.list;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.text.StringsKt;

public abstract class UniqueKeyScrollListener extends RecyclerView.OnScrollListener implements OnUniqueKeyListener {
    public final LinearLayoutManager layoutManager;
    public final Set<String> seenKeys;

    public UniqueKeyScrollListener(LinearLayoutManager linearLayoutManager) {
        this.layoutManager = linearLayoutManager;
        this.seenKeys = new LinkedHashSet<>();
    }

    public abstract boolean isKeyLoaded(int position);

    // Reports each visible item's key once, skipping the last item.
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (layoutManager.getItemCount() == 0) {
            return;
        }

        // Scans the first through the last visible position inclusive; nothing happens when the
        // first is past the last.
        int position = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        int lastIndex = layoutManager.getItemCount() - 1;
        if (position > lastVisible) {
            return;
        }
        while (true) {
            // -1 is RecyclerView.NO_POSITION, returned when nothing is visible. With 10 items and
            // positions 6 to 9 visible, only 6, 7 and 8 are checked.
            if (position != -1 && position < lastIndex && !isKeyLoaded(position)) {
                String itemKey = getItemKey(position);
                // add() returns false for a key already stored, which blocks repeats; blank keys
                // are neither stored nor reported.
                if (!StringsKt.isBlank(itemKey) && seenKeys.add(itemKey)) {
                    onUniqueKey(position, itemKey);
                }
            }
            if (position == lastVisible) {
                return;
            }
            position++;
        }
    }

    public abstract String getItemKey(int position);
}
