/*
 * Shared base for the RFID inventory front ends. Subclasses supply reader access through the
 * abstract methods, while this class owns the java.util.Timer that calls poll() repeatedly.
 * startInventory() replaces any earlier timer, sets polling and disables the activity's buttons.
 * cancelTimer() tears the timer down, and ReaderInventory and InventoryPresenter call it from
 * connect() and release(). The activity passed in must be an RfidInventory, because startInventory
 * casts it.
 */
package com.brabevia.kmeditor.rfid.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.brabevia.kmeditor.rfid.RfidInventory;

import java.util.Timer;
import java.util.TimerTask;

public abstract class InventoryBase {
    protected boolean running;
    protected Handler handler;
    protected Activity activity;
    public boolean paused = false;
    public boolean polling;
    private TimerTask pollTask;
    private Timer timer;
    /**
     * Time between poll() runs. It is private and not changed anywhere here, so polls fire every
     * 30 seconds.
     */
    private long pollIntervalMs = 30000;//30秒

    public InventoryBase(Activity activity, Handler mHandler) {
        this.activity = activity;
        this.handler = mHandler;
    }

    abstract public void onStart();

    /**
     * Cancels the task and the timer and nulls both, so a call when nothing is scheduled does
     * nothing. A cancelled Timer cannot be rescheduled, which is why startInventory builds a new
     * one each time.
     */
    protected void cancelTimer() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    //region read
    abstract public void poll();

    abstract public void inventory(String data, int count);

    public void startInventory() {
        // Dropping any earlier timer first keeps only one polling schedule alive.
        cancelTimer();
        polling = true;
        ((RfidInventory) activity).setButtonsEnabled(false);
        pollTask = new TimerTask() {
            public void run() {
                poll();
            }
        };
        timer = new Timer();
        // Delay 0 runs the first poll at once on the timer's own thread, then every
        // pollIntervalMs. poll() therefore runs off the UI thread, and implementations report back
        // through handler.
        timer.schedule(pollTask, 0, pollIntervalMs);
    }

    //endregion

    abstract public void stop();

    abstract public void release();

    abstract public void reset();

    public boolean isRunning() {
        return running;
    }

    /**
     * Default hook: no restart is needed unless a subclass overrides this.
     */
    public boolean needsRestart() {
        return false;
    }

    abstract public boolean isConnected();

    abstract public void connect();

    abstract public void onStop();

    public void onUserActivity() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
