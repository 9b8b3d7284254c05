package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppTask;

import java.io.FileOutputStream;
import java.util.Collections;

import app.config.ApiHosts;
import app.mock.BeaconApiSettings;
import stubs.apptester.AppTester;
import stubs.supportapi.SupportApiServer;
import stubs.vpnapi.VpnApiServer;

/**
 * The README's start command (not a test; surefire runs it only when named): starts the VPN API and
 * support API replacements on 127.0.0.1 and points the app's settings at them, starts the Amazon App
 * Tester stand-in, then starts the app as the system would (SLApp from the manifest, then the
 * launcher activity the manifest names; with -Dstart.device=tv the device is a television and the
 * leanback launcher starts, with -Dstart.device=firetv a Fire TV), prints the texts the screen shows
 * and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        boolean fire = "firetv".equals(System.getProperty("start.device"));
        boolean tv = fire || "tv".equals(System.getProperty("start.device"));
        if (tv) {
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-television");
            shadowOf((android.app.UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                    .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        }
        Application app = RuntimeEnvironment.getApplication();
        if (fire) shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        AppTester store = AppTester.start(app, "start-amazon-user", "US");
        VpnApiServer server = new VpnApiServer(VpnApiServer.DEFAULT_CONFIG, "US");
        ApiHosts.base = server.start(0);
        SupportApiServer support = new SupportApiServer();
        BeaconApiSettings.baseUrl = support.baseUrl();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");

        Intent launch = tv
                ? app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName())
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The task the launcher starts the app in, as the system would report it.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = launch.getComponent();
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));

        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + screen.getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
        server.stop();
        support.close();
        store.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
