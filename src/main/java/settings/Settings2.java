/*
 * Implements Config with a constructor that takes a boolean legacy flag.
 */
package settings;

public class Settings2 implements Config {

    public Settings2(boolean legacy) {
    }

}
