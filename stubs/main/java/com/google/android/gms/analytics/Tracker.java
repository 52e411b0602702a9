/*
 * Stand-in for Google Analytics' Tracker (not served here): it only logs what it is given.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
        Log.d(GoogleAnalytics.TAG, "setScreenName " + screenName);
    }

    public void send(Map<String, String> hit) {
        Log.d(GoogleAnalytics.TAG, "send " + hit);
    }
}
