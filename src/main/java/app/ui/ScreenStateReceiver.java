/*
 * Ignores screen-off broadcasts. On screen-on, if the restart-on-screen-on preference is set, it
 * fetches or creates the Configurator and calls setDebug(false), setConnected(true) and
 * startup(false) in that order.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.config.AppPreferences;
import app.config.Configurator;

import com.zentetra.vpn.SLApp;

public class ScreenStateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive( Context context, Intent intent )
  {
    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
    }
    else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
    {
      if (AppPreferences.getInstance(context).isRestartOnScreenOn())
      {
        Configurator cfg = Configurator.getInstanceSafe();
        // When no instance exists yet, one is created from the application instance, and the
        // result is checked for null again before use.
        if (cfg==null)
          cfg = Configurator.getOrCreate(SLApp.getInstance());

        if (cfg!=null) {
          cfg.setDebug(false);
          cfg.setConnected(true);
          cfg.startup(false);
        }
      }
    }
  }
}
