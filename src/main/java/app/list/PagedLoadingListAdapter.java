/*
 * ListAdapter variant of the loading list: ListAdapter holds the items and diffs each submitted
 * list with the given DiffUtil callback, while the trailing loading and footer rows are tracked by
 * flags and notified by hand. View types are the loading layout id, the footer layout id and a
 * per-position default type. Subclasses enable a footer by overriding getFooterLayout and add item
 * types through getDefaultViewType. Callers add pages with appendItems, show progress with
 * showLoadingMore, and turn it into a footer or remove it with hideLoadingMore. The progress color
 * comes from a Theme resolved through Koin on first use.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.attachment.Theme;
import com.melvinia.beacon.internal.core.di.KoinAware;
import com.melvinia.beacon.internal.ui.extensions.ViewExtensionsKt;

import com.melvinia.beacon.ui.R;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class PagedLoadingListAdapter<T> extends ListAdapter<T, RecyclerView.ViewHolder> implements KoinAware {
    /**
     * Progress row holder, built and bound the same way as the one in LoadingListAdapter.
     */
    public static final class LoadingViewHolder extends RecyclerView.ViewHolder {
        public final Theme colors;
    public final ProgressBar progressBar;

    public LoadingViewHolder(View view, Theme theme) {
            super(view);
            this.colors = theme;
            View loadingView = view.findViewById(R.id.beacon_list_loading);
            this.progressBar = (ProgressBar) loadingView;
        }

        public final void bind() {
            progressBar.setIndeterminate(true);
            ViewExtensionsKt.applyBeaconColor(progressBar, colors);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }

        public void bind() {
        }
    }

    public static abstract class ItemViewHolder<U> extends RecyclerView.ViewHolder {
        public ItemViewHolder(View view) {
            super(view);
        }

        public abstract void bind(U item, Function1<? super U, Unit> itemClick);
    }

    public final Function1<T, Unit> itemClickListener;
    public boolean loadingMore;
    /**
     * Resolved through PagedColorsProvider on the first getColors() call.
     */
    public final Lazy beaconColors = LazyKt.lazy(org.koin.mp.KoinPlatformTools.INSTANCE.defaultLazyMode(), new PagedColorsProvider(this, null, null));
    public boolean footerVisible;

    @SuppressWarnings("unchecked")
    public PagedLoadingListAdapter(DiffUtil.ItemCallback<T> diffCallback, Function1<? super T, Unit> itemClick) {
        super(diffCallback);
        itemClickListener = (Function1<T, Unit>) itemClick;
    }

    public PagedLoadingListAdapter(DiffUtil.ItemCallback<T> diffCallback) {
        this(diffCallback, PagedNoOpItemClick.DEFAULT);
    }

    // Default arguments: bit 1 selects the no-op click handler.
    @SuppressWarnings("unchecked")
    public PagedLoadingListAdapter(DiffUtil.ItemCallback diffCallback, Function1 itemClick, int defaults, DefaultConstructorMarker marker) {
        this(diffCallback, (defaults & 2) != 0 ? PagedNoOpItemClick.DEFAULT : itemClick);
    }

    /**
     * Static helper for calls that omit showFooter: bit 0 of defaults forces false, and a non-null
     * marker throws UnsupportedOperationException.
     */
    public static void hideLoadingMore$default(PagedLoadingListAdapter adapter, boolean showFooter, int defaults, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: hideLoadingMore");
        }
        adapter.hideLoadingMore((defaults & 1) != 0 ? false : showFooter);
    }

    @Override
    public int getItemCount() {
        // Both trailing rows are counted here: 10 items with both flags set give 12.
        int loading = loadingMore ? 1 : 0;
        int footer = footerVisible ? 1 : 0;
        return getCurrentList().size() + loading + footer;
    }

    @Override
    public int getItemViewType(int position) {
        // Loading is checked before the footer, and both test the last position; the footer gets
        // its own type only when getFooterLayout() is not -100, the value for having no footer
        // layout.
        return (loadingMore && position == getFooterPosition()) ? getLoadingViewType() : (footerVisible && position == getFooterPosition() && getFooterLayout() != -100) ? getFooterLayout() : getDefaultViewType(position);
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return KoinAware.DefaultImpls.getKoin(this);
    }

    public abstract ItemViewHolder<T> createItemViewHolder(ViewGroup viewGroup, int viewType);

    /**
     * Inflates the layout named by getFooterLayout() into a plain holder; reached only when that
     * layout was returned as the view type.
     */
    public FooterViewHolder createFooterViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        int footerLayout = getFooterLayout();
        View view = inflater.inflate(footerLayout, viewGroup, false);
        return new FooterViewHolder(view);
    }

    public final T getItemOrNull(int position) {
        // Positions outside the list, such as a trailing row at 10 with 10 items, give null
        // instead of throwing.
        return position < 0 || position >= getCurrentList().size() ? null : getCurrentList().get(position);
    }

    public void clear() {
        // ListAdapter treats a null list as empty; the flags are reset after the submit.
        submitList(null);
        footerVisible = false;
        loadingMore = false;
    }

    public final void appendItems(List<? extends T> list) {
        // getCurrentList() is read-only, so a mutable copy is built; a new list instance makes
        // ListAdapter diff it against the old one, and that diff may finish after this call
        // returns.
        List<T> currentList = getCurrentList();
        List<T> mutableList = CollectionsKt.toMutableList(currentList);
        mutableList.addAll(list);
        submitList(mutableList);
    }

    public void hideLoadingMore(boolean showFooter) {
        // Read before the flags change, so it points at the trailing row now shown; showing the
        // footer rebinds it in place, and hiding removes it.
        int footerPosition = getFooterPosition();
        if (showFooter) {
            footerVisible = true;
            loadingMore = false;
            notifyItemChanged(footerPosition);
        } else {
            footerVisible = false;
            loadingMore = false;
            notifyItemRemoved(footerPosition);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        // The footer is matched first, then loading; every other type is an item read from the
        // current list by ListAdapter.getItem().
        if (itemViewType == getFooterLayout()) {
            PagedLoadingListAdapter.FooterViewHolder footerViewHolder = (PagedLoadingListAdapter.FooterViewHolder) holder;
            footerViewHolder.bind();
        } else if (itemViewType == getLoadingViewType()) {
            PagedLoadingListAdapter.LoadingViewHolder loadingViewHolder = (PagedLoadingListAdapter.LoadingViewHolder) holder;
            loadingViewHolder.bind();
        } else {
            ItemViewHolder<T> itemViewHolder = (ItemViewHolder<T>) holder;
            T item = getItem(position);
            itemViewHolder.bind(item, itemClickListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == getFooterLayout()) {
            return createFooterViewHolder(viewGroup);
        }
        // Any type other than footer or loading goes to the subclass, so getDefaultViewType()
        // overrides can add item types.
        if (viewType != getLoadingViewType()) {
            return createItemViewHolder(viewGroup, viewType);
        }
        // The loading type is itself the layout id, so it is inflated directly.
        View view = inflater.inflate(viewType, viewGroup, false);
        return new LoadingViewHolder(view, getColors());
    }

    public int getDefaultViewType(int position) {
        // Per-position hook; unless it is overridden, -200 is the one item type.
        return -200;
    }

    public final Theme getColors() {
        return (Theme) beaconColors.getValue();
    }

    public int getFooterLayout() {
        // -100 means no footer layout, so getItemViewType() never returns a footer type.
        return -100;
    }

    public final int getFooterPosition() {
        return getItemCount() - 1;
    }

    public final List<T> getCurrentItems() {
        List<T> currentList = getCurrentList();
        return currentList;
    }

    public int getLoadingViewType() {
        return R.layout.hs_beacon_item_list_loading_more;
    }

    public final void showLoadingMore() {
        // Set before notifying, so getFooterPosition() already includes the new row.
        loadingMore = true;
        notifyItemInserted(getFooterPosition());
    }
}
