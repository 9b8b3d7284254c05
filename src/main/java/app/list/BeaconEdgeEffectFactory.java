/*
 * Supplies RecyclerView overscroll effects: a glow tinted with the theme's primary color for the
 * bottom edge, and for any other direction an effect that draws nothing.
 */
package app.list;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

import androidx.recyclerview.widget.RecyclerView;

import app.attachment.Theme;

public final class BeaconEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {
    public final Theme colors;

    public BeaconEdgeEffectFactory(Theme theme) {
        this.colors = theme;
    }

    @Override
    public EdgeEffect createEdgeEffect(RecyclerView recyclerView, int direction) {
        // Only the bottom edge (direction 3) gets a visible glow, tinted with the theme color.
        if (direction == 3) {
            EdgeEffect edgeEffect = new EdgeEffect(recyclerView.getContext());
            edgeEffect.setColor(colors.getPrimaryColor());
            return edgeEffect;
        }
        return new ColoredEdgeEffect(recyclerView.getContext());
    }

    /**
     * Overscroll effect used for the non-bottom edges, with its drawing and its color turned off.
     */
    public static final class ColoredEdgeEffect extends EdgeEffect {
        public ColoredEdgeEffect(Context context) {
            super(context);
        }

        @Override
    public boolean draw(Canvas canvas) {
            // Returning false tells the view that no further frames are needed, so the effect
            // never animates.
            return false;
        }

        @Override
        public int getColor() {
            // 0 is a fully transparent color int.
            return 0;
        }
    }
}
