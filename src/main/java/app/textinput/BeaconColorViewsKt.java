/*
 * Applies a Theme's two colours to standard widgets: the primary colour mostly fills backgrounds,
 * tints and edge glows, while the text colour goes to labels, to icons drawn on a primary
 * background and to selected tabs. Buttons get state lists, so their text and background switch to
 * fixed disabled colours from resources. Image views choose between a tint-only style and a
 * tinted-background style. Each method reads the theme when it is called, except the edge-effect
 * factory, which reads the primary colour each time RecyclerView creates an effect.
 */
package app.textinput;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EdgeEffect;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.attachment.Theme;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.melvinia.beacon.ui.R;

public final class BeaconColorViewsKt {
    public static final void applyBeaconColorToView(View view, Theme beaconColors) {
        view.setBackgroundColor(beaconColors.getPrimaryColor());
    }

    public static final void applyBeaconColorToViewGroup(ViewGroup viewGroup, Theme beaconColors) {
        viewGroup.setBackgroundColor(beaconColors.getPrimaryColor());
    }

    public static final void applyBeaconColorToButton(Button button, Theme beaconColors) {
        // ColorStateList picks the first state set that matches, so enabled buttons use the theme
        // colour and the second set supplies the colour from the disabled resource.
        button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{-16842910}}, new int[]{beaconColors.getTextColor(), androidx.core.content.ContextCompat.getColor(button.getContext(), R.color.hs_beacon_button_disabled_text)}));
        button.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{-16842910}}, new int[]{beaconColors.getPrimaryColor(), androidx.core.content.ContextCompat.getColor(button.getContext(), R.color.hs_beacon_button_disabled_bg)}));
        // Only a MaterialButton has an icon tint, which takes the text colour so that icon and
        // label match.
        if (button instanceof MaterialButton) {
            ((MaterialButton) button).setIconTint(ColorStateList.valueOf(beaconColors.getTextColor()));
        }
    }

    public static void applyBeaconColorToImageViewWithDefaults(ImageView imageView, Theme theme, boolean withBackground, int mask, Object marker) {
        // Bit 2 of mask replaces withBackground with false, and the other bits and marker are
        // ignored, so mask 2 always gives a plain primary-colour tint.
        if ((mask & 2) != 0) {
            withBackground = false;
        }
        applyBeaconColorToImageView(imageView, theme, withBackground);
    }

    public static final void applyBeaconColorToImageView(ImageView imageView, Theme beaconColors, boolean withBackground) {
        // With a background, the icon takes the text colour and the view's existing background
        // drawable is tinted primary, so getBackground must not return null here.
        if (withBackground) {
            androidx.core.widget.ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(beaconColors.getTextColor()));
            Drawable background = imageView.getBackground();
            DrawableKt.tintDrawable(background, beaconColors.getPrimaryColor());
            return;
        }
        androidx.core.widget.ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(beaconColors.getPrimaryColor()));
    }

    public static final void applyBeaconColorToProgressBar(ProgressBar progressBar, Theme beaconColors) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(beaconColors.getPrimaryColor()));
    }

    public static final void applyBeaconTextColor(TextView textView, Theme beaconColors) {
        textView.setTextColor(beaconColors.getTextColor());
    }

    public static final void applyBeaconEdgeEffect(RecyclerView recyclerView, final Theme beaconColors) {
        recyclerView.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @Override
            public EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
                EdgeEffect edgeEffect = new EdgeEffect(view.getContext());
                edgeEffect.setColor(beaconColors.getPrimaryColor());
                return edgeEffect;
            }
        });
    }

    public static final void applyBeaconColorToTabLayout(TabLayout tabLayout, Theme beaconColors) {
        tabLayout.setSelectedTabIndicatorColor(beaconColors.getTextColor());
        tabLayout.setBackgroundColor(beaconColors.getPrimaryColor());
        // An alpha of 180 out of 255 leaves about 71% opacity, so unselected tab labels are dimmer
        // than the selected one.
        tabLayout.setTabTextColors(androidx.core.graphics.ColorUtils.setAlphaComponent(beaconColors.getTextColor(), 180), beaconColors.getTextColor());
    }

    public static final void applyReducedAlphaBeaconTextColor(TextView textView, Theme beaconColors) {
        textView.setTextColor(androidx.core.graphics.ColorUtils.setAlphaComponent(beaconColors.getTextColor(), 180));
    }
}
