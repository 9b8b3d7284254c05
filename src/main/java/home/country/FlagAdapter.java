/*
 * Draws one circle per code of a single server entry. It shows a text badge when
 * AccountModels.labelTooltips has a tooltip for that entry id and code, and otherwise the flag
 * image asset. Tapping either kind moves the highlight from the previously tapped view to this one
 * unless the entry's selection is locked, then reports the code and position to the listener.
 * Badges also toggle a tooltip balloon. selectedFlag and selectedText hold the highlighted view of
 * each kind; they are set both when a bound code equals the selected code and when a view is
 * tapped.
 */
package home.country;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.skydoves.balloon.Balloon;
import androidx.core.content.ContextCompat;
import com.zentetra.vpn.R;
import com.zentetra.vpn.ui.mobile.home.CircularTextView;

import account.AccountModels;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.OnBalloonClickListener;
import model.ServerEntry;
import app.ui.ColorUtil;
import app.ui.DrawableUtils;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class FlagAdapter extends RecyclerView.Adapter<FlagAdapter.FlagViewHolder> {

    public final ServerEntry group;
    public final Context context;
    public final AppClickListener listener;
    /**
     * The flag view last marked selected, by bind or by tap. Its highlight is removed on the next
     * flag tap unless selection is locked.
     */
    public ImageView selectedFlag;
    public CircularTextView selectedText;

    public FlagAdapter(ServerEntry group, Context context, AppClickListener listener) {
        this.group = group;
        this.context = context;
        this.listener = listener; // Khởi tạo listener
    }

    @Override
    public FlagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_flag, parent, false);
        return new FlagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FlagViewHolder holder, int position) {
        // Every position indexes this list, and getItemCount returns its size, so position stays
        // in range while the list is unchanged.
        List<String> strings = group.getCodes();

        // The badge path needs labels, a tooltip map for this entry id and a tooltip for this
        // exact code. Failing any of these checks falls through to the flag path below.
        if (group!=null && group.getLabels() !=null && !group.getLabels().isEmpty()){
            if(group.getLabels() !=null && group.getLabels().size()>0){
                if(AccountModels.labelTooltips.containsKey(group.getId())){
                    if(Objects.requireNonNull(AccountModels.labelTooltips.get(group.getId())).containsKey(strings.get(position))){
                        holder.flagImage.setVisibility(View.GONE);
                        holder.labelView.setVisibility(View.VISIBLE);
                        holder.labelView.setText(strings.get(position));
                        if(group.getSelectedCode()!=null && strings.get(position).equals(group.getSelectedCode())){
                            holder.labelView.setSelected(true);
                            selectedText = holder.labelView;
                        }else{
                            holder.labelView.setSelected(false);
                        }

                        // The stroke follows the selected state just set: a white ring when
                        // selected, fully transparent otherwise.
                        if(holder.labelView.isSelected()) {
                             holder.labelView.setStrokeColor("#ffffff");
                        } else {
                            holder.labelView.setStrokeColor("#00000000");
                        }

                        // A new balloon is built on each bind. It auto-dismisses after 4000 ms,
                        // and its text is the tooltip for this entry id and code, already
                        // confirmed present by containsKey.
                        Balloon balloon = new Balloon.Builder(context)
                                .setArrowSize(10)
                                .setArrowOrientation(ArrowOrientation.TOP)
                                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                                .setArrowPosition(0.5f)
                                .setWidth(Integer.MIN_VALUE)
                                .setHeight(65)
                                .setTextSize(18f)
                                .setPaddingLeft(4)
                                .setPaddingTop(4)
                                .setPaddingRight(4)
                                .setPaddingBottom(4)
                                .setCornerRadius(4f)
                                .setAlpha(1f)
                                .setText(Objects.requireNonNull(Objects.requireNonNull(AccountModels.labelTooltips.get(group.getId())).get(strings.get(position))))
                                .setTextColor(ContextCompat.getColor(context, R.color.pl_background_custom))
                                .setBackgroundColor(ContextCompat.getColor(context, R.color.theme_background_default))
                                .setBalloonAnimation(BalloonAnimation.FADE)
                                .setAutoDismissDuration(4000L)
                                .build();

                        // Tapping the balloon itself dismisses it.
                        balloon.setOnBalloonClickListener(new OnBalloonClickListener() {
                            @Override
                            public void onBalloonClick(View it) {
                                balloon.dismiss();
                            }
                        });

                        holder.labelView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // When selection is locked, the old highlight stays and the tapped
                                // badge is not highlighted. selectedText still moves to the tapped
                                // view, and the listener is still called.
                                if (!group.isSelectionLocked() && selectedText!=null) {
                                    selectedText.setSelected(false);
                                }
                                selectedText = (CircularTextView) view;
                                if (!group.isSelectionLocked()) {
                                    holder.labelView.setSelected(true);
                                }
                                listener.onCodeClick(view, group, strings.get(position), position);

                                // The same tap toggles the tooltip: it is shown below the badge
                                // when hidden and dismissed when showing.
                                if (balloon.isShowing()) {
                                    balloon.dismiss();
                                } else {
                                    balloon.showAlignBottom(holder.labelView);
                                }
                            }
                        });
                        // Returning here skips the flag setup, so badge items keep the flag image
                        // hidden.
                        return;
                    }
                }
            }
        }

        // Visibility is reset both ways, so a recycled holder that last showed a badge now shows
        // the image.
        holder.labelView.setVisibility(View.GONE);
        holder.flagImage.setVisibility(View.VISIBLE);
        if(strings!=null && strings.size()>0) {
            // The asset name is the lower-cased code, so "GB" loads flags/4x3/gb_result.jpg.
            Glide.with(context)
                    .load(Uri.parse("file:///android_asset/flags/4x3/" + strings.get(position).toLowerCase(Locale.ROOT) + "_result.jpg"))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(holder.flagImage);


        }

        holder.flagImage.setBackground(DrawableUtils.createOvalDrawable(4, context, 0, R.color.pl_background_custom, R.color.divider_color_custom));

        // The comparison is an exact, case-sensitive string match against the entry's selected
        // code.
        if(group.getSelectedCode()!=null && strings!=null && strings.size()>0 && strings.get(position).equals(group.getSelectedCode())){
            holder.flagImage.setSelected(true);
            selectedFlag = holder.flagImage;
        }else{
            holder.flagImage.setSelected(false);
        }

        holder.flagImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This follows the same locking rule as badges: selectedFlag always moves to the
                // tapped view, but highlights change only when unlocked.
                if(!group.isSelectionLocked() && selectedFlag!=null) {
                    selectedFlag.setSelected(false);
                }
                selectedFlag = (ImageView)view;
                if(!group.isSelectionLocked()) {
                    holder.flagImage.setSelected(true);
                }
                listener.onCodeClick(view, group, strings.get(position), position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is the number of codes, so an entry with three codes shows three circles.
        return group.getCodes().size();
    }

    public static class FlagViewHolder extends RecyclerView.ViewHolder {
        public final ImageView flagImage;
        public final CircularTextView labelView;

        public FlagViewHolder(View itemView) {
            super(itemView);
            flagImage = itemView.findViewById(R.id.flag_image);
            labelView = itemView.findViewById(R.id.label_view);
            // Stroke width and fill are set once per holder because they do not depend on the
            // bound code; only the stroke color changes per bind.
            labelView.setStrokeWidth(2);
            labelView.setSolidColor(String.format("#%06X", (0xFFFFFF & ColorUtil.parseColor("400"))));

        }
    }
}
