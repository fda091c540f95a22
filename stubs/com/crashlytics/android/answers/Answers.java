package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the analytics library: events are only written to the log.
 */
public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "Event: " + event.eventName);
    }
}
