/*
 * Specializes the script engine for a BeamWebView: it sets that view's user agent, skips the blank
 * start page, and after each finished page with a view attached runs the base ready logic and asks
 * the view to load its main script. The HTMLOUT bridge tells the view by request ID whether a
 * script loaded or failed. Callbacks that arrive before setBeamWebView attaches a view are
 * dropped.
 */
package com.pv.twonkybeam.scripts;

import android.content.Context;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pv.twonkybeam.BeamWebView;
import com.pv.twonkybeam.log.Logger;

public class BeamScriptEngine extends ScriptEngine {

    BeamWebView bw;
    /**
     * Passed as the bridge's log tag; it is separate from the base class's language field.
     */
    protected String language2 = "Javascript";



    public BeamScriptEngine(Context context) {
        super(context);
    }


    public void setBeamWebView(BeamWebView bw, String userAgent) {
        this.bw = bw;
        getSettings().setUserAgentString(userAgent);
    }


    @Override
    protected void addJsInterface() {
        addJavascriptInterface(new BeamScriptEngineJSInterface(language2, this), "HTMLOUT");
    }


    @Override
    protected void initWebViewClient() {
        setWebViewClient(new BeamWebClient());
    }


    @Override
    protected void loadBlankPage() {}



    protected class BeamWebClient extends ReadyWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.verbose("ScriptEngine", "onPageFinished, url: " + url);
            // With no view attached, the base ready handling is skipped as well, so the engine
            // stays uninitialized and no ready message is sent.
            if (bw != null) {
                super.onPageFinished(view, url);
                bw.loadMainScript();
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {
            bw.handleHttpAuthRequest(view, handler, host, realm,
                    "ScriptEngine");
        }
    }


    class BeamScriptEngineJSInterface extends BaseJSInterface {

        BeamScriptEngineJSInterface(String tag, ScriptEngine engine) {
            super(tag, engine);
        }


        @JavascriptInterface
        @SuppressWarnings("unused")
        public void scriptLoaded(final int requestId, final String script, final String initData) {
            Logger.verbose(tag, "scriptLoaded: " + script + " for page load ID " + requestId);
            if (bw != null) {
                bw.onScriptLoaded(requestId, script, initData);
            }
        }


        @JavascriptInterface
        @SuppressWarnings("unused")
        public void scriptLoadError(final int requestId, final String script) {
            if (bw != null) {
                bw.onScriptLoadError(requestId, script);
            }
        }

    }

}
