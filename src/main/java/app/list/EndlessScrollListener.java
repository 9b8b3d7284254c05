package app.list;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public final LinearLayoutManager layoutManager;

    public int currentPage;
    public boolean isLoading;
    public boolean enabled = true;
    public final int visibleThreshold = 3;
    public boolean active = true;
    public final int startPage = 1;

    public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
        this.layoutManager = linearLayoutManager;
        this.currentPage = startPage;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (active && enabled && !isLoading) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                int adapterItemCount = adapter.getItemCount();
                int layoutItemCount = layoutManager.getItemCount();
                // Fires when the last visible position plus 3 exceeds the layout's item count and the adapter has more
                // than 3 rows. With 20 items, it must reach 18.
                if (layoutManager.findLastVisibleItemPosition() + visibleThreshold > layoutItemCount && adapterItemCount > visibleThreshold) {
                    // currentPage starts at startPage, so the first request is page 2, as it is
                    // after reset().
                    onLoadMore(++currentPage, layoutItemCount, recyclerView);
                    // Further loads stay blocked until onLoadingFinished(), enable() or reset().
                    isLoading = true;
                }
            }
        }
    }

    public final void onLoadingFinished() {
        isLoading = false;
    }

    public abstract void onLoadMore(int page, int totalItemCount, RecyclerView recyclerView);

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Takes the next page when the list is scrolled, once the page asked for has come. */
    public final void enable() {
        enabled = true;
        isLoading = false;
    }

    /**
     * Also clears active, which only reset() sets again, so setEnabled(true) alone does not resume
     * loading.
     */
    public final void disable() {
        active = false;
        isLoading = false;
        enabled = false;
    }

    public final void reset() {
        currentPage = startPage;
        active = true;
        isLoading = false;
        enabled = true;
    }
}
