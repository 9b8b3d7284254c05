/*
 * Shows each subscription offer as a button in a RecyclerView and passes the tapped offer's token
 * to a PlanSelectionListener. onCreateViewHolder inflates one item layout per row and
 * PlanViewHolder looks up its button. onBindViewHolder reads the first pricing phase of the offer
 * at that position, turns its ISO-8601 billing period into a label and wires the click. The
 * constructor keeps the caller's list, so getItemCount follows that list's current size.
 */
package app.plans;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import app.main.PlanSelectionListener;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import java.time.Period;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {

    public List<ProductDetails.SubscriptionOfferDetails> plans = new ArrayList<>();
    public PlanSelectionListener planSelectionListener;

    public PlanAdapter(List<ProductDetails.SubscriptionOfferDetails> plans, PlanSelectionListener planSelectionListener) {
        // Stores the caller's list itself, not a copy, so changes made to it elsewhere appear once
        // the adapter is notified.
        this.plans = plans;
        this.planSelectionListener = planSelectionListener;
    }


    @Override
    public void onBindViewHolder(PlanViewHolder holder, int position) {
        final ProductDetails.SubscriptionOfferDetails offer = plans.get(position);
        ProductDetails.PricingPhase offerItem = (ProductDetails.PricingPhase) offer.getPricingPhases().getPricingPhaseList().get(0);
        // Only the first phase is read: a billing period of P1M gives months 1, so the label is
        // the formatted price, then the currency code, then " for 1 Month".
        Period duration = Period.parse(offerItem.getBillingPeriod());
        String planPeriod = "";
        // Months are checked first, so P1Y6M is labelled by its 6 months; a period with neither
        // months nor years, such as P1W, leaves the label empty.
        if (duration.getMonths() > 0) {
            planPeriod = ((ProductDetails.PricingPhase) offer.getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice() + ((ProductDetails.PricingPhase) offer.getPricingPhases().getPricingPhaseList().get(0)).getPriceCurrencyCode() + " for " + duration.getMonths() + " Month";
        } else if (duration.getYears() > 0) {
            planPeriod = ((ProductDetails.PricingPhase) offer.getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice() + ((ProductDetails.PricingPhase) offer.getPricingPhases().getPricingPhaseList().get(0)).getPriceCurrencyCode() + " for " + duration.getYears() + " Year";
        }
        holder.button.setText(planPeriod);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offer token is sent rather than the position, so the listener can identify
                // the chosen offer without the list.
                planSelectionListener.onCountrySelected(offer.getOfferToken());
            }
        });
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Plan item layout
        View view = LayoutInflater.from(parent.getContext()).inflate(2131558644, parent, false);

        return new PlanViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    public class PlanViewHolder extends RecyclerView.ViewHolder {
        public AppCompatButton button;

        public PlanViewHolder(View itemView) {
            super(itemView);
            // Plan button inside the item layout
            button = (AppCompatButton) itemView.findViewById(2131361993);
        }
    }
}
