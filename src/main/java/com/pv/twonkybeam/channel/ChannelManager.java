/*
 * Downloads a JSON list of channel tiles for the browser home grid and turns it into
 * ChannelDefinition objects, running all network and parse work on a private thread with its own
 * Looper. Each manager starts that thread in its constructor and queues message 302. That message
 * downloads the configuration, 303 parses it into the shared channel list, and 304 calls every
 * ChannelListener with the loaded flag. All three steps run in turn on the one loader thread,
 * while callers on other threads read the list through getChannels() and the flag through
 * isLoaded(). getInstance() keeps one manager per context.
 */
package com.pv.twonkybeam.channel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.common.LocaleHeaders;
import com.pv.twonkybeam.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Channel manager, used by ChannelAdapter.
// Only a single manager needed per application context, stored in a global WeakHashMap.
public class ChannelManager {

    private static final String logTag = ChannelManager.class.getSimpleName();

    /**
     * Implementations are called on the loader thread, not the UI thread, so any view update must
     * be posted to the UI thread, as ChannelAdapter does.
     */
    public interface ChannelListener {
        void onChannelsReady(boolean hasChannels);
    }

    // Logical grid tiles configuration (JSON retrieved from online resource).
    private String configJson;

    // Keeps track of single manager instance per context.
    static WeakHashMap<Context, WeakReference<ChannelManager>> instances =
            new WeakHashMap<Context, WeakReference<ChannelManager>>();

    /**
     * Only used to read string resources for the two URLs.
     */
    private Context context = null;

    /**
     * Written on the loader thread and read from callers' threads, hence the synchronized
     * accessors at the end of the class.
     */
    private boolean loaded = false;

    // Displayed logical tiles, based on the downloaded configuration.
    public class ChannelDefinition {
        public String name;
        public String url;
        public String thumbnailUrl;
        public Drawable favicon;

        public ChannelDefinition(String url, String thumbUrl, String name) {
            this.url = url;
            this.thumbnailUrl = thumbUrl;
            this.name = name;
        }

        /**
         * A definition needs all three fields non-empty; a missing "name" or "url" key reads as ""
         * and fails here.
         */
        public boolean isValid() {
            return !(TextUtils.isEmpty(url) || TextUtils.isEmpty(thumbnailUrl) || TextUtils.isEmpty(name));
        }
    }
    /**
     * One list instance for the manager's whole life; each parse replaces its contents rather than
     * the list itself.
     */
    private final List<ChannelDefinition> channels = new CopyOnWriteArrayList<ChannelDefinition>();

    /**
     * Returns the live list, not a copy, so a holder such as ChannelAdapter sees later parses
     * through the same reference, but must still refresh its views on its own.
     */
    public List<ChannelDefinition> getChannels() {
        Logger.verbose(logTag, "getDefinitions()");
        return channels;
    }

    // Added and removed on the UI thread while the loader thread notifies, so iteration works on a copy.
    private final List<ChannelListener> listeners = new CopyOnWriteArrayList<ChannelListener>();

