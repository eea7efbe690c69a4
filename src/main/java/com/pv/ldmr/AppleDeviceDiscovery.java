/*
 * Discovers AirPlay and RAOP (AirTunes) receivers on the local Wi-Fi network through JmDNS and
 * keeps one AppleRenderer per device id. A dedicated looper thread owns the JmDNS instance. init
 * and close post messages to that thread, and each service-added event is re-posted to it after
 * 200 ms so the thread asks JmDNS to resolve the service. Resolved services are merged into the
 * renderers map by device id: a new id creates and adds a renderer, and a known id only gets its
 * port updated. Removals drop entries. Every access to the shared map synchronizes on the map,
 * because JmDNS callbacks, the handler thread and the disable threads all use it.
 */
package com.pv.ldmr;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import com.pv.network.ConnectivityWatcher;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.tmsutil.TMSMonitor;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/*
 * JmDNSSD receiver. 
 */
public class AppleDeviceDiscovery implements ServiceListener, ConnectivityWatcher.ConnectivityListener {

    /* Logging Variables */
    private static final String LOG_TAG = AppleDeviceDiscovery.class.getSimpleName();

    /* State variables */
    private HashMap<String, AppleRenderer> renderers;
    private String rendererUuid = null;
    private String deviceName  = null;
    private String deviceType  = null;
    private Boolean useAirTunes = true;

    /**
     * Must be non-null; the constructor throws NullPointerException otherwise, since
     * getLocalIpAddress needs it to reach the Wi-Fi service.
     */
    private Context context;
    
    /* JmDNS Variables */
    private DiscoveryHandler handler;
    /**
     * Only the handler thread creates, uses and closes jmdns. It is null before DISC_MSG_INIT
     * succeeds and again after DISC_MSG_RELEASE.
     */
    private DiscoveryThread discoveryThread;
    private JmDNS jmdns;
    
    public AppleDeviceDiscovery(Context context, String rendererUuid, String deviceName, String deviceType) {
        Logger.debug(LOG_TAG, "Constructor");
        this.renderers  = new HashMap<String, AppleRenderer>();

        if(context == null){
            Logger.error(LOG_TAG, "null passed as context");
            throw new NullPointerException();
        }
        this.context = context;
        this.rendererUuid = rendererUuid;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        
        // Blocks until the looper thread has built its handler, so handler is usable when the
        // constructor returns. It is null only if that wait was interrupted, and then init and
        // close post nothing.
        this.discoveryThread = new DiscoveryThread(this);
        discoveryThread.start();
        handler = discoveryThread.waitForHandler();
    }

    public void release(){
        Logger.verbose(LOG_TAG, "release");
        // Quitting the looper ends DiscoveryThread.run; any messages still queued, including a
        // pending RELEASE, are not handled afterwards.
        if(this.handler != null)this.handler.getLooper().quit();
        handler = null;
        discoveryThread = null;
    }
    /**
     * Get ip address.
     * 
     * @return
     *            Local ip address
     */
    private byte[] getLocalIpAddress() {
        Logger.verbose(LOG_TAG, "getIP");

        WifiManager wm = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
        int ipAddress  = wm.getConnectionInfo().getIpAddress();
        // WifiManager gives the IPv4 address as an int with the first octet in the low byte, so
        // the bytes are taken low to high. For example, 0x0101A8C0 yields C0 A8 01 01, which is
        // 192.168.1.1. The log prints signed bytes, so 192 shows as -64.
        byte[] ip = new byte[]{(byte)(ipAddress & 0xFF),(byte)(ipAddress >> 8 & 0xFF),(byte)(ipAddress >> 16 & 0xFF),(byte)(ipAddress >> 24 & 0xFF)};
        Logger.verbose(LOG_TAG, "getIP, ip=" + ip[0] + ":" + ip[1] + ":" +ip[2] +":" +ip[3]);

        return ip;
    }

