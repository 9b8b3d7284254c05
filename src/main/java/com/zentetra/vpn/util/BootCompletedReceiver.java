/*
 * Starts the VPN service when a broadcast arrives, but only if the app is marked enabled in
 * preferences and VPN permission has already been granted. If the user has not yet agreed, the
 * receiver does nothing.
 */
package com.zentetra.vpn.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import com.zentetra.vpndns.services.PHVpnService;

import app.config.AppPreferences;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ( !AppPreferences.getInstance(context).isEnabled() )
            return;
        // if the app has already vpn permissions, then we can start the vpn service
        Intent vpnIntent = VpnService.prepare(context.getApplicationContext());
        // VpnService.prepare returns null only when this app is already prepared, so no consent
        // dialog is needed.
        if (vpnIntent == null) {
            Intent svc = new Intent(context.getApplicationContext(), PHVpnService.class);
            // From API 26 a background start must go through startForegroundService, and the
            // service meets that by calling startForeground in its onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getApplicationContext().startForegroundService(svc);
            } else {
                context.getApplicationContext().startService(svc);
            }
        }
    }
}
