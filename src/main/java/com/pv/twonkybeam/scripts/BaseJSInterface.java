/*
 * Exposes Java methods to page scripts: log passes messages to the logger under the tag, and
 * finishJSSync hands a synchronous call's result, or null, to the engine so the waiting caller
 * wakes.
 */
package com.pv.twonkybeam.scripts;

import android.webkit.JavascriptInterface;

import com.pv.twonkybeam.log.Logger;

public class BaseJSInterface {

    protected String tag;
    protected ScriptEngine engine;

    public BaseJSInterface(String tag, ScriptEngine engine) {
        this.tag = tag;
        this.engine = engine;
    }


    @JavascriptInterface
    @SuppressWarnings("unused")
    public void log(String message) {
        Logger.verbose(tag, message);
    }


    @JavascriptInterface
    public void finishJSSync(int messageId) {
        finishJSSync(messageId, null);
    }


    @JavascriptInterface
    public void finishJSSync(final int messageId, final String jsonResult) {
        engine.setResult(messageId, jsonResult);
    }

}
