package com.brabevia.kmlib.kmcommon.common;

import app.util.Stopwatch;

/**
 * The kmlib names of app.util.Stopwatch: sleep, and elapsed milliseconds for the logs.
 */
public class KMTask extends Stopwatch {

    public static void Sleep(long millis) {
        sleep(millis);
    }

    public static long startClock() {
        return markTime();
    }

    public static long endClock() {
        return elapsedSinceMark();
    }

    public static long stepTask() {
        return elapsedSinceLastMark();
    }
}
