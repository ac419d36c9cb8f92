/*
 * A counting wait/wake gate on the object's own monitor: waitUntil consumes one unit of counter,
 * and the wakeup methods add a unit and notify sleepers. WorkThread uses it to hold start() until
 * its worker thread finishes init.
 */
package com.brabevia.kmlib.kmcommon.common;

public class WaitEvent {
    protected int counter = 0;

    public WaitEvent() {
    }

    public WaitEvent(int cnt) {
        counter = cnt;
    }

    /**
     * Waits at most once and does not loop, so it returns false if it wakes with counter still 0,
     * for example after reset or when another waiter took the unit first; an interrupt also gives
     * false.
     */
    public synchronized boolean waitUntil() {
        try {
            if (counter <= 0) {
                super.wait();
            }
            if (counter > 0) {
                counter--;
                return true;
            } else {
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized boolean waitUntil(long timeout) {
        try {
            if (counter <= 0) {
                super.wait(timeout);
            }
            if (counter > 0) {
                counter--;
                return true;
            } else {
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A positive counter is only incremented, with no notify; e.g. two wakeupOne calls with no
     * waiter leave 2, so the next two waitUntil calls pass without blocking.
     */
    public synchronized void wakeupOne() {
        if (counter > 0) {
            counter++;
        } else {
            counter = 1;
            super.notify();
        }
    }

    public synchronized void wakeupAll() {
        if (counter > 0) {
            counter++;
        } else {
            counter = 1;
            super.notifyAll();
        }
    }

    public synchronized void wakeupAllIf() {
        if (counter <= 0) {
            counter = 1;
            super.notifyAll();
        }
    }

    /**
     * Waiters woken here find counter at 0 and return false.
     */
    public synchronized void reset() {
        if (counter <= 0) {
            super.notifyAll();
        }
        counter = 0;
    }
}
