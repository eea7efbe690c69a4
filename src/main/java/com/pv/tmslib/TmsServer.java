/*
 * Installs, launches and supervises a native media server process for the service. The constructor
 * fixes the data directory, binary name and ini names from a version string, and install() unpacks
 * bundled zip assets into that directory. start() runs the binary on the calling thread and waits
 * for the binary to write its RPC port. It then hands the Process to a ServerMonitor thread that
 * blocks until the process exits. Whether the server counts as running is just whether that thread
 * is alive, so stop() and kill() both work by making the thread end and then clearing its process
 * and URL.
 */
package com.pv.tmslib;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.pv.tmsutil.ServiceHelper;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.utils.AppFlags;
import com.pv.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class to handle and monitor the twonky binary
 */
public class TmsServer {

    /**
     * Passed to the binary as -rmhomedrive; the constructor sets it equal to appDataDir.
     */
    private String rootDir;

    /**
     * Compared as a string, not a number: "7.0" or any lexically greater value selects the 7
     * layout, exactly "6.0" selects the 6 layout, and anything else leaves appDataDir and the
     * names null.
     */
    private static String version = "7.0";

    /**
     * Exit codes the monitor thread recognises; any other exit code is reported through
     * onNativeError.
     */
    private final int stopExitCode = 41;
    private final int restartExitCode = 42;
    private final int unknownExitCode = 0;

    private String appDataDir = null;
    private String appFolder;
    private String serverBinaryName;

    final private String logTag = "TMSNative";

    /**
     * Both are set by the constructor; serverBinaryPath is element zero of the launch command.
     */
    String serverBinaryPath;
    String logFilePath;
    private TwonkyMobileService service;
    /**
     * Replaced with a new instance on each start, because a Thread object can be started only
     * once; the first instance is never started, so isRunning() stays false until start().
     */
    private ServerMonitor monitor = new ServerMonitor();
    private String defaultIniName;
    private String iniName;

    public TmsServer(TwonkyMobileService service, String appFolder) {
        Logger.info(logTag, "TMSNative constructor: application_folder=" + appFolder);
        this.service = service;
        this.appFolder = appFolder;
        serverBinaryName = null;
        // With version "7.0", compareTo returns 0 and this branch is taken, putting everything
        // under appFolder/serverdata.
        if (getVersion().compareTo("7.0") >= 0) {
            appDataDir = this.appFolder + File.separatorChar + "serverdata";
            serverBinaryName = "twonkyserver";
            defaultIniName = "twonkyserver-default.ini";
            iniName = "twonkyserver.ini";
        } else {
            if (getVersion().equals("6.0")) {
                appDataDir = this.appFolder;
                serverBinaryName = "twonkymediaserver";
                defaultIniName = "twonkymedia-server-default.ini";
                iniName = "twonkymedia-server.ini";
            }
        }
        Logger.verbose(logTag, "TMS appdata in " + appDataDir);
        serverBinaryPath = appDataDir + File.separatorChar + serverBinaryName;
        // Server log output passed via -logfile is discarded.
        logFilePath =   "/dev/null";
        Logger.verbose(logTag, "log to " + logFilePath);

        /* twonky's root directory for drive letters is the app data dir */
        rootDir = appDataDir;
    }

    public void shutdown() {
        Logger.debug(logTag, "TMSNative destroy.");
        stop();
    }

    /**
     * True only from monitor.start() until run() returns, which happens after the process exits or
     * the thread is interrupted.
     */
    public boolean isRunning() {
        return monitor.isAlive();
    }

    public String getRpcUrl() {
        // Null whenever the thread is not alive, even if a URL was read earlier.
        return isRunning() ? monitor.rpcUrl : null;
    }

    /**
     * Returns true only if the process launched, reported a non-zero RPC port within 20 seconds,
     * and the monitor thread was alive within 5 seconds after that.
     */
    public boolean start(String contentDir, String language, String privacyFlag) {
        boolean started = false;

        Logger.verbose(logTag, "Start TMS: contentdir=" + contentDir + " language=" + language + " privacyFlag=" + privacyFlag + ".");
        if (isRunning()) {
            Logger.warn(logTag, "TMS already running");
        } else {
            // Kills any process still held by the previous monitor before that monitor is
            // discarded.
            this.monitor.destroy();
            this.monitor = new ServerMonitor();

            if (!monitor.startProcess(contentDir, language, privacyFlag)) {
                Logger.error(logTag, "tmsStart failed");
                // Kills a process that was launched but never reported its port, so it is not left
                // running unwatched.
                this.monitor.destroy();
            } else {
                // The thread starts only after startProcess has set its process field, which run()
                // dereferences.
                this.monitor.start();
                started = waitForStart(5000);
            }
        }

        return started;
    }

