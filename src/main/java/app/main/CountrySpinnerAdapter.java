/*
 * Shows one row per server entry, with its name, logo and a spinner of the entry's countries, and
 * reports country picks to a PlanSelectionListener. The chosen country code for each entry id
 * lives in the shared static map DrawableUtils.idNames. The constructor seeds that map with each
 * entry's own code, and each bind reads it to preselect the spinner. A user pick writes the new
 * code back and then calls onCountryFocus. D-pad left on a spinner hands focus out through
 * onFocusDown.
 */
package app.main;

import com.zentetra.vpn.R;
import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.ServerEntry;
import app.ui.DrawableUtils;

public class CountrySpinnerAdapter extends RecyclerView.Adapter<CountrySpinnerAdapter.SpinnerViewHolder> {

    public List<ServerEntry> items = new ArrayList<>();
    public Context context;
    public int initialCount = 0;
    /**
     * Counts every selection callback from every row, including the initial one that fires after
     * each bind.
     */
    public int selectionCount = 0;
    public PlanSelectionListener listener;

    public CountrySpinnerAdapter(Context context, List<ServerEntry> items, PlanSelectionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        // Overwrites any code already stored for the same id, so building a new adapter resets
        // earlier picks to each entry's own code. With duplicate ids, the later entry's code wins.
        for (int i = 0; i < items.size(); i++) {
            DrawableUtils.idNames.put(this.items.get(i).getId(), this.items.get(i).getCode());
        }
    }

    @Override
    public void onBindViewHolder(final SpinnerViewHolder holder, final int position) {
        final ServerEntry entry = items.get(position);
        holder.title.setText(entry.getName());

        // A missing or empty logo URL clears the image view, so a reused holder does not keep the
        // previous row's logo.
        if (entry.getLogoUrl() != null && !entry.getLogoUrl().isEmpty()) {
            Glide.with(context).load(Uri.parse(entry.getLogoUrl())).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(holder.poster);
        } else {
            Glide.with(context).clear(holder.poster);
        }

        // A new spinner adapter is made on every bind. The list is filled after setAdapter, which
        // is why notifyDataSetChanged follows the loop.
        List<String> list= new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.countrySpinner.setAdapter(adapter);

        for (int i = 0; i < entry.getCountries().size(); i++) {
            // Each country code is shown by its English display name, for example code "DE"
            // appears as "Germany". Spinner positions therefore line up with indices in
            // getCountries.
            list.add(new Locale("", entry.getCountries().get(i)).getDisplayCountry(new Locale("EN")));
        }

        adapter.notifyDataSetChanged();
        // Maps the stored code back to a spinner position. A code that is not in this entry's list
        // gives -1 and leaves the spinner at its default position.
        int current = entry.getCountries().indexOf(DrawableUtils.idNames.get(entry.getId()));
        if (current >= 0) holder.countrySpinner.setSelection(current);

        holder.countrySpinner.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only the key-down of D-pad left is consumed. Every other key returns false, so
                // the spinner keeps its normal navigation and opening behaviour.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        listener.onFocusDown();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        holder.countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A new listener is installed on every bind, so this flag starts out true again each
            // time the row is bound.
            private boolean initialLoad = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int select, long id) {
                // The first callback after each bind of this row reports its initial selection,
                // not a user choice.
                selectionCount++;
                boolean wasInitialLoad = initialLoad;
                initialLoad = false;
                if (!wasInitialLoad) {
                    // Notifies only when no code is stored or the picked code differs from it, so
                    // choosing the already stored country does nothing. The position and entry
                    // used here are the ones captured when the row was bound.
                    if (DrawableUtils.idNames.get(items.get(position).getId()) == null || !DrawableUtils.idNames.get(items.get(position).getId()).equals(entry.getCountries().get(select))) {
                        DrawableUtils.idNames.put(items.get(position).getId(), entry.getCountries().get(select));
                        listener.onCountryFocus(entry.getCountries().get(select), items.get(position));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


    }

    @Override
    public SpinnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_country_spinner, parent, false);
        SpinnerViewHolder viewHolder = new SpinnerViewHolder(view);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SpinnerViewHolder extends RecyclerView.ViewHolder {

        public ImageView poster;
        public Spinner countrySpinner;
        public ConstraintLayout root;
        public TextView title;

        public SpinnerViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.cl_root);
            title = itemView.findViewById(R.id.tv_title);
            poster = itemView.findViewById(R.id.img_poster);
            countrySpinner = itemView.findViewById(R.id.spn_country);

        }

    }


}
