/*
 * Leanback presenter that renders each country string as a focusable card with a flag or a name, a
 * check mark and a rounded background, and reports clicks. onCreateViewHolder wraps the inflated
 * country_card layout in a BaseCardView. onBindViewHolder fills that card from the country, the
 * plan and AccountModels.countryNames. A click hands the bound country and this presenter's plan
 * to the listener's onCountryClick.
 */
package app.main;

import com.zentetra.vpn.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.BaseCardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.Locale;

import account.AccountModels;
import app.ui.DrawableUtils;
import model.ServerEntry;

public class CountryCardPresenter extends Presenter {
    public final Context context;
    public final PlanSelectionListener listener;
    public final ServerEntry plan;

    public CountryCardPresenter(Context context, ServerEntry plan, PlanSelectionListener listener) {
        this.context = context;
        this.plan = plan;
        this.listener = listener;
    }

    public static PlanSelectionListener getListener(CountryCardPresenter countryCardPresenter) {
        return countryCardPresenter.listener;
    }

    public static ServerEntry getPlan(CountryCardPresenter countryCardPresenter) {
        return countryCardPresenter.plan;
    }

    @Override
    public void onBindViewHolder(final Presenter.ViewHolder viewHolder, Object item) {
        // Items must be country strings, and views the BaseCardView created in onCreateViewHolder.
        final String country = (String) item;
        final BaseCardView view = (BaseCardView) viewHolder.view;
        // Tagging the card with its country lets the card be matched back to its item from the
        // view alone.
        view.setTag(country);

        final ImageView imageView = (ImageView) view.findViewById(R.id.imageCardView);


        final TextView titleTextView = (TextView) view.findViewById(R.id.tittle);
        final ImageView checkedImageView = (ImageView) view.findViewById(R.id.checkedImageView);
        ConstraintLayout constraintContainer = (ConstraintLayout) view.findViewById(R.id.constraint);

        // The minimum size is 160 by 28 dp, converted to whole pixels by rounding.
        constraintContainer.setMinWidth(Math.round(DrawableUtils.dpToPx(160,context)));
        constraintContainer.setMinHeight(Math.round(DrawableUtils.dpToPx(28,context)));




        // This is an exact string match, so the check mark appears only on the card whose country
        // equals the plan's selected country; with no plan or no selection, every card hides it.
        if (plan!= null && plan.getSelectedCountry() != null && plan.getSelectedCountry().equals(country)) {
            checkedImageView.setVisibility(View.VISIBLE);
        } else {
            checkedImageView.setVisibility(View.GONE);
        }


        String assetPath = "file:///android_asset/flags/png100px/" + country + ".png";
        // A plan-specific display name replaces the flag image when one is known
        if (plan != null && plan.getCountries() != null && !plan.getCountries().isEmpty() && (plan.getCountries().size() > 0) && ((AccountModels.countryNames.containsKey(plan.getId())) && AccountModels.countryNames.get((plan.getId())).containsKey(country))){
            imageView.setVisibility(View.GONE);
            titleTextView.setText(AccountModels.countryNames.get(plan.getId()).get(country));
            // Marking the title selected lets a TextView run a marquee, which happens only if its
            // layout enables that ellipsizing.
            titleTextView.setSelected(true);
        }else {
            imageView.setVisibility(View.VISIBLE);
            ((RequestBuilder) Glide.with(context)
                    .load(Uri.parse(assetPath))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                    .into(imageView);
            // Locale normalizes the country part, so "de" and "DE" both give "Germany" under the
            // English display locale; a code Locale has no name for comes back unchanged.
            Locale locale = new Locale("",country);
            String countryName = locale.getDisplayCountry(new Locale("EN"));
            titleTextView.setText(countryName);
        }







        // Focus and click are set on the inner constraint layout rather than the card, so the
        // D-pad focus target and the click target are the same view.
        constraintContainer.setFocusable(true);
        constraintContainer.setFocusableInTouchMode(true);
        constraintContainer.setClickable(true);

        view.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.darkModeBackground));

        // The 1 dp padding matches the 1 dp width passed first to createRoundedRectDrawable.
        int padding = Math.round(DrawableUtils.dpToPx(1, context));
        constraintContainer.setPadding(padding,padding,padding,padding);
        Drawable drawable = DrawableUtils.createRoundedRectDrawable(DrawableUtils.dpToPx(1, context), context, 8, R.color.purple, R.color.darkModeBackground, R.color.background, R.color.background);
        constraintContainer.setBackground(drawable);
        constraintContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener and the plan are read through the static accessors when the click
                // happens; the listener must be non-null or the click throws.
                PlanSelectionListener countryCardPresenter = getListener(CountryCardPresenter.this);
                countryCardPresenter.onCountryClick(country, getPlan(CountryCardPresenter.this));
            }
        });

    }

    /**
     * Nothing is released on unbind; the next bind resets every visibility, text and listener on
     * the card.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }



    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The third argument is the style attribute handed to BaseCardView; the setSelected
        // override only calls the parent.
        BaseCardView view = new BaseCardView(parent.getContext(), null, 2130903606) {
            @Override
            public void setSelected(boolean isSelected) {
                super.setSelected(isSelected);

            }
        };

        View cardView;
        // The layout is inflated with no parent, so its root gets no layout params before addView
        // attaches it to the card.
        cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_card, null);
        view.addView(cardView);
        return new Presenter.ViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);

    }
}