    /**
     * Asks the server to shut down over RPC first; kill() is the fallback when there is no URL,
     * the RPC returns null, or the thread has not ended within 5 seconds.
     */
    public void stop() {
        Logger.debug(logTag, "Stop TMS.");

        if (monitor.isAlive()) {
            String rpcUrl = getRpcUrl();

            if (rpcUrl != null &&
                    ServiceHelper.sendRpcWithRetry(rpcUrl + "stop/", 5000, 1) != null &&
                    waitForStop(5000)) {

                this.monitor.destroy();
            } else {
                kill();
            }
        } else {
            // Nothing is being watched, but a process reference or URL may still be held, so both
            // are cleared anyway.
            this.monitor.destroy();
        }
    }

    /**
     * Polls every 200 ms, so a 5000 ms timeout allows about 25 checks; an interrupt of the calling
     * thread ends the wait early, and the result is read from the thread state after the loop.
     */
    private boolean waitForStop(long timeoutMs) {
        long start = System.currentTimeMillis();

        while (monitor.isAlive() && System.currentTimeMillis() < start + timeoutMs) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                break;
            }
        }

        boolean stopped = !monitor.isAlive();

        if (stopped) {
            Logger.info(logTag, "Monitor stopped after " + (System.currentTimeMillis() - start) + "ms.");
        } else {
            Logger.error(logTag, "Monitor failed to stop after " + timeoutMs + "ms.");
        }

        return stopped;
    }

    /**
     * Works like waitForStop, but waits for the thread to become alive rather than to end.
     */
    private boolean waitForStart(long timeoutMs) {
        long start = System.currentTimeMillis();

        while ((!monitor.isAlive()) && System.currentTimeMillis() < start + timeoutMs ) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                break;
            }
        }

        boolean started = monitor.isAlive();

        if (started) {
            Logger.info(logTag, "Monitor started after " + (System.currentTimeMillis() - start) + "ms.");
        } else {
            Logger.error(logTag, "Monitor failed to start after " + timeoutMs + "ms.");
        }

        return started;
    }

    public void kill() {
        Logger.warn(logTag, "Kill TMS.");
        // Interrupting the thread makes process.waitFor() in run() throw, after which run()
        // destroys the process and returns.
        this.monitor.interrupt();       // try to stop monitor thread

        // If the thread still has not ended after 5 seconds, the process reference is kept and
        // nothing more is done.
        if (waitForStop(5000)) {
            this.monitor.destroy();
        }
    }

    /**
     * Owns one server process: startProcess launches it synchronously on the caller's thread, then
     * run() on this thread blocks until the process exits.
     */
    private class ServerMonitor extends Thread {

        private String rpcUrl = null;
        private Process process;
        /**
         * Set by run() from the process's exit status.
         */
        int exitCode;

        public boolean startProcess(String contentDir, String language, String privacyFlag) {
            boolean started = false;

            try {
                Logger.verbose(logTag, "Execute binary: contentdir=" + contentDir + " language=" + language + " privacyFlag=" + privacyFlag);
                // With no language nothing is launched and startProcess returns false.
                if (language != null) {
                    // Eleven fixed elements: the binary path followed by five flag/value pairs.
                    String[] defaultCommand = new String[] {
                        serverBinaryPath,
                        "-v", AppFlags.verbose ? "1" : "0",
                        "-vlevel", "0",
                        "-appdata", appDataDir,
                        "-logfile", logFilePath,
                        "-rmhomedrive", rootDir
                    };

                    String[] contentDirArgument = null;
                    String[] languageArgument = null;
                    String[] privacyArgumnet = null;

                    // Each non-null optional value adds a two-element pair, appended in the order
                    // contentdir, language, reportdevice; with all three present the array holds
                    // 11 + 6 = 17 elements.
                    int argumentsLength = defaultCommand.length;
                    if (contentDir != null) {
                        contentDirArgument = new String[] { "-contentdir", contentDir };
                        argumentsLength += contentDirArgument.length;
                    }
                    if (language != null) {
                        languageArgument = new String[] { "-language", language };
                        argumentsLength += languageArgument.length;
                    }
                    if (privacyFlag != null) {
                        privacyArgumnet = new String[] { "-reportdevice", privacyFlag };
                        argumentsLength += privacyArgumnet.length;
                    }

                    String[] arguments = new String[argumentsLength];

                    System.arraycopy(defaultCommand, 0, arguments, 0, defaultCommand.length);
                    int currentIndex = defaultCommand.length;

                    if (contentDirArgument != null) {
                        System.arraycopy(contentDirArgument, 0, arguments, currentIndex, contentDirArgument.length);
                        currentIndex += contentDirArgument.length;
                    }

                    if (languageArgument != null) {
                        System.arraycopy(languageArgument, 0, arguments, currentIndex, languageArgument.length);
                        currentIndex += languageArgument.length;
                    }
                    if (privacyArgumnet != null) {
                        System.arraycopy(privacyArgumnet, 0, arguments, currentIndex, privacyArgumnet.length);
                        currentIndex += privacyArgumnet.length;
                    }

                    // Must run before exec, so the port read afterwards comes from this launch.
                    deleteDbInfo();

                    // Built only for the log line; exec receives the array, so arguments
                    // containing spaces are not split.
                    String command = "";
                    for (String arg : arguments) {
                        command += arg + " ";
                    }
                    Logger.info(logTag, "Executing native TMS: " + command);

                    process = Runtime.getRuntime().exec(arguments);

                    // Blocks this thread for up to 20 seconds; a null result leaves started false
                    // while the process keeps running until the caller destroys it.
                    rpcUrl = waitForRpcUrl();
                    if (rpcUrl != null) {
                        if (contentDir != null) {
                            ShareSettingsHelper.pushShareSettingsToServer(rpcUrl, new ShareSettingsHelper.ShareSettings((contentDir)));
                        }

                        // Sent with privacyFlag as given, including null.
                        ShareSettingsHelper.setServerPrivacyFlag(rpcUrl, privacyFlag);

                        Logger.info(logTag, "Native TMS started successfully.");
                        started = true;
                    }
                }
            } catch (IOException ex) {
                Logger.error(logTag, "IO exception executing native TMS: " + ex + ".");
            }
            return started;
        }

        /**
         * Replaces Thread's own destroy(): it kills the child process and forgets the URL but does
         * not end the thread, which ends only when waitFor() returns or is interrupted.
         */
        public void destroy() {
            if (process != null) {
                process.destroy();
            }
            rpcUrl = null;
        }

        /**
         * Reads db.info once right away, then every 200 ms, until a URL appears, 20 seconds pass,
         * or the thread is interrupted.
         */
        private String waitForRpcUrl() {
            int tryPortMilSec = 200;
            int waitFor = 20000; //milisec
            long started = System.currentTimeMillis();
            String rpcUrl = readRpcUrl();

            if (rpcUrl == null) {
                Logger.verbose(logTag, "Waiting on server RPC URL...");
            }

            for (;rpcUrl == null && System.currentTimeMillis() < started + waitFor; rpcUrl = readRpcUrl()) {
                try {
                    Thread.sleep(tryPortMilSec);
                } catch (InterruptedException ex) {
                    Logger.error(logTag, ex.toString());
                    break;
                }
            }

            if (rpcUrl != null) {
                Logger.info(logTag, "Server RPC URL " + rpcUrl + " alive after " + (System.currentTimeMillis() - started) + "ms.");
            } else {
                Logger.error(logTag, "Server RPC URL failed to come alive after " + waitFor + "ms.");
            }

            return rpcUrl;
        }

        private void deleteDbInfo() {
            // remove the old db-file first, otherwise we will read the old port
            String dbInfoFilePath = appDataDir + "/db.info";

            File dbFileInfo = new File(dbInfoFilePath);
            dbFileInfo.delete();
        }

        /**
         * db.info is read as key:value lines, and the first line with key "sp" and exactly two
         * parts gives the port; a missing file or missing line yields null.
         */
        private String readRpcUrl() {
            String dbInfoFilePath = appDataDir + "/db.info";

            boolean dbInfoFileExists = false;
            try {
                dbInfoFileExists = new File(dbInfoFilePath).exists();
            } catch (Exception ex) {
                Logger.error(logTag, "Exception getting server RPC URL: " + ex + ".");
            }

            String port = null;
            if (dbInfoFileExists) {
                BufferedReader br = null;
                FileInputStream fin = null;

                try {
                    fin = new FileInputStream(dbInfoFilePath);
                    br = new BufferedReader(new InputStreamReader(fin), 4096);

                    String line = br.readLine();
                    while (line != null) {
                        String[] parts = line.split(":");
                        if (parts.length == 2 && parts[0].equals("sp")) {
                            port = parts[1];

                            // Port "0" counts as not ready yet, so polling continues.
                            if (port.equals("0")) {
                                port = null;
                            }
                            break;
                        }
                        line = br.readLine();
                    }
                } catch (FileNotFoundException ex) {
                    Logger.error(logTag, ex.toString());
                } catch (IOException ex) {
                    Logger.error(logTag, ex.toString());
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException ex) {
                            Logger.error(logTag, ex.toString());
                        }
                    }
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException ex) {
                            Logger.error(logTag, ex.toString());
                        }
                    }
                }
            } else {
                Logger.warn(logTag, "Server db file is not ready");
            }

            String rpcUrl = null;
            if (port != null) {
                // format to get url
                String nullhost = "127.0.0.1";
                // The server is addressed on the loopback interface.
                Logger.info(logTag, "RPC URL http://" + nullhost + ":" + port + "/rpc/");
                rpcUrl = "http://" + nullhost + ":" + port + "/rpc/";
            } else {
                Logger.verbose(logTag, "RPC URL is not ready");
            }
            return rpcUrl;
        }

        /**
         * Runs on the monitor thread after startProcess succeeded and keeps the thread alive
         * exactly as long as the process runs.
         */
        @Override
        public void run() {
            try {
                // Blocks until the process exits; process must already be set, otherwise this
                // throws NullPointerException.
                exitCode = process.waitFor();
                // Cleared at once, so getRpcUrl() stops handing out the URL of a dead server.
                rpcUrl = null;

                switch (exitCode) {
                    case unknownExitCode:
                        Logger.info(logTag, "twonky server UNKNOWN_CODE exit");
                        break;
                    case stopExitCode:
                        Logger.info(logTag, "twonky server STOP exit");
                        break;
                    case restartExitCode:
                        Logger.info(logTag, "twonky server RESTART_CODE exit");
                        break;
                    // Only codes other than 0, 41 and 42 reach the service as errors; for example,
                    // exit code 1 is logged and passed to onNativeError.
                    default:
                        Logger.error(logTag, "twonky server unexpected exit. Code=" + Integer.toString(exitCode));
                        onNativeError("twonky server stopped unexpectedly. Code=" + Integer.toString(exitCode));
                        break;
                }
            } catch (InterruptedException ex) {
                Logger.error(logTag, "monitor thread interrupted");
            }
            // Reached after a normal exit and after an interrupt; the thread then ends and
            // isRunning() becomes false.
            process.destroy();
            rpcUrl = null;
        }
    }

    /**
     * Callback used by TMS thread to report errors
     */
    public void onNativeError(final String reasonMessage) {
        // Called on the monitor thread, not on the thread that called start().
        Logger.error(logTag, "Native error occurred: " + reasonMessage + ".");

        service.reportNativeError(reasonMessage);
    }

    /**
     * Removes any TMS files stored in the application directory
     */
    public void removeOldFiles() {
        // Clears both layouts whatever the current version: first the 6 layout's files directly in
        // appFolder, then the whole data directory.
        removeTms6Files();
        removeTms7Files();
    }

    private void removeTms7Files() {
        Logger.debug(logTag, "removing old TMS7 files");
        // With the 7 layout this is appFolder/serverdata and everything in it.
        File dir = new File(appDataDir);
        deleteRecursive(dir);
    }

    /**
     * Removes all twonky related files in the application folder. It removes
     * whole directories but only files within the main app folder.
     */
    public void removeTms6Files() {
        // Each delete's result is ignored, so files that are already gone cause no error.
        Logger.debug(logTag, "removing old TMS6 files");
        String appDir = appFolder;
        File dir = new File(appDir + "/resources/views");
        deleteRecursive(dir);
        dir = new File(appDir + "/resources");
        deleteRecursive(dir);
        dir = new File(appDir + "/shared_prefs");
        deleteRecursive(dir);
        dir = new File(appDir + "/db.info");
        dir.delete();
        dir = new File(appDir + "/twonkymedia-locations-6.db");
        dir.delete();
        dir = new File(appDir + "/twonkymedia-config1.html");
        dir.delete();
        dir = new File(appDir + "/twonkymedia-config.html");
        dir.delete();
        dir = new File(appDir + "/twonkymedia-server.ini");
        dir.delete();
        dir = new File(appDir + "/twonkymediaserver-log.txt");
        dir.delete();
        dir = new File(appDir + "/twonkymediaserver");
        dir.delete();
        dir = new File(appDir + "/twonkymedia-server-default.ini");
        dir.delete();
        dir = new File(appDir + "/tsbyebye");
        dir.delete();
        dir = new File(appDir + "/twonkymedia-locations.db");
        dir.delete();
        dir = new File(appDir + "/libtmsmonitor.so");
        dir.delete();
        dir = new File(appDir + "/mediaserver.pid");
        dir.delete();
        dir = new File(appDir + "/byebye");
        dir.delete();
    }

    /**
     * Depth-first: children are removed before their directory, and the first child that cannot be
     * deleted stops the walk and returns false, leaving later siblings and the directory in place.
     * A plain file or an empty directory is deleted directly.
     */
    private static boolean deleteRecursive(File dir) {
        boolean deleted = false;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleted = deleteRecursive(new File(dir, children[i]));
                if (!deleted) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Creates the directory
     */
    private void createDirectory(String dirname) {
        // mkdirs also creates missing parents; a failure is only logged, so later writes into the
        // directory are what fail.
        File dirFile = new File(dirname);
        if (dirFile.exists() && dirFile.isDirectory()) {
            Logger.debug(logTag, "Directory already exists: " + dirname);
        } else if (dirFile.mkdirs()) {
            Logger.debug(logTag, "Created directory: " + dirname);
        } else {
            Logger.error(logTag, "Could not create directory: " + dirname);
        }
    }

    /**
     * Installs all the files necessary to run TMS
     */
    public boolean install() {
        boolean installed = false;

        // Empty when the version matched neither layout.
        if (TextUtils.isEmpty(appDataDir)) {
            Logger.error(logTag, "TMS version not set");
        } else {
            Logger.debug(logTag, "installing new files in " + appDataDir);
            installed = installInto(appDataDir);
        }
        return installed;
    }

    /**
     * Installs all the files necessary to run TMS into a given directory
     */
    private boolean installInto(String installDir) {
        // An IOException from an extraction or a chmod command skips the remaining steps and makes
        // the result false; steps already done stay done.
        Logger.debug(logTag, "Creating directories.");
        boolean installed = false;

        try {
            // Created up front because extractEntry opens files without creating their parent
            // directories.
            createDirectory(installDir + "/resources/views");
            createDirectory(installDir + "/db/cache");

            extractZipAsset("tms.zip", installDir);

            // Mode 755 makes the binary executable, so exec in startProcess can launch it.
            Process chmod = Runtime.getRuntime().exec("chmod 755 " + installDir + File.separatorChar + serverBinaryName);

            extractZipAsset("resources.zip", installDir + "/resources");
            extractZipAsset("views.zip", installDir + "/resources/views");
            extractZipAsset("tmsini.zip", installDir);

            // Mode 600 makes both ini files readable and writable by their owner only.
            chmod = Runtime.getRuntime().exec("chmod 600 " + installDir + File.separatorChar + defaultIniName);
            chmod = Runtime.getRuntime().exec("chmod 600 " + installDir + File.separatorChar + iniName);

            // A .nomedia file tells Android's media scanner to skip this directory.
            new File(installDir, ".nomedia").createNewFile();

            installed = true;
        } catch (IOException e) {
            Logger.warn(logTag, "Could not create .nomedia file in " + installDir);
        }
        return installed;
    }

    /**
     * Extracts the contents of the asset zip into a given directory
     */
    private void extractZipAsset(String assetName, String installDir) throws IOException {
        Logger.debug(logTag, assetName);
        AssetManager assets = service.getAssets();
        // A missing asset makes open throw an IOException, which propagates to installInto.
        InputStream is = assets.open(assetName);

        ZipInputStream zipIn = new ZipInputStream(is);
        ZipEntry entry = null;
        // Each entry is written under installDir at its stored name, so entry names decide the
        // subpaths.
        while ((entry = zipIn.getNextEntry()) != null) {
            extractEntry(zipIn, entry.getName(), installDir);
        }
        zipIn.close();
    }

    /**
     * Extracts a single zip entry from its input stream
     */
    private void extractEntry(InputStream zipIn, String name, String installDir) throws IOException {
        final int BUFFER = 4096;

        // The name is appended as stored, so an entry named "a/b.txt" needs installDir/a to exist
        // already.
        String outPath = installDir + "/" + name;
        byte data[] = new byte[BUFFER];
        int count;

        FileOutputStream out;

        Logger.debug(logTag, "Writing: " + outPath);
        // entries ending with a slash are directories
        if (!outPath.endsWith("/")) {
            out = new FileOutputStream(outPath);
            // ZipInputStream.read returns -1 at the end of the current entry, so this copies
            // exactly one entry.
            while ((count = zipIn.read(data)) > 0) {
                out.write(data, 0, count);
            }
            out.close();
        } else {
            createDirectory(outPath);
        }
    }


    /**
     * Returns the static version, which every instance shares.
     */
    private String getVersion() {
        return version;
    }

}
