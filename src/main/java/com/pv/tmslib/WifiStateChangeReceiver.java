/*
 * Does for Wi-Fi what MediaMountReceiver does for storage. The service registers it for network
 * state broadcasts, and the registered flag makes register and unregister idempotent. Each
 * broadcast starts the service again with its Wi-Fi change action.
 */
package com.pv.tmslib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.pv.tmsutil.ServiceActions;
import com.pv.utils.Logger;

/**
 * While registered, turns each Wi-Fi network state change into ACTION_WIFI_CHANGE for the service.
 */
public class WifiStateChangeReceiver extends BroadcastReceiver {

  private boolean registered;

  public void register(Service service) {
    if (!registered) {
      service.registerReceiver(this, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
      registered = true;
    }
  }

  public void unregister(Service service) {
    if (registered) {
      service.unregisterReceiver(this);
      registered = false;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Logger.debug("TMS_SERV", "Wi-Fi state changed");
    // No intent extras are read, so connects and disconnects both send the same action.
    context.startService(new Intent(ServiceActions.getWifiChangeAction(context)).setClass(context, TwonkyMobileService.class));
  }
}
