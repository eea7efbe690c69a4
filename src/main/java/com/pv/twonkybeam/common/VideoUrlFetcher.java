/*
 * Recognises URLs of known video sites and fetches text responses for a batch of items on a
 * background AsyncTask. isVideoUrl tests a URL against a static list of regular expressions. fetch
 * starts a FetchTask that requests baseUrl plus each item's url in turn. The task reports
 * progress, each body or failure, and completion or cancellation through a FetchCallback held by a
 * soft reference. Only the latest task is stored, and cancel() acts on that one.
 */
package com.pv.twonkybeam.common;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pv.twonkybeam.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class VideoUrlFetcher
{

    private static final String logTag = VideoUrlFetcher.class.getSimpleName();
    
    private static final List<String> videoSitePatterns = new ArrayList<String>();
    static
    {
        // URL patterns of known video sites.
        videoSitePatterns.add(".*youtube[-nocookie]*.com.*/");
        videoSitePatterns.add(".*youtu.be.*/");
        videoSitePatterns.add(".*cnn.com.*/");
        videoSitePatterns.add(".*aol.com.*/");
        videoSitePatterns.add(".*ted.com.*/");
        videoSitePatterns.add(".*espn.com.*/");
        videoSitePatterns.add(".*foxnews.com.*/");
        videoSitePatterns.add(".*reuters.com.*/");
        videoSitePatterns.add(".*dailymotion.com.*/");
        videoSitePatterns.add(".*vimeo.com.*/");
        videoSitePatterns.add(".*nasa.gov.*/");
        videoSitePatterns.add(".*toongoggles.com.*/");
        videoSitePatterns.add(".*veoh.com.*/");
        videoSitePatterns.add(".*collegehumor.com.*/");
        videoSitePatterns.add(".*funnyordie.com.*/");
        videoSitePatterns.add(".*metacafe.com.*/");
        videoSitePatterns.add(".*lstudio.com.*/");
        videoSitePatterns.add(".*whitehouse.gov.*/");
        videoSitePatterns.add(".*imdb.com.*/");
        videoSitePatterns.add(".*discovery.com.*/");
        videoSitePatterns.add(".*tlc.com.*/");
    }

    /**
     * onSuccess, onFailure and onCancelled are called from the worker thread inside
     * doInBackground. onProgress and onWelcomeDismissed arrive on the UI thread through
     * onProgressUpdate and onPostExecute.
     */
    public static interface FetchCallback 
    {
        public void onProgress(Integer progress);
        public void onSuccess(Object source, String response);
        public void onFailure(Object source, String result);
        public void onWelcomeDismissed();
        public void onCancelled();
    }
    
    public static class FetchItem {
        private Object source;
        private String url;
        
        /**
         * Requires a non-null source and a non-empty url; the caller must pass a non-null item.
         */
        public static boolean isValid(FetchItem item) {
            return item.getSource() != null && !TextUtils.isEmpty(item.getUrl());
        }
        
        public FetchItem(Object source, String url) {
            this.source = source;
            this.url = url;
        }
        
        public Object getSource() {
            return source;
        }
        public String getUrl() {
            return url;
        }
    }
    
    private class FetchTask 
            extends AsyncTask<FetchItem, Integer, Void> 
    {

        @Override
        protected void onPreExecute() {

        }

        public FetchTask(FetchCallback callback) {
            // A soft reference lets the callback be reclaimed under memory pressure. Every notify
            // method therefore checks for null and drops the event when the callback is gone.
            this.callbackRef = new SoftReference<FetchCallback>(callback);
        }
        
        @Override
        protected Void doInBackground(FetchItem... params)
        {
            // i counts only valid items, while the divisor counts all items, and progress is
            // published before each request. For four valid items the values are 0, 25, 50 and 75,
            // never 100.
            int i = 0;
            for (FetchItem item : params) {
                // Cancellation is checked once per item, so a request in flight always finishes.
                // When the flag is seen, onCancelled is reported and the remaining items are
                // skipped.
                if (isCancelled()) 
                {
                    notifyCancelled();
                    break;
                }
                else
                {
                    // Null or invalid items are passed over without any callback.
                    if (item != null && FetchItem.isValid(item))
                    {
                        publishProgress(i++ * 100 / params.length);
                        try
                        {
                            // Each item gets a new client with a 5000 ms socket read timeout.
                            HttpClient client = new DefaultHttpClient();
                            HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
    
                            // The request URI is plain string concatenation of baseUrl and the
                            // item's url, so any separator between them must already be in one of
                            // the two strings.
                            URI myUri = new URI(baseUrl + item.getUrl());
                            HttpGet get = new HttpGet();
                            get.setURI(myUri);
                            HttpResponse response = client.execute(get);
                            StatusLine statusLine = response.getStatusLine();
                            // Only status 200 counts as success; any other code reports the status
                            // line's reason phrase.
                            if (statusLine.getStatusCode() == 200)
                            {
                                StringBuilder builder = new StringBuilder();
                                HttpEntity entity = response.getEntity();
                                InputStream content = entity.getContent();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                                String line;
                                // Lines are joined without separators, so line breaks in the body
                                // are not kept.
                                while ((line = reader.readLine()) != null)
                                {
                                    builder.append(line);
                                }
                                notifySuccess(item.getSource(), builder.toString());
                            }
                            else
                            {
                                notifyFailure(item.getSource(), statusLine.getReasonPhrase());
                            }
                        }
                        catch (ClientProtocolException cpe)
                        {
                            notifyFailure(item.getSource(), cpe.getMessage());
                        }
                        catch (IOException ioe)
                        {
                            notifyFailure(item.getSource(), ioe.getMessage());
                        }
                        catch (URISyntaxException e)
                        {
                            notifyFailure(item.getSource(), e.getMessage());
                        }
                    }
                }
            }
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            for (Integer val : progress)
            {
                if (getCallback() != null)
                    getCallback().onProgress(val);
            }
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            // AsyncTask skips onPostExecute for a cancelled task, so completion is reported only
            // for runs that were not cancelled.
            notifyCompleted(result);
        }

        protected void notifyCompleted(Void result) {
            if (getCallback() != null)
                getCallback().onWelcomeDismissed();
        }

        protected void notifyCancelled() {
            if (getCallback() != null)
                getCallback().onCancelled();
        }

        protected void notifySuccess(Object source, String response) {
            if (getCallback() != null)
                getCallback().onSuccess(source, response);
        }
        
        protected void notifyFailure(Object source, String result) {
            if (getCallback() != null)
                getCallback().onFailure(source, result);
        }

        private SoftReference<FetchCallback> callbackRef;
        
        public FetchCallback getCallback() {
            return callbackRef.get();
        }
    }
    
    private String baseUrl;
    /**
     * Replaced on each fetch. Earlier tasks keep running but can no longer be reached from
     * cancel().
     */
    private FetchTask fetchTask;

    public static boolean isVideoUrl(String url) {
        
        boolean result = false;
        
        // A null or empty URL returns false. Otherwise the first matching pattern ends the search.
        if (!TextUtils.isEmpty(url))
        {
    
            for (String videoSitePattern: videoSitePatterns) 
            {
                Pattern pattern = null;
                try
                {
                    pattern = Pattern.compile(videoSitePattern);
                }
                catch (PatternSyntaxException pex)
                {
                    // A pattern that fails to compile is logged and skipped, so later patterns are
                    // still tried.
                    Logger.error(logTag, "Error compiling pattern: " + pex.getMessage());
                }
                if (pattern == null)
                {
                    continue;
                }
                Matcher matcher = pattern.matcher(url.toLowerCase());
                result = matcher.find();
                if (result) 
                {
                    break;
                }
            }
        } 

        return result;
    }

    public VideoUrlFetcher(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    
    public void fetch(Collection<FetchItem> items, FetchCallback callback) {
        
        // Empty input or a missing callback only logs a warning; no task starts and no callback is
        // made.
        if (items == null || items.size() == 0) {
            Logger.warn(logTag, "No task input defined, returning..");
        } else if (callback == null) {
            Logger.warn(logTag, "No callback defined, returning..");
        } else {
            fetchTask = new FetchTask(callback);
            // The items are passed as an array in the collection's iteration order, which sets the
            // order of the requests.
            fetchTask.execute(items.toArray(new FetchItem[items.size()]));
        }
    }

    public boolean cancel() {
        // Passing false does not interrupt the thread, so a running request completes. Returns
        // false if there is no task or it can no longer be cancelled.
        return fetchTask != null && fetchTask.cancel(false);
    }
    
}
