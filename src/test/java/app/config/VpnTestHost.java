package app.config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.zentetra.vpndns.services.VpnServiceManager;

import org.robolectric.shadows.ShadowAppTask;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.vpn.presenter.MainPresenter;
import stubs.vpnapi.VpnApiServer;

/** What the VPN app's tests share around the VPN API replacement. */
public final class VpnTestHost {
    private VpnTestHost() {
    }

    /** The presenter looks at the top of the app's task before it asks the VPN consent. */
    public static void setTopActivity(Context app, Class<?> activity) {
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app, activity);
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
    }

    /** ApiHosts stays on this machine: work the app still has queued reaches the stopped server. */
    public static void reset(VpnApiServer server) {
        server.stop();
        Configurator.Companion.setInstance(null);
        MainPresenter.instance = null;
        VpnServiceManager.instance = null;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
