/*
 * Holds one request's settings in fields set on the caller's thread, then runs the request on a
 * HandlerThread through send. The usual order is startWorker (through open or openToFile), then
 * optional setListener, setJsCallback and setHeader, then openRequest, then send. abort
 * disconnects the connection in use, and stop also quits the worker. Every result goes through
 * report, which calls the listener directly and posts a javascript: call to the web view.
 */
package com.pv.twonkybeam;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.pv.twonkybeam.log.Logger;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP request run on its own worker thread, for the page scripts' XMLHttpRequest bridge, the
 * config download and the usage report. Progress goes to the listener and, when a script callback
 * is set, to that page function as callback(state, httpStatus, text). States: 1 opened, 4 done
 * (2xx answer), -1 error (any other answer, with its status, or 0 when no answer came).
 */
public class XmlHttpRequest {
    private static final String TAG = XmlHttpRequest.class.getSimpleName();
    public static final int STATE_OPENED = 1;
    public static final int STATE_DONE = 4;
    public static final int STATE_ERROR = -1;

    public interface ResultListener {
        void onResult(int state, int httpStatus, String data);
    }

    /**
     * Created once by startWorker and cleared by stop; handler posts to its looper.
     */
    private HandlerThread worker;
    private Handler handler;
    private String userAgent;
    private BeamWebView webView;
    private String filePath;
    private String jsCallback;
    private ResultListener listener;
    private String method;
    private String url;
    private String authorization;
    /**
     * Keeps insertion order, so headers reach the connection in the order they were added; setting
     * a name again replaces its value and keeps its place.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Volatile because abort reads it from another thread while execute sets and clears it on the
     * worker.
     */
    private volatile HttpURLConnection connection;

    /**
     * Both the name and the password must be non-empty; null credentials give false.
     */
    public static boolean hasCredentials(UsernamePasswordCredentials credentials) {
        return credentials != null && !TextUtils.isEmpty(credentials.getUserName())
            && !TextUtils.isEmpty(credentials.getPassword());
    }

    /**
     * Starts the worker thread; requests carry the given user agent.
     */
    public synchronized boolean startWorker(String userAgent) {
        this.userAgent = userAgent;
        // A second call keeps the running worker and only replaces the user agent.
        if (worker == null) {
            worker = new HandlerThread(TAG);
            worker.start();
            handler = new Handler(worker.getLooper());
        }
        return worker.isAlive();
    }

    /** Opens a request whose progress also goes to the page in the web view. */
    public void open(String userAgent, BeamWebView webView) {
        this.webView = webView;
        startWorker(userAgent);
    }

    /** As open, and a successful answer is written to the file instead of being reported. */
    public void openToFile(String userAgent, String filePath, BeamWebView webView) {
        this.filePath = filePath;
        open(userAgent, webView);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setJsCallback(String callbackId) {
        this.jsCallback = callbackId;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * @return false when the URL is no http(s) URL or no worker runs; else the state goes to
     * "opened".
     */
    public boolean openRequest(String method, String url, String user, String password) {
        if (handler == null || url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            Logger.warn(TAG, "openRequest, cannot open " + url);
            return false;
        }
        this.method = method;
        this.url = url;
        // Cleared first so that credentials from an earlier openRequest do not carry over to this
        // one.
        authorization = null;
        if (!TextUtils.isEmpty(user)) {
            // A null password is sent as empty, so the pair is then the user name followed by a
            // colon, and it is encoded without line breaks.
            String pair = user + ":" + (password == null ? "" : password);
            authorization = "Basic " + Base64.encodeToString(pair.getBytes(), Base64.NO_WRAP);
        }
        // Reported on the caller's thread, unlike the later states, which come from the worker.
        report(STATE_OPENED, 0, null);
        return true;
    }

    /** Sends the opened request with the body (may be null) on the worker thread. */
    public void send(final String body) {
        // Without a worker or an opened URL, the error is reported at once on the caller's thread
        // with status 0.
        if (handler == null || url == null) {
            report(STATE_ERROR, 0, null);
            return;
        }
        // Requests posted to the same handler run one after another, in the order they were
        // posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                execute(body);
            }
        });
    }

    /** Breaks off a request under way. */
    public void abort() {
        // Read once into a local, because execute may clear the field at any moment.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    /** Aborts and ends the worker thread. */
    public synchronized void stop() {
        abort();
        if (worker != null) {
            // quit lets the message now running finish; sends that were queued but not yet started
            // are dropped.
            worker.quit();
            worker = null;
            handler = null;
        }
    }

    private void execute(String body) {
        int status = 0;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            // A null method means GET; any other is upper-cased, so get becomes GET.
            c.setRequestMethod(method == null ? "GET" : method.toUpperCase());
            if (userAgent != null) {
                c.setRequestProperty("User-Agent", userAgent);
            }
            if (authorization != null) {
                c.setRequestProperty("Authorization", authorization);
            }
            // Set after User-Agent and Authorization, so a caller's header of the same name
            // replaces those values.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null body sends nothing; an empty string still enables output and writes zero
            // bytes.
            if (body != null) {
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Kept in status, so an IOException raised after the response code has arrived is
            // still reported with that code.
            status = c.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // Error answers are read from the error stream, which may be null and then gives an
            // empty text.
            InputStream in = ok ? c.getInputStream() : c.getErrorStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            // A non-2xx answer is reported with its body even when a file path is set; for
            // example, 404 gives state -1, status 404 and the server's text.
            if (!ok) {
                report(STATE_ERROR, status, new String(data, "UTF-8"));
            } else if (filePath != null) {
                // The file is written only after the whole body is in memory, and the done report
                // carries no text.
                FileOutputStream out = new FileOutputStream(filePath);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                report(STATE_DONE, status, null);
            } else {
                report(STATE_DONE, status, new String(data, "UTF-8"));
            }
        } catch (IOException e) {
            // Failures before any response code, such as a refused connection, keep status 0; a
            // failure writing the file also ends here, with its 2xx status.
            Logger.warn(TAG, "execute, " + url + " failed: " + e);
            report(STATE_ERROR, status, null);
        } finally {
            // Cleared so that an abort after the request has ended does not touch a finished
            // connection.
            connection = null;
        }
    }

    /**
     * Reads to the end in 4 KB chunks and always closes the stream, also when reading fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void report(final int state, final int status, final String data) {
        // The listener runs on the thread that reports: the caller's for opened and early errors,
        // the worker's otherwise.
        if (listener != null) {
            listener.onResult(state, status, data);
        }
        // Copied to a final local for the posted runnable, so the check and the post use the same
        // view.
        final BeamWebView view = webView;
        if (jsCallback != null && view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    // The text goes in as a quoted JSON string literal, so quotes and line breaks
                    // in it cannot end the call, and null data becomes the literal null. For
                    // callback cb, state 4, status 200 and text ok, the URL is
                    // javascript:cb(4,200,"ok").
                    view.loadUrl("javascript:" + jsCallback + "(" + state + "," + status + ","
                        + (data == null ? "null" : JSONObject.quote(data)) + ")");
                }
            });
        }
    }
}
