/*
 * Stand-in for Crashlytics Answers, which is not served here. It sends nothing anywhere: it only
 * logs the events the app hands it.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static Answers instance;

    public static synchronized Answers getInstance() {
        if (instance == null) instance = new Answers();
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "logCustom " + event);
    }
}
