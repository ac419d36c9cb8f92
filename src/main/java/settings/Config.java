/*
 * Declares an empty configuration interface that Settings2 implements.
 */
package settings;

public interface Config {

}
