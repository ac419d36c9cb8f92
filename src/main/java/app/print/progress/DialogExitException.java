/*
 * Unchecked exception ChoiceDialog throws from dialog listeners to leave its nested Looper loop.
 */
package app.print.progress;

public class DialogExitException extends RuntimeException {
    
}
