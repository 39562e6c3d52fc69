/*
 * Stand-in for the Flurry analytics SDK, which sends to Flurry's servers: it records each event
 * it is given, with its parameters, and logs it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** Every event logged so far, as "name" or "name {parameters}". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init");
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end");
    }

    public static void logEvent(String eventId) {
        EVENTS.add(eventId);
        Log.i(TAG, eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        String event = eventId + " " + parameters;
        EVENTS.add(event);
        Log.i(TAG, event);
    }
}
