/*
 * Decides whether the current playlist item may play, given the state of HDMI, Wi-Fi security and
 * Wi-Fi Direct. The constructor builds three broadcast receivers that report back to this object
 * through the three listener interfaces, and startMonitoring and stopMonitoring register and
 * unregister them. setPlayItem caches a PlayItemState derived from the item's protocol info, and
 * every check reads that state. performSecurityChecks returns the code of the first failing check
 * in a fixed order. Each receiver callback re-runs only its own check and reports a failure code
 * to the SecurityErrorListener.
 */
package com.pv.dtcp.security;

import android.content.Context;
import android.os.Build;
import android.view.Display;

import com.pv.ldmr.DmrPlayerBase;
import com.pv.ldmr.DmrPlayerBase.PlaylistEntry;
import com.pv.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DtcpSecurityChecker implements HdmiStateListener, WifiP2PStateListener, WifiSecureListener {

    private final Context context;
    private final DmrPlayerBase dataSource;
    /**
     * Last item passed to setPlayItem, null until the first call; checkWifiSecurity passes while
     * it is null.
     */
    private PlaylistEntry playItem;
    /**
     * Null until the first setPlayItem; the HDMI and Wi-Fi Direct checks treat a null state as not
     * DTCP and pass.
     */
    private PlayItemState playItemState;
    private final SecurityErrorListener listener;
    private final HDMIBroadcastReceiver hdmiReceiver;
    private final WifiP2PBroadcastReceiver wifiP2PReceiver;
    private final WifiStateBroadcastReceiver wifiReceiver;
    private static final String tag = DtcpSecurityChecker.class.getSimpleName();

    /**
     * Package.toString() yields "package " plus the package name, so the action is that text
     * followed directly by "DtcpSecurityBroadcast" with no separator.
     */
    public static final String broadcastAction = DtcpSecurityChecker.class.getPackage().toString() + "DtcpSecurityBroadcast";

    /**
     * Computed once per setPlayItem from the item.
     */
    public class PlayItemState {
        private final boolean isDtcp;
        private final boolean isLocal;
        private final boolean isProtected;

        public PlayItemState(PlaylistEntry item) {
            this.isDtcp = isDtcpItem(item);
            this.isLocal = isLocalDtcpContent(item);
            // isProtected is read only by describe; it is true for any DTCP item or any item whose
            // toString contains CONTENTPROTECTIONTYPE.
            this.isProtected = isDtcp || isProtectedItem(item);
        }

        public boolean isDtcp() {
            return isDtcp;
        }

        public boolean isLocal() {
            return isLocal;
        }

        public String describe() {
            return "PlayItem [isDtcp, isLocal, isProtected] = [" + isDtcp + "," + isLocal + "," + isProtected + "]";
        }
    }

    public DtcpSecurityChecker(final Context context, final DmrPlayerBase datasource, final SecurityErrorListener listener) {
        this.context = context;
        this.dataSource = datasource;
        this.listener = listener;
        this.hdmiReceiver = new HDMIBroadcastReceiver(this.context, this);
        this.wifiP2PReceiver = new WifiP2PBroadcastReceiver(this.context, this);
        this.wifiReceiver = new WifiStateBroadcastReceiver(this.context, this);
    }

    public void startMonitoring() {
        this.hdmiReceiver.register();
        this.wifiP2PReceiver.register();
        this.wifiReceiver.register();
    }

    /**
     * Each unregister is guarded separately, so a receiver that was never registered does not stop
     * the other two from being unregistered, and calling this before startMonitoring does not
     * throw.
     */
    public void stopMonitoring() {
        try {
            this.hdmiReceiver.unregister();
        } catch (IllegalArgumentException e) {
        }
        try {
            this.wifiP2PReceiver.unregister();
        } catch (IllegalArgumentException e) {
        }
        try {
            this.wifiReceiver.unregister();
        } catch (IllegalArgumentException e) {
        }
    }

    public void release() {
        stopMonitoring();
    }

    /**
     * item must be non-null, because it is logged through toString and its protocol info is read
     * while the state is built.
     */
    public void setPlayItem(PlaylistEntry item) {
        Logger.verbose(tag, "setPlayItem, item=" + item.toString());
        this.playItem = item;
        // DTCP and local status come from the protocol info of the item's url.
        this.playItemState = new PlayItemState(playItem);
    }

    @Override
    public void onHdmiStateChanged(boolean connected) {
        Logger.verbose(tag, "hdmiStateChanged, HDMI connected: " + connected);

        // The check re-reads the receiver's flag and the current play item; only a failure is
        // reported, so the listener is never told that a condition has cleared.
        synchronized (this) {
            if (!checkHdmi()) {
                if (listener != null) listener.onSecurityError(-1);
            }
        }
    }

    @Override
    public void onWifiP2PStateChanged(boolean connected) {
        Logger.verbose(tag, "WifiP2PStatusChanged, Wifi P2P connected: " + connected);

        synchronized (this) {
            // Reports -3 when Wi-Fi Direct is connected, the item is DTCP and an extra display
            // exists.
            if (!checkWifiP2P())
                if (listener != null) listener.onSecurityError(-3);
        }
    }

    @Override
    public void onWifiSecureChanged(boolean secure) {
        Logger.verbose(tag, "wifiSecureStateChanged, is Wifi secure: " + secure);

        synchronized (this) {
            if (!checkWifiSecurity()) {
                if (listener != null) listener.onSecurityError(-2);
            }
        }
    }

    /**
     * Returns 0 when all checks pass, otherwise the code of the first failing one in this order:
     * -4 for a DTCP item before ICE_CREAM_SANDWICH, -1 for HDMI, -2 for insecure Wi-Fi, -3 for
     * Wi-Fi Direct. For example, a DTCP item with HDMI plugged and an open access point returns
     * -1, because the Wi-Fi check is never reached. Codes -1 to -3 match those the callbacks pass
     * to onSecurityError.
     */
    public int performSecurityChecks() {
        int result = 0;
        Logger.verbose(tag, "performDtcpSecurityChecks, " + (playItemState != null ? playItemState.describe() : null));

        if (playItemState != null && playItemState.isDtcp() && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result = -4;
        } else if (!checkHdmi()) {
            result = -1;
        } else if (!checkWifiSecurity()) {
            result = -2;
        } else if (!checkWifiP2P()) {
            result = -3;
        }
        return result;
    }

    private boolean checkHdmi() {
        Logger.verbose(tag, "HDMISecurityCheck");
        // Fails only when HDMI is reported plugged and the current item is DTCP; a non-DTCP item,
        // or no item at all, passes.
        return !this.hdmiReceiver.isHdmiPlugged() || playItemState == null || !playItemState.isDtcp();
    }

    private boolean checkWifiSecurity() {
        Logger.verbose(tag, "wifiSecurityCheck");
        // Passes when there is no item, the item is not DTCP, its DTCP host is the loopback
        // address, or the connected access point advertised WEP or WPA.
        return playItem == null || !playItemState.isDtcp() || playItemState.isLocal() || this.wifiReceiver.isWifiSecure();
    }

    private boolean checkWifiP2P() {
        Logger.verbose(tag, "wifiP2PCheck");
        // Fails only when all three hold: Wi-Fi Direct is connected, the item is DTCP, and
        // hasIllegalDisplays returns true.
        return !this.wifiP2PReceiver.isWifiP2PConnected() || playItemState == null || !playItemState.isDtcp() || !hasIllegalDisplays();
    }

    /**
     * Returns true (illegal) when the display service is missing, the reflective getDisplays call
     * fails or returns null, or any display has an id other than 0, the default display. For
     * displays with ids [0] it returns false; for [0, 2] it returns true at the second entry.
     */
    private boolean hasIllegalDisplays() {
        Logger.verbose(tag, "checkForIllegalDisplays");
        Object service = context.getSystemService(Context.DISPLAY_SERVICE);
        if (service != null) {
            try {
                Display[] displays = null;
                // DisplayManager.getDisplays is reached by reflection, so where that class or
                // method is absent the exceptions below are logged and the method falls through to
                // true.
                Class<?> displayClass = (Class<?>) Class.forName("android.hardware.display.DisplayManager");
                Method getDisplaysMethod = displayClass.getDeclaredMethod("getDisplays", new Class[]{});
                displays = (Display[]) getDisplaysMethod.invoke(service, new Object[]{});
                if (displays != null) {
                    // an empty display list is treated as illegal
                    boolean illegal = true;
                    for (Display display : displays) {
                        if (display.getDisplayId() != 0) {
                            Logger.warn(tag, "checkForIllegalDisplays, found display, id=" + display.getDisplayId());
                            return true;
                        }
                        illegal = false;
                    }
                    return illegal;
                }
            } catch (ClassNotFoundException e) {
                Logger.warn(tag, "Class not found: " + e.getLocalizedMessage());
            } catch (NoSuchMethodException e) {
                Logger.warn(tag, "Method not found: " + e.getLocalizedMessage());
            } catch (InvocationTargetException exc) {
                Logger.warn(tag, "Invocation target failed: " + exc.getLocalizedMessage());
            } catch (IllegalAccessException exc2) {
                Logger.warn(tag, "Illegal access:" + exc2.getLocalizedMessage());
            }
        }
        return true;
    }

    private boolean isDtcpItem(final PlaylistEntry item) {
        boolean isDtcp = false;

        // Without a data source the item is never DTCP, so every check passes for it and
        // performSecurityChecks returns 0.
        if (dataSource != null) {
            String pinfo = protocolInfoOf(item);
            Logger.verbose(tag, "isItemDtcp() - getProtocolInformation()=" + pinfo);
            Logger.verbose(tag, "isItemDtcp() - item: " + item.toString());
            // Detected by the DTCP MIME type anywhere in the item's protocol info.
            if (pinfo != null && pinfo.indexOf("application/x-dtcp1") != -1) {
                isDtcp = true;
            }
        }
        return isDtcp;
    }

    private boolean isLocalDtcpContent(final PlaylistEntry item) {
        boolean isDtcp = false;
        String pinfo;

        if (dataSource != null) {
            pinfo = protocolInfoOf(item);
            if (pinfo != null) {
                String dtcp1Host = "DTCP1HOST=";
                int pos = pinfo.indexOf(dtcp1Host);
                if (pos != -1) {
                    pos = pos + dtcp1Host.length();
                    int endPos = pinfo.indexOf(";", pos);
                    if (endPos != -1) {
                        String host = pinfo.substring(pos, endPos);
                        if (host != null && host.equals("127.0.0.1")) {
                            isDtcp = true;
                            Logger.info(tag, "isItemLocalDTCPContent() - DTCP host: " + dtcp1Host + host);
                        }
                    }
                }
            }
        }
        return isDtcp;
    }

    /**
     * Protocol info is looked up for the item's own URL.
     */
    private String protocolInfoOf(final PlaylistEntry item) {
        return item.getProtocolInfo(item.getUrl());
    }

    /**
     * Matches the marker anywhere in the item's toString output; a null item is not protected.
     */
    private boolean isProtectedItem(final PlaylistEntry item) {
        return item != null && item.toString().indexOf("CONTENTPROTECTIONTYPE") != -1;
    }
}
