package com.crashlytics.android.answers;

/**
 * Stand-in for the analytics library's named event.
 */
public class CustomEvent {
    final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }
}
