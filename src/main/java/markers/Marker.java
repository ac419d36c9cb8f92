/*
 * Declares an empty marker interface that DefaultMarker implements.
 */
package markers;

public interface Marker {
}
