/*
 * Shows one row per server group. Each row has the group name, an image, either a code badge or a
 * flag for the selected code, a horizontal strip of per-code flags when the group has more than
 * one code, and a connect button. Connect taps go straight to the injected listener with the row
 * position and entry. Code taps from each row's FlagAdapter come back through this adapter's
 * onCodeClick and are forwarded to the same listener. Every inner strip shares recycledPool.
 */
package home.country;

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
import com.zentetra.vpn.ui.mobile.home.CircularTextView;

import model.ServerEntry;
import app.ui.ColorUtil;

import java.util.List;
import java.util.Locale;

public class CountryGroupAdapter extends RecyclerView.Adapter<CountryGroupAdapter.GroupViewHolder> implements AppClickListener {
    public List<ServerEntry> groups;
    public final Context context;
    public final AppClickListener listener;
    public FlagAdapter flagAdapter;
    /**
     * Given to every row's inner RecyclerView, so flag item views released by one row can be
     * reused by another.
     */
    public final RecyclerView.RecycledViewPool recycledPool = new RecyclerView.RecycledViewPool();

    public CountryGroupAdapter(List<ServerEntry> groups, Context context, AppClickListener listener) {
        this.groups = groups;
        this.context = context;
        this.listener = listener; // Khởi tạo listener
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grouped, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        ServerEntry group = groups.get(position);
        holder.titleView.setText(group.getName());

        // Clearing when there is no URL cancels any pending load and empties the view. Without it,
        // a recycled holder would keep the previous row's image.
        if(group.getImageUrl()!=null && !group.getImageUrl().isEmpty()) {
            Glide.with(context)
                    .load(Uri.parse(group.getImageUrl()))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .into(holder.imageView);
        } else {
            Glide.with(context).clear(holder.imageView);
        }
        // There are three cases. With labels and a selected code, the badge shows the code text.
        // With only a selected code, the flag asset for that code is shown. With no selected code,
        // both views are hidden.
        if(group!=null && group.getLabels() !=null && !group.getLabels().isEmpty() && group.getSelectedCode() !=null){
            holder.flagView.setVisibility(View.GONE);
            holder.labelView.setVisibility(View.VISIBLE);
            // Masking with 0xFFFFFF drops the alpha byte, so the format always yields six
            // uppercase hex digits. For example, 0xFF3366CC becomes "#3366CC" and 0x0000ABCD
            // becomes "#00ABCD".
            holder.labelView.setSolidColor(String.format("#%06X", (0xFFFFFF & ColorUtil.parseColor("400"))));
            holder.labelView.setText(group.getSelectedCode());

        }else if(group.getSelectedCode()!=null){
            holder.labelView.setVisibility(View.GONE);
            holder.flagView.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(Uri.parse("file:///android_asset/flags/4x3/" + group.getSelectedCode().toLowerCase(Locale.ROOT) + "_result.jpg"))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(holder.flagView);
        }else{
            holder.labelView.setVisibility(View.GONE);
            holder.flagView.setVisibility(View.GONE);
        }

        // The strip is built only for more than one code, and getCodes must not be null here. A
        // new FlagAdapter is created on each bind and stored in flagAdapter, so the field refers
        // to the row bound last.
        if(group.getCodes().size() >1){
            LinearLayoutManager layoutManager = new LinearLayoutManager(holder.recycler.getContext(), RecyclerView.HORIZONTAL, false);
            // Asks the nested horizontal layout to prefetch as many items as the group has codes
            // when this row is prefetched.
            layoutManager.setInitialPrefetchItemCount(group.getCodes().size());
            flagAdapter = new FlagAdapter(group, context, this);
            holder.recycler.setLayoutManager(layoutManager);
            holder.recycler.setAdapter(flagAdapter);
            holder.recycler.setRecycledViewPool(recycledPool);

            // Đảm bảo RecyclerView hiển thị
            holder.recycler.setVisibility(View.VISIBLE);
        }else{
            holder.recycler.setVisibility(View.GONE);
        }

        // Xử lý sự kiện nhấn nút
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConnectClick(view, position, group);
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView imageView;
        public ImageView flagView;
        public CircularTextView labelView;
        public Button button;
        public final RecyclerView recycler;


        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.group_nameTextView);
            imageView = itemView.findViewById(R.id.group_imageView);
            flagView = itemView.findViewById(R.id.group_flag);
            button = itemView.findViewById(R.id.group_connectButton);
            recycler = itemView.findViewById(R.id.rvLanguages);
            labelView= itemView.findViewById(2131362061);

        }
    }

    @Override
    public void onConnectClick(View it, int position, ServerEntry group) {

    }

    /**
     * FlagAdapters created above receive this adapter as their listener, so their code taps arrive
     * here and are forwarded unchanged to the outer listener.
     */
    @Override
    public void onCodeClick(View view, ServerEntry serverEntry, String code, int position) {
        listener.onCodeClick(view, serverEntry, code, position);
    }
}
