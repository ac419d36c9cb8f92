package app.util;

/**
 * The application came to the front (onStart) or went to the background (onStop).
 */
public interface StartStopListener {
    void onStart();

    void onStop();
}