    public void init(){
        Logger.debug(LOG_TAG, "init");
        // Registers for network changes before posting INIT, so a change triggers
        // onNetworkChanged, which runs close and then init again.
        ConnectivityWatcher.getInstance().init(context);
        ConnectivityWatcher.getInstance().startMonitoring();
        ConnectivityWatcher.getInstance().getListeners().add(this);
        
        if(handler != null){
            Message msg = Message.obtain();
            // The handler thread creates JmDNS when it processes this message; the call itself
            // returns at once.
            msg.what = DiscoveryHandler.DISC_MSG_INIT;
            handler.sendMessage(msg);
        }
    }
    public void close(){
        Logger.debug(LOG_TAG, "close");
        // Unregisters first, so a network change arriving during teardown does not call init
        // again.
        ConnectivityWatcher.getInstance().getListeners().remove(this);
        ConnectivityWatcher.getInstance().stopMonitoring();

        if(handler != null){
            Message msg = Message.obtain();
            // Renderers and JmDNS are torn down on the handler thread, after any messages queued
            // ahead of this one.
            msg.what = DiscoveryHandler.DISC_MSG_RELEASE;
            handler.sendMessage(msg);
        }
    }

    private void removeDevice(String uniqueName, String contextString){
        Logger.verbose(LOG_TAG, "deleteLdmr, id=" + uniqueName + ", type=" + contextString);
        synchronized(renderers){
            DmrPlayerBase renderer = renderers.get(uniqueName);
            if(renderer != null){
                Logger.debug(LOG_TAG, "deleteLdmr, Calling removeService for device " + uniqueName + " with type string: " + contextString);
                // The entry is removed from the map and released only when setUri with the removed
                // service's type returns 0. Any other result leaves the renderer mapped, for
                // example while another service type still backs it.
                if(renderer.setUri(contextString) == 0){
                    renderers.remove(uniqueName);
                    renderer.release();
                }
            }
        }
    }
        
    @Override
    public void serviceAdded(ServiceEvent event) {
        
        Logger.debug(LOG_TAG, "serviceAdded, event=" +  event.toString());

        if(handler != null){
            Message msg = Message.obtain();
            msg.what = DiscoveryHandler.DISC_MSG_ADD_SRV;
            // Type and name are copied into ServiceData so the delayed message carries them to
            // DISC_MSG_ADD_SRV, which then calls requestServiceInfo.
            msg.obj = new ServiceData(event.getType(), event.getName());

            //We wait here to allow for some time to elapse before requesting more info about this service
            handler.sendMessageDelayed(msg, 200);
        }
    }
    
    @Override
    public void serviceRemoved(ServiceEvent event) {
        Logger.debug(LOG_TAG, "serviceRemoved, event=" +  event.toString());

        // Runs directly on the JmDNS callback thread rather than through the handler, and derives
        // the id the same way handleServiceResolved does, so it matches the map key.
        ServiceInfo info = event.getInfo();
        String serviceName = info.getName();
        String id = info.getPropertyString("deviceid");
        String deviceType = info.getType();
        if (id != null) {
            id = id.replaceAll(":", "");
            Logger.debug(LOG_TAG, "serviceRemoved, deviceid = " + id);
        } else {
            String[] splits = serviceName.split("@", 2);
            id = splits[0];
        }
        final String contextString = deviceType;

        removeDevice(id, contextString);
        
        final String echo = "GONE: " + info.getQualifiedName() + " --- " 
                                      + info.getServer() + "----"
                                      + id;
        Logger.debug(LOG_TAG, echo);

    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        Logger.debug(LOG_TAG, "serviceResolved, event=" +  event.toString());
        handleServiceResolved(event.getInfo());
    }
    
