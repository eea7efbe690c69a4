/*
 * Acts as a single renderer facing callers, and forwards playback, volume, seek and property calls
 * to one delegate DmrPlayerBase. The proxy keeps routes, each pairing a delegate with a protocol
 * string. addProtocol makes the newest delegate the default, and setPlayinfo switches to the first
 * route whose protocols contain the item's protocol. After a new current or next item is set, the
 * listener receives the URL and the item's properties, unless the delegate returns a code from 50
 * to 55. Icon details come from an endpoint object. When UPnP is enabled, changing the icon
 * re-announces the renderer on a background thread.
 */
package com.pv.ldmr;

import android.text.TextUtils;

import com.pv.twonkysdk.dmr.LocalPlayer;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FullLdmrProxy  extends DmrPlayerBase{
	public interface Listener {
		public void onPlayinfoSet(String url, HashMap<String, String> initData);
		public void onNextPlayinfoSet(String url, HashMap<String, String> initData);
	}
	/**
	 * protocols is a free-form string, and setPlayinfo matches against it with a substring test.
	 */
	private class ProtocolRoute{
		public DmrPlayerBase ldmr = null;
		public String protocols = "";
		public ProtocolRoute(DmrPlayerBase ldmr, String protocols){
			this.ldmr = ldmr;
			this.protocols = protocols;
		}
	}
	/**
	 * Order matters: setPlayinfo chooses the first matching route.
	 */
	protected ArrayList<ProtocolRoute> protocols = new ArrayList<ProtocolRoute>();
	/**
	 * The delegate for forwarded calls. checkLdmr rejects calls while it is still null, which is
	 * the case before the first addProtocol.
	 */
	private DmrPlayerBase ldmr = null;
	protected Listener listener = null;
	private boolean upnpEnabled = false;
	private String iconUrl = "";
	private String iconPath = "";
	private String iconMimeType = "";
	private int iconWidth = 0;
	private int iconHeight = 0;
    
	/**
	 * Throws IllegalStateException when supportedProtocols is null or empty, and
	 * NullPointerException when the listener is null. A null name gives the model name
	 * "Full-LDMR".
	 */
	public FullLdmrProxy(Listener listener, String name, String uuid, CharSequence supportedProtocols){
		super(name, uuid);
        if(TextUtils.isEmpty(supportedProtocols)) {
        	throw new IllegalStateException("supportedProtocols list must not be null.");
        }
		this.protocolInfo = supportedProtocols.toString();
		setListener(listener);
		modelName = (name == null) ? "Full-LDMR" : name;
	}
	
	/**
	 * The most recently added delegate becomes current and stays so until setPlayinfo picks a
	 * route.
	 */
	public void addProtocol(DmrPlayerBase ldmr, String protocols){
		this.protocols.add(new ProtocolRoute(ldmr, protocols));
		this.ldmr = ldmr;
	}
	/**
	 * The flag is stored at once so setIconInfo can see it. The actual enable or disable runs on a
	 * new thread, so this method returns before that work is done.
	 */
	public void setUpnpEnabled(boolean enabled){
		this.upnpEnabled = enabled;
		new Thread(new Runnable(){
			public void run(){
				if(enabled){
					enableLdmrAsUpnp();
				}else{
					disableLdmrAsUpnp();
				}
			}
		}).start();
	}
	/**
	 * Maps the endpoint's fields onto icon details: path becomes the MIME type, port the width,
	 * timeout the height and host the icon location. A null endpoint changes nothing, but can
	 * still trigger re-announcement.
	 */
	public void setIconInfo(LocalPlayer.Endpoint endpoint){
		if(endpoint != null){
			this.iconMimeType = endpoint.getPath();
			this.iconWidth = endpoint.getPort();
			this.iconHeight = endpoint.getTimeout();
			String tmpIcon = endpoint.getHost();
			if(tmpIcon != null && tmpIcon.startsWith("http://")){
				this.iconUrl = tmpIcon;
			}else{
				this.iconPath = tmpIcon;
			}
		}
		// Disabling and then enabling again makes the announced device pick up the new icon
		// details.
		if(upnpEnabled){
			new Thread(new Runnable(){
			    public void run(){
					disableLdmrAsUpnp();
					enableLdmrAsUpnp();
			    }}).start();
		}
	}
	
	public void setListener(Listener listener){
		if(listener == null){
			Logger.error("FullLDMRProxy", "Listener must not be null !");
			throw new NullPointerException();
		}
		this.listener = listener;
	}
	
	/**
	 * This and the other forwarding methods call checkLdmr first, so they throw
	 * IllegalStateException before any delegate exists.
	 */
	@Override
	public int getPlayState(){
		checkLdmr();
		return ldmr.getPlayState();
	}

	@Override
	public void onTearDown(){
		checkLdmr();
		ldmr.onTearDown();
	}

	@Override
	public int nextTrack(){
		checkLdmr();
		return ldmr.nextTrack();
	}

	@Override
	public int stopPlayback(){
		checkLdmr();
		return ldmr.stopPlayback();
	}
	@Override
	protected void startEngine(){
		enable();
	}
	@Override
	protected void stopEngine(){
		disable();
	}
	@Override
	public long getContentLength(){
		checkLdmr();
		return ldmr.getContentLength();
	}
	@Override
	public String getDeviceInfo(){
		tm_string_class_j description = new tm_string_class_j("");
		this.getDeviceDescription(description);
		return description.Value;
	}
	@Override
	public byte[] getIcon(int index, int size){
		byte[] iconBytes = null;
		if(index < getIconCount()){
			if( iconPath.length() > 0){
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				File iconFile = new File(iconPath);
				FileInputStream stream = null;
				int read = 0;
				try {
					stream = new FileInputStream(iconFile);
					byte[] buffer = new byte[1024];
					// Copies the file in chunks of up to 1024 bytes until read returns -1.
					while ((read = stream.read(buffer)) != -1)
						output.write(buffer, 0, read);
					// Assigned only after a complete read, so an error partway through still
					// returns null.
					iconBytes = output.toByteArray();
				} catch (FileNotFoundException e) {
					Logger.error("FullLDMRProxy", "LDMR icon path invalid.");
				} catch (IOException e) {
					Logger.error("FullLDMRProxy", "Unable to read LDMR icon file.");
				} finally {
					if(stream != null){
						try {
							stream.close();
						} catch (IOException e) {
							Logger.error("FullLDMRProxy", "Unable to close LDMR icon file.");
						}
					}
				}
			}
		}
		return iconBytes;
	}
	@Override
	public int getIconCount(){
		return 1;
	}
	@Override
	public int getIconHeight(int index){
		return iconHeight;
	}
	@Override
	public String getIconMimeType(int index){
		return iconMimeType;
	}
	@Override
	public String getIconUrl(int index){
		return iconUrl;
	}
	@Override
	public int getIconWidth(int index){
		return iconWidth;
	}
	@Override
	public int getMaxVolumeDb(){
		checkLdmr();
		return ldmr.getMaxVolumeDb();
	}
	@Override
	public int getMinVolumeDb(){
		checkLdmr();
		return ldmr.getMinVolumeDb();
	}
	@Override
	public int getVolumeDb(){
		checkLdmr();
		return ldmr.getVolumeDb();
	}
	@Override
	public int getVolumePercent(){
		checkLdmr();
		return ldmr.getVolumePercent();
	}
	/**
	 * The volume, mute, seek and property setters forward to differently named delegate methods,
	 * such as applyVolumeDb.
	 */
	@Override
	public int setVolumeDb(int db){
		checkLdmr();
		return ldmr.applyVolumeDb(db);
	}
	@Override
	public int setVolumePercent(int percent){
		checkLdmr();
		return ldmr.applyVolumePercent(percent);
	}
	@Override
	public boolean getMute(){
		checkLdmr();
		return ldmr.getMute();
	}
	@Override
	public String[] getNextPlayinfo(){
		checkLdmr();
		return ldmr.getNextPlayinfo();
	}
	@Override
	public String[] getPlayinfo(){
		checkLdmr();
		return ldmr.getPlayinfo();
	}
	@Override
	public long getDurationMs(){
		checkLdmr();
		return ldmr.getDurationMs();
	}
	@Override
	public long getPositionBytes(){
		checkLdmr();
		return ldmr.getPositionBytes();
	}
	@Override
	public long getPositionMs(){
		checkLdmr();
		return ldmr.getPositionMs();
	}
	@Override
	public String getProperty(String namespace, int key){
		checkLdmr();
		return ldmr.findProperty(namespace, key);
	}
	@Override
	public String getProtocolInfo(){
		// The holder starts as null, so a null Value is returned if readProtocolInfo does not set
		// it.
		tm_string_class_j protocols = new tm_string_class_j(null);
		readProtocolInfo( protocols );
		return protocols.Value;
	}
	@Override
	public String ioctl(String inputString){
		checkLdmr();
		return ldmr.ioctl(inputString);
	}
	@Override
	public int play(){
		checkLdmr();
		return ldmr.play();
	}
	@Override
	public int seekBytes(long offset){
		checkLdmr();
		return ldmr.performSeekBytes(offset);
	}
	@Override
	public int seekTime(long offset){
		checkLdmr();
		return ldmr.performSeekTime(offset);
	}
	@Override
	public int setMute(boolean mute){
		checkLdmr();
		return ldmr.applyMute(mute);
	}
	@Override
    public int setNextPlayinfo(final String url, final String initData){
		checkLdmr();
    	// Unlike setPlayinfo, this does not re-route: the next item goes to whichever delegate is
    	// current.
    	setNextPlaylistEntry(url,initData);
    	final HashMap<String, String> initDataHMap = nextEntry.getItemProperties();
    	initDataHMap.put("nmc:bookmark", nextEntry.getUrl());
	    // A loopback push source marks a local push.
	    initDataHMap.put("IsRemotePush", (((initData.contains("<pv:pushSource>127.0.0.1</pv:pushSource>")) ? "false" : "true")));
    	int errorcode = ldmr.setNextPlaylistEntry(url, initData);
	    // Codes 50 to 55 are still returned to the caller, but the listener is not notified.
	    if((errorcode >= 50) && (errorcode <= 55)); // Ignore error code range
		else {
	    	// The listener runs on a new thread here, while setPlayinfo calls it on the caller's
	    	// thread.
	    	new Thread(new Runnable(){
	    		  public void run(){
	    			  listener.onNextPlayinfoSet(url, initDataHMap);
	    		  }
	    	}).start();
	    }
		return errorcode;
    }
	@Override
	public int setPause(boolean pause){
		checkLdmr();
		return ldmr.setPause(pause);
	}
	@Override
	public int setPlayinfo(final String url, final String initData){
		checkLdmr();
		setCurrentPlaylistEntry(url, initData);
		// Without protocol info for the item's URL, no routing takes place and 412, the HTTP
		// precondition-failed status, is returned.
		String tmpUrl = currentEntry.getProtocolInfo(currentEntry.getUrl());
		if(tmpUrl != null){
			String browserProtocol;
			// Any DTCP protocol string is cut down to this fixed prefix for matching.
			if(tmpUrl.startsWith("http-get:*:application/x-dtcp1"))
			{
				browserProtocol = "http-get:*:application/x-dtcp1";	
			}
			else
			{
				// Example: "http-get:*:video/mp4:DLNA.ORG_PN=X" becomes "http-get:*:video/mp4". A
				// string without ":DLNA.ORG" is used as it is.
				int firstOcc = tmpUrl.indexOf(":DLNA.ORG");
				if(firstOcc > -1){
					browserProtocol = tmpUrl.substring(0, firstOcc);
				}else{
					browserProtocol = tmpUrl;
				}
			}
		    
			// Route to the first LDMR whose protocols contain the item's protocol.
			for(int i=0; i < protocols.size(); i++){
		    	ProtocolRoute route = protocols.get(i);
		        // If no route matches, ldmr keeps its previous delegate.
		        if(route.protocols.contains(browserProtocol)){
		          ldmr = route.ldmr;
	    		  break;
		        }
		    }
		    Logger.verbose("FullLDMRProxy", "Setting LDMR to.... "+ldmr);
	    	final HashMap<String, String> initDataHMap = currentEntry.getItemProperties();
	    	initDataHMap.put("nmc:bookmark", currentEntry.getUrl());
	    	// A loopback push source marks a local push.
	    	initDataHMap.put("IsRemotePush", (((initData.contains("<pv:pushSource>127.0.0.1</pv:pushSource>")) ? "false" : "true")));
	    	int errorcode = ldmr.setPlayinfo(url, initData);
		    if((errorcode >= 50) && (errorcode <= 55)) // Ignore error code range
		    	; 
		    else
		    {
		    	listener.onPlayinfoSet(url, initDataHMap);
		    }
			return errorcode;	
		}
		else
		return 412;
	}
	@Override
	public int setProperty(String namespace, int key, String value){
		checkLdmr();
		return ldmr.updateProperty(namespace, key, value);
	}
	@Override
	public int shutdown(){
		checkLdmr();
		return ldmr.shutdown();
	}
	/**
	 * Forwards to the same delegate method as nextTrack.
	 */
	@Override
	public int skipToNext(){
		checkLdmr();
		return ldmr.nextTrack();
	}
	@Override
	public int skipToPrev(){
		checkLdmr();
		return ldmr.previousTrack();
	}
	@Override
	public int stop(){
		checkLdmr();
		return ldmr.stopPlayback();
	}
	@Override
	public String getCurrentUrl() {
		checkLdmr();
		return ldmr.getCurrentUrl();
	}
	/**
	 * Every forwarding method depends on this guard, which throws instead of letting a
	 * NullPointerException happen later.
	 */
	private void checkLdmr(){
		if(ldmr == null){
			Logger.error("FullLDMRProxy", "LDMR is null");
			throw new IllegalStateException("No LDMR to proxy.");
		}
	}
}
