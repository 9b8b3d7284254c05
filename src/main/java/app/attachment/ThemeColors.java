/*
 * Holds the theme's primary colour and two colours derived from it: a darkened tint and a text
 * colour that reads on it. The constructor takes the primary from the datastore's config when that
 * config is valid, and otherwise from a default colour resource.
 */
package app.attachment;

import android.content.Context;
import android.graphics.Color;

import kotlin.jvm.internal.Intrinsics;

import app.textinput.ViewVisibilityKt;

import com.melvinia.beacon.internal.core.model.BeaconConfigApi;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;
import androidx.core.content.ContextCompat;
import com.melvinia.beacon.ui.R;

import com.melvinia.beacon.internal.core.datastore.BeaconDatastore;

public final class ThemeColors implements Theme {
    public int primaryColor; // ARGB

    @Override
    public int getPrimaryColor() {
        return primaryColor;
    }

    @Override
    public void setPrimaryColor(int primaryColor) {
        // darkColor and textColor are recomputed only here, so the three stay consistent only when
        // the primary changes through this setter.
        this.primaryColor = primaryColor;
        this.darkColor = darken(primaryColor);
        this.textColor = getTextColorFor(primaryColor);
    }

    @Override
    public int getTextColor() {
        return textColor;
    }

    @Override
    public int getDarkColor() {
        return darkColor;
    }

    public int textColor;
    public int darkColor;

    public final int getTextColorFor(int backgroundColor) {
        // Dark text goes on a light background and light text otherwise.
        return ViewVisibilityKt.isLightColor(backgroundColor) ? darkText : lightText;
    }
    public final int darken(int color) {
        // Each RGB channel drops by 30 and stops at 0, with alpha kept: (20, 100, 200) becomes (0,
        // 70, 170).
        int factor = 30;
        int red = Math.max(0,Color.red(color) - factor);
        int green = Math.max(0, Color.green(color) - factor);
        int blue = Math.max(0,Color.blue(color) - factor);

        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public final int darkText;
    public final int lightText;

    public ThemeColors(Context context, BeaconDatastore beaconDatastore) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(beaconDatastore, "datastore");
        // Both text colours are read before setPrimaryColor, which calls getTextColorFor and needs
        // them set.
        darkText = ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_dark);
        lightText = ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_light);
        BeaconConfigApi beaconConfigApi = beaconDatastore.getConfigApi();
        setPrimaryColor(beaconConfigApi.isValid()
                ? StringExtensionsKt.parseColor(beaconConfigApi.getDisplay().getColor())
                : ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary)
        );
    }
}
