/*
 * Checks how DeviceType classifies the running device from two signals: the UI mode manager's
 * current mode type and the fire_tv system feature in the package manager. Each test sets those
 * signals through Robolectric shadows on the shared application context, then reads both
 * getDeviceType and isFireDevice. With neither signal set the result is "android", television mode
 * alone gives "androidtv", and the feature together with television mode gives "firetv".
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device kind decides between the phone and the TV screens and the store that sells the plan. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTypeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aPhoneIsPlainAndroid() {
        assertEquals("android", DeviceType.getDeviceType(context));
        assertFalse(DeviceType.isFireDevice(context));
    }

    private void beATelevision() {
        // Switches the shadowed UI mode manager to television mode, the signal that separates
        // "androidtv" from plain "android".
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Test
    public void aTelevisionIsAndroidTv() {
        beATelevision();
        assertEquals("androidtv", DeviceType.getDeviceType(context));
        assertFalse(DeviceType.isFireDevice(context));
    }

    @Test
    public void theFireTvFeatureWinsOverTheTelevisionMode() {
        beATelevision();
        shadowOf(context.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertEquals("firetv", DeviceType.getDeviceType(context));
        assertTrue(DeviceType.isFireDevice(context));
    }
}
