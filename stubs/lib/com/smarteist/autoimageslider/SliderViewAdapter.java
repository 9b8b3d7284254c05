/* Stand-in for the AutoImageSlider library (com.smarteist:autoimageslider, not served): only the members the app calls. */
package com.smarteist.autoimageslider;

import android.view.View;
import android.view.ViewGroup;

/** Makes and binds the view of one page; SliderView redraws on notifyDataSetChanged(). */
public abstract class SliderViewAdapter<VH extends SliderViewAdapter.ViewHolder> {
    private Runnable observer;

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH viewHolder, int position);

    public abstract int getCount();

    public void notifyDataSetChanged() {
        if (observer != null) observer.run();
    }

    void setObserver(Runnable observer) {
        this.observer = observer;
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
