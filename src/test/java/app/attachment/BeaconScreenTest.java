/*
 * Robolectric tests of BeaconActivity's close handling, run on a bare subclass with empty content.
 * One test selects the close menu item and expects the screen to finish with result 2001, the
 * CloseHandler.CLOSE_RESULT value. The other test feeds this screen results as if a screen above
 * had returned. Only 2001 finishes it, and 2001 is passed on down.
 */
package app.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The SDK's base screen: closing from any screen closes the whole SDK, screen by screen. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScreenTest {

    public static class Screen extends BeaconActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the theme is already in place when the base class
            // builds the screen.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void renderContent() {
        }

        /**
         * Calls onActivityResult directly with request code 1 and no data, as a finishing screen
         * above would deliver it.
         */
        void resultFromScreenAbove(int resultCode) {
            onActivityResult(1, resultCode, null);
        }
    }

    @Before
    public void startSdk() {
        // Runs before each test so the screen's setup finds the SDK initialised.
        Beacon.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theCloseItemClosesThisScreenAndTellsTheOneBelow() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_close)));

        assertTrue(screen.isFinishing());
        assertEquals(2001, shadowOf(screen).getResultCode());
    }

    @Test
    public void aScreenBelowPassesTheCloseOn() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();

        // RESULT_OK must leave the screen open: only the close result cascades.
        controller.get().resultFromScreenAbove(Activity.RESULT_OK);
        assertFalse(controller.get().isFinishing());

        controller.get().resultFromScreenAbove(2001);
        assertTrue(controller.get().isFinishing());
        assertEquals(2001, shadowOf(controller.get()).getResultCode());
    }
}
