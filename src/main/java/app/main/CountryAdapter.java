/*
 * Binds a list of country strings to RecyclerView rows built from list_item, and each row shows
 * either a plan-specific name or a flag image. The plan and the static AccountModels.countryNames
 * map decide which of the two views is visible. That map is keyed first by plan id and then by
 * country.
 */
package app.main;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zentetra.vpn.R;

import java.util.List;

import account.AccountModels;
import model.ServerEntry;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

    /**
     * Must not be null, since getItemCount and onBindViewHolder read it directly.
     */
    public List<String> countries;
    public Context context;
    /**
     * May be null, in which case every row shows a flag.
     */
    public ServerEntry plan;

    public CountryAdapter(List<String> countries, Context context, ServerEntry plan) {
        this.countries = countries;
        this.context = context;
        this.plan = plan;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        String country = countries.get(position);

        // The name branch needs the plan to list countries and countryNames to hold an entry for
        // this plan id that contains this country; any other case falls to the flag.
        if (plan != null && plan.getCountries() != null && !plan.getCountries().isEmpty() && (plan.getCountries().size() > 0) && (AccountModels.countryNames.containsKey(plan.getId()) && AccountModels.countryNames.get(plan.getId()).containsKey(countries.get(position)))){
            // Both branches set both visibilities because rows are recycled; a row last bound as a
            // flag must hide its image when it is reused for a name.
            holder.flagView.setVisibility(View.GONE);
            holder.nameView.setVisibility(View.VISIBLE);
            // Shows the name stored in countryNames for this plan and country.
            holder.nameView.setText(String.valueOf(AccountModels.countryNames.get(plan.getId()).get(country)));
        }else {
            holder.nameView.setVisibility(View.GONE);
            holder.flagView.setVisibility(View.VISIBLE);
            String assetPath = "file:///android_asset/flags/png100px/" + country + ".png";
            ((RequestBuilder) Glide.with(context)
                    .load(Uri.parse(assetPath))
                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.flagView);
        }



    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder {
        public ImageView flagView;
        public AppCompatTextView nameView;

        public CountryViewHolder(View itemView) {
            super(itemView);
            flagView = itemView.findViewById(R.id.imageCardView);
            nameView = itemView.findViewById(R.id.name);
        }
    }
}
