/*
 * Loads the native library and builds a command line from default arguments merged with the
 * caller's. It creates working directories, unpacks zipped assets, starts the native layer and
 * sets it up through a short-lived server context. One static instance is shared: initialize must
 * succeed before discoverDevice does anything, and onDestroy unregisters the listener, shuts the
 * native side down and clears the instance. Status codes from the native layer reach a static
 * listener while an instance is registered.
 */
package com.pv.nmcwrapper;

import android.content.Context;
import android.os.Environment;

import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_twonkyLibStatusListenerInterface;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
 * Java wrapper singleton for the NMC native library, accessed via JNI.
 */
public class NmcManager implements tm_nmc_twonkyLibStatusListenerInterface 
{
	/**
	 * Null before a successful initialize and again after onDestroy or a failed start; while it is
	 * set, initialize returns it unchanged.
	 */
	private static NmcManager INSTANCE = null;
	/**
	 * Static, so it outlives the cleared instance; stays 0 until shutdown first runs nativeExit.
	 */
	private static long DESTROY_TIME = 0;
	
	/**
	 * Makes shutdown run nativeExit at most once per instance, whether it is reached from
	 * onDestroy or from finalize.
	 */
	private boolean destroyed = false;
	private static final String SECURED_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/secured";
    /**
     * Holds the CmdArg most recently created while initialize builds its argument list.
     */
    private static CmdArg lastArg = null;
	
	public interface StatusListener {
		void onStatusChanged(int code);    
	}
	
	/**
	 * Set in initialize and cleared on destroy or failed start, so codes arriving after that are
	 * only logged.
	 */
	private static StatusListener statusListener = null;
	
	private NmcManager() {
		Logger.info("NMC", "NMC Singleton created.");
	}
	
	/**
	 * Invoked through the registration made in initialize; forwards the code only while a listener
	 * is set.
	 */
	@Override
	public void libStatusCallback(int code) {
		Logger.info("NMC", "libStatusCallback: " + code);
		if (statusListener != null) {
			statusListener.onStatusChanged(code);
		}
	}
	
	
    /**
     * Initialization object class. 
     */    
    public static class CmdArg {
    	public CmdArg(String name, String value) {
    		this.name	= name;
    		this.value	= value;
    	}
    	
    	public String name;
    	public String value;
    }	
	

	/**
	 * Initialize TwonkyServer. Builds the command line and passes it to the native init method from JNI.
	 */
	public static NmcManager initialize(Context androidContext) throws NMCException {
	    // Same as the full overload with no extra arguments, no user-agent suffix and no status
	    // listener.
	    return initialize(androidContext, null, null, null);
	}
		
