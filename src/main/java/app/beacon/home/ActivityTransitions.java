/*
 * Holds one shared instance whose two methods set the enter and exit animations for the pending
 * activity switch, each pairing an in and an out animation in opposite directions. Android expects
 * this right after startActivity or finish.
 */
package app.beacon.home;

import android.app.Activity;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.ui.R;

public final class ActivityTransitions {
    public static final ActivityTransitions instance;

    public final void animateAskFromRight(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.overridePendingTransition(R.anim.hs_beacon_ask_from_right_in, R.anim.hs_beacon_ask_from_left_out);
    }

    public final void animateAskFromLeft(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.overridePendingTransition(R.anim.hs_beacon_ask_from_left_in, R.anim.hs_beacon_ask_from_right_out);
    }

    static {
        ActivityTransitions transitions = new ActivityTransitions();
        instance = transitions;
    }
}
