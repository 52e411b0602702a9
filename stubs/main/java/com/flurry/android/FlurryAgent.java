/*
 * Stand-in for the Flurry analytics SDK, which is not served here. It sends nothing anywhere:
 * it only logs what the app hands it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Log.d(TAG, "logEvent " + event);
    }
}
