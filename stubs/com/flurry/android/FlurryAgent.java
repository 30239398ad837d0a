/*
 * Stand-in for the Flurry analytics service (com.flurry.android.FlurryAgent), which is not
 * served here. It logs each call with its arguments under the tag "FlurryAgent" and sends
 * nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + context + " " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession " + context);
    }

    public static void onPageView() {
        Log.i(TAG, "onPageView");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }
}