    // Separate thread and handler for executing some operations without blocking the main thread.
    private Handler handler;
    /**
     * The thread and its handler hold the manager only weakly, so the running thread does not keep
     * the manager reachable and finalize() can still run and stop it.
     */
    private static class ChannelLoaderThread extends Thread {
        WeakReference<ChannelManager> managerRef;
        private final CountDownLatch ready = new CountDownLatch(1);
        private Handler handler;
        private ChannelLoaderThread() { /* not used */ }
        ChannelLoaderThread(ChannelManager manager) {
            this.managerRef = new WeakReference<ChannelManager>(manager);
        }
        @Override
        public void run() {
            Looper.prepare();
            handler = new ChannelLoaderHandler(managerRef.get());
            Logger.verbose(logTag, "Thread created");
            // Counted down only after the handler field is set, so once awaitStart() returns,
            // getHandler() sees the handler.
            ready.countDown();
            // Blocks here processing messages until the looper is quit in finalize().
            Looper.loop();
        }
        public Handler getHandler() { return handler; }
        public void awaitStart() {
            Logger.verbose(logTag, "Waiting for helper thread to start up.");
            try {
                ready.await();
            }
            catch (InterruptedException e) {
                Logger.error(logTag, "Helper message handler startup interrupted: ", e);
            }
        }
    }
    /**
     * Messages are handled one at a time on the loader thread, so load, parse and notify never
     * overlap, and configJson and thumbBaseUrl are touched by that thread only.
     */
    private static class ChannelLoaderHandler extends Handler {
        WeakReference<ChannelManager> managerRef;
        ChannelLoaderHandler(ChannelManager manager) {
            this.managerRef = new WeakReference<ChannelManager>(manager);
        }
        @Override
        public void handleMessage(final Message msg) {
            final ChannelManager manager = managerRef.get();
            // Once the manager has been collected, any message still queued is dropped.
            if (manager != null) {
                Logger.verbose(logTag, "Helper thread got message " + msg);
                switch (msg.what) {
                    case 302: // load resource
                        manager.loadResource();
                        break;

                    case 303: // parse configuration
                        manager.parseConfig();
                        break;

                    case 304: // channels ready
                        manager.notifyListeners();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private String thumbBaseUrl; // sub-url common to all, loaded from context resource

    /**
     * The map holds the context key weakly and the manager through a WeakReference, so a manager
     * no longer held elsewhere can be collected; the next call then builds a fresh one with a new
     * loader thread and a new initial load. Access is synchronized on the map because WeakHashMap
     * is not thread-safe.
     */
    public static ChannelManager getInstance(Context context) {
        ChannelManager instance = null;

        synchronized (instances) {
            WeakReference<ChannelManager> ref = instances.get(context);
            if (ref != null) {
                instance = ref.get();
            }
            if(instance == null) {
                instance = new ChannelManager(context);
                instances.put(context, new WeakReference<ChannelManager>(instance));
            }
        }
        return instance;
    }

    private ChannelManager(Context context) {
        this.context = context; // we keep an associated application context as a resource source (not the activity context).

        // Start the worker thread and prepare message handler.
        ChannelLoaderThread handlerThread = new ChannelLoaderThread(this);
        handlerThread.start();
        // Blocks the caller until the loader thread has prepared its Looper and created the
        // handler.
        handlerThread.awaitStart();
        handler = handlerThread.getHandler();

        // Cause a resource load to be scheduled in handler (download only on background thread).
        handler.sendEmptyMessage(302);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Quitting the Looper makes Looper.loop() return, so the loader thread ends along with
            // the manager.
            if (handler != null) { handler.getLooper().quit(); }
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Queues another full load; loads queued back to back each run to the end in order, each
     * ending with its own listener call.
     */
    public void reload() {
        if (handler != null) {
            handler.sendEmptyMessage(302);
        }
    }

    private void parseConfig() {
        Logger.verbose(logTag, "parseJSONConfig()");
        // An empty configuration marks the manager unloaded and still notifies listeners, while
        // the channel list keeps its previous contents.
        if (TextUtils.isEmpty(configJson)) {
            setLoaded(false);
            if (handler != null) { handler.sendEmptyMessage(304); }
            return;
        }

        List<ChannelDefinition> parsed = new ArrayList<ChannelDefinition>();
        try {
            // Parse configuration JSON object.
            // The tiles are gathered apart and then replace the list, so a JSON error part-way
            // leaves only the tiles parsed so far, with loaded set false.
            JSONObject jsonConfig = new JSONObject(configJson);
            // Expected shape: {"tiles":[{"k1":{"name":..,"url":..,"thumbnail":..}}, ...]}; each
            // tile object may hold several keys, each mapped to one definition.
            JSONArray tiles = jsonConfig.getJSONArray("tiles");
            for (int i = 0; i < tiles.length(); i++) {
                JSONObject item = tiles.getJSONObject(i);
                Iterator iter = item.keys();
                while (iter.hasNext()) {
                    Object keyObj = iter.next();
                    if (keyObj instanceof String) {
                        String key = (String)keyObj;
                        Logger.verbose(logTag, "key: " + key);
                        JSONObject def = item.getJSONObject(key);
                        String name = readJsonString(def, "name");
                        Logger.verbose(logTag, "name: " + name);
                        String url = readJsonString(def, "url");
                        Logger.verbose(logTag, "url: " + url);
                        // With prefix P and "thumbnail" value "a.png" this gives "Pa.png". A
                        // missing thumbnail gives P alone, which still passes isValid(). With no
                        // prefix every thumbnailUrl is null, so no tile is kept and loaded ends
                        // false.
                        String thumbUrl = (TextUtils.isEmpty(thumbBaseUrl) ?
                                null : thumbBaseUrl + readJsonString(def, "thumbnail"));
                        Logger.verbose(logTag, "thumb: " + thumbUrl);
                        ChannelDefinition channel = new ChannelDefinition(url, thumbUrl, name);
                        if (channel.isValid()) {
                            parsed.add(channel);
                        }
                    }
                }
            }
            // True only when at least one tile passed isValid().
            setLoaded(parsed.size() > 0);
        }
        catch (JSONException e) {
            Logger.error(logTag, e.getMessage());
            e.printStackTrace();
            setLoaded(false);
        }
        channels.clear();
        channels.addAll(parsed);
        // Queued after the list is replaced, so listeners read the new contents.
        if (handler != null) { handler.sendEmptyMessage(304); }
    }

    /**
     * A missing key gives "" rather than null, with a warning logged.
     */
    private String readJsonString(JSONObject json, String key) {
        Logger.verbose(logTag, "getStringFromJSON()");
        String value = "";
        try {
            value = json.getString(key);
        }
        catch (JSONException e) {
            Logger.warn(logTag, "Error parsing field " + key + ": " + e.getMessage());
        }
        return value;
    }

    // A housemade JSON retriever, based on the basic Apache HTTP API.
    private String downloadJson(String urlStr) {
        Logger.verbose(logTag, "downloadJSON()");
        if (TextUtils.isEmpty(urlStr)) {
            Logger.error(logTag, "Invalid input url (empty).");
            return null;
        }
        try {
            URL url = new URL(urlStr);
            HttpGet request = new HttpGet(url.toString());

            // Set User-Agent and Accept-Language.
            String defUserAgent = System.getProperty("http.agent");
            // For a default agent "A" and an application agent "B" the header becomes "A B"; with
            // no default agent the header is left unset.
            if (!TextUtils.isEmpty(defUserAgent)) {
                String userAgent = defUserAgent + " " + TwonkyBeamApplication.getUserAgent();
                Logger.verbose(logTag, "Setting User-Agent to: " + userAgent);
                request.setHeader("User-Agent", userAgent);
            }
            // Only set when LocaleHeaders yields a non-empty value.
            String acceptLanguage = LocaleHeaders.getAcceptLanguage();
            if (!TextUtils.isEmpty(acceptLanguage)) {
                Logger.verbose(logTag, "Setting Accept-Language to: " + acceptLanguage);
                request.setHeader("Accept-Language", acceptLanguage);
            }

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();

            // Read content from buffered application/json reader.
            HttpEntity bufferedEntity = new BufferedHttpEntity(entity);
            InputStream content = bufferedEntity.getContent();
            // The reader's charset is picked from any byte order mark at the start of the body.
            BufferedReader bufferedReader = openBufferedReader(content);
            StringBuilder strBld = new StringBuilder();
            String line = null;
            // readLine() drops line terminators, so lines are joined with nothing between them;
            // JSON tolerates this since line breaks only separate tokens.
            while ((line = bufferedReader.readLine()) != null) {
                strBld.append(line);
            }
            bufferedReader.close();
            Logger.verbose(logTag, strBld.toString());
            return strBld.toString();
        }
        catch (MalformedURLException e) {
            Logger.error(logTag, e.getMessage());
            e.printStackTrace();
        }
        catch (IOException e) {
            Logger.error(logTag, e.getMessage());
            e.printStackTrace();
        }
        // Null on any failure, which loadResource() treats like an empty download.
        return null;
    }

    // Used in downloadJSON tryies to detect the Unicode BOM and interpret content
    // with the appropriate character encoding.
    // This is a very primitive way to do it.
    public BufferedReader openBufferedReader(final InputStream input) throws IOException {
        // Lets reset() rewind over the up to three bytes read while checking for a byte order
        // mark.
        input.mark(3);
        int c1, c2, c3;
        c1 = input.read();
        c2 = input.read();
        // Bytes FF FE select UTF-16LE and FE FF select UTF-16BE; those two bytes are not rewound,
        // so the reader starts after the mark.
        if (c1 == 0xFF && c2 == 0xFE) {
            Logger.verbose(logTag, "UTF-16LE");
            return new BufferedReader(new InputStreamReader(input, "UTF-16LE"));
        }
        else if (c1 == 0xFE && c2 == 0xFF) {
            Logger.verbose(logTag, "UTF-16BE");
            return new BufferedReader(new InputStreamReader(input, "UTF-16BE"));
        }
        else {
            // The third byte is read only when the first two matched no UTF-16 mark.
            c3 = input.read();
            // EF BB BF selects UTF-8, and those three bytes are skipped.
            if (c1 == 0xEF && c2 == 0xBB && c3 == 0xBF) {
                Logger.verbose(logTag, "UTF-8");
                return new BufferedReader(new InputStreamReader(input, "UTF-8"));
            }
            else {
                Logger.verbose(logTag, "default");
                // With no mark recognised, the stream is rewound and read in the platform's
                // default charset, so no content byte is lost.
                input.reset();
                return new BufferedReader(new InputStreamReader(input));
            }
        }
    }

    /**
     * Runs on the loader thread for message 302.
     */
    private void loadResource() {
        Logger.verbose(logTag, "loadChannelResource()");
        // The thumbnail prefix is read with each load, as the list's address is, and used by its parse.
        thumbBaseUrl = getThumbBaseUrl();
        configJson = downloadJson(getDefinitionsUrl());
        // A failed download skips the parse entirely and goes straight to the listener call.
        if (TextUtils.isEmpty(configJson)) {
            setLoaded(false);
            if (handler != null) { handler.sendEmptyMessage(304); }
        }
        else if (handler != null) {
            // The parse goes to the back of the queue, behind any message already waiting.
            handler.sendEmptyMessage(303);
        }
    }

    private String getDefinitionsUrl() {
        Logger.verbose(logTag, "getGridTileDefinitionResourceURL()");
        String url = null;
        try {
            // The app config's channel_list_url (override file) comes first. Null if the resource is
            // missing, which downloadJson turns into a failed load.
            url = TwonkyBeamApplication.getAppConfig().getValue("channel_list_url");
            // A non-empty config value wins; otherwise the bundled string resource is used.
            url = TextUtils.isEmpty(url) ? context.getResources().getString(R.string.browser_home_default_resource_url) : url;
        }
        catch (Resources.NotFoundException e) {
            Logger.error(logTag, e.getMessage());
            e.printStackTrace();
        }
        // May return null or an empty string, which downloadJson() reports as invalid and returns
        // null for.
        return url;
    }

    private String getThumbBaseUrl() {
        Logger.verbose(logTag, "getGridTileThumbBaseURL()");
        String url = null;
        try {
            url = TwonkyBeamApplication.getAppConfig().getValue("channel_thumbnail_url");
            // Same precedence as the list URL: the config value first, then the bundled resource.
            url = TextUtils.isEmpty(url) ? context.getResources().getString(R.string.browser_home_default_thumbnail_url_prefix) : url;
        }
        catch (Resources.NotFoundException e) {
            Logger.error(logTag, e.getMessage());
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Attaches an icon to the definition at the given index; an index outside the current list
     * only logs a warning.
     */
    public void setFavicon(Drawable favicon, int index) {
        try {
            ChannelDefinition channel = channels.get(index);
            if (channel != null) {
                channel.favicon = favicon;
            }
        }
        catch (IndexOutOfBoundsException e) {
            Logger.warn(logTag, "setFavicon, no channel definition for index=" + index);
        }
    }

    public void addListener(ChannelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the loader thread, and every listener receives the same loaded flag.
     */
    private void notifyListeners() {
        for (ChannelListener listener: listeners) {
            listener.onChannelsReady(isLoaded());
        }
    }

    /**
     * Synchronized together with isLoaded() so a flag written on the loader thread is seen by
     * readers on other threads.
     */
    private synchronized void setLoaded(boolean loaded) { this.loaded = loaded; }
    public synchronized boolean isLoaded() { return loaded; }

}
