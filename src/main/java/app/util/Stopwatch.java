package app.util;

/**
 * Sleeping that swallows the interrupt, and elapsed times for the logs: markTime starts a
 * measurement, elapsedSinceMark is the time since then, elapsedSinceLastMark the time since the
 * previous mark or lap (and starts the next lap). Times are in milliseconds.
 */
public class Stopwatch {
    private static long markTime = System.currentTimeMillis();
    private static long lastMarkTime = markTime;

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static long markTime() {
        markTime = lastMarkTime = System.currentTimeMillis();
        return markTime;
    }

    public static long elapsedSinceMark() {
        return System.currentTimeMillis() - markTime;
    }

    public static long elapsedSinceLastMark() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastMarkTime;
        lastMarkTime = now;
        return elapsed;
    }
}
