/*
 * Wraps a WebView as a JavaScript runner that Java code can call either fire-and-forget or
 * synchronously. init must be called first: it enables JavaScript, installs the HTMLOUT bridge and
 * the clients, and loads a page whose first finish sends readyMessage to the handler. A
 * synchronous call stores a wait object under a call ID, runs the code and blocks until
 * finishJSSync reaches setResult for that ID or the timeout ends. pendingResults is the map shared
 * by those two threads.
 */
package com.pv.twonkybeam.scripts;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pv.twonkybeam.log.Logger;

import java.util.Hashtable;

public class ScriptEngine extends WebView {

    protected String language = "Javascript";
    protected WebChromeClient chromeClient;
    /**
     * Maps a call ID to the caller's wait object while the call is pending, then to the result
     * string once one is set. An entry that still holds the wait object means no result arrived.
     */
    private final Hashtable<Integer, Object> pendingResults = new Hashtable<Integer, Object>();
    private int callCounter = 0;
    private boolean initialized = false;
    private Handler handler;
    int readyMessage;
    public static String syncFailedText = "Synchronous JS call failed";
    protected static int defaultTimeout = 3000;


    public ScriptEngine(Context context) {
        super(context);
    }


    public ScriptEngine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ScriptEngine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets up the engine; readyMessage is sent to the handler once the first
     * page has finished loading
     */
    public void init(final Handler h, final int readyMessage) {

        this.handler = h;
        this.readyMessage = readyMessage;

        getSettings().setJavaScriptEnabled(true);
        addJsInterface();
        initChromeClient();
        initWebViewClient();
        loadBlankPage();
    }


    protected void addJsInterface() {
        addJavascriptInterface(new BaseJSInterface(language, this), "HTMLOUT");
    }


    protected void initChromeClient() {
        chromeClient = new ScriptChromeClient();
        setWebChromeClient(chromeClient);

    }


    protected void initWebViewClient() {
        setWebViewClient(new ReadyWebViewClient());
    }


    protected void loadBlankPage() {
        loadData("<html/>", "text/html",
                "utf-8"); // clear current page
    }


    public void execJs(String code) {
        try {
            loadUrl("javascript:" + code);
        } catch (NullPointerException e) {
            Logger.warn("ScriptEngine", "Locading of JS code " + code + " failed");
        }
    }


    /**
     * IDs run from 0 to Integer.MAX_VALUE - 2. When the counter reaches MAX_VALUE - 1 it wraps, so
     * that call returns 0 and the next call returns 1.
     */
    public synchronized int nextCallId() {

        if (callCounter >= Integer.MAX_VALUE - 1) // overflow when ID with all
            // bits on reached
            callCounter = 0;
        return callCounter++;
    }


    public String callJsSyncWithDefaultTimeout(final int id, String code) {
        return callJsSync(id, code, defaultTimeout);
    }


    /**
     * Returns the result string, null when the script finished without a result, or syncFailedText
     * when the timeout or an interrupt ended the wait with no result.
     */
    public String callJsSync(final int id, String code, long timeoutInMillis) {
        Object waitObj = new Object();
        Integer key = new Integer(id);

        // ID used to later retrieve results
        pendingResults.put(key, waitObj);
        loadUrl("javascript:" + code);
        try {
            synchronized (waitObj) {
                // Checking the map under the lock catches a result that arrived before the wait
                // began; without this check the call would wait for the full timeout.
                if (pendingResults.get(key) == waitObj) {
                    waitObj.wait(timeoutInMillis);
                }
            }
        } catch (InterruptedException e) {
            Logger.verbose("ScriptEngine", "callJSSync interrupted");
        }

        // Get result or timeout if still equals waitObj
        Object result = pendingResults.remove(key);
        return result == waitObj ? syncFailedText : (String) result;
    }


    /**
     * An ID with no pending entry, such as one that already timed out, is ignored. A null result
     * removes the entry, so the caller gets null instead of the failure text.
     */
    public void setResult(final int id, Object result) {

        Object waitObj = pendingResults.get(new Integer(id));
        if (waitObj != null) {
            synchronized (waitObj) {
                if (result == null)
                    pendingResults.remove(new Integer(id));
                else
                    pendingResults.put(new Integer(id), result);
                waitObj.notifyAll();
            }
        }
    }


    protected class ScriptChromeClient extends WebChromeClient {}


    protected class ReadyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the first finished page sends readyMessage; later loads do nothing here.
            if (!initialized) {
                Logger.verbose("ScriptEngine", "ScriptEngine fully initialized");
                initialized = true;
                handler.sendEmptyMessage(readyMessage);
            }
        }
    }

}
