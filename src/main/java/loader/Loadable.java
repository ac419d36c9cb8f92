/*
 * Declares an empty interface, with no methods, that Loader implements.
 */
package loader;

public interface Loadable {
}