	/**
	 * Initialize TwonkyServer. Builds the command line and passes it to the native init method from JNI.
	 */
	public static NmcManager initialize(Context androidContext,	final ArrayList<CmdArg> cmdLineArgs, String ua, StatusListener sl)	throws NMCException {
		
	    // A repeated call returns the running instance and ignores the new arguments, user agent
	    // and listener.
	    if (INSTANCE != null) {
			return INSTANCE;
		}
		
		if (androidContext == null) {
		    throw new NMCException("Invalid context.");
		}

		// load libtwonky-jni
		boolean loaded = true;
		Logger.info("NMC", "Loading NMC native library");
        // The first attempt resolves the short name through the system library search path.
        try {
            System.loadLibrary("twonky-jni");
        } catch (Exception e) {
            loaded = false;
            Logger.error("NMC", "Error initializing NMC: " + e);
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
            Logger.error("NMC", "Error initializing NMC: " + e);
        }
        
        // fall back to loading the library by its full path
       	if (loaded == false) 
    	{
       		// The fallback loads by absolute path from the app's native library directory; a
       		// failure here throws, wrapping the cause.
       		try {
				String twonkylib = androidContext.getApplicationInfo().nativeLibraryDir + "/libtwonky-jni.so";
				Logger.warn("NMC", "Try to load NMC native library: " + twonkylib);
				System.load(twonkylib);		// Load library (specify full path)
				loaded = true;
			} catch (Exception e ) {
		        Logger.error("NMC", "Error initializing NMC: " + e);
		        throw new NMCException("Error initializing NMC", e);
			} catch (UnsatisfiedLinkError e ) {
                Logger.error("NMC", "Error initializing NMC: " + e);
                throw new NMCException("Error initializing NMC", e);
			}
    	}

		if (loaded == false) 
		{
			throw new NMCException("Error initializing NMC");
		}
		
        // The parent of the files directory, i.e. the app's data directory, roots every default
        // path below.
        String rootDir = androidContext.getFilesDir().getParentFile().getAbsolutePath();

		ArrayList<CmdArg> realArgList = new ArrayList<CmdArg>();

        // Defaults are added in a fixed order; an override changes a value in place, so its
        // position in the command line is kept.
        lastArg = new CmdArg("-appdata", rootDir);
        realArgList.add(lastArg);

        lastArg = new CmdArg("-logfile", "/sdcard/twonky.log");
        realArgList.add(lastArg);
        
        lastArg = new CmdArg("-rmhomedrive", rootDir);
        realArgList.add(lastArg);
        
        lastArg = new CmdArg("-inifile", rootDir + "/twonkyserver-twbb.ini");
        realArgList.add(lastArg);
        
        
		// caller arguments override defaults with the same name, others are appended
		if ((cmdLineArgs != null) && (!cmdLineArgs.isEmpty())) {
			// Names are compared exactly. Example: caller args ("-logfile","/x.log") and
			// ("-foo","1") replace the default log path and append -foo at the end. A repeated
			// caller name updates the entry already added, so the last value wins. A null name, or
			// a null value whose name matches, throws NullPointerException.
			for (int  i = 0; i < cmdLineArgs.size(); i++) 
			{
				CmdArg newArg = cmdLineArgs.get(i);
				String newName = newArg.name;
				String newValue = newArg.value;
				String curName;
				String curValue;
				boolean found = false;
	
				for (int  j = 0; j < realArgList.size(); j++) {
					CmdArg curArg = realArgList.get(j);
					curName = curArg.name;
					curValue = curArg.value;
					if (newName.equals(curName)) {
						if (!newValue.equals(curValue)) {
							curArg.value = newArg.value;
						}
						found = true;
						break;
					}
				}
	
				if (!found) {
					lastArg = new CmdArg(newName, newValue);
					realArgList.add(lastArg);
				}
			}
		}

		// Each pair adds " name value"; values are joined without quoting, so a value containing
		// spaces becomes several tokens.
		String cmdLine = "";
		for (int  i = 0; i < realArgList.size(); i++) {
			CmdArg curArg = realArgList.get(i);
			String curName = curArg.name;
			String curValue = curArg.value;
	
			cmdLine = cmdLine + " " + curName + " " + curValue;
		}
		// make sure all required directories exist
		boolean disableTms = false;
		
		// An IOException from unpacking sets the flag passed to nativeInit instead of aborting;
		// createDirectory failures are only logged.
		try {
    		createDirectory( rootDir + "/db/cache");
			createDirectory( rootDir + "/resources/views");
			createDirectory( getSecuredDir() );
			unpackAsset(androidContext, "resources.zip", rootDir + "/resources");
			unpackAsset(androidContext, "views.zip", rootDir + "/resources/views");
        } catch ( IOException e ) {
            // TMS will be disabled
            Logger.warn("NMC", "Could not unpack TMS resources");
            disableTms = true;
        }
        
        
  	    // The instance and listener are registered before nativeInit so status callbacks raised
  	    // during startup are delivered.
  	    INSTANCE = new NmcManager();
        statusListener = sl;
        tm_nmc_common_j.registerTwonkyLibListener(INSTANCE);
       
        Logger.debug("NMC", "disableTMS = " + disableTms);

        // The executable path becomes the first token, ahead of the " name value" pairs.
        cmdLine = rootDir + "/twonkyserver" + cmdLine;
        
        Logger.debug("NMC", "cmdLineArgs= " + cmdLine);
        
        // 0 means success; any other value becomes the NMCException error code, which getErrorName
        // and getErrorDescription then map.
        int ret = tm_nmc_common_j.nativeInit(cmdLine, disableTms, false);
        
		if (ret == 0) 
		{
			// spawn proxy and change UA
			try 
			{
				// Any failure while configuring the context calls onDestroy, which exits the
				// native layer, before the exception is rethrown.
				NMCServerContext proxy = new NMCServerContext();
				
				proxy.ioControl("SetNMCMode Standalone");
				Logger.info("NMC", "server proxy set in " + proxy.ioControl("GetNMCState") + " mode");
				// With a null ua the string keeps its trailing space.
				String userAgent = "TwonkyMedia-NMC DLNADOC/1.50 mobileview " + ((ua != null)?ua:"");
				Logger.info("NMC", "SetNMCUserAgent returned " + proxy.ioControl("SetNMCUserAgent " + userAgent) + ".");
				proxy.close();

				Logger.info("NMC", "Done creating NMC");
			} catch (NMCException e) {
				Logger.error("NMC", "Exception after initializing NMC", e);
				onDestroy();
				throw e;
			} catch (RuntimeException e) {
				Logger.error("NMC", "Exception after initializing NMC", e);
				onDestroy();
				throw e;
			}
			
		} else {
			Logger.error("NMC", "Error initializing NMC: " + ret);
			// Native startup failed, so nativeExit is skipped; marking destroyed also keeps
			// finalize from calling shutdown.
			statusListener = null;
			tm_nmc_common_j.unregisterTwonkyLibListener(INSTANCE);
			INSTANCE.destroyed = true;
			INSTANCE = null;
			throw new NMCException("Error initializing NMC", ret);
		}

			
		return INSTANCE;
	}
	
