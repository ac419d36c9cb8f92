/*
 * Declares the single count accessor that the reader and tag-listing interfaces share.
 */
package api;

public interface Countable {

    int getCount();
}
