/*
 * Shows one section per key of the LinkedHashMap, titled with the key and holding a vertical
 * CountryListAdapter over that key's entries. Section order follows the map's insertion order. The
 * outer listener is passed to each inner adapter, so connect taps reach it directly.
 */
package home.country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetra.vpn.R;

import model.ServerEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder> {

    public final LinkedHashMap<String, ArrayList<ServerEntry>> regions;
    public final Context context;
    public final AppClickListener listener;
    public final RecyclerView.RecycledViewPool recycledPool = new RecyclerView.RecycledViewPool();

    public RegionAdapter(LinkedHashMap<String, ArrayList<ServerEntry>> regions, Context context, AppClickListener listener) {
        this.regions = regions;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RegionViewHolder holder, int position) {
        // The position is mapped to an entry by copying the entry set into an array on each bind,
        // which keeps insertion order. With keys [Asia, Europe], position 1 gives Europe.
        Map.Entry<String, ArrayList<ServerEntry>> entry = (Map.Entry<String, ArrayList<ServerEntry>>) regions.entrySet().toArray()[position];
        // Looking the list up again by key returns the same list as entry.getValue().
        ArrayList<ServerEntry> list = regions.get(entry.getKey());

        holder.titleView.setText(entry.getKey());

        // A new inner adapter and layout manager are built on each bind, and all sections' nested
        // lists share recycledPool.
        LinearLayoutManager layoutManager = new LinearLayoutManager(holder.recycler.getContext(), RecyclerView.VERTICAL, false);
        CountryListAdapter flagAdapter = new CountryListAdapter(list, context, listener);
        holder.recycler.setLayoutManager(layoutManager);
        holder.recycler.setAdapter(flagAdapter);
        holder.recycler.setRecycledViewPool(recycledPool);
        holder.recycler.setVisibility(View.VISIBLE);
    }

    @Override
    public RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_region, parent, false);
        return new RegionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }

    public static class RegionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public final RecyclerView recycler;

        public RegionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(2131362768);
            recycler = itemView.findViewById(R.id.rvLanguages2);
        }
    }
}
