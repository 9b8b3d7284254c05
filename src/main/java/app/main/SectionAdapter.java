/*
 * Lists titled sections of server entries, one per adapter position. Each section is a title above
 * a one-row leanback HorizontalGridView of cards drawn by a shared RowPresenter. sections and
 * titles are parallel lists read at the same position. D-pad left on the first card of any section
 * is consumed and passed to the listener's onFocusDown.
 */
package app.main;

import com.zentetra.vpn.R;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import model.ServerEntry;
import app.ui.DrawableUtils;

public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<ArrayList<ServerEntry>> sections;
    public List<String> titles;
    public RowPresenter rowPresenter;
    public PresenterSelector rowSelector;
    public final Context context;
    public PlanSelectionListener listener;

    public SectionAdapter(List<ArrayList<ServerEntry>> sections, List<String> titles, Context context, PlanSelectionListener listener) {
        this.sections = sections;
        this.titles = titles;
        this.context = context;
        this.listener = listener;
        // One presenter is shared by every section, and rowSelector returns it for every card.
        rowPresenter = new RowPresenter(context, listener);

        rowSelector = new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                return rowPresenter;
            }
        };

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to the default view type, so every position uses the single layout inflated
        // in onCreateViewHolder.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final List<ServerEntry> row = sections.get(position);
        // The title is read before the empty check, so titles must have an entry for every
        // position, even for empty sections.
        final String title = titles.get(position);
        // An empty section gets no title and no grid adapter. Only holders of filled sections are
        // marked non-recyclable, so an empty section's holder never carries over a filled
        // section's content.
        if (row.size() > 0) {
            if (row.size() > 0){
                final SectionViewHolder rowHolder = (SectionViewHolder) holder;
                // Each filled section keeps its own holder, since a new grid adapter is attached
                // on every bind.
                rowHolder.setIsRecyclable(false);
                rowHolder.title.setText(title);
                ArrayObjectAdapter itemAdapter = new ArrayObjectAdapter();
                ItemBridgeAdapter rowAdapter = new ItemBridgeAdapter();
                itemAdapter.addAll(0, row);
                rowAdapter.setPresenter(rowSelector);
                rowAdapter.setHasStableIds(true);
                rowAdapter.setAdapter(itemAdapter);
                rowHolder.grid.setAdapter(rowAdapter);
                // Sets the default left-focus target to the view with id image. The key intercept
                // below handles left at the first card before any focus search happens.
                rowHolder.grid.setNextFocusLeftId(R.id.image);

                rowHolder.grid.setOnKeyInterceptListener(new BaseGridView.OnKeyInterceptListener() {
                    @Override
                    public boolean onInterceptKeyEvent(KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // D-pad left from the first card is consumed and focus is handed to
                            // the listener. Any other key or position falls through to the grid's
                            // own navigation.
                            if (rowHolder.grid.getSelectedPosition() == 0 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                                listener.onFocusDown();
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_grid_section, parent, false);
        SectionViewHolder rowHolder = new SectionViewHolder(view2);
        return rowHolder;
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {

        public HorizontalGridView grid;
        public AppCompatTextView title;

        public SectionViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_section_title);
            grid = view.findViewById(R.id.vod_grid);
            // Same spacing and one-row setup as the plain grid rows, with 6 dp of top padding and
            // 10 dp of bottom padding added around the cards.
            grid.setHorizontalSpacing(Math.round(DrawableUtils.dpToPx(14, context)));
            grid.setNumRows(1);
            grid.setHasFixedSize(true);
            grid.setGravity(Gravity.CENTER);
            grid.setPadding(DrawableUtils.dpToPx(10, context), DrawableUtils.dpToPx(6, context), DrawableUtils.dpToPx(20, context), DrawableUtils.dpToPx(10, context));
            grid.setClipToPadding(false);
        }

    }

}
