/*
 * Sets up process-wide state when the app process starts and then hands it to the rest of the app
 * through static getters. onCreate builds helpers on the main thread and stops early in any
 * process whose name is not the package name. It then starts a looper-backed command thread and
 * queues the creation of the Wi-Fi, URI, license, DTCP, TwonkyManager, wizard and channel managers
 * onto it, in that order. Bookmarks and video bookmarks are read from private files at startup,
 * replaced wholesale by callers, and written back on the command thread, with a backup file kept
 * for rollback. Override settings come from a key=value file, an intent bundle or a downloaded
 * copy, and a separate main-thread handler polls external storage before starting the download
 * manager.
 */
package com.pv.twonkybeam.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pv.twonkybeam.BookmarkEntry;
import com.pv.twonkybeam.BookmarkEntry2;
import com.pv.twonkybeam.HomeScreenActivity;
import com.pv.twonkybeam.LicenseManager;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.WifiStateManager;
import com.pv.twonkybeam.analytics.AnalyticsReporter;
import com.pv.twonkybeam.activity.ErrorDialogManager;
import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.channel.ChannelManager;
import com.pv.twonkybeam.common.LegacyApiHelper;
import com.pv.twonkybeam.customURI.CustomUriHandler;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkybeam.dtcp.DtcpActivationManager;
import com.pv.twonkybeam.dtcp.security.WifiStateChangeReceiver;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.twonky.TwonkyEventBroadcaster;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.twonkybeam.wizard.WizardManager;
import com.pv.utils.AppFlags;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One Application object per process, whose statics are shared by the whole app; most getters
 * return null until onCreate, or the command thread, has filled in their field.
 */
public class TwonkyBeamApplication extends Application {
	// Command thread messages
	private static final int WRITE_BOOKMARKS = 1;
	/**
	 * Message codes for the command thread's handler; handleMessage switches on them, so each
	 * value must stay distinct, and each message sent runs the matching step on that thread in
	 * queue order.
	 */
	private static final int CREATE_DTCP_MANAGER = 3;
	private static final int CREATE_WIFI_HELPER = 4;
	private static final int CREATE_TWONKY_MANAGER = 6;
	private static final int CREATE_WIZARD_MANAGER = 7;
	private static final int FORCE_CLOSE = 8;
	private static final int CREATE_CLOUD_HELPER = 11;
	private static final int CREATE_CUSTOM_URI_HANDLER = 12;
	private static final int WRITE_VIDEO_BOOKMARKS = 13;
	private static final int CREATE_LICENSE_MANAGER = 14;

	public static Picasso picasso;
	private static final String TAG = com.pv.twonkybeam.application.TwonkyBeamApplication.class.getSimpleName();
	/**
	 * Folder on external storage whose presence DownloadStartHandler waits for before it starts
	 * the download manager.
	 */
	private static final String externalConfigDir =
        Environment.getExternalStorageDirectory().getAbsolutePath() + "/secured/dlna";
	private DownloadManagerHelper downloadManagerHelper;

	/**
	 * Maps a folder title to its entries; the linked map keeps folders in insertion order, which
	 * is the order they are written to and read back from the bookmarks file.
	 */
	private LinkedHashMap<String, ArrayList<BookmarkEntry>>	bookmarks;
	private List<BookmarkEntry2> videoBookmarks;
	/**
	 * Taken while a setter swaps in a new bookmark collection.
	 */
	private static final Object	bookmarksLock = new Object();
    private static final Object	videoBookmarksLock = new Object();
	/**
	 * Handler on the command thread's looper, assigned in onCreate after the thread has started;
	 * every message sent to it runs on that one thread, in order.
	 */
	private Handler				commandHandler;
	private static SharedPreferences	preferences;
	/**
	 * True when the last check applied override settings from a bundle or read them from the
	 * override file.
	 */
	private static Boolean				overrideLoaded = false;
	public static String overrideFilePath;
	
	/**
	 * getUserAgent treats a value starting with customerName as unset and leaves it out of the
	 * user-agent.
	 */
	private static String customerName = "customerNamePlaceholder";

    public static String localProxyRendererName;
	private static LegacyApiHelper commonHelper;
	private static ApplicationHelper applicationHelper;
	private static TitlePrefixes titlePrefixes;
	private static ErrorDialogManager activityHelper;
	private static DisplayStrings displayStrings;
	/**
	 * Activity currently in front, set and cleared by the activities themselves; null means
	 * AppState reports the app as in the background.
	 */
	private static TwonkyBeamBaseActivity currentActivity;
	private static TwonkyBeamApplication instance;
	private static final AppState appState = new AppState();
    Context context = this;
	private static boolean homeScreenActive = true;
	private static String userAgent;
	private static boolean appExiting = false;
    private static boolean startupComplete = false;
	/**
	 * Created in onCreate; every access goes through exitListenersLock.
	 */
	private static ArrayList<AppExitListener> exitListeners;
	private static Object exitListenersLock = new Object();
	private static WifiStateManager wifiHelper;
	private static TwonkyManager twonkyManager;
	private static TwonkyEventBroadcaster twonkyEventHandler;
	private static DtcpActivationManager dtcpManager;
	private static AppConfig appConfig;
	private static ChannelManager cloudHelper;
	
	/**
	 * Number of retries left for the external storage check; onCreate sets it before the first
	 * check.
	 */
	private int downloadCheckCount = 0;
	/**
	 * Built while the Application object is constructed on the main thread, so its messages run on
	 * the main looper.
	 */
	private final Handler dlmStartHandler = new DownloadStartHandler();
	
