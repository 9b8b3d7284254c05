/*
 * Feeds an image slider with one page per OnboardingPage. Each page's image name is looked up as a
 * drawable resource in the app's own package and loaded into a slide cell with Glide. Callers pass
 * the pages through setSlides, which swaps the backing list and refreshes the slider. getCount and
 * onBindViewHolder both read that same list.
 */
package app.main;

import com.zentetra.vpn.R;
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

public class BannerSliderAdapter extends SliderViewAdapter<BannerSliderAdapter.SlideViewHolder> {

    public Context context;
    public List<OnboardingPage> slides = new ArrayList<>();

    public BannerSliderAdapter(Context context) {
        this.context = context;
    }

    /**
     * Resolves a resource name to a drawable id at runtime. getIdentifier returns 0 when the
     * package has no drawable of that name, and that 0 is what Glide is then asked to load.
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
    public SlideViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflated with a null parent, so the cell's root layout params are not resolved against
        // the slider container.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_slider, null);
        SlideViewHolder viewHolder = new SlideViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SlideViewHolder viewHolder, int position) {
        OnboardingPage slide = slides.get(position);
        // Fire TV and Android TV devices get a different placeholder drawable than other devices.
        // The device type is looked up again for the second comparison.
        if (DeviceType.getDeviceType(context).equals("firetv") || DeviceType.getDeviceType(context).equals("androidtv")) {
            Glide.with(context).load(getDrawableId(slide.getImageName())).placeholder(R.drawable.player_default_art).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(viewHolder.image);
        } else {
            Glide.with(context).load(getDrawableId(slide.getImageName())).placeholder(R.drawable.default_art).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(viewHolder.image);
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
     * Keeps the caller's list by reference instead of copying it. Later changes made to that list
     * show up only after another notifyDataSetChanged.
     */
    public void setSlides(List<OnboardingPage> slides) {
        this.slides = slides;
        notifyDataSetChanged();
    }

}
