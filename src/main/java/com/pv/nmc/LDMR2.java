/*
 * Abstract media renderer whose subclasses implement playback, volume, play info, properties and
 * icons, while native methods report events and manage the underlying instance. enable keeps the
 * object in a pending list while the native enable_ runs, then on success maps it by its
 * nmcInstance value in a shared static map. getLdmrByNmcRef resolves a reference through that map
 * or the pending list, and delete removes the mapping.
 */
package com.pv.nmc;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class LDMR2 {

	public abstract String getDeviceInfo();
	public abstract String getProtocolInfo();
	public abstract long getContentLength();

	public abstract int    play();
	public abstract int    stop();
	public abstract int    setPause(boolean pause);
	public abstract int    skipToNext();
	public abstract int    skipToPrev();

	public abstract int getPlayState();
	public abstract long getDurationMs();
	public abstract long getPositionMs();
	public abstract long getPositionBytes();
	public abstract int  seekBytes(long seek);
	public abstract int  seekTime(long seek);

	public abstract boolean getMute();
	public abstract int  setMute(boolean mute);
	public abstract int  getVolumePercent();
	public abstract int  getVolumeDb();
	public abstract int  getMinVolumeDb();
	public abstract int  getMaxVolumeDb();
	public abstract int  setVolumePercent(int volumePercent);
	public abstract int  setVolumeDb(int volume);

	public abstract String[] getPlayinfo();
	public abstract int    setPlayinfo(String uri, String metadata);

	public abstract String[] getNextPlayinfo();
	public abstract int    setNextPlayinfo(String uri, String metadata);

	public abstract String getProperty(String key, int layer);
	public abstract int    setProperty(String prop, int layer, String value);
	public abstract String ioctl(String args);
	public abstract int    shutdown();

	public abstract int    getIconCount();
	public abstract byte[] getIcon(int index, int size);
	public abstract int    getIconWidth(int index);
	public abstract int    getIconHeight(int index);
	public abstract String getIconMimeType(int index);
	public abstract String getIconUrl(int index);

	//Native event notifications
	public native void eventState(int state);
	public native void eventPlayinfo(int rsrc, String uri, String metadata);
	public native void eventNextPlayinfo(int rsrc, String uri, String metadata);
	public native void eventStatus(int rsrc, String status);
	public native void eventVolume(int rsrc, int left, int right);
	public native void eventMute(int rsrc, boolean mute);
	public native void eventLoudness(int rsrc, boolean loudness);
	public native void eventContrast(int rsrc, int contrast);
	public native void eventBrightness(int rsrc, int brightness);
	public native void eventAvailableActions(int rsrc, String actions);
	public native void eventAvailableActionsBitfield(int rsrc, int actions);
	public native void eventDuration(int rsrc, long durationMs);

	//LDMR2 management functions
	public int enable() {
		// pendingInstances is a plain LinkedList, so every access holds its lock; the map is
		// wrapped with Collections.synchronizedMap instead.
		synchronized(pendingInstances) {
			pendingInstances.add(this);
		}
		
		int retval = enable_();

		// Zero means success; only then is the object registered under the nmcInstance value it
		// holds after enable_ returns, replacing any earlier object with the same value.
		if(retval == 0) {
			System.out.println(this + ": nmc-instance: " + nmcInstance);
			instancesByNmcRef.put(nmcInstance, this);
		} else {
			System.out.println(this + ": enable failed: " + retval);
		}
		
		// Removal happens on success and failure alike, so a failed enable leaves the object in
		// neither registry.
		synchronized(pendingInstances) {
			pendingInstances.remove(this);
		}
		return retval;
	}
	private native int enable_();

	public int disable() {
		return disable_();
	}
	private native int disable_();

	public int delete() {
		// Disables before unregistering, and the native delete_ runs last; its result is returned
		// while the result of disable is dropped.
		disable();
		
		instancesByNmcRef.remove(nmcInstance);
		return delete_();
	}
	private native int delete_();
	
	public static LDMR2 getLdmrByNmcRef(int nmcRef) {
		LDMR2 nmc = instancesByNmcRef.get(nmcRef);
		if(nmc == null) {
			// nmcInstance is set by the native enable method, so while enable_ runs
			// the instance is only found among the pending instances
			synchronized(pendingInstances) {
				for(LDMR2 ldmr : pendingInstances) {
					if(ldmr.nmcInstance == nmcRef) {
						nmc = ldmr;
						break;
					}
				}
			}
		}
		// A second map lookup covers an enable that finished between the first lookup and the
		// pending scan, since enable adds to the map before leaving the pending list; null is
		// returned if neither holds the reference.
		return nmc == null ? instancesByNmcRef.get(nmcRef) : nmc;
	}
	
	public boolean isEnabled() {
		return enabledState;
	}
	public native void enableLdmrAsUpnp();
	public native void disableLdmrAsUpnp();
	
	
	public String getLdmrPrivates() {
		return rendererName + ": " + nmcInstance + ": " + isEnabled();
	}

	//ctor(s)
	public LDMR2(String rdName) {
		if(rdName == null) throw new Error("rendererName must be provided.");
		synchronized(this) {
			rendererName = rdName;
		}
		// nmcInstance starts as 0x0FF until enable_ runs; getLdmrPrivates reports it alongside the
		// renderer name and isEnabled.
		nmcInstance = 0x0FF;
	}
	
	protected void finalize() throws Throwable {
		delete_();
		super.finalize();
	}

	//ldmr2 management related variables
	private int    nmcInstance;
	private String rendererName;
	private boolean enabledState;

	private static List<LDMR2> pendingInstances = new LinkedList<LDMR2>();
	private static Map<Integer,LDMR2> instancesByNmcRef = Collections.synchronizedMap(new HashMap<Integer,LDMR2>());
}
