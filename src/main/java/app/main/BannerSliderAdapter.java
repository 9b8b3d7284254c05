package app.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

import app.ui.DeviceType;

/**
 * Shows one drawable per OnboardingPage, looked up by its image name. The list is empty until
 * setSlides is called.
 */
public class BannerSliderAdapter extends SliderViewAdapter<BannerSliderAdapter.SlideViewHolder> {

    public Context context;
    public List<OnboardingPage> slides = new ArrayList<>();

    public BannerSliderAdapter(Context context) {
        this.context = context;
    }

    /**
     * Looks up the drawable by name at runtime. If no drawable has that name, getIdentifier
     * returns 0.
     */
    public int getDrawableId(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public class SlideViewHolder extends SliderViewAdapter.ViewHolder {

        public ImageView image;
        public View root;

        public SlideViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_auto_image_slider);
            this.root = itemView;
        }

    }

    @Override
    public SlideViewHolder c(ViewGroup parent) {
        // The parent is null, so the layout_* attributes on the root of cell_slider are not
        // applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_slider, null);
        SlideViewHolder viewHolder = new SlideViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SlideViewHolder viewHolder, int position) {
        OnboardingPage slide = slides.get(position);
        // Fire TV and Android TV devices get a different default art resource than other devices.
        if (DeviceType.getDeviceType(context).equals("firetv") || DeviceType.getDeviceType(context).equals("androidtv")) {
            Glide.u(context).j(getDrawableId(slide.getImageName())).j0(R.drawable.player_default_art).m(j2.j_2.a).into(viewHolder.image);
        } else {
            Glide.u(context).j(getDrawableId(slide.getImageName())).j0(R.drawable.default_art).m(j2.j_2.a).into(viewHolder.image);
        }
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                               }
                                           }
        );
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    /**
     * Keeps the caller's list itself rather than a copy, then redraws every slide.
     */
    public void setSlides(List<OnboardingPage> slides) {
        this.slides = slides;
        notifyDataSetChanged();
    }

}