	/**
	 * Failure is only logged; the caller continues either way.
	 */
	private static void createDirectory(String path)
	{
		File f = new File(path);
		if( (f.exists()) && (f.isDirectory()) )
		{
			Logger.debug("NMC", "Directory already exists: " + path);
		}
		else
		{
			if (f.mkdirs())
				Logger.debug("NMC", "Created directory: " + path);
			else
				Logger.error("NMC", "Could not create directory: " + path);
		}			
	}
	
	/**
	 * Entries are written in stream order; the zip stream is closed only when every entry
	 * succeeds.
	 */
	private static void unpackAsset(final Context context, final String resourceName, final String outputPath) throws IOException
	{
		Logger.debug("NMC", resourceName);
		InputStream is = context.getAssets().open(resourceName);
		ZipInputStream zipinputstream = new ZipInputStream(is);
		ZipEntry zipentry;
		zipentry = zipinputstream.getNextEntry();
		while (zipentry != null) 
		{
			// for each entry to be extracted
			String entryName = zipentry.getName();
			
			writeEntry(zipinputstream, entryName, outputPath);
			
			zipentry = zipinputstream.getNextEntry();
		}
		zipinputstream.close();
	}
	
	// The buffer size used to read/write the assets
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * A name ending in "/" is a directory and is created; other entries become files at
	 * outputPath/entryName, whose parent directory must already exist.
	 */
	private static void writeEntry(final InputStream is, String entryName, String outputPath) throws IOException
	{
		OutputStream fos = null;
		byte[] buf = new byte[BUFFER_SIZE];
		int read = 0;
		String fullName = outputPath + "/" + entryName;

		Logger.debug("NMC", "Writing: " + fullName);
		if (!fullName.endsWith("/")) 
		{
			fos = new FileOutputStream(fullName);
			// At the end of the current entry read returns -1, so exactly this entry's bytes are
			// copied.
			while ((read = is.read(buf)) > 0) 
			{
				fos.write(buf, 0, read);
			}
			fos.close();
		}
		else
		{
			// create the directory
			createDirectory(fullName);
		}
	}

	
	/**
	 * Does nothing without an instance; the listener is cleared before unregistering and exiting
	 * so no code is forwarded during shutdown.
	 */
	public static void onDestroy() {
		Logger.info("NMC", "NMC onDestroy called.");
		if (INSTANCE != null) {
		    statusListener = null;
		    tm_nmc_common_j.unregisterTwonkyLibListener(INSTANCE);
			INSTANCE.shutdown();
			INSTANCE = null;
		}
	}

	/**
	 * Finalizer. Is called by Java Garbage Collector
	 */
	@Override
	public void finalize() {
		// Runs nativeExit when the instance is collected without onDestroy having shut it down.
		if (!destroyed) {
		    Logger.warn("NMC","NMC Singleton finalizing but never destroyed.");
		    shutdown();
		}
    }
	
	
	private void shutdown() {
		  if (!destroyed) {
	            destroyed = true;
	            // The time is recorded before nativeExit is called.
	            DESTROY_TIME = System.currentTimeMillis();
	            tm_nmc_common_j.nativeExit();
	        }
	}
	
	
	/**
	 * Returns the time at which the native library was shut down, or 0 if it never was.
	 */
	public static long getDestroyTime() {
		return DESTROY_TIME;
	}
	
	/**
	 * Tell NMC to discover a new device on the Network
	 * 
	 * @param UDN the unique device name of the device to discover
	 */
	static public void discoverDevice(String UDN)
	{
		// Does nothing before initialize or after onDestroy; NMCException is logged, not thrown to
		// the caller.
		if (INSTANCE != null) {
			try {
				NMCServerContext proxy = new NMCServerContext();
				
				Logger.info("NMC", "DiscoverDevice returned " + proxy.ioControl("DiscoverDevice " + UDN) + ".");

				proxy.close();
			} catch (NMCException e) {
				Logger.error("NMC", "Unable to find the device.", e);
			}
		}
	}

	/**
	 * Returns the full path to the secured directory.
	 */
	public static String getSecuredDir() {
		return SECURED_DIR;
	}
    

    /**
     * Public key names for item properties, in a fixed order that callers see as written here.
     */
    public static final String[] ITEM_KEYS = {
        "Object@id",
        "ObjectType", 
        "nmc:hashCode",  
        "ObjectClass", 
        "Title", 
        "nmc:bookmark",
        "nmc:icon",
        "nmc:isDirectory",  
        "Artist",
        "Resource@Duration",
        "Date",
        "Album",
        "ExtraInfo",
        "Resource@Size",
        "nmc:parentDevice"        
  };

  /**
   * Public key names for device properties, in a fixed order that callers see as written here.
   */
  public static final String[] DEVICE_KEYS = {
		  "ObjectType", 
		  "nmc:hashCode", 
		  "ObjectClass", 
		  "friendlyName", 
		  "nmc:bookmark",
		  "nmc:icon",
		  "manufacturer",
		  "modelName",
		  "modelNumber",
		  "modelDescription",
		  "isLocalDevice",  
		  "isRemoteDevice",
		  "isProxyServer",
		  "ExtraInfo"
  };
}
