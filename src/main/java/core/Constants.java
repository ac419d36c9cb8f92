/*
 * A single shared string constant, named for use as a log tag.
 */
package core;

public final class Constants {
    public static final String LOG_TAG = "KMEditor";
}
