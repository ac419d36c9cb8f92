/*
 * Unchecked exception with no message or state of its own.
 */
package app.error;

public class ReaderException extends RuntimeException {
}
