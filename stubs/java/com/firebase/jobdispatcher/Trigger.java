// A stand-in for the job dispatcher's Trigger (firebase-jobdispatcher), because that library is not
// served here. Only the execution window the app's schedule call sets, in seconds from now; the
// stand-in runs a recurring job again each time the window's end has passed.
package com.firebase.jobdispatcher;

public final class Trigger {

    final int windowEnd;

    private Trigger(int windowEnd) {
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowEnd);
    }
}