    /* Finds devices that support airTunes and creates a new device if
     * no existing matched device is found. If one is found then the device
     * is updated with additional information if necessary. */
    private void handleServiceResolved(ServiceInfo info) {

        int airTunesPort = 0;
        int airPlayPort = 0;
        boolean airTunesEncrypted = true;
        

        String serviceName = info.getName();
        String type = info.getType();
        Logger.debug(LOG_TAG, "serviceResolved, newServiceFound name=" + serviceName + " type=" + type);
        logServiceProperties(info);

        // Services without an IPv4 address are ignored, because addDevice needs a host address
        // string.
        if(info.getInet4Address() == null){
            Logger.debug(LOG_TAG, "serviceResolved, newServiceFound Inet4Address returned null -- skipping");
            return;
        }

        // lookup a name for the device, if it has a TXT record field called deviceid, use that
        // otherwise, try and grab it from the service name...
        String id = info.getPropertyString("deviceid");
        // Colons are stripped, so a deviceid of AA:BB:CC:DD:EE:FF becomes the key AABBCCDDEEFF,
        // shared by this device's RAOP and AirPlay records.
        if (id != null) {
            id = id.replaceAll(":", "");
            Logger.debug(LOG_TAG, "deviceid = " + id);
        } else {
            // Without deviceid, a name like 001122334455@Kitchen gives the id 001122334455 and the
            // display name Kitchen. A name with no '@', or with nothing after it, is used whole
            // for both.
            String[] splits = serviceName.split("@", 2);
            id = splits[0];
            String prettyName;
            if (splits.length >= 2 && !TextUtils.isEmpty(splits[1]))
                prettyName = splits[1];
            else
                prettyName = serviceName;
            serviceName = prettyName;
        }

        final String echo = "ADDED: " + info.getQualifiedName() + " --- "
                                     + info.getServer() + "---"
                                     + id;
        logServiceProperties(info);

        // A non-empty ek TXT property marks the AirTunes stream as encrypted.
        if(!TextUtils.isEmpty(info.getPropertyString("ek")))
            airTunesEncrypted = true;
        else
            airTunesEncrypted = false;
        String model = info.getPropertyString("am");

        // RAOP records set only the AirTunes port and default an empty am model to Airport.
        // AirPlay records set only the AirPlay port and take the model from the model property.
        // Other types leave both ports at 0.
        if (type.equals("_raop._tcp.local.")) {
            airTunesPort = info.getPort();
            airPlayPort = 0;

            if(TextUtils.isEmpty(model))
                model = "Airport";
        } else if (type.equals("_airplay._tcp.local.")) {
            airTunesPort = 0;
            airPlayPort = info.getPort();
            model = info.getPropertyString("model");
            Logger.debug(LOG_TAG, "Found airplay port " + airPlayPort);
        }

        // With AirTunes turned off, every model except one starting with appletv1 is reported as
        // appletv2_no_airtunes.
        if (!this.useAirTunes && !model.toLowerCase().startsWith("appletv1"))
            model = "appletv2_no_airtunes";
        
        synchronized(renderers){
            // Two records per device merge here. If the RAOP record resolves first, it creates the
            // renderer with the AirTunes port and AirPlay port 0. The later AirPlay record finds
            // that renderer and only updates its AirPlay port.
            AppleRenderer renderer = renderers.get(id);
            if(renderer != null){
                Logger.debug(LOG_TAG, "serviceResolved, Found existing device with ID " + id);
                // If it is a new airplay port then better switch it to the new port
                if(airPlayPort != 0)
                    renderer.updateAirPlayPort(airPlayPort);
                else
                    renderer.updateAirTunesPort(airTunesPort, airTunesEncrypted);
            } else {
                Logger.debug(LOG_TAG, "serviceResolved, Instantiating Apple device");
                renderer = new AppleRenderer(context, model, serviceName);
                renderers.put(id, renderer);    
                Logger.debug(LOG_TAG, "serviceResolved, Initializing Apple device");
                // Setup order for a new renderer is attachMonitor, then setProperty, then
                // addDevice. The id stored under UNIQUE_NAME is the same value the disable methods
                // read back to find the renderer in this map.
                renderer.attachMonitor((TMSMonitor) null);
                renderer.setProperty("UNIQUE_NAME", 0, id);
                
                Logger.debug(LOG_TAG, "serviceResolved, Adding Apple device");
                renderer.addDevice(info.getInet4Address().getHostAddress(), airTunesPort, airPlayPort, airTunesEncrypted);
            }
        }
        
        Logger.debug(LOG_TAG, echo);
    }

