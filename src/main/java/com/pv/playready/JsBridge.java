/*
 * Declares the contract for a JavaScript bridge: open it, register a Callback for results, state
 * changes and messages, send named requests with JSON parameters and a timeout, then close it.
 */
package com.pv.playready;

import org.json.JSONObject;

public interface JsBridge {
    public class JsResult {
        public String name;
        public JSONObject params;
        public JSONObject result;
    }

    public interface Callback {
        public void onResult(int status, int errorCode, String error, JsResult result);
        public void onStateChanged(int oldState, int newState);
        public void onMessage(int command, int param1, String param2);
    }

    String openJs();
    void setCallback(Callback callback);
    JSONObject request(String name, JSONObject params, String timeout);
    void close();
}
