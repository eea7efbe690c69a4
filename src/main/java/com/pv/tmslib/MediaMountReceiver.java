/*
 * A broadcast receiver that the service registers at run time for media mount, unmount and eject.
 * The registered flag makes register and unregister idempotent, so repeated calls neither register
 * twice nor unregister a receiver that is not registered. Each broadcast starts the service again
 * with its media-change action.
 */
package com.pv.tmslib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pv.tmsutil.ServiceActions;
import com.pv.utils.Logger;

/**
 * While registered, turns each media mount or unmount into ACTION_MEDIA_CHANGE for the service.
 */
public class MediaMountReceiver extends BroadcastReceiver {

  private boolean registered;

  public void register(Service service) {
    if (!registered) {
      IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
      filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
      filter.addAction(Intent.ACTION_MEDIA_EJECT);
      // Storage broadcasts carry a file: URI, so without this scheme the filter would not match
      // them.
      filter.addDataScheme("file");
      service.registerReceiver(this, filter);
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
    Logger.debug("TMS_SERV", "Media changed: " + intent.getAction());
    // The action string comes from ServiceActions for this context, and the explicit class keeps
    // the intent inside the app.
    context.startService(new Intent(ServiceActions.getMediaChangeAction(context)).setClass(context, TwonkyMobileService.class));
  }
}
