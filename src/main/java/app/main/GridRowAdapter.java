/*
 * Builds a vertical list of rows of server entries for a D-pad driven screen. Each row holds its
 * own leanback HorizontalGridView, fed through an ItemBridgeAdapter. A row whose first entry lists
 * more than one country becomes a featured row: a poster and focusable container for that entry,
 * plus a three-row grid of its countries drawn by CountryCardPresenter. Other non-empty rows show
 * all their entries in a one-row grid through a shared RowPresenter. Key handlers route D-pad left
 * and up either to the PlanSelectionListener or between a featured container and its grid.
 */
package app.main;

import com.zentetra.vpn.R;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import model.ServerEntry;
import app.ui.DrawableUtils;

public class GridRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final List<List<ServerEntry>> rows;
    /**
     * Reassigned on every featured bind, so it holds the presenter of whichever featured row was
     * bound most recently.
     */
    public CountryCardPresenter featureAdapter;
    public RowPresenter rowPresenter;
    public PresenterSelector rowSelector, featureSelector;
    public final Context context;
    public PlanSelectionListener listener;

    public GridRowAdapter(List<List<ServerEntry>> rows, Context context, PlanSelectionListener listener) {
        this.rows = rows;
        this.context = context;
        this.listener = listener;
        // One RowPresenter is shared by every plain row, and rowSelector returns it for every
        // item.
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
        return rows.size();
    }

    // Rows whose first entry has several countries use the featured layout (0), others a plain row (1).
    @Override
    public int getItemViewType(int position) {
        List<ServerEntry> row = rows.get(position);
        if (row != null && row.size() > 0) {
            if (row.get(0).getCountries().size() > 1) {
                return 0;
            } else {
                return 1;
            }
        } else {
            // An empty row uses the plain row type, whose holders are never reused, so it gets a
            // fresh empty holder. onBindViewHolder then leaves that holder unbound.
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final List<ServerEntry> row = rows.get(position);
        // Uses the same test as getItemViewType, so each cast below matches the holder type
        // created for this position.
        if (row.size() > 0 && row.get(0).getCountries().size() > 1) {
            final FeaturedRowHolder featured = (FeaturedRowHolder) holder;
            // A missing or empty image URL clears the poster, so a reused featured holder does not
            // show the previous row's image.
            if (row.get(0).getImageUrl() != null && !row.get(0).getImageUrl().isEmpty()) {
                Glide.with(GridRowAdapter.this.context).load(Uri.parse(row.get(0).getImageUrl())).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(featured.poster);
            } else {
                Glide.with(GridRowAdapter.this.context).clear(featured.poster);
            }
            ItemBridgeAdapter rowAdapter = new ItemBridgeAdapter();
            ArrayObjectAdapter itemAdapter = new ArrayObjectAdapter();
            // The inner items are the first entry's countries only. Any other entries in a
            // featured row are not shown.
            itemAdapter.addAll(0, row.get(0).getCountries());
            // A new presenter is made on every bind and tied to this row's first entry, so its
            // country cards report that entry to the listener.
            final CountryCardPresenter rowPresenterForFeature = new CountryCardPresenter(context, row.get(0), listener);
            featureAdapter = rowPresenterForFeature;
            featureSelector = new PresenterSelector() {
                @Override
                public Presenter getPresenter(Object item) {
                    return rowPresenterForFeature;
                }
            };
            rowAdapter.setPresenter(featureSelector);
            rowAdapter.setHasStableIds(true);
            rowAdapter.setAdapter(itemAdapter);
            featured.rowGrid.setAdapter(rowAdapter);

            featured.container.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                            // D-pad left drops the container's focus and plays the grow animation,
                            // whose end clears the white background. It then asks the listener to
                            // move focus out. Returning false below lets the key go on to normal
                            // handling.
                            featured.container.clearFocus();
                            final Animation animation = AnimationUtils.loadAnimation(GridRowAdapter.this.context, R.anim.grow_from_center );
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation a) {}
                                public void onAnimationRepeat(Animation a) {}
                                public void onAnimationEnd(Animation a) {
                                    featured.container.setBackgroundColor(0);
                                }
                            });
                            featured.container.startAnimation(animation);
                            animation.setFillAfter(true);
                            listener.onFocusDown();
                        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                            // Only the row at adapter position 0, as captured at bind time, hands
                            // D-pad up to onFocusUp.
                            if(position == 0) {
                                listener.onFocusUp();
                            }
                        }
                    }
                    return false;
                }
            });

            featured.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // row was captured at bind time, so a click reports the entry that was bound
                    // to this holder.
                    listener.onSelectPlan(row.get(0));
                }
            });

            featured.rowGrid.setOnKeyInterceptListener(new BaseGridView.OnKeyInterceptListener() {
                @Override
                public boolean onInterceptKeyEvent(KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        int pos = featured.rowGrid.getSelectedPosition();
                        // With three rows, items fill each column top to bottom, so positions 0 to
                        // 2 form the first column. D-pad left from there jumps back to the
                        // featured container, while position 4, in the second column, moves within
                        // the grid.
                        if (pos < 3 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                            featured.container.requestFocus();
                            return true;
                        } else if (position == 0 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                            // pos % 3 == 0 means the top row (positions 0, 3, 6, and so on). Only
                            // D-pad up from the top row of the first list row leaves the list;
                            // position 4 sits in the middle row and moves within the grid.
                            if(pos % 3 == 0) {
                                listener.onFocusUp();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

        } else if (row.size() > 0){
            final HorizontalRowHolder rowHolder = (HorizontalRowHolder) holder;
            // A non-recyclable holder is never handed to another position with the grid adapter
            // installed on it here.
            rowHolder.setIsRecyclable(false);
            ArrayObjectAdapter itemAdapter = new ArrayObjectAdapter();
            ItemBridgeAdapter rowAdapter = new ItemBridgeAdapter();
            // Every entry of the row becomes one card drawn by the shared RowPresenter.
            itemAdapter.addAll(0, row);
            rowAdapter.setPresenter(rowSelector);
            rowAdapter.setHasStableIds(true);
            rowAdapter.setAdapter(itemAdapter);
            rowHolder.grid.setAdapter(rowAdapter);
            rowHolder.grid.setOnKeyInterceptListener(new BaseGridView.OnKeyInterceptListener() {
                @Override
                public boolean onInterceptKeyEvent(KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // D-pad left from the first card is consumed and focus is handed to the
                        // listener. All other keys fall through to the grid.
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

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types 0 and 1 match the values getItemViewType returns; any other type returns
        // null.
        switch (viewType) {
            case 0:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_grid_featured, parent, false);
                FeaturedRowHolder featuredRowHolder = new FeaturedRowHolder(view);
                return featuredRowHolder;
            }
            case 1:{
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_grid_horizonntal, parent, false);
                HorizontalRowHolder rowHolder = new HorizontalRowHolder(view2);
                return rowHolder;
            }

            default:
                return null;
        }
    }

    public class FeaturedRowHolder extends RecyclerView.ViewHolder {

        public ImageView poster;
        public ConstraintLayout container;
        public HorizontalGridView rowGrid;

        public FeaturedRowHolder(View view) {
            super(view);
            poster = view.findViewById(R.id.img_poster);
            container = view.findViewById(R.id.ln_country);
            rowGrid = view.findViewById(R.id.grid);
            // Cards are 14 dp apart and laid out in three rows.
            rowGrid.setHorizontalSpacing(Math.round(DrawableUtils.dpToPx(14, context)));
            rowGrid.setNumRows(3);
            rowGrid.setHasFixedSize(true);

            // Gaining focus turns the background white and plays the shrink animation. Losing
            // focus plays the grow animation but leaves the white background, which only the
            // D-pad-left handler clears when its animation ends.
            container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        container.setBackgroundColor(Color.WHITE);
                        final Animation animation = AnimationUtils.loadAnimation(GridRowAdapter.this.context, R.anim.shrink_from_center);
                        container.startAnimation(animation);
                        animation.setFillAfter(true);
                    } else {
                        final Animation animation = AnimationUtils.loadAnimation(GridRowAdapter.this.context, R.anim.grow_from_center);
                        container.startAnimation(animation);
                        animation.setFillAfter(true);
                    }
                }
            });

        }

    }

    public class HorizontalRowHolder extends RecyclerView.ViewHolder {

        public HorizontalGridView grid;

        public HorizontalRowHolder(View view) {
            super(view);
            grid = view.findViewById(R.id.vod_grid);
            grid.setHorizontalSpacing(Math.round(DrawableUtils.dpToPx(14, context)));
            grid.setNumRows(1);
            grid.setHasFixedSize(true);
            grid.setGravity(Gravity.CENTER);
            // Padding of 10 dp at the start and 20 dp at the end, with clipToPadding off, lets the
            // end cards scroll into the padding instead of being cut off at it.
            grid.setPadding(DrawableUtils.dpToPx(10, context), 0, DrawableUtils.dpToPx(20, context), 0);
            grid.setClipToPadding(false);
        }

    }





}
