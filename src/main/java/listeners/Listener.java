/*
 * Declares an empty listener interface with no methods.
 */
package listeners;

public interface Listener {
}
