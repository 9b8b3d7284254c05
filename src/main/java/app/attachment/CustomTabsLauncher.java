/*
 * Opens links in a Custom Tab whose toolbar takes the theme's primary colour. The builder is
 * configured once at construction and reused, and each launch builds a fresh intent from it.
 */
package app.attachment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.browser.customtabs.CustomTabsIntent;

import kotlin.jvm.internal.Intrinsics;

public final class CustomTabsLauncher {
    public final Context context;
    public final CustomTabsIntent.Builder builder;

    public final void launch(String linkUri) {
        Intrinsics.checkNotNullParameter(linkUri, "linkUri");
        CustomTabsIntent customTabsIntent = builder.build();
        Intrinsics.checkNotNullExpressionValue(customTabsIntent, "builder.build()");
        Intent intent = customTabsIntent.intent;
        Intrinsics.checkNotNullExpressionValue(intent, "customTabsIntent.intent");
        // setFlags replaces any flags the builder set with the new-task flag alone, which lets the
        // launch start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 22) {
            // On API level 22 and above, the referrer names this app's package.
            customTabsIntent.intent.putExtra("android.intent.extra.REFERRER", Uri.parse("android-app://" + this.context.getPackageName()));
        }

        customTabsIntent.launchUrl(this.context, Uri.parse(linkUri));
    }

    public CustomTabsLauncher(Context context, Theme beaconColors) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(beaconColors, "beaconColors");
        this.context = context;
        CustomTabsIntent.Builder builder = (new CustomTabsIntent.Builder()).setToolbarColor(beaconColors.getPrimaryColor());
        Intrinsics.checkNotNullExpressionValue(builder, "CustomTabsIntent.Builder\u2026eaconColors.primaryColor)");
        this.builder = builder;
    }
}
