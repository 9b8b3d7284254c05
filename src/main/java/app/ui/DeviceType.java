/*
 * Classifies the running device from a system feature, the Build model name and the current UI
 * mode. The three methods use the same checks but combine them differently: one returns a type
 * string, the others a yes or no answer.
 */
package app.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class DeviceType {

    public static String getDeviceType(Context context)
    {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Checks run in order and the first match wins, so a Fire TV in television mode yields
        // "firetv", not "androidtv".
        if (context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv"))
            return "firetv";
        else if (Build.MODEL.startsWith("KF"))
            return "fireos";
        else if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return "androidtv";
        else
            return "android";
    }

    public static boolean isFireDevice(Context context)
    {
        // True exactly when getDeviceType would return "firetv" or "fireos".
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv") || Build.MODEL.startsWith("KF");
    }

    /** A television: Android TV's television UI mode, or a Fire TV. */
    public static boolean isTv(Context context)
    {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }
}
