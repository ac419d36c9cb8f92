/*
 * Null-safe equality: true for the same reference, both null included, or when
 * value1.equals(value2).
 */
package app.util2;

public class ObjectUtils {

    public static boolean equal(Object value1, Object value2){
        return value1 == value2 || value1 != null && value1.equals(value2);
    }

}
