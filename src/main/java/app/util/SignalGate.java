/*
 * Counter n that signal sets to 1 with notifyAll when not positive, else increments; arm only sets
 * 1.
 */
package app.util;

public class SignalGate {
    protected int n;
    public synchronized void signal() {
        if(n > 0) {
            ++n;
        }
        else {
            n = 1;
            notifyAll();
        }
    }
    public synchronized void arm() {
        if(n <= 0) {
            n = 1;
            notifyAll();
        }
    }
}
