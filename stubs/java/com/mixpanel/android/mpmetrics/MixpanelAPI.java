package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Mixpanel's MixpanelAPI: one instance per token keeps the super properties and the
 * tracked events (each with the super properties merged in) in memory. Nothing is sent; flush()
 * only moves the waiting events to the flushed list.
 */
public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    private final String token;
    private final JSONObject superProperties = new JSONObject();
    private final List<JSONObject> waiting = new ArrayList<JSONObject>();
    private final List<JSONObject> flushed = new ArrayList<JSONObject>();

    private MixpanelAPI(String token) {
        this.token = token;
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI api = instances.get(token);
        if (api == null) {
            api = new MixpanelAPI(token);
            instances.put(token, api);
        }
        return api;
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        copy(properties, superProperties);
    }

    public synchronized void track(String eventName, JSONObject properties) {
        final JSONObject merged = new JSONObject();
        copy(superProperties, merged);
        copy(properties, merged);
        final JSONObject event = new JSONObject();
        try {
            event.put("event", eventName);
            event.put("properties", merged);
            event.put("token", token);
        } catch (JSONException e) {
            return;
        }
        waiting.add(event);
    }

    /**
     * Only moves events between in-memory lists in this stub, whereas the library's flush() sends
     * the queued events to Mixpanel.
     */
    public synchronized void flush() {
        flushed.addAll(waiting);
        waiting.clear();
    }

    private static void copy(JSONObject from, JSONObject to) {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext();) {
            final String key = keys.next();
            try {
                to.put(key, from.opt(key));
            } catch (JSONException e) {
                // a null key cannot come from keys()
            }
        }
    }
}
