/* Stand-in for the AutoImageSlider library (com.smarteist:autoimageslider, not served): only the members the app calls. */
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

/** Shows the adapter's current page; pages change by slideToNextPosition or setCurrentPagePosition. */
public class SliderView extends FrameLayout {
    private SliderViewAdapter adapter;
    private int position;
    private OnSliderPageListener pageListener;

    public interface OnSliderPageListener {
        void onSliderPageChanged(int position);
    }

    public SliderView(Context context) {
        super(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSliderAdapter(SliderViewAdapter adapter) {
        setSliderAdapter(adapter, false);
    }

    /**
     * The infinite flag is ignored here, unlike the library, where true makes paging endless.
     */
    public void setSliderAdapter(SliderViewAdapter adapter, boolean infinite) {
        this.adapter = adapter;
        adapter.setObserver(this::showPage);
        showPage();
    }

    public SliderViewAdapter getSliderAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    private void showPage() {
        removeAllViews();
        if (adapter == null || adapter.getCount() == 0) return;
        position = Math.min(position, adapter.getCount() - 1);
        SliderViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(this);
        adapter.onBindViewHolder(holder, position);
        addView(holder.itemView);
    }

    public int getCurrentPagePosition() {
        return position;
    }

    public void setCurrentPagePosition(int position) {
        this.position = position;
        showPage();
        if (pageListener != null) pageListener.onSliderPageChanged(this.position);
    }

    public void slideToNextPosition() {
        if (adapter != null && adapter.getCount() > 0) setCurrentPagePosition((position + 1) % adapter.getCount());
    }

    public void setCurrentPageListener(OnSliderPageListener listener) {
        this.pageListener = listener;
    }

    public void setIndicatorAnimation(IndicatorAnimationType type) {
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
    }

    public void setIndicatorSelectedColor(int color) {
    }

    public void setIndicatorUnselectedColor(int color) {
    }

    /**
     * This does nothing here, so pages never advance on a timer, unlike the library, where true
     * makes the slider cycle pages automatically.
     */
    public void setAutoCycle(boolean autoCycle) {
    }
}
