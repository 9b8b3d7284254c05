/*
 * Shows a vertical list of server entries. Each row has the entry's name and image, an optional
 * flag for its selected code, a horizontal per-code flag strip when there are several codes, and a
 * connect button. Connect taps go to the injected listener with the row position and entry. Each
 * row's inner strip uses its own FlagAdapter and shares recycledPool with the other rows.
 */
package home.country;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zentetra.vpn.R;

import model.ServerEntry;

import java.util.List;
import java.util.Locale;

public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.ListViewHolder> implements AppClickListener {

    public final List<ServerEntry> items;
    public final Context context;
    public final AppClickListener listener;
    public FlagAdapter flagAdapter;
    public final RecyclerView.RecycledViewPool recycledPool = new RecyclerView.RecycledViewPool();

    public CountryListAdapter(List<ServerEntry> items, Context context, AppClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, @SuppressLint("RecyclerView") int position) {
        ServerEntry item = items.get(position);

        holder.titleView.setText(item.getName());
        // The button text is reset on each bind, so a recycled holder always shows the connect
        // label.
        holder.button.setText(R.string.btn_connect);

        // Clearing when there is no URL cancels any pending load, so a recycled row does not keep
        // another entry's image.
        if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {
            Glide.with(context)
                    .load(Uri.parse(item.getImageUrl()))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .into(holder.flagView);
        } else {
            Glide.with(context).clear(holder.flagView);
        }

        // With labels and a selected code, the flag view is hidden. With only a selected code, it
        // shows that code's asset, so "DE" gives de_result.jpg under flags/4x3. Otherwise any
        // pending load is cleared and the view is hidden.
        if (item.getLabels() != null && !item.getLabels().isEmpty() && item.getSelectedCode() != null) {
            holder.accentView.setVisibility(View.GONE);
        } else if (item.getSelectedCode() != null) {
            holder.accentView.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(Uri.parse("file:///android_asset/flags/4x3/" + item.getSelectedCode().toLowerCase(Locale.ROOT) + "_result.jpg"))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(holder.accentView);
        } else {
            Glide.with(context).clear(holder.accentView);
            holder.accentView.setVisibility(View.GONE);
        }

        // The strip is built only when there is more than one code, and getCodes must not be null.
        // A new FlagAdapter is made on each bind, with this adapter as its listener.
        if (item.getCodes().size() > 1) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(holder.recycler.getContext(), RecyclerView.HORIZONTAL, false);
            layoutManager.setInitialPrefetchItemCount(item.getCodes().size());
            flagAdapter = new FlagAdapter(item, context, this);
            holder.recycler.setLayoutManager(layoutManager);
            holder.recycler.setAdapter(flagAdapter);
            holder.recycler.setRecycledViewPool(recycledPool);
            holder.recycler.setVisibility(View.VISIBLE);
        } else {
            holder.recycler.setVisibility(View.GONE);
        }

        // The lambda captures the position and entry of this bind and passes them straight to the
        // outer listener.
        holder.button.setOnClickListener(view -> listener.onConnectClick(view, position, item));
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onConnectClick(View it, int i, ServerEntry item) {

    }

    @Override
    public void onCodeClick(View it, ServerEntry item, String path, int position) { }

    public static class ListViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView flagView;
        public Button button;
        public final RecyclerView recycler;
        public ImageView accentView;

        public ListViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.group_nameTextView);
            flagView = itemView.findViewById(R.id.group_imageView);
            button = itemView.findViewById(R.id.group_connectButton);
            recycler = itemView.findViewById(R.id.rvLanguages);
            accentView = itemView.findViewById(R.id.group_flag);
        }
    }
}
