/*
 * Lists Google Play subscription offers as rows whose label gives the price and length of the
 * offer's first pricing phase. Clicks and D-pad edge keys are routed to a PlanSelectionListener. A
 * click sends the offer token through onCountrySelected. Keys at the list's edges call onFocusUp
 * or onFocusDown so that focus can leave the list.
 */
package app.main;

import com.zentetra.vpn.R;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import java.time.Period;
import com.android.billingclient.api.ProductDetails;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferViewHolder> {

    public List<ProductDetails.SubscriptionOfferDetails> offers;

    public PlanSelectionListener listener;

    public OfferAdapter(List<ProductDetails.SubscriptionOfferDetails> offers, PlanSelectionListener listener) {
        this.offers = offers;
        this.listener = listener;
    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.duration_item, parent, false);
        return new OfferViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OfferViewHolder holder, final int position) {
        final ProductDetails.SubscriptionOfferDetails offer = offers.get(position);

        // Only the first pricing phase is read; its billing period is an ISO-8601 string such as
        // "P1M", which Period.parse turns into 1 month, and a string it cannot parse throws.
        Period duration = Period.parse(offer.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod());
        String price = "";
        // Months are checked before years and are not normalized, so "P3M" gives "3 Month" and
        // "P1Y" gives "1 Year"; a week period such as "P1W" parses to 7 days and leaves the label
        // empty.
        if (duration.getMonths()>0){
            // The label is the currency code directly followed by the formatted price, then the
            // count with a singular unit word.
            price = offer.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode()+offer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice()+" for "+duration.getMonths()+" Month";
        }
        else if (duration.getYears()>0){
            price = offer.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode()+offer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice()+" for "+duration.getYears()+" Year";
        }


        holder.label.setText(price);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCountrySelected(offer.getOfferToken());
            }
        });

        holder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled; key-up and every other key return false, so
                // the default focus search still runs.
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    // Left moves focus out of the list from any row.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT){
                        listener.onFocusDown();
                        return true;
                    }
                    // position is the one captured at bind time, while getItemCount is read when
                    // the key arrives.
                    if (position == 0 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){
                        listener.onFocusUp();
                        return true;
                    }

                    if (position == getItemCount()-1 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN){
                        listener.onFocusDown();
                        return true;
                    }

                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    public class OfferViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView label;

        public OfferViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            label = itemView.findViewById(R.id.label);
        }
    }
}
