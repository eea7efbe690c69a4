/*
 * Tracks the HDMI connection from the HDMI_AUDIO_PLUG broadcast and pushes each reported state to
 * an HdmiStateListener, which DtcpSecurityChecker implements. isHdmiPlugged returns the last value
 * seen, so it reflects real state only after register has been called and a broadcast has arrived;
 * before that the constructor's default applies.
 */
package com.pv.dtcp.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.pv.utils.Logger;

public class HDMIBroadcastReceiver extends BroadcastReceiver {
    private final Context context;
    private final HdmiStateListener listener;
    private boolean plugged;
    private static final String tag = BroadcastReceiver.class.getSimpleName();

    public HDMIBroadcastReceiver(final Context context, final HdmiStateListener listener) {
        this.context = context;
        this.listener = listener;
        // Before ICE_CREAM_SANDWICH the state starts as plugged, so a DTCP item fails the HDMI
        // check until a broadcast reports otherwise; later versions start unplugged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.plugged = false;
        } else {
            this.plugged = true;
        }
    }

    public void register() {
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HDMI_AUDIO_PLUG");
            // From TIRAMISU on, registration passes RECEIVER_NOT_EXPORTED, so only the system and
            // this app can deliver the action to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
        }
    }

    public void unregister() {
        if (context != null) {
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    public boolean isHdmiPlugged() {
        Logger.verbose(tag, "isHDMIPlugged, state=" + plugged);
        return plugged;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verbose(tag, "onReceive");
        if (intent.getAction().compareTo("android.intent.action.HDMI_AUDIO_PLUG") == 0) {
            // A state extra of 1 means plugged; any other value, or a missing extra (default 0),
            // means unplugged. The listener is called synchronously on every matching broadcast,
            // even when the value did not change.
            int status = intent.getIntExtra("state", 0);
            String audioName = intent.getStringExtra("name");
            Logger.verbose(tag, "HDMIBroadcastReceiver onReceive: state=" + status + " name=" + audioName);
            plugged = status == 1;
            new Runnable() {
                @Override
                public void run() {
                    notifyListener();
                }
            }.run();
        }
    }

    private void notifyListener() {
        Logger.verbose(tag, "notifyListener, HDMI plugged = " + plugged);
        if (listener != null) {
            listener.onHdmiStateChanged(plugged);
        }
    }
}
