/*
 * Deliberately crashes the app when a broadcast with a specific action string arrives. onReceive
 * only posts message 1 to a Handler. The Handler is bound to the looper of the thread that built
 * this receiver. That Handler's handleMessage then throws an unchecked exception after onReceive
 * has returned.
 */
package com.pv.twonkybeam.crashlytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.pv.twonkybeam.log.Logger;

public class CrashReceiver extends BroadcastReceiver {
    
    private static final String logTag = CrashReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Any other action, or a null action, is ignored.
        if ("DummyBroadcastReceiver.action_generate_crash".equals(action)) {
            messageHandler.sendEmptyMessage(1);
        }
    }
    
    // Crashes on the main thread when message 1 arrives
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    generateCrash();
                    break;
                }
                default:
                    break;
            }
        }
    };
    
    private void generateCrash() {
        throw new CrashlyticsTestException("Auto generated crash!!!");
    }
    
    /**
     * The constructor logs the message, so the crash text is written to the log before the
     * exception propagates uncaught.
     */
    private static class CrashlyticsTestException extends RuntimeException {

        private static final long serialVersionUID = 1L;
        private static final String logTag = CrashlyticsTestException.class.getSimpleName();
        
        public CrashlyticsTestException(String msg) {
            super(msg);
            Logger.debug(logTag, "Constructor with msg = " + msg);
        }
    }
}