	private final WifiStateChangeReceiver wifiStateReceiver = new WifiStateChangeReceiver();

    /**
     * Read and written only through the synchronized accessors below, which lock on this
     * Application object.
     */
    private String pendingUri = null;
    private String pendingTitle = null;


	/**
	 * Runs once per process before any activity. Steps that later code relies on come first:
	 * instance, preferences and logging, then appConfig, which checkForOverrideSettings and
	 * getPackageVersion read.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getInstance works for code called during the rest of startup.
		instance = this;

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        
		if (BuildOptions.isForcedLoggingEnabled()) {
            Log.e(TAG, "onCreate, set forced logging enabled");
			Logger.setEnabled(true);
        }

		Logger.verbose(TAG, "onCreate");
		Logger.verbose(TAG, "processName=" + this.getApplicationInfo().processName);

		// Enable Analytics tracking
		AnalyticsReporter.getInstance().initialize(this);

		AnalyticsReporter.getInstance().reportApplicationLaunchEvent();

		Picasso built = new Picasso.Builder(this).build();

		picasso = built ;

		activityHelper = new ErrorDialogManager();
		applicationHelper = new ApplicationHelper(this);
		titlePrefixes = new TitlePrefixes(this);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			/* The legacy API helper is only needed on OS versions
			 * older than HONEYCOMB.
			 */
			commonHelper = new LegacyApiHelper(this);
		}

		synchronized (exitListenersLock) {
			exitListeners = new ArrayList<AppExitListener>();
        }
        
        // The override file sits in the app's data directory, the parent of the files directory;
        // the reader, the bundle writer and the downloader all use this path.
        overrideFilePath = this.getFilesDir().getParentFile() + "/twonky_override.cfg";
        Logger.verbose(TAG, "Override file location: " + overrideFilePath);

        localProxyRendererName = getResources().getString(R.string.local_proxy_renderer_name);

        if (AppFlags.crashlyticsEnabled) {
            com.crashlytics.android.Crashlytics.start(this);

            String sdkV = com.crashlytics.android.Crashlytics.getCrashlyticsVersion();
            if (sdkV != null) {
                Logger.info(TAG, "onCreate, Using Crashlytics with version=" + sdkV);
            }

            com.crashlytics.android.Crashlytics.log("Crashlytics has been started.");
        }
        else {
            Logger.info(TAG, "onCreate, Crashlytics not started");
        }

        // appConfig must exist before checkForOverrideSettings, which reads its setting keys and
        // puts values into it.
        appConfig = new AppConfig(this);
        appConfig.initializeSettings(this);

        {boolean foreign = false; //Put this block in braces so the variables declared within are scoped
            // in this block only

            // Stop here if our PID belongs to a process with a name other than our package

            int pid = android.os.Process.myPid();
            // Looks up this PID in the running process list. If its process name differs from the
            // package name, as for a secondary process, onCreate returns below, so the command
            // thread, managers and bookmarks are only set up in the main process. If the list is
            // unavailable, the process is treated as the main one.
            Logger.verbose(TAG, "processId=" + String.valueOf(pid));
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> pids = null;
            if (am != null) {
                pids = am.getRunningAppProcesses();
            }

            if (pids != null) {
                for (int i = 0; i < pids.size(); i++) {
                    ActivityManager.RunningAppProcessInfo info = pids.get(i);
                    if (info.pid == pid) {
                        if (!info.processName.equalsIgnoreCase(this.getPackageName())) {
                            foreign = true;
                            Logger.verbose(TAG, "foreign processId=" + info.pid);
                            break;
                        }
                    }
                }
            }

            if (foreign) {
                // Early bail out
                return;
            }
        }

        // Set up and initialize the command processor queue
		Logger.verbose(TAG, "onCreate, start cmd thread");
		// The thread creates its handler inside run, so waitForStartup blocks for up to ten
		// seconds until the latch shows the handler exists; getHandler is only read after that
		// wait.
		CommandThread t = new CommandThread();
		t.start();
		t.waitForStartup();

		// Reads any override file left from an earlier run; with a null intent only the file is
		// consulted.
		checkForOverrideSettings(null);

		displayStrings = new DisplayStrings();

		// Built before the manager messages are sent, so when CREATE_TWONKY_MANAGER runs on the
		// command thread it finds this listener already set.
		twonkyEventHandler = new TwonkyEventBroadcaster(this, this);

        // The messages below are handled one at a time in the order sent, so each manager is fully
        // created before the next one starts; onCreate itself does not wait for any of them.
        commandHandler = t.getHandler();

        // Let the command thread handle the remaining initialization tasks
		commandHandler.sendEmptyMessage(CREATE_WIFI_HELPER);
        commandHandler.sendEmptyMessage(CREATE_CUSTOM_URI_HANDLER);
        commandHandler.sendEmptyMessage(CREATE_LICENSE_MANAGER);
        commandHandler.sendEmptyMessage(CREATE_DTCP_MANAGER);
		commandHandler.sendEmptyMessage(CREATE_TWONKY_MANAGER);
		commandHandler.sendEmptyMessage(CREATE_WIZARD_MANAGER);
        commandHandler.sendEmptyMessage(CREATE_CLOUD_HELPER);

		// Load bookmarks:
	    initializeBookmarks();

	    // Load video bookmarks:
        initializeVideoBookmarks();

		Logger.verbose(TAG, "onCreate, send msg to trigger DownloadManager start sequence");
        // Allows ten re-checks one second apart after the first check, so if the folder never
        // appears the check runs eleven times and gives up about ten seconds later.
        downloadCheckCount = 10;
		dlmStartHandler.sendEmptyMessage(DownloadStartHandler.MSG_CHECK_FOR_DLM_START);
		
	}

	public static TwonkyBeamApplication getInstance() {
		return instance;
	}

	/**
	 * A flow is deferred while the compatibility notice is shown for it; the notice's continue
	 * button starts the flow again.
	 */
	public boolean shouldDeferFlow(int flowId) {
		return activityHelper.showCompatibilityNotice(flowId);
	}

	public static boolean hasInstallError() {
		// TextUtils.isEmpty counts a null installation id as an error as well as an empty one.
		return TextUtils.isEmpty(applicationHelper.getInstallationId());
	}

	public static AppState getAppState() {
		return appState;
	}

	public static LegacyApiHelper getCommonHelper() {
		return commonHelper;
	}
	
	public static boolean isHomeScreenActive() {
		return homeScreenActive;
	}

	public static void setHomeScreenActive(boolean active) {
		homeScreenActive = active;
	}

	/**
	 * Reads the bookmarks file on the calling thread and rebuilds the bookmarks map. The current
	 * format is an int count followed by count rows of three UTF strings: label, URL and folder
	 * title.
	 */
	public void initializeBookmarks() {
		String[]		labels = null;
		String[]		urls = null;
		String[]		titles = null;
		DataInputStream	in = null;
		int				count = 0;
		boolean			failed = false;
		
		Logger.verbose(TAG, "In initializeBookmarks");
		
		// With no file, labels stays null and the default folder is built below.
		if (getFileStreamPath("bookmarks").exists()) {
			try {
				in = new DataInputStream(this.openFileInput("bookmarks"));
				// count keeps this value even if a later row fails to read, and the retry below
				// runs only when it is positive.
				count = in.readInt();
				labels = new String[count];
				urls = new String[count];
				titles = new String[count];
				for (int i=0; i < count; i++) {
					labels[i] = in.readUTF();
					urls[i] = in.readUTF();
					titles[i] = in.readUTF();
				}
				Logger.verbose(TAG, "Read " + count + " from storage");
			}
			catch (IOException e) {
				Logger.error(TAG, "Restore bookmarks failed: " + e);
				failed = true;
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException e) { }
				}
			}
		}

		/* Retry with the older format, which has no row titles */
		if (failed && count > 0) {
			in = null;
			// For example, a file in the two-string format with count 2 holds four strings after
			// the count; reading it as rows of three runs past the end and throws, so this second
			// pass reads it as two label and URL pairs, all filed under the Bookmarks folder.
			try {
				in = new DataInputStream(this.openFileInput("bookmarks"));
				count = in.readInt();
				labels = new String[count];
				urls = new String[count];
				titles = new String[count];
				for (int i=0; i < count; i++) {
					labels[i] = in.readUTF();
					urls[i] = in.readUTF();
					titles[i] = "Bookmarks";
				}
				Logger.verbose(TAG, "Read " + count + " from storage");
				failed = false;
			}
			catch (IOException e) {
				Logger.error(TAG, "Restore bookmarks failed: " + e);
				failed = true;
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException e) { }
				}
			}
		}

		// Always replaced with a fresh map, so a failed read never leaves earlier contents behind.
		bookmarks = new LinkedHashMap<String, ArrayList<BookmarkEntry>>();

		// When both read passes fail, or there is no file, the result is a single Bookmarks folder
		// holding the FOLDER marker entry.
		if (failed || labels == null) {
			ArrayList<BookmarkEntry> ar = new ArrayList<BookmarkEntry>();
			ar.add(new BookmarkEntry("FOLDER", "FOLDER"));
			bookmarks.put("Bookmarks", ar);
		} else if (labels.length > 0) {
			for (int i=0; i < count; i++) {
				// A folder is created the first time its title appears, so the rows of one folder
				// need not be adjacent, and folder order follows first appearance.
				if (!bookmarks.containsKey(titles[i])) {
					ArrayList<BookmarkEntry> ar = new ArrayList<BookmarkEntry>();
					bookmarks.put(titles[i], ar);
				}
				{ //OK to reuse variable names within the scope of different braces
					ArrayList<BookmarkEntry> ar = bookmarks.get(titles[i]);
					// A row with an empty label only creates its folder. A FOLDER row, which the
					// writer emits for an empty folder, has a non-empty label, so it comes back as
					// a FOLDER marker entry in that folder and is written out as the same row next
					// time.
					if(labels[i].length() > 0) {
							ar.add(new BookmarkEntry(labels[i], urls[i]));
					}
				}
			}
		} else if (count == 0) {
			ArrayList<BookmarkEntry> ar = new ArrayList<BookmarkEntry>();
			ar.add(new BookmarkEntry("FOLDER", "FOLDER"));
			bookmarks.put("Bookmarks", ar);
		}
	}

	/**
	 * Reads the video bookmarks file: an int count followed by count pairs of UTF title and JSON
	 * string. Any read failure leaves the list empty rather than partly filled.
	 */
	public void initializeVideoBookmarks() {
        String[]		labels = null;
        String[]		jsons = null;
        DataInputStream 	in = null;
        int 			count = 0;
        boolean			failed = false;

        Logger.verbose(TAG, "In initializeVideoBookmarks");

        if (getFileStreamPath("videobookmarks").exists()) {
            try {
                in = new DataInputStream(this.openFileInput("videobookmarks"));
                count = in.readInt();
                labels = new String[count];
                jsons = new String[count];
                for (int i=0; i < count; i++) {
                    labels[i] = in.readUTF();
                    jsons[i] = in.readUTF();
                }
                Logger.verbose(TAG, "Read " + count + " from storage");
            }
            catch (IOException e) {
				failed = true;
				Logger.error(TAG, "Restore bookmarks failed: " + e);
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException e) { }
				}
			}
		}

        // count sizes the new list; it is zero when the file is missing.
        videoBookmarks = new ArrayList<>(count);

        if (!failed && labels != null && labels.length > 0) {
			for (int i=0; i < count; i++) {
                videoBookmarks.add(new BookmarkEntry2(labels[i], jsons[i]));
			}
		}
	}

	/**
	 * Swaps in the caller's map and queues one write. Removing any queued WRITE_BOOKMARKS first
	 * collapses several quick updates into a single write, which reads whatever map is current
	 * when it runs.
	 */
	public void setBookmarks(LinkedHashMap<String, ArrayList<BookmarkEntry>>	newBookmarks) {
		synchronized (bookmarksLock) {
			bookmarks = newBookmarks;
		}
		commandHandler.removeMessages(WRITE_BOOKMARKS);
		commandHandler.sendEmptyMessage(WRITE_BOOKMARKS);
	}

	/**
	 * Same pattern as setBookmarks: swap the list, then queue a single WRITE_VIDEO_BOOKMARKS in
	 * place of any that are pending.
	 */
	public void setVideoBookmarks(List<BookmarkEntry2> newVideoBookmarks) {
		synchronized (videoBookmarksLock) {
			videoBookmarks = newVideoBookmarks;
		}

		commandHandler.removeMessages(WRITE_VIDEO_BOOKMARKS);
		commandHandler.sendEmptyMessage(WRITE_VIDEO_BOOKMARKS);
	}
	
	/**
	 * Returns a shallow copy: callers may add or remove folders without touching the stored map,
	 * but the entry lists are the same objects.
	 */
	public LinkedHashMap<String, ArrayList<BookmarkEntry>> getBookmarks() {
		return (LinkedHashMap<String, ArrayList<BookmarkEntry>>) bookmarks.clone();
	}

	/**
	 * Copies into a new list, so the result is never null and the caller may change it freely.
	 */
	public List<BookmarkEntry2> getVideoBookmarks() {
		List<BookmarkEntry2> bookmarks = new ArrayList<>();
		if (videoBookmarks != null && videoBookmarks.size() > 0) {
            bookmarks.addAll(videoBookmarks);
        }
		return bookmarks;
	}

	public static SharedPreferences getPreferences() {
		return preferences;
	}

	/**
	 * Applies override settings. With an intent, a config_bundle extra wins over config_loc: the
	 * bundle is applied, written to the override file, and the method returns. config_loc instead
	 * starts a background download and then still reads the current file. With neither extra
	 * nothing changes; with a null intent only the file is read.
	 */
	public static void checkForOverrideSettings(Intent intent) {
	    FileReader 	fr = null;
	    AppConfig 	savedSettings = appConfig;

	    Logger.verbose(TAG, "checkForOverrideSettings");
	    
	    // Cleared first so that the flag reflects only this check.
	    overrideLoaded = false;

	    if(intent != null) {
	    	// look for new override data in intent
		    String config_loc = intent.getStringExtra("config_loc");
	    	Bundle configMap = intent.getBundleExtra("config_bundle");

	    	if((configMap == null) && (config_loc == null)) {
	    		return;
	    	}
	    	
	    	// and convert it here to the config settings
	    	if(configMap != null) {
	    		overrideLoaded = true;
	    		writeOverrideConfig(configMap);
	    		return;
	    	} else if(config_loc != null) {
	    		// Returns at once; when the download succeeds, its onPostExecute calls this method
	    		// again with a null intent to read the new file.
	    		downloadOverrideConfig(config_loc);
	    	}
	    }
	    
	    try {
		    // A missing file throws FileNotFoundException here, and the catch leaves
		    // overrideLoaded false.
		    fr = new FileReader(overrideFilePath);
			
	        if (fr != null) {
	            BufferedReader br = new BufferedReader(fr);

		    	Set<String> sk = appConfig.getSettingKeys();
		    	
	            String 	line;
		        String	key, value;
		        
		        overrideLoaded = true;
	            
	            while((line = br.readLine()) != null) {
            		Logger.verbose(TAG, "checkForOverrideSettings, Read line: " + line);
			        // Lines starting with # or ; are comments. The first = splits key from value
			        // and both are trimmed, so "name = value" gives key "name" and value "value".
			        // A line with no =, or with = as its first character, is skipped, and keys the
			        // config does not know are ignored.
			        int index = line.indexOf('=');
			        if(!line.startsWith("#") && !line.startsWith(";") && index > 0) {
			        	key = line.substring(0, index).trim();
			        	value = line.substring(index + 1).trim();
			        	if(sk.contains(key)) {
			        		appConfig.putSetting(key, value);
			        	}
				    }
	            }
	            br.close();
            }
	    }
	    catch(Exception e) {
	    	// Any read or parse error marks the override as not loaded.
	    	Logger.debug(TAG, "checkForOverrideSettings, Error parsing config file !!! " + e);
			overrideLoaded = false;
	    	appConfig = savedSettings;
	    }
	}

	/**
	 * Writes each bundle key as a "key = value" line, the form the reader above parses, and puts
	 * the same value into appConfig straight away; keys are not checked against the known setting
	 * keys here.
	 */
	private static void writeOverrideConfig(Bundle configMap) {
    	Set<String> 				s = configMap.keySet();
    	String						newValue;
    	Iterator<String>	it;
    	FileWriter 					fw = null;
    	BufferedWriter 				bw = null;
    	
    	it = s.iterator();
	    
	    try {
			// FileWriter without append truncates any earlier override file.
			fw = new FileWriter(overrideFilePath);
			bw = new BufferedWriter(fw);

			String	value;
			
	    	while(it.hasNext()) {
				value = it.next();
				newValue = configMap.getString(value);
				Logger.verbose(TAG, "convert Bundle " + value + " " + newValue);
				appConfig.putSetting(value, newValue);
				bw.write(value);
				bw.write(" = ");
				bw.write(newValue);
				bw.newLine();
	    	}
	    	bw.close();
		}
		catch (Exception e) {
			Logger.error(TAG, "Error writing config file !!! " + e);
		}
	}

	private static void downloadOverrideConfig(String config_loc) {
		// doInBackground runs on a worker thread, and onPostExecute runs on the main thread once
		// it finishes.
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
			/*
			 * Downloads the config file off the main thread.
			 */
			@Override
			protected Boolean doInBackground(String... params) {
				return downloadConfigFile(params[0]);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
				    // Re-read the downloaded override file
					checkForOverrideSettings(null);
				}
			}
		};

		task.execute(config_loc);
	}

    /**
     * Copies the text at location, line by line, into the override file and returns true only if
     * at least one line was written. If toURL fails, or either end cannot be opened, it returns
     * false; a read or write error partway ends the copy and keeps the lines already written.
     */
    private static Boolean downloadConfigFile(String location) {
    	URI uri = URI.create(location);
    	URL url = null;
    	boolean result = false;

    	try {
    	    url = uri.toURL();
    	} catch (MalformedURLException e) {
    		result = false;
    	}

    	if(url != null) {
			BufferedReader reader = null;
			BufferedWriter writer = null;
			String  line = null;

			try {
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
				// Opened with append false, so the old override file is truncated before any
				// downloaded line arrives.
				writer = new BufferedWriter(new FileWriter(overrideFilePath, false));
			} catch(IOException e) {
				Logger.error(TAG, "checkForOverrideSettings file open failed");
				writer = null;
			}

			if(reader != null && writer != null) {
				// line doubles as the loop flag: it ends up null at end of stream, on a read
				// error, or after a write error, and each of these ends the loop.
				do {
					line = null;

					try {
						line = reader.readLine();
					}
					catch(IOException e) {
					}

					if(line != null) {
						try {
                            writer.write(line);
                            writer.newLine();
							result = true;
						} catch(IOException e) {
							line = null;
						}
					}
				} while(line != null);
			}

			// Each stream is closed in its own try, so a failure closing the reader does not stop
			// the writer from being flushed and closed.
			try {
				if(reader != null) {
					reader.close();
				}
			}
			catch(Exception e) {
				Logger.error(TAG, "checkForOverrideSettings file close failed");
			}

			try {
				if(writer != null) {
					writer.close();
				}
			}
			catch(Exception e) {
				Logger.error(TAG, "checkForOverrideSettings file close failed");
			}
		}

		return result;
	}

    public Boolean isOverrideLoaded() {
        return overrideLoaded;
    }

    /**
     * Builds the user-agent on the first call and caches it in userAgent; later calls return the
     * cached string. Example: TwonkyBeamBrowser/<version> (Android <release>; <manufacturer>
     * <model> Build/<display>), with "; " and the customer name added before the closing
     * parenthesis when a real name is set.
     */
    public static String getUserAgent() {
		String deviceSubstr;
		if(customerName == null || customerName.startsWith("customerName")) {
			deviceSubstr = " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + " Build/" + Build.DISPLAY + ")";
		} else {
			deviceSubstr = " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + " Build/" + Build.DISPLAY + "; " + customerName + ")";
		}

		if (null == userAgent) {
			Logger.verbose(TAG, "Customer name and ID: " + customerName);
			String packageVersion = getPackageVersion();
			if (packageVersion != null) {
				userAgent = "TwonkyBeamBrowser/" + packageVersion + deviceSubstr;
				Logger.verbose(TAG, "App user-agent substring " + userAgent);
			} else {
				userAgent = "TwonkyBeamBrowser/" + "??" + deviceSubstr;
				Logger.error(TAG, "Couldn't get package name info.  Setting App user-agent substring to " + userAgent);
			}

			Logger.verbose(TAG, "MF_USER_AGENT_STRING: " + userAgent);
		}

		return userAgent;
	}

	public static String getPackageVersion() {
		return appConfig.getAppVersion();
	}

	public static void setCurrentActivity(TwonkyBeamBaseActivity context) {
        Logger.verbose(TAG, "setCurrentActivity: " + context);
		currentActivity = context;
	}

    public static void markStartupComplete() {
        startupComplete = true;
    }

    /**
     * Records whether the home screen was in front before anything is cleared, whichever activity
     * is passed. The current activity is cleared only if it is the one passed, so a late call from
     * an activity that has already been replaced does not clear its successor.
     */
    public static void clearCurrentActivity(TwonkyBeamBaseActivity context) {
        Logger.verbose(TAG, "clearCurrentActivity: " + context);

		if(currentActivity != null) {
			// remember whether the home screen was the current activity
			if (currentActivity instanceof HomeScreenActivity) {
			    homeScreenActive = true;
			} else {
			    homeScreenActive = false;
			}
		}

        if (context != null && context.equals(currentActivity)) {
			Logger.verbose(TAG, "clearCurrentActivity, cleared: " + context);
			currentActivity = null;
        }
    }
	public static TwonkyBeamBaseActivity getCurrentActivity() {
		return currentActivity;
	}

	public static ErrorDialogManager getActivityHelper() {
		return activityHelper;
	}

	public static ApplicationHelper getApplicationHelper() {
		return applicationHelper;
	}

	public static DisplayStrings getDisplayStrings() {
		return displayStrings;
	}

	public static TitlePrefixes getTitlePrefixes() {
		return titlePrefixes;
	}

	/**
	 * Reports the session, then, under exitListenersLock, marks the app as exiting, notifies every
	 * listener and cleans up the Twonky manager. Listeners are walked over a clone because the
	 * lock is reentrant: a listener that unregisters itself inside onAppExit changes the real list
	 * without disturbing this loop.
	 */
	public static void exitApp() {
		Logger.verbose(TAG, "setAppIsExiting");

        AnalyticsReporter.getInstance().reportApplicationSessionEvent();
        AnalyticsReporter.getInstance().finalizeReporting();

		synchronized (exitListenersLock) {
			appExiting = true;
            if (exitListeners != null) {
				ArrayList<AppExitListener> clone = (ArrayList<AppExitListener>) exitListeners.clone();
                for (AppExitListener listener : clone) {
                    if (listener != null) {
                        listener.onAppExit();
                    }
                }
            }
			
			if(twonkyManager != null) {
				twonkyManager.cleanup();
			}
	    }
	}

	public static boolean isAppExiting() {
		Logger.verbose(TAG, "isAppExiting, val=" + appExiting);
		return appExiting;
	}
	
	public static boolean isStartupComplete() {
	    return startupComplete;
	}

	/**
	 * Posts FORCE_CLOSE instead of killing the process directly, so messages already queued on the
	 * command thread, such as a pending bookmark write, are handled before the kill.
	 */
	public void forceClose() {
		Logger.verbose(TAG, "forceClose");
		commandHandler.sendEmptyMessage(FORCE_CLOSE);
	}
	
	private void doForceClose() {
		Logger.verbose(TAG, "doForceClose");
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Null is ignored, and a listener already in the list is not added a second time.
	 */
	public void registerAppExitListener(AppExitListener listener) {
		Logger.verbose(TAG, "registerAppExitListener() listener " + listener);
		if (listener != null) {
			synchronized (exitListenersLock) {
				if(!exitListeners.contains(listener)) {
					exitListeners.add(listener);
				}
			}
	    }
	}

	public void unregisterAppExitListener(AppExitListener listener) {
		Logger.verbose(TAG, "unregisterAppExitListener() listener " + listener);
		if (listener != null) {
			synchronized (exitListenersLock) {
				if(exitListeners.contains(listener)) {
					exitListeners.remove(listener);
				}
			}
	    }
	}

	public static TwonkyManager getTwonkyManager() {
		return twonkyManager;
	}

	public static DtcpActivationManager getDtcpManager() {
		return dtcpManager;
	}

	public static AppConfig getAppConfig() {
		return appConfig;
	}
	
	/**
	 * Synchronized on the Application object, like the other pending accessors, so a value set on
	 * one thread is visible when read on another.
	 */
	public synchronized String getPendingUri() {
	    return pendingUri;
	}

	public synchronized void setPendingUri(String uri) {
	    pendingUri = uri;
	}

	public synchronized String getPendingTitle() { return pendingTitle; }

	public synchronized void setPendingTitle(String title) {
	    	pendingTitle = title;
	}

    /**
     * Runs on the command thread for WRITE_VIDEO_BOOKMARKS. Writes the current list in the format
     * initializeVideoBookmarks reads, writing a null or empty title or JSON as an empty string.
     */
    private void saveVideoBookmarks() {
		DataOutputStream out = null;
        
        boolean			failed = false;
		
		try {
            List<BookmarkEntry2> bookmarks = getVideoBookmarks();
            if (bookmarks == null) {
                Logger.verbose(TAG, "videoBookmarks is null, return..");
                return;
            }

            int count = bookmarks.size();
			File	currentFile = getFileStreamPath("videobookmarks");

			// The existing file becomes videobookmarks.bak before writing starts; if writing
			// throws, the backup is renamed back below. After a successful write, the .bak file is
			// left in place.
			if (currentFile.exists()) {
				currentFile.renameTo(getFileStreamPath("videobookmarks.bak"));
			}

			// MODE_PRIVATE creates the file or truncates an existing one.
			out = new DataOutputStream(openFileOutput("videobookmarks", Context.MODE_PRIVATE));

			out.writeInt(count);
			Logger.verbose(TAG, "wrote count " + count);

            for (BookmarkEntry2 entry : bookmarks) {
                if (entry != null) {
                    if(TextUtils.isEmpty(entry.getTitle())) {
                        out.writeUTF("");
                        Logger.verbose(TAG, "wrote empty label");
                    } else {
                        out.writeUTF(entry.getTitle());
                        Logger.verbose(TAG, "wrote label: " + entry.getTitle());
                    }
                    if(TextUtils.isEmpty(entry.getJsonString())) {
                        out.writeUTF("");
                        Logger.verbose(TAG, "wrote empty json");
                    } else {
                        out.writeUTF(entry.getJsonString());
                        Logger.verbose(TAG, "wrote json: " + entry.getJsonString());
                    }
                }
            }
		}
		catch (IOException e) {
			Logger.error(TAG, "Save bookmarks failed: " + e);
			failed = true;
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) { }
			}
		}
		
		// Restore the backup if writing failed
		if (failed) {
			File	backupFile = getFileStreamPath("videobookmarks.bak");

			if (backupFile.exists()) {
				backupFile.renameTo(getFileStreamPath("videobookmarks"));
			}
		}
	}
	
	/**
	 * isInBackground reads currentActivity, so the answer depends on activities calling
	 * setCurrentActivity and clearCurrentActivity.
	 */
	public static class AppState {
		/** True while none of the app's activities is in front. */
		public boolean isInBackground() {
			return currentActivity == null;
		}
	}

	/**
	 * Shared text fields, each starting as a single space, that code elsewhere reads and assigns
	 * directly.
	 */
	public static class DisplayStrings {
		public String	titleText = " ";
		public String	subtitleText = " ";
		public String	detailText = " ";
		public String	footerText = " ";
		public String	captionText = " ";
		
		public DisplayStrings() { }
	}

	/**
	 * Prefixes read from string resources once, when onCreate builds this object; the fields are
	 * final and do not change afterwards.
	 */
	public static class TitlePrefixes {
		public final String mediaTitlePrefix;
		public final String videoTitlePrefix;
		public final String audioTitlePrefix;
		public final String pictureTitlePrefix;

		protected TitlePrefixes(Context context) {
			mediaTitlePrefix = context.getString(R.string.genericMediaTitlePrefix);
			videoTitlePrefix = context.getString(R.string.genericVideoTitlePrefix);
			audioTitlePrefix = context.getString(R.string.genericAudioTitlePrefix);
			pictureTitlePrefix = context.getString(R.string.genericPictureTitlePrefix);
		}
	}

	/**
	 * Looper thread that owns commandHandler; the bookmark writes and all the manager creation run
	 * here, one message at a time, off the main thread.
	 */
	private class CommandThread extends Thread {
		private Handler handler;
		private final CountDownLatch startLatch = new CountDownLatch(1);

		@Override
		public void run() {
			// Looper.prepare must come before the Handler is built, so the handler binds to this
			// thread's queue.
			Looper.prepare();

			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Logger.verbose(TAG, "App command processor got message " + msg);

					switch (msg.what) {
					// Writes the rows initializeBookmarks reads: an int count, then label, URL and
					// folder title for each row. The count is computed first so that it matches
					// the rows written.
					case WRITE_BOOKMARKS:
						DataOutputStream out = null;
						
						boolean			failed = false;

						try {
							LinkedHashMap<String, ArrayList<BookmarkEntry>>	bookmarks = getBookmarks();

							Set<String> keys = bookmarks.keySet();

							Iterator<String> itr = keys.iterator();
							int	count = 0;

							// empty folders are stored as a single entry
							while (itr.hasNext()) {
								String key = itr.next();
								ArrayList<BookmarkEntry> ar = bookmarks.get(key);
								int size = ar.size();
								// Example: folder A with two entries and folder B with none give
								// count 2 + 1 = 3, since B is written as one FOLDER row.
								if(size == 0) {
									size++;
								}
								count += size;
							}

							// Same backup and rollback as saveVideoBookmarks, using bookmarks.bak.
							File	currentFile = getFileStreamPath("bookmarks");

							if (currentFile.exists()) {
								currentFile.renameTo(getFileStreamPath("bookmarks.bak"));
							}

							out = new DataOutputStream(openFileOutput("bookmarks", Context.MODE_PRIVATE));
							out.writeInt(count);
							Logger.verbose(TAG, "wrote count " + count);
							// A fresh iterator walks the folders again, in the same linked order,
							// for the row pass.
							itr = keys.iterator();

							while (itr.hasNext()) {
								String key = itr.next();
								ArrayList<BookmarkEntry> ar = bookmarks.get(key);
								if(ar.size() == 0) {
									Logger.verbose(TAG, "wrote label " + "FOLDER");
									out.writeUTF("FOLDER");
									Logger.verbose(TAG, "wrote url " + "FOLDER");
									out.writeUTF("FOLDER");
									Logger.verbose(TAG, "wrote key " + key);									
									out.writeUTF(key);
								} else {
									for (int m=0; m < ar.size(); m++) {
										BookmarkEntry	bookmark = ar.get(m);

										if (bookmark.getTitle() != null && bookmark.getUrl() != null) {
											Logger.verbose(TAG, "wrote label " + bookmark.getTitle());
											out.writeUTF(bookmark.getTitle());
											Logger.verbose(TAG, "wrote url " + bookmark.getUrl());
											out.writeUTF(bookmark.getUrl());
											Logger.verbose(TAG, "wrote key " + key);									
											out.writeUTF(key);
										} else {
											// keep the row count in step; an empty label is skipped on load
											out.writeUTF("");
											out.writeUTF("");
											out.writeUTF(key);
										}
									}
								}
							}
							Logger.verbose(TAG, "Wrote " + count + " to storage");
						}
						catch (IOException e) {
							Logger.error(TAG, "Save bookmarks failed: " + e);
							failed = true;
						}
						finally {
							if (out != null) {
								try {
									out.close();
								}
								catch (IOException e) { }
							}
						}
						
						// Restore the backup if writing failed
						if (failed) {
							File	backupFile = getFileStreamPath("bookmarks.bak");

							if (backupFile.exists()) {
								backupFile.renameTo(getFileStreamPath("bookmarks"));
							}
						}
						break;

					case CREATE_WIFI_HELPER:
						wifiHelper = WifiStateManager.createInstance(TwonkyBeamApplication.this);
						// Broadcasts to this receiver are delivered on the main thread, not on the
						// command thread that registers it.
						registerReceiver(wifiStateReceiver, WifiStateChangeReceiver.createWifiStateFilter());
						break;

					case CREATE_TWONKY_MANAGER:
						twonkyManager = TwonkyManager.createInstance(TwonkyBeamApplication.this);
						// Attaches the event broadcaster built in onCreate as the manager's
						// listener.
						getTwonkyManager().setListener(twonkyEventHandler);
						break;

					case CREATE_DTCP_MANAGER:
						dtcpManager = DtcpActivationManager.getInstance(TwonkyBeamApplication.this);
						break;
						
					case CREATE_WIZARD_MANAGER:
						WizardManager.createInstance(TwonkyBeamApplication.this);
						break;

                    case FORCE_CLOSE:
                        doForceClose();
                        break;

                    case CREATE_CLOUD_HELPER:
                        cloudHelper = ChannelManager.getInstance(TwonkyBeamApplication.this);
                        break;

                    case CREATE_CUSTOM_URI_HANDLER:
                        CustomUriHandler.createInstance(TwonkyBeamApplication.this);
                        break;

                    case WRITE_VIDEO_BOOKMARKS:
                        saveVideoBookmarks();
                        break;

                    case CREATE_LICENSE_MANAGER:
                        LicenseManager.init(TwonkyBeamApplication.this);
                        // Asks for the current license state only if init left an instance to
                        // query.
                        LicenseManager lm = LicenseManager.getInstance();
                        if (lm != null) {
                            lm.queryLicenseState();
                        }
                        break;
					}
				}
			};

			Logger.verbose(TAG, "Thread created");
			// Counted down only after handler is assigned, so when waitForStartup returns without
			// timing out, getHandler is non-null.
			startLatch.countDown();
			Looper.loop();
		}

		public Handler getHandler() {
			return handler;
		}

		/**
		 * Called by caller thread during program startup to wait for command thread to begin processing messages.
		 * Some subsequent initialization steps depend on the completion of an initialization step by the command
		 * processor thread.
		 */
		public void waitForStartup() {
			Logger.verbose(TAG, "Waiting for application to start up.");
			try {
				// On a timeout or an interruption, startup carries on; the wait never exceeds ten
				// seconds.
				if (!startLatch.await(10000, TimeUnit.MILLISECONDS)) {
					Logger.error(TAG, "Wait timeout triggered");
				}
			} catch (InterruptedException e) {
				Logger.info(TAG, "Application message handler startup interrupted: ", e);
			}
		}
	}

	public interface AppExitListener {
		/**
		 * Process App Exit - clean up resources, etc.
		 */
		public abstract void onAppExit();
	}

	/**
	 * Runs on the main looper. MSG_CHECK_FOR_DLM_START checks that external storage is mounted,
	 * even read-only, and that externalConfigDir exists; once both hold, it posts MSG_DLM_START,
	 * which gets and initializes the DownloadManagerHelper.
	 */
	private final class DownloadStartHandler extends Handler {
	    public static final int MSG_DLM_START = 9;
	    public static final int MSG_CHECK_FOR_DLM_START = 10;
	    
	    @Override
	    public void handleMessage(Message msg) {
	        Logger.verbose(TAG, "DLMStartHandler::handleMessage, msg.what=" + msg.what);
	        switch (msg.what) {
	        case MSG_DLM_START:
	            Logger.verbose(TAG, "DLMStartHandler::handleMessage, start DownloadManagerHelper");
	            downloadManagerHelper = DownloadManagerHelper.getInstance();
	            downloadManagerHelper.init(TwonkyBeamApplication.this, true);
	            Logger.verbose(TAG, "DLMStartHandler::handleMessage, start DownloadManagerHelper init done");
	            break;
	        case MSG_CHECK_FOR_DLM_START:
	            String storageState = Environment.getExternalStorageState();
	            Logger.verbose(TAG, "DLMStartHandler::handleMessage, storage state=" + storageState);
	            if (Environment.MEDIA_MOUNTED.equals(storageState)  || 
	                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
	                File secstorageDir = new File(externalConfigDir);
	                Logger.verbose(TAG, "DLMStartHandler::handleMessage, check folder=" + secstorageDir.getAbsolutePath());
	                if (secstorageDir != null && secstorageDir.exists()) {
	                    Logger.verbose(TAG, "DLMStartHandler::handleMessage, folder exists, trigger start of DLM...");
	                    // Clearing queued checks first keeps a stray delayed check from running
	                    // after the start.
	                    this.removeMessages(MSG_CHECK_FOR_DLM_START);                    
	                    sendEmptyMessage(MSG_DLM_START);
	                    return;
	                }
	            }
	            // Post-decrement: the value tested is the one before subtracting, so a count of 0
	            // stops the checks and any positive count schedules one more check a second later.
	            this.removeMessages(MSG_CHECK_FOR_DLM_START);
	            // retry once per second until the count runs out
	            if (downloadCheckCount-- > 0) {
	            	Logger.verbose(TAG, "DLMStartHandler::handleMessage, folder does not exists, trigger re-check...");
	            	sendEmptyMessageDelayed(MSG_CHECK_FOR_DLM_START, 1000);
	            } else {
	            	Logger.verbose(TAG, "DLMStartHandler::handleMessage, folder does not exists, wait count exceeded, bail out...");
	            }
	            break;
	        }
	    }
	}   
}
