package app.ui;

import android.app.Activity;
import android.view.WindowManager;

/** Window set-up shared by the home screens: the screen stays on while they show. */
public final class WindowHelper {
    private WindowHelper() {
    }

    public static void setup(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
