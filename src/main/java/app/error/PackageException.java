/*
 * Checked exception that carries only an error message.
 */
package app.error;

public class PackageException extends Exception {
    public PackageException(String errorMsg) {
        super(errorMsg);
    }
}
