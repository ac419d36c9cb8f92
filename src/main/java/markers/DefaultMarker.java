/*
 * Declares a final Marker implementation with no members of its own.
 */
package markers;

public final class DefaultMarker implements Marker {
}