    /* Log out properties of the service */
    private void logServiceProperties(ServiceInfo info){
        Enumeration<String> propEnum = info.getPropertyNames();
        while(propEnum.hasMoreElements()){
            String keyString = propEnum.nextElement();
            String val = info.getPropertyString(keyString);
            if(val != null)
                Logger.debug(LOG_TAG, keyString + "= " + val);
        }
    }
    /* Disables all renderers bar the one at the bookmark */
    public void disableOtherRenderers(final String bookmarkStr) {
        Logger.verbose(LOG_TAG, "disableOtherRenderers, bookmark=" + bookmarkStr);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each run gets its own native context and deletes it at the end on every path,
                // including failures.
                int context = tm_dmr_cp_j.createContext();

                // Moves the context to the bookmarked renderer and reads its UNIQUE_NAME, which is
                // the map key set when the renderer was created.
                int eVal = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(context, bookmarkStr);
                if (eVal == 0) {
                    tm_string_class_j uniqueName = new tm_string_class_j("");
                    eVal = tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(context,
                            "UNIQUE_NAME", 0, 0, uniqueName);

                    if (eVal == 0) {
                        synchronized(renderers){
                            AppleRenderer renderer = renderers.get(uniqueName.Value);
                            // If the bookmark names no known renderer, none are disabled;
                            // otherwise every other mapped renderer is.
                            if (renderer != null) {
                                for (AppleRenderer rend : renderers.values()) {
                                    if(rend != renderer)
                                        rend.disable();
                                }
                            }
                        }
                    } else {
                        Logger.error(LOG_TAG, "disableOtherRenderers, Extract metadata failed " + eVal);
                    }
                } else {
                    Logger.error(LOG_TAG, "disableOtherRenderers, Go to renderer bookmark failed " + eVal);   
                }

                tm_dmr_cp_j.deleteContext(context);
            }
        }).start();
    }
    public void disableRenderer(final String bookmarkStr) {
        Logger.verbose(LOG_TAG, "disableRenderer, bookmark=" + bookmarkStr);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same bookmark lookup as disableOtherRenderers, on a new background thread. Here
                // only the matching renderer is disabled.
                int context = tm_dmr_cp_j.createContext();

                int eVal = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(context, bookmarkStr);
                if(eVal == 0){
                    //Get unique ID of the renderer at the bookmark
                    tm_string_class_j uniqueName = new tm_string_class_j("");
                    eVal = tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(context, "UNIQUE_NAME", 0, 0, uniqueName);
                    if(eVal == 0){
                        synchronized(renderers){
                            AppleRenderer renderer = renderers.get(uniqueName.Value);
                            if(renderer != null){
                                for(AppleRenderer r : renderers.values())
                                    if(r == renderer)
                                        r.disable();
                            }    
                        }
                    } else {
                        Logger.error(LOG_TAG, "disableRenderer, Extract metadata failed:" + eVal);
                    }
                } else {
                    Logger.error(LOG_TAG, "disableRenderer, Go to renderer bookmark failed:" + eVal);
                }

                tm_dmr_cp_j.deleteContext(context);
            }
        }).start();
    }

    @Override
    public void onNetworkChanged(String oldNetwork, String newNetwork) {
        Logger.verbose(LOG_TAG, "onNetworkChanged, [" + oldNetwork + ", " + newNetwork + "]");
        // Both calls post to the same handler queue, so RELEASE is processed before the next INIT.
        // JmDNS is then rebuilt on the new network's address, and renderers are discovered again.
        close();
        init();
    }
    
	/**
	 * Handle JmDNS events.
	 */
	private class DiscoveryHandler extends Handler {

	    public static final int DISC_MSG_INIT     = 1;
	    public static final int DISC_MSG_RELEASE  = 2;
	    /**
	     * Resolve request for a service reported by serviceAdded; msg.obj holds its ServiceData.
	     */
	    public static final int DISC_MSG_ADD_SRV  = 3;
	    
	    /**
	     * The listener registered with JmDNS, so callbacks reach serviceAdded, serviceRemoved and
	     * serviceResolved on the enclosing instance.
	     */
	    private AppleDeviceDiscovery owner;
	    
	    public DiscoveryHandler(AppleDeviceDiscovery owner){
            this.owner = owner;
            Logger.debug(LOG_TAG, "JmDNSEventHandler created");
        }

		@Override
		public void handleMessage(Message msg) {
			Logger.verbose(LOG_TAG, "handleMessage, msg=" + msg.what);

            switch(msg.what){
			case DISC_MSG_ADD_SRV:
			    Logger.debug(LOG_TAG, "JmDNS service added");
			    ServiceData data = (ServiceData) msg.obj;
			    Logger.debug(LOG_TAG, "Send requestServiceInfo for " + data.serviceType + " " + data.serviceName);
			    // A delayed request may arrive after JmDNS was closed
			    if (jmdns != null)
			        jmdns.requestServiceInfo(data.serviceType, data.serviceName);
			    break;
            case DISC_MSG_INIT:
                Logger.debug(LOG_TAG, "JmDNS create");
                try {
                    if (jmdns == null) {
                        // The null check makes a repeated INIT a no-op. If creation throws, jmdns
                        // stays null and later resolve requests are skipped. The RAOP listener is
                        // registered only when useAirTunes is set.
                        jmdns = JmDNS.create(InetAddress.getByAddress(getLocalIpAddress()));
                        if(useAirTunes)
                            jmdns.addServiceListener("_raop._tcp.local.", this.owner);
                        jmdns.addServiceListener("_airplay._tcp.local.", this.owner);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
			case DISC_MSG_RELEASE:
                Logger.debug(LOG_TAG, "JmDNS close");

                Logger.debug(LOG_TAG, "First destroy all LDMRs...");

                // Renderers are released and the map is cleared before JmDNS closes, so stale
                // devices do not survive a network change.
                synchronized(renderers){
                    for (DmrPlayerBase renderer : renderers.values())
                        renderer.release();
                    renderers.clear();
                }

                if(jmdns != null){
                    // Listeners are removed under the same useAirTunes condition used when they
                    // were added.
                    if(useAirTunes)
                        jmdns.removeServiceListener("_raop._tcp.local.", this.owner);
                    jmdns.removeServiceListener("_airplay._tcp.local.", this.owner);
                    try{
                        jmdns.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                    jmdns = null;
                }
                break;
			default:
			    break;
			}
		}

	}
	/**
	 * Runs the looper that serves DiscoveryHandler, so JmDNS setup, resolve requests and teardown
	 * all happen on one thread.
	 */
	private class DiscoveryThread extends Thread {

        private DiscoveryHandler handler;
	    private CountDownLatch readyLatch;
        private AppleDeviceDiscovery owner;
        
        public DiscoveryThread(AppleDeviceDiscovery owner){
            this.owner = owner;
            this.readyLatch = new CountDownLatch(1);
        }

        @Override
        public void run() {
            try {
                Looper.prepare();
                // The handler is created after Looper.prepare on this thread, so it binds to this
                // thread's looper. The latch then lets waitForHandler return it.
                handler = new DiscoveryHandler(owner);
                readyLatch.countDown();
                // Blocks here until release quits the looper.
                Looper.loop();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Called by the constructor. It returns the handler once the latch is released, or null if
         * interrupted.
         */
        public DiscoveryHandler waitForHandler(){
            try {
                this.readyLatch.await();
            } catch (InterruptedException e) {
                Logger.error(LOG_TAG, "MdnsManager startup interrupted");
                e.printStackTrace();
                return null;
            }
            return this.handler;
        }
	}
	/**
	 * Immutable-by-use carrier for a service type and name passed between serviceAdded and the
	 * handler thread.
	 */
	private static class ServiceData {
	    public String serviceType;
	    public String serviceName;
	    
	    public ServiceData(String type, String name){
	        this.serviceType = type;
	        this.serviceName = name;
	    }
	}


}
