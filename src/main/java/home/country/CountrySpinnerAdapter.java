/*
 * Lists entries, each row showing the name, an image and a spinner of English country names for
 * the entry's codes. Picking a different country stores it in the shared DrawableUtils.idNames map
 * under the entry's id and notifies the PlanSelectionListener. The constructor seeds that map with
 * each entry's current selected code. A later pick is therefore reported only when it differs from
 * the stored code.
 */
package home.country;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zentetra.vpn.R;

import app.main.PlanSelectionListener;
import model.ServerEntry;
import app.ui.DrawableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CountrySpinnerAdapter extends RecyclerView.Adapter<CountrySpinnerAdapter.SpinnerViewHolder> {

    public ArrayList<ServerEntry> countries = new ArrayList<>();
    public Context context;
    public PlanSelectionListener listener;
    public int pendingIndex=0;
    public int selectionEvents = 0;

    public CountrySpinnerAdapter(Context context, ArrayList<ServerEntry> countries, PlanSelectionListener listener) {
        this.context = context;
        this.countries = countries;
        this.listener = listener;
        // The map is seeded before any bind. Entries that share an id overwrite each other, so the
        // last one wins.
        for(int i=0; i<this.countries.size();i++){
            DrawableUtils.idNames.put(this.countries.get(i).getId(), this.countries.get(i).getSelectedCode());
        }
    }

    @Override
    public void onBindViewHolder(SpinnerViewHolder holder, int position) {
        ServerEntry region = countries.get(position);

        holder.label.setText(region.getName());
        if(region.getImageUrl()!=null && !region.getImageUrl().isEmpty()) {
            Glide.with(context)
                    .load(Uri.parse(region.getImageUrl()))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .into(holder.flagView);
        } else {
            Glide.with(context).clear(holder.flagView);
        }

        // Each code becomes a display name through a country-only Locale: code "FR" gives
        // "France". The list keeps getCodes order, so spinner index i maps back to
        // getCodes().get(i), which the listener below relies on.
        List<String> countryNames = new ArrayList<>();
        for (int i = 0; i < region.getCodes().size(); i++) {
            Locale country = new Locale("", region.getCodes().get(i));
            countryNames.add(country.getDisplayCountry(new Locale("EN")));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.my_spinner_layout, countryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.spinner.setAdapter(adapter);
        // The spinner is pointed at the name matching the selected code. getSelectedCode must be
        // non-null here, because the Locale constructor rejects null.
        holder.spinner.setSelection(countryNames.indexOf(new Locale("", region.getSelectedCode()).getDisplayCountry(new Locale("EN"))));

        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean initialLoad = true;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // The first event after each bind of this row counts as initial load, not as a
                // user choice.
                selectionEvents++;
                // Reading and then clearing the flag means only the first callback is skipped;
                // every later one counts as a choice.
                boolean wasInitialLoad = initialLoad;
                initialLoad = false;
                if (!wasInitialLoad){ // if not initial load
                    // The listener is called only when the stored code for this id is missing or
                    // differs from the picked code. The map is updated first, so a repeat event
                    // for the same pick is ignored. For example, stored "US" and a pick of "CA"
                    // updates the map to CA and calls the listener once.
                    if (DrawableUtils.idNames.get(countries.get(position).getId()) == null || !Objects.equals(DrawableUtils.idNames.get(countries.get(position).getId()), region.getCodes().get(index))){
                        DrawableUtils.idNames.put(countries.get(position).getId(), region.getCodes().get(index));
                        listener.onCountryClick(region.getCodes().get(index), countries.get(position));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public SpinnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.option_server, parent,false);
        return new SpinnerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    public class SpinnerViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout rootLayout;
        public ImageView flagView;
        public TextView label;
        public Spinner spinner;

        public SpinnerViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.cont);
            label = itemView.findViewById(R.id.group_nameTextView);
            flagView = itemView.findViewById(2131362347);
            spinner = itemView.findViewById(R.id.group_spinner);
        }
    }
}
