/*
 * Holds the shared state and default behaviour of a DMR player: the current and next playlist
 * entries, a property map, the protocol info string, the mute flag and the Android music-stream
 * volume. Each entry is built from a URL plus DIDL metadata, which a SAX handler parses into item
 * fields, per-resource protocolInfo and attribute strings, and then uses to pick which resource
 * URL to play. resolvePlayUrl may swap a loopback URL for a local path found through the monitor.
 * Volume is exchanged as a percent (1..100) or in 1/256 dB, converted with 256 * (10 *
 * log10(percent) - 20), and needs the static appContext to reach the AudioManager. Subclasses
 * supply the engine hooks, nextTrack and stopPlayback; setMonitor or attachMonitor must run before
 * findProperty or updateProperty, because only setMonitor creates the property map.
 */
package com.pv.ldmr;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.pv.nmc.LDMR2;
import com.pv.tmsutil.TMSMonitor;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class DmrPlayerBase extends LDMR2 {
	private String logTag = "LDMR";
	/**
	 * Static, so it is shared by every player instance; while it is null both readVolumePercent
	 * and applyVolumePercent return 14 without touching the audio stream.
	 */
	protected static Context appContext;
    
    protected String protocolInfo;
    protected boolean muted;
    /**
     * Stays null until setMonitor runs, and each setMonitor call replaces it with an empty map.
     */
    private HashMap<String, String> properties;
    protected String friendlyName;
    protected String modelName;
    
    public DmrPlayerBase(String modelName, String friendlyName) {
        super(modelName);
        this.modelName = TextUtils.isEmpty(modelName) ? "" : modelName;
        // The modelName field has already been turned from null or empty into "" here, so an empty
        // friendly name ends up as that normalized model name.
        this.friendlyName = TextUtils.isEmpty(friendlyName) ? this.modelName : friendlyName;
    }

    /* BEGIN Transport Commands */
    public void release() {
        // The engine is disabled before the teardown hook runs, so no further events are processed
        // while a subclass releases its backend.
        stopEngine();
        onTearDown();
    }
    public void onTearDown() {
        
    }
    /**
     * Enables the engine which processes the events that affect the DmrPlayer.
     */
    protected abstract void startEngine();
    /**
     * Disables the engine which processes the events that affect the DmrPlayer.
     */
    protected abstract void stopEngine();
    public int setUri(String contentUri){
        return 0;
	}
    public abstract int nextTrack();
    public abstract int stopPlayback();
    public int previousTrack() {
        // Returns 2 and leaves both entries untouched; performSeekBytes, performSeekTime and
        // performIoctl use the same default.
        return 2;
    }
    
    private TMSMonitor tmsMonitor;
    
    public void setMonitor(TMSMonitor tmsMonitor) {
        this.tmsMonitor = tmsMonitor;
        // Any properties stored through updateProperty before this call are lost.
        properties = new HashMap<String, String>();
    }
    public void attachMonitor(TMSMonitor monitor) {
        setMonitor(monitor);
        // The monitor and the property map are set up before the engine starts.
        startEngine();
    }
    /**
     * {@hide}
     * Looks up a local path for the given item id; null if there is none.
     */
    protected String queryMonitor(String refID) {
    	String path = null;
        if (!TextUtils.isEmpty(refID) && tmsMonitor != null) {
            try {
                // Any exception from the monitor is swallowed, so the caller only sees null,
                // exactly as for an unknown id.
                path = tmsMonitor.getPath(refID);
            } catch (Exception e) {
            }
        }
        return path;
    }
    /**
     * {@hide}
     * Returns a local path for a local non-DTCP url when the monitor knows the item,
     * else the url of the current entry.
     */
    protected String resolvePlayUrl() {
        String url = null;
    	final boolean isLocal = (-1 != TextUtils.indexOf(currentEntry.url, "127.0.0.1"));
    	final boolean isDTCP = (-1 != TextUtils.indexOf(currentEntry.url, "DTCP"));
    	if (!isDTCP && isLocal) {
    		// These values come from the DIDL item tag and may be null when the metadata had no
    		// item or lacked the attribute; queryMonitor then skips the lookup.
    		url = queryMonitor((String) currentEntry.getItemProperties().get("refID"));
        	if (TextUtils.isEmpty(url)) {
        		url = queryMonitor((String) currentEntry.getItemProperties().get("id"));
        		Logger.debug(logTag, "Using local url from id " + url);
        	} else {
        		Logger.debug(logTag, "Using local url from refID " + url);
        	}
    	}
        /*
         * If URI is DTCP or non-local,
         * or no local url was found, return the url as is.
         */
        if (TextUtils.isEmpty(url)) {
        	url = currentEntry.getUrl();
        	Logger.debug(logTag, "Using server based url " + url);
        }
		return url;
    }
    public void shutdownPlayer() {
        release();
    }
    /**
     * {@hide}
     */
    public String findProperty(String ctx, int propertyId) {
        // The propertyId argument is ignored; properties are keyed by ctx alone, and a later
        // updateProperty with the same ctx overwrites the earlier value.
        return properties.get(ctx);
    }
    /**
     * {@hide}
     */
    public int updateProperty(String ctx, int propertyId, String value) {
        properties.put(ctx, value);
        return 0;
    }
    /* END Transport Commands */
    
    /* BEGIN Playlist Commands */
    public static class PlaylistEntry{ 
    	private String logTag = "PlaylistEntry";
    	/**
    	 * The URL this entry plays; it starts as the given URL and may be replaced by one of the
    	 * DIDL resource URLs during construction.
    	 */
    	private String url = "";
    	String metadata = "";
        /**
         * Text of the recognized DIDL tags keyed by tag name, plus the id and refID attributes of
         * the item tag.
         */
        private HashMap<String,String> itemProperties;
        /**
         * The protocolInfo attribute of each res element, keyed by that res element's text (its
         * URL).
         */
        private Map<String,String> protocolInfoPerUrl;
        private Map<String,String> resourceAttributes;
        /**
         * Set by the parser when the pxn prefix is mapped to its namespace; it selects which
         * resource-picking rules the constructor applies.
         */
        private boolean pxnNamespace;
        
        /**
         * Leaves url and metadata as "" and all maps empty; the player's initial current and next
         * entries are built this way.
         */
        PlaylistEntry()
        {
            itemProperties = new HashMap<String,String>();
            protocolInfoPerUrl = new HashMap<String,String>();
            resourceAttributes = new HashMap<String,String>();
            pxnNamespace = false;
        }
        PlaylistEntry(String itemUrl, String metadata)
        {
            this();
            Logger.debug(logTag,"PlaylistEntry url:" + itemUrl);
            Logger.debug(logTag,"PlaylistEntry metadata:" + metadata);
            this.url = itemUrl != null ? itemUrl : "";
            this.metadata = metadata != null ? metadata : "";
            
            // Parsing must finish before resource selection, since both selection branches read
            // protocolInfoPerUrl and pxnNamespace.
            parseDidl(this.metadata);
       
            // Each of the first three rules stops the scan at the first matching resource, while
            // the fourth rule sets the URL but keeps scanning, so a later resource can still
            // override it. HashMap iteration order is unspecified, so when several resources
            // match, which one wins is not fixed.
            if (!pxnNamespace){
            	for (Map.Entry<String, String> entry : protocolInfoPerUrl.entrySet()) {
                    final String key = entry.getKey();
                    final String val = entry.getValue();
                    Logger.debug(logTag,"Multi protocolInfo key:" + key);
                    Logger.debug(logTag,"Multi protocolInfo val:" + val);
                    // All three substrings must be present: two in the protocolInfo value and one
                    // in the resource URL.
                    if(val.contains("DLNA.ORG_CI=1") && val.contains("SONY.COM_PN=") && key.contains("720P30_AAC_")){
                        this.url = key;
                        Logger.debug(logTag,"PlaylistEntry SONY REC mUrl:" + this.url);
                        break;
                    }
                    if(val.contains("SONY.COM_PN=DTCP_AVC_TS_SD_30_JP_AAC_T") && key.contains("quality=mobile")){
                        this.url = key;
                        Logger.debug(logTag,"PlaylistEntry NASNE mUrl:" + this.url);

                        break;
                    }
                    if(val.contains("DTCP_AVC_TS_MP_HD_AAC_LTP_T")) {
                        this.url = key;
                        Logger.debug(logTag,"PlaylistEntry, found well known transcoded resource. mUrl:" + this.url);                    	
                        break;
                    }
                    // quality=x3 url of a DTCP_AVC_TS_JP_AAC_T resource; the loop goes on
                    if(val.contains("DLNA.ORG_PN=DTCP_AVC_TS_JP_AAC_T") && key.contains("quality=x3")){
                        this.url = key;
                        Logger.debug(logTag,"PlaylistEntry NASNE mUrl:" + this.url);
                    }
                }
            } else {
                // pxn namespace: pick the resource with the best ranked profile
                String[] wantedex = null;
            
                // The device check chooses between a two-marker and a three-marker list; a
                // marker's index in the list is its rank, and a lower index is preferred.
                if (Build.HARDWARE.startsWith("flo") || Build.HARDWARE.startsWith("deb") ||
                    Build.HARDWARE.startsWith("mako") || Build.HARDWARE.startsWith("manta") || Build.HARDWARE.startsWith("maguro")
                    || (Build.MANUFACTURER.equals("FUJITSU") && (Build.DEVICE.equals("F-06E") || Build.DEVICE.equals("F-07E")))) {
                        String [] wl = {"DLNA.ORG_PN=DTCP_AVC_TS_MP_HD_AAC_LTP_T",
                                        "DTV_MVP_PN=DTCP_AVC_TS_DTV_SD_AAC_T"};
                        wantedex = wl;
                }
                else {
                    String [] wl = {"DLNA.ORG_PN=DTCP_AVC_TS_MP_HD_AAC_LTP_T",
                                    "DLNA.ORG_PN=DTCP_AVC_TS_JP_AAC_T",  // prefer transcoded
                                    "DTV_MVP_PN=DTCP_AVC_TS_DTV_SD_AAC_T"};
                    wantedex = wl;
                }
                
                // Starting above every possible index makes the first matching resource win, after
                // which only a strictly lower index replaces it. Example: resource A matches index
                // 1 and B matches index 0, so url ends as B in either iteration order.
                final int MAX_INT = 100;
                int maxPriority = MAX_INT;
                
                for (Map.Entry<String, String> p : protocolInfoPerUrl.entrySet()) {
                    final String key = p.getKey();
                    final String val = p.getValue();
                    Logger.debug(logTag,"Multi protocolInfo key:" + key);
                    Logger.debug(logTag,"Multi protocolInfo val:" + val);
                    // Markers are tried in rank order, so the first one a resource contains is its
                    // best rank; the break stops the search once that rank has been accepted.
                    for (int i = 0; i < wantedex.length; i++) {
                        if (val.contains(wantedex[i])) {
                            if (i < maxPriority) {
                                Logger.debug(logTag,"PlaylistEntry Panasonic found prio " + i + " previous " + maxPriority);
                                this.url = key;
                                maxPriority = i;
                                break;
                            }
                        }
                    }
                }
                // If no resource matched, url keeps the value passed to the constructor.
                Logger.debug(logTag,"PlaylistEntry Panasonic mUrl: " + this.url);
            }
        }
        
        public String getUrl(){
            return(url);
        }
        
        public String getMetadata(){
            return(metadata);
        }

        public HashMap<String,String> getItemProperties(){
        	return(itemProperties);
        }

        public String getProtocolInfo(String resource){
            return protocolInfoPerUrl.containsKey(resource) ? protocolInfoPerUrl.get(resource) : null;
        }
        
        public String getResourceAttributes(String resource){
            return resourceAttributes.containsKey(resource) ? resourceAttributes.get(resource) : null;
        }
        
        private void parseDidl(String metadata){
            // A SAXException is only printed; the entry is still created, with whatever the
            // handler stored before the error.
            try{
            	Xml.parse(metadata, new DidlHandler(url));
            }catch(SAXException e){
                e.printStackTrace();
            }
        }

        /**
         * An inner class, so it writes straight into the enclosing entry's maps; currentTag names
         * the itemProperties key that the next text goes to.
         */
        private class DidlHandler extends DefaultHandler {
        	private String currentTag = "";
        	private String protocolInfo, resource;
        	private String url = "";
        	DidlHandler(String url) {
        		// Kept only to test the entry URL for the marker substring when res attributes are
        		// serialized.
        		this.url = url != null ? url :"";
        	}
            @Override
            public void startPrefixMapping(String prefix, String uri) throws SAXException {
                // Fires for a prefix mapping anywhere in the document, including the root element.
                if (prefix.equals("pxn") && uri.equals("urn:schemas-panasonic-com:pxn"))
                    pxnNamespace = true;
            }
            @Override
            public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
                // item properties get the id and refID fields from the item tag 
                if (localName.equalsIgnoreCase("item")){
                	// Missing attributes are stored as null values; if the metadata has several
                	// item tags, the last one wins.
                	itemProperties.put("id",attributes.getValue("id"));
                	itemProperties.put("refID",attributes.getValue("refID"));
                }
                else if (localName.equalsIgnoreCase("duration")){
                    currentTag = "duration";
                }
                else if (localName.equalsIgnoreCase("title")){
                    currentTag = "title";
                }
                else if (localName.equalsIgnoreCase("date")){
                    currentTag = "date";
                }
                else if (localName.equalsIgnoreCase("genre")){
                    currentTag = "genre";
                }
                else if (localName.equalsIgnoreCase("artist")){
                    currentTag = "artist";
                }
                else if (localName.equalsIgnoreCase("album")){
                    currentTag = "album";
                }
                else if (localName.equalsIgnoreCase("albumArtURI")){
                	currentTag = "albumArtURI";
                }
                else if (localName.equalsIgnoreCase("class")){
                	currentTag = "class";
                }
                else if (localName.equalsIgnoreCase("res")){
                	// The res text, which is its URL, is collected under the "res" key so that
                	// endElement can use it as the map key.
                	currentTag = "res";
                	// a res with a directURL attribute is stored under the field name directURL
                    // and its text starts afresh, so a later directURL res is not appended to it
                    if ((attributes.getValue("directURL")) != null){
                    	currentTag = "directURL";
                    	itemProperties.remove(currentTag);
                    }
                    //get protocolinfo
                    if ((attributes.getValue("protocolInfo")) != null){
                        // Held until the matching res end tag, which files it under that res URL
                        // and clears it.
                        protocolInfo = attributes.getValue("protocolInfo");
                    }
                    //get other resource attributes
                    final int flength = attributes.getLength();
                    // Builds space-separated qName="value" pairs with any quotes escaped as
                    // &quot;. Example: protocolInfo="http-get:*:image/png:*" and size="10" give
                    // `protocolInfo="http-get:*:image/png:*" size="10" ` with a trailing space.
                    resource = "";
                    for (int p = 0; p < flength; p++) {
                        String value = attributes.getValue(p);
                        value = value.replaceAll("\"", "&quot;");
                        // When the entry URL contains the marker, the cleartextSize and duration
                        // values are replaced with fixed values before they are serialized.
                        if (attributes.getQName(p).equalsIgnoreCase("dlna:cleartextSize") && url != null && url.indexOf("BDY?INCREASING")  != -1) {
                            value = "4294967294";
                        }
                        if (attributes.getQName(p).equalsIgnoreCase("duration") && url != null && url.indexOf("BDY?INCREASING")  != -1) {
                            value = "8:00:00";
                        }
                        resource += attributes.getQName(p) + "=\"" + value + "\" ";
                    }
                }
                
            }
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                if (localName.equalsIgnoreCase("res")){
                    // This is the text collected under "res" or "directURL"; if the res element
                    // had no text the key is null, which HashMap accepts.
                    final String url = itemProperties.get(currentTag);                        
                    if (protocolInfo != null){
                        protocolInfoPerUrl.put(url, protocolInfo);
                        protocolInfo = null;
                    }
                    if (resource != null){
                    	resourceAttributes.put(url, resource);
                    	resource = null;
                    }
                    // Clearing "res" makes the next res element start fresh instead of being
                    // appended to; a directURL value stays in itemProperties.
                    itemProperties.remove("res");
                }
                // Reset after every end tag, so text between elements collects under the "" key.
                currentTag = "";
            }
            @Override
            public void characters(char[] ch, int offset, int length) throws SAXException {
            	// The parser can deliver one text node in several calls, and appending joins them.
            	// Keys other than "res" and "directURL" are never cleared, so a second title
            	// element, for example, is appended to the first.
            	final String temp = new String(ch, offset, length);
            	String cdataBlock = itemProperties.get(currentTag);
            	
                if (!TextUtils.isEmpty(cdataBlock))
                	cdataBlock += temp;
                else
                	cdataBlock = temp;
                
                itemProperties.put(currentTag, cdataBlock);
            }
        }
    }
    
    /**
     * Both entries start empty, so readPlayinfo and readNextPlayinfo report "" until an entry is
     * set.
     */
    protected PlaylistEntry currentEntry = new PlaylistEntry();
    protected PlaylistEntry nextEntry = new PlaylistEntry();

    /**
     * Stores the mute state and re-applies the current volume.
     */
    public int applyMute(boolean muted) {
    	// Stored first so that applyVolumePercent, called below, sees the new mute state.
    	this.muted = muted;
    	int percent = 0;
    	tm_int32_class_j percentageVolumeRef = new tm_int32_class_j(percent);
    	//Re-apply the current volume when mute state changes
    	this.readVolumePercent(percentageVolumeRef);
    	//Make sure the 'mute' state is set.
    	applyVolumePercent(percentageVolumeRef.Value);
        eventMute(getPlayState(),this.muted);
    	return 0; //ok
    }
	public int setNextPlaylistEntry(String playUrl, String playMetaData){
    	// Only the next slot changes; moving it into currentEntry is done by the subclass's
    	// nextTrack.
    	nextEntry = new PlaylistEntry(playUrl,playMetaData);
		return 0;
	}
	public int setCurrentPlaylistEntry(String playUrl, String playMetaData) {
    	currentEntry = new PlaylistEntry(playUrl,playMetaData);
    	return 0;
    }
    /* END Playlist Commands */
	
    /* BEGIN Media Commands */
    public int performSeekBytes(long loc) {
        return 2;
    }
    public int performSeekTime(long loc) {
        return 2;
    }
    public int performIoctl(String command, tm_string_class_j resultRef) {
    	return 2;
    }
    /**
     * Returns the protocol info of the resolved play url of the current entry.
     */
    public String getCurrentUrl() {
    	// Returns null when the resolved URL is a monitor path, because protocolInfoPerUrl is
    	// keyed by res URLs.
    	return currentEntry.getProtocolInfo(resolvePlayUrl());
    }
    /* END Media Commands */

    /* BEGIN DMR Device Commands */
    public int getDeviceDescription(tm_string_class_j descRef) {
        String desc =
          "<friendlyName>" + friendlyName + "</friendlyName>" +
          "<manufacturer>PacketVideo</manufacturer>" +
          "<modelName>" + modelName + "</modelName>" +
          "<modelNumber>1.0</modelNumber>" +
          "<modelDescription>" + modelName + "</modelDescription>" +
          "<dlnaVersion>DMR-1.50</dlnaVersion>" +
          "<upnpVersion>1.0</upnpVersion>";
        descRef.Value = desc;
        return 0;
    }
    public int readProtocolInfo(tm_string_class_j infoRef) {
        infoRef.Value = protocolInfo;
        return 0;
    }

    /* BEGIN Control Commands */
    public int readPlayinfo(tm_string_class_j uriRef, tm_string_class_j metaRef) {
        // Reports the entry URL as stored, not the path resolvePlayUrl may substitute.
        uriRef.Value = currentEntry.url;
        metaRef.Value = currentEntry.metadata;
        return 0;
    }
    public int readNextPlayinfo(tm_string_class_j uriRef, tm_string_class_j metaRef) {
        uriRef.Value = nextEntry.url;
        metaRef.Value = nextEntry.metadata;
        return 0;
    }
    public int readMute(tm_boolean_class_j mutedRef) {
        mutedRef.Value = muted;
        return 0;
    }
    /**
     * Reads the music stream volume in percent; returns 14 when no context is set.
     */
    public int readVolumePercent(tm_int32_class_j level) {
        if (appContext == null) {
            return 14;
        } else {
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            final int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // A stream that reports no volume steps is read as full volume.
            if (maxVol <= 0) {
                level.Value = 100;
                return 0;
            }
            // Rounds up, so applyVolumePercent truncates it back to the same step: a volume of 7
            // out of 15 gives 47, not 46, which would set 6.
            final int volume = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 + maxVol - 1) / maxVol;
            level.Value = volume;
            return 0;
        }
    }
    public int readVolumeDbRange(tm_int32_class_j minDb, tm_int32_class_j maxDb) {
        maxDb.Value = 0;
        
        // ((10.0*log10(double(volumePercent/100.0)) - 20.0), where
        // volumePercent /100 = 1, which is the highest volume.
        double iparam = 1;
        // log10(1) is 0, so fparam is -20 and the minimum becomes -20 * 256 = -5120, against a
        // maximum of 0.
        double fparam = 10.0 * Math.log10(iparam) -20;
        int s = (int) (fparam * 256);
        minDb.Value = s;
    	return 0;
    }										
    public int readVolumeDb(tm_int32_class_j dBRef) {
        tm_int32_class_j pVol = new tm_int32_class_j(0);
        this.readVolumePercent(pVol);

        // 256 * (10 * log10(percent) - 20)
        tm_int32_class_j valix = new tm_int32_class_j(0);
        // Example: 100% gives 0 and 50% gives (int)(256 * -3.0103) = -770. A 0% reading, including
        // the one left when no context is set, gives log10(0) = -Infinity, which the int cast
        // turns into Integer.MIN_VALUE.
        valix.Value=(int)( 256 * (10*Math.log10(pVol.Value)-20));
        dBRef.Value = valix.Value;
        return 0;
    }
    /**
     * Applies the mute state and the given volume to the music stream; returns 14 when no
     * context is set.
     */
    public int applyVolumePercent(int level) {
        // clamp the level to 1..100
        final int min = 1;
        // Example: 0 is clamped to 1 and 150 to 100.
        final int max = 100;
        final int percentageVolume = Math.max(Math.min(max,level),min);

        if (appContext == null) {
            return 14;
        } else {
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            
            if (this.muted) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                // Truncates: 47% of a 15-step stream gives 0.47 * 15 = 7.05, so step 7.
                int toSet = (int) ((percentageVolume / 100.0f) * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, toSet, 0);
            }
            // Computed from the clamped percent and reported even while muted; 50% gives -770.
            final double volumeDb = (double) ( 10 * Math.log10( percentageVolume ) - 20);
            final int s = (int) (volumeDb * 256);
            eventVolume(getPlayState(),percentageVolume,s);
            return 0;
        }
    }
    /**
     * Converts a volume in 1/256 dB to percent and applies it.
     */
    public int applyVolumeDb(int dB) {
        // Inverts the dB formula: 0 gives 10^2 = 100, -770 gives about 50.03, so 50, and -5120
        // gives 10^0 = 1. Anything far lower truncates to 0, which applyVolumePercent clamps to 1.
        final int f = (int) (Math.pow(10.0,((double)dB/256.0)/10.0 +2.0));
        return applyVolumePercent(f);
    }
    /* END Control Commands */	
}
