package com.pv.twonkysdk;

import com.pv.service.ServiceField;
import com.pv.service.ServiceGroup;
import com.pv.service.provider.ServiceGroupManager;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.devices.Renderers;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.dmr.LocalPlayer;
import com.pv.twonkysdk.dmr.ProxyPlayer;
import com.pv.twonkysdk.library.Library;
import com.pv.twonkysdk.mediatransfer.MediaTransfer;
import com.pv.twonkysdk.persistence.Favorites;
import com.pv.twonkysdk.persistence.ImageCache;
import com.pv.twonkysdk.persistence.UsageStatistics;
import com.pv.twonkysdk.recording.RecordingControls;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.startup.Startup;
import com.pv.twonkysdk.task.TaskManager;
import com.pv.twonkysdk.wifi.Wifi;

import java.util.Map;

/**
 * Static-only holder for the SDK's service group; the private constructor prevents instances. It
 * has one public static field per service, named like the fields of Manager.
 */
public class TwonkySDK implements ServiceGroup {
	
	/**
	 * Each constant carries the string key of its service. matches compares case-insensitively,
	 * so "Browse" and "browse" both match BROWSE.
	 */
	public static enum ServiceID implements Enums.Matcher2 {
		STARTUP("startup"),
		BROWSE("browse"),
		RENDERERS("renderers"), SERVERS("servers"), 
		IMAGE_CACHE("imageCache"),
		LIBRARY("library"),
		USAGE_STATISTICS("usageStatistics"),
		FAVORITES("favorites"),
		MEDIATRANSFER("mediaTransfer"),
		LOCAL_SERVER("localServer"),
		LOCAL_PLAYER("localPlayer"),
		TASK_MANAGER("taskManager"),
		PROXY_PLAYER("proxyPlayer"),
		WIFI("wifi"),
		RECORDING("recording");
		
		private String string;
		ServiceID(String str) { this.string = str; }
		@Override public String toString() { return string; }
		@Override public boolean matches(String string) { return this.string.equalsIgnoreCase(string); }
	}
	
	// Public interfaces for our services
	
	public static Startup startup;
	public static Browse browse;
	public static Renderers renderers;
	public static Servers servers;
	public static ImageCache imageCache;
	public static Library library;
	public static UsageStatistics usageStatistics;
	public static Favorites favorites;
	public static MediaTransfer mediaTransfer;
	public static LocalServer localServer;
	public static LocalPlayer localPlayer;
	public static TaskManager taskManager;
	public static ProxyPlayer proxyPlayer;
	public static Wifi wifi;
	public static RecordingControls recording;
	
	/**
	 *  Service group manager holding the service instances of this group.
	 */
	private static class Manager extends ServiceGroupManager<TwonkySDK, ServiceID> {  
		private Manager() { super(TwonkySDK.class, ServiceID.class); }
		/**
		 * startup is the only service without sessionDataRequired=false. Explicit orders are set only on
		 * startup (1), browse (2), taskManager (3) and localServer (4).
		 */
		@ServiceField(order=1) public Startup startup;
		@ServiceField(order=2,sessionDataRequired=false,sessionIDRequired=true) public Browse browse;
		@ServiceField(sessionDataRequired=false,sessionIDRequired=true) public Renderers renderers;
		@ServiceField(sessionDataRequired=false,sessionIDRequired=true) public Servers servers;
		@ServiceField(sessionDataRequired=false,sessionIDRequired=true) public ImageCache imageCache;
		@ServiceField(sessionDataRequired=false,sessionIDRequired=true) public Library library;
		@ServiceField(sessionDataRequired=false,sessionIDRequired=true) public UsageStatistics usageStatistics;
		@ServiceField(sessionDataRequired=false,sessionIDRequired=true) public Favorites favorites;
		@ServiceField(sessionDataRequired=false,sessionIDRequired=true) public MediaTransfer mediaTransfer;
		
		@ServiceField(order=4,sessionDataRequired=false,sessionIDRequired=true) public LocalServer localServer;
		@ServiceField(sessionDataRequired=false,sessionIDRequired=true) public LocalPlayer localPlayer;
		
		@ServiceField(order=3,sessionDataRequired=false,sessionIDRequired=true) public TaskManager taskManager;
		@ServiceField(sessionDataRequired=false,sessionIDRequired=true) public ProxyPlayer proxyPlayer;
		@ServiceField(sessionDataRequired=false,sessionIDRequired=true) public Wifi wifi;
		/**
		 * recording is the only optional service without sessionIDRequired=true.
		 */
		@ServiceField(sessionDataRequired=false) public RecordingControls recording;
	}
	
	/**
	 * Static initializers run in textual order, so this field must stay above the static block; if
	 * it moved below, the block would register null.
	 */
	private static final Manager manager = new Manager();
	
	static {
		// Register the manager for the TwonkySDK service group.
		ServiceGroupManager.register(TwonkySDK.class, manager);
	}
	
	// TwonkySDK class methods
	
	/**
	 * <p> Check TwonkySDK startup status.</p>
	 *
	 * @return <code>true</code> if was started, <code>false</code> if not
	 */
	public static boolean isStarted() {
		// Reports the manager's running state. It is not kept as a separate flag here.
		return manager.isRunning();
	}
	
	/**
	 * <p>Return the services map.</p>
	 * @return map containing services. key is service identifier and value is
	 *  service interface.
	 */
	public static Map<ServiceID, Object> getServices() {
		// Returns the manager's data map, keyed by ServiceID.
		return manager.getData();
	}
	// Helpers
	/** Avoid creating instances */
	private TwonkySDK() { }
}
