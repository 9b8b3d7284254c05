/*
 * RecyclerView adapter that keeps its items in its own list and adds at most one trailing row,
 * either an indeterminate progress row or a subclass footer. Subclasses supply item and footer
 * holders and their view types, and onCreateViewHolder and onBindViewHolder dispatch on the type
 * that getItemViewType picks. Callers add pages with appendItems, show the progress row with
 * showLoadingMore, then turn it into a footer or drop it with updateFooter, while clear resets
 * everything. The progress bar color comes from a Theme resolved through Koin on first use.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import app.attachment.Theme;
import com.melvinia.beacon.internal.core.di.KoinAware;
import com.melvinia.beacon.internal.ui.extensions.ViewExtensionsKt;

import com.melvinia.beacon.ui.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class LoadingListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements KoinAware {

    /**
     * Holder for the trailing progress row; the bar is found by the id beacon_list_loading inside
     * the inflated loading layout.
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

        /**
         * Runs on every bind, so a recycled holder gets the spinning mode and the theme color
         * again.
         */
        public final void bind() {
            progressBar.setIndeterminate(true);
            ViewExtensionsKt.applyBeaconColor(progressBar, colors);
        }
    }

    /**
     * Base footer holder whose bind does nothing; subclasses can override bind to fill the footer.
     */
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
     * Resolved through Koin on the first getColors() call, using Koin's default lazy mode.
     */
    public final Lazy lazy = LazyKt.lazy(org.koin.mp.KoinPlatformTools.INSTANCE.defaultLazyMode(), new ListColorsProvider(this, null, null));
    public boolean footerVisible;
    public final List<T> items = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public LoadingListAdapter(Function1<? super T, Unit> itemClick, boolean flag) {
        itemClickListener = (Function1<T, Unit>) itemClick;
    }

    // Default arguments: bit 0 selects the no-op click handler, bit 1 a false flag.
    @SuppressWarnings("unchecked")
    public LoadingListAdapter(Function1 itemClick, boolean flag, int defaults, DefaultConstructorMarker marker) {
        this((defaults & 1) != 0 ? NoOpItemClick.DEFAULT : itemClick, (defaults & 2) != 0 ? false : flag);
    }

    public abstract ItemViewHolder<T> createItemViewHolder(ViewGroup viewGroup);

    public abstract FooterViewHolder createFooterViewHolder(ViewGroup viewGroup);

    public final T getItem(int position) {
        return items.get(position);
    }

    public final void clear() {
        // Dropping both flags brings getItemCount() to 0 before the full refresh.
        items.clear();
        footerVisible = false;
        loadingMore = false;
        notifyDataSetChanged();
    }

    // The loading row takes the last position; otherwise the footer may take it.
    @Override
    public int getItemCount() {
        return items.size() + (isLoadingMore() ? 1 : (footerVisible ? 1 : 0));
    }

    @Override
    public int getItemViewType(int position) {
        // The loading row's view type is its layout resource id. A footer row uses
        // getFooterViewType() only when that is not 0. Example: 5 items with loadingMore give 6
        // rows, and position 5 maps to the loading layout.
        return (loadingMore && position == getFooterPosition()) ? R.layout.hs_beacon_item_list_loading_more : (footerVisible && position == getFooterPosition() && getFooterViewType() != 0) ? getFooterViewType() : getDefaultViewType();
    }

    public abstract int getFooterViewType();

    public abstract int getDefaultViewType();

    public final int getFooterPosition() {
        return getItemCount() - 1;
    }

    public final boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return KoinAware.DefaultImpls.getKoin(this);
    }

    public final void appendItems(List<? extends T> list) {
        // Last position before the add. With 10 items and no trailing row it is 9, so the new rows
        // are announced from position 10; when it is below 1, the whole list is refreshed instead.
        int itemCount = getItemCount() - 1;
        items.addAll(list);
        if (itemCount < 1) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(itemCount + 1, list.size());
        }
    }

    public final void updateFooter(boolean showFooter) {
        // Read before the flags change, so it points at the trailing row now shown; showing the
        // footer rebinds that row in place, and hiding removes it.
        int footerPosition = getFooterPosition();
        if (showFooter) {
            footerVisible = true;
            loadingMore = false;
            notifyItemChanged(footerPosition);
        } else {
            loadingMore = false;
            footerVisible = false;
            notifyItemRemoved(footerPosition);
        }
    }

    public final Theme getColors() {
        return (Theme) lazy.getValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        // Checks the default type first, then the footer type; any other type is bound as the
        // loading row.
        if (itemViewType == getDefaultViewType()) {
            ItemViewHolder<T> itemViewHolder = (ItemViewHolder<T>) holder;
            T item = getItem(position);
            itemViewHolder.bind(item, itemClickListener);
        } else if (itemViewType == getFooterViewType()) {
            LoadingListAdapter.FooterViewHolder footerViewHolder = (LoadingListAdapter.FooterViewHolder) holder;
            footerViewHolder.bind();
        } else {
            LoadingListAdapter.LoadingViewHolder loadingViewHolder = (LoadingListAdapter.LoadingViewHolder) holder;
            loadingViewHolder.bind();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // The inflater is used only for the loading row; item and footer holders come from the
        // subclass.
        if (viewType != getDefaultViewType()) {
            if (viewType == getFooterViewType()) {
                return createFooterViewHolder(viewGroup);
            }
            View view = inflater.inflate(R.layout.hs_beacon_item_list_loading_more, viewGroup, false);
            return new LoadingViewHolder(view, getColors());
        }
        return createItemViewHolder(viewGroup);
    }

    public final void showFooter() {
        // The flag is set first so that getFooterPosition() already counts the new row: with 10
        // items the insertion is reported at 10.
        footerVisible = true;
        notifyItemInserted(getFooterPosition());
    }

    public final void showLoadingMore() {
        loadingMore = true;
        notifyItemInserted(getFooterPosition());
    }
}
