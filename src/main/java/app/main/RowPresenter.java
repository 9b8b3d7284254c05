/*
 * Binds each ServerEntry in a Leanback row to an inflated card. The entry's name goes into the
 * title, and its logo is loaded into the image with Glide, or the image is cleared when there is
 * no logo. Clicks and D-pad key presses go to the PlanSelectionListener given to the constructor.
 * Both listeners are removed again when the card is unbound.
 */
package app.main;

import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.zentetra.vpn.R;

import model.ServerEntry;

/**
 * One service card of the TV rows: its picture and name. A click opens the service; the left and
 * up keys hand the focus back to the listener.
 */
public class RowPresenter extends Presenter {
    public Context context;
    public PlanSelectionListener listener;

    public RowPresenter(Context context, PlanSelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The card is inflated with attachToRoot false, because the row adds the view to its
        // parent itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_card, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        final ServerEntry entry = (ServerEntry) item;
        View view = viewHolder.view;
        ((TextView) view.findViewById(R.id.row_card_title)).setText(entry.getName());
        if (entry.getLogoUrl() != null && !entry.getLogoUrl().isEmpty()) {
            Glide.with(context).load(Uri.parse(entry.getLogoUrl())).into((ImageView) view.findViewById(R.id.row_card_image));
        } else {
            // Clearing the image when the logo URL is null or empty keeps a recycled card from
            // showing the picture of the entry it held before.
            Glide.with(context).clear((ImageView) view.findViewById(R.id.row_card_image));
        }
        view.setOnClickListener(v -> listener.onSelectPlan(entry));
        view.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is acted on, so one press reaches the listener once and not again on
            // key-up.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listener.onFocusDown();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                listener.onFocusUp();
            }
            // Returning false leaves the key unconsumed, so the default D-pad focus handling still
            // runs after the listener is told.
            return false;
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Without this, a recycled view would keep listeners bound to the entry it showed before.
        viewHolder.view.setOnClickListener(null);
        viewHolder.view.setOnKeyListener(null);
    }
}
