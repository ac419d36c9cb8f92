/*
 * Runs a Looper on its own thread and exposes that thread's Handler, so other threads can queue
 * Messages and Runnables for the subclass's handleMessage. start() spawns the thread and blocks on
 * LOCK until run() has either built the Handler in init() or given up, then reports isValid().
 * Each send, post, obtain and remove call reads mThisHandler under LOCK's monitor and does
 * nothing, or returns null or false, once it is null. That happens after quit(), in fini(), or
 * when init() fails.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class WorkThread implements Runnable {
    public static final KMLog Log = KMLog.getLog("KMWorkThread");

    /**
     * Non-null only while the loop accepts work; isValid and every sender test it, and it is
     * cleared under LOCK.
     */
    protected Handler mThisHandler = null;
    /**
     * Serves both as the start handshake (waitUntil/wakeupAll) and as the monitor that guards
     * mThisHandler.
     */
    protected final WaitEvent LOCK = new WaitEvent();

    public boolean start() {
        return start(Thread.NORM_PRIORITY);
    }

    /**
     * The caller blocks until run() signals, so true means the Handler existed when start
     * returned.
     */
    public boolean start(int priority) {
        final Thread thread = new Thread(this);
        thread.setPriority(priority);
        thread.start();
        waitInit();
        return (isValid());
    }

    public void run() {
        // Looper.prepare must come before init(), because the Handler created there binds to the
        // current thread's Looper.
        Looper.prepare();
        if (init()) {
            // Released before init2 and Looper.loop, so start() may return while init2 is still
            // running; messages sent meanwhile are queued and handled once the loop starts.
            LOCK.wakeupAll();
            init2();
            Looper.loop();
            fini();
        } else {
            // On a failed init the Looper is stopped at once and the Handler is cleared, and
            // waiters are still woken, so start() returns false instead of blocking forever.
            quit(false);
            synchronized (LOCK) {
                mThisHandler = null;
            }
            LOCK.wakeupAll();
        }
    }

    protected boolean init() {
        Log.v("WorkThread.do_init()");
        // The callback forwards each message to the subclass on this thread; its return value
        // tells Handler whether the message was consumed.
        mThisHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return WorkThread.this.handleMessage(msg);
            }
        });
        return true;
    }

    protected void init2() {
        Log.v("WorkThread.init2()");
    }

    protected abstract boolean handleMessage(Message msg);

    protected void fini() {
        synchronized (LOCK) {
            mThisHandler = null;
        }
        Log.v("WorkThread.fini()");
    }

    /**
     * Consumes the unit that run() posts with LOCK.wakeupAll; start() already does this, so a
     * later call blocks until some other wakeup.
     */
    public void waitInit() {
        LOCK.waitUntil();
    }

    public boolean isValid() {
        synchronized (LOCK) {
            return (mThisHandler != null);
        }
    }

    public Message obtainMessage() {
        synchronized (LOCK) {
            return ((mThisHandler == null) ? null : mThisHandler.obtainMessage());
        }
    }

    public Message obtainMessage(int what) {
        synchronized (LOCK) {
            return ((mThisHandler == null) ? null : mThisHandler.obtainMessage(what));
        }
    }

    public Message obtainMessage(int what, int arg1) {
        synchronized (LOCK) {
            return ((mThisHandler == null) ? null : mThisHandler.obtainMessage(what, arg1, 0));
        }
    }

    public Message obtainMessage(int what, Object obj) {
        synchronized (LOCK) {
            return ((mThisHandler == null) ? null : mThisHandler.obtainMessage(what, obj));
        }
    }

    public Message obtainMessage(int what, int arg1, Object obj) {
        synchronized (LOCK) {
            return ((mThisHandler == null) ? null : mThisHandler.obtainMessage(what, arg1, 0, obj));
        }
    }

    public boolean sendMessage(Message msg) {
        if (msg == null) {
            return false;
        }
        synchronized (LOCK) {
            return ((mThisHandler == null) ? false : mThisHandler.sendMessage(msg));
        }
    }

    public boolean sendMessageAtFrontOfQueue(Message msg) {
        if (msg == null) {
            return false;
        }
        synchronized (LOCK) {
            return ((mThisHandler != null) && (mThisHandler.sendMessageAtFrontOfQueue(msg)));
        }
    }

    public boolean sendMessage(int what) {
        synchronized (LOCK) {
            // Calls the Message overload while still holding LOCK; the monitor is reentrant, so
            // the Handler cannot be cleared between obtaining and sending.
            return ((mThisHandler == null) ? false : sendMessage(mThisHandler.obtainMessage(what)));
        }
    }

    public boolean sendMessage(int what, int arg1) {
        synchronized (LOCK) {
            return ((mThisHandler != null) && (sendMessage(mThisHandler.obtainMessage(what, arg1, 0))));
        }
    }

    public boolean sendMessage(int what, Object obj) {
        synchronized (LOCK) {
            return ((mThisHandler != null) && (sendMessage(mThisHandler.obtainMessage(what, obj))));
        }
    }

    public boolean sendMessage(int what, int arg1, Object obj) {
        synchronized (LOCK) {
            return ((mThisHandler != null) && (sendMessage(mThisHandler.obtainMessage(what, arg1, 0, obj))));
        }
    }

    public boolean sendMessageDelayed(Message msg, long delayMillis) {
        if (msg == null) {
            return false;
        }
        synchronized (LOCK) {
            return ((mThisHandler == null) ? false : mThisHandler.sendMessageDelayed(msg, delayMillis));
        }
    }

    public boolean sendMessageDelayed(int what, long delayMillis) {
        synchronized (LOCK) {
            return ((mThisHandler != null) && (sendMessageDelayed(mThisHandler.obtainMessage(what), delayMillis)));
        }
    }

    public boolean sendMessageDelayed(int what, int arg1, long delayMillis) {
        synchronized (LOCK) {
            return ((mThisHandler != null) && (sendMessageDelayed(mThisHandler.obtainMessage(what, arg1, 0), delayMillis)));
        }
    }

    public boolean sendMessageDelayed(int what, Object obj, long delayMillis) {
        synchronized (LOCK) {
            return ((mThisHandler != null) && (sendMessageDelayed(mThisHandler.obtainMessage(what, obj), delayMillis)));
        }
    }

    public boolean sendMessageDelayed(int what, int arg1, Object obj, long delayMillis) {
        synchronized (LOCK) {
            return ((mThisHandler != null) && (sendMessageDelayed(mThisHandler.obtainMessage(what, arg1, 0, obj), delayMillis)));
        }
    }

    public boolean postRunnable(Runnable r) {
        synchronized (LOCK) {
            // False both when the thread has gone and when Handler.post refuses the Runnable
            // because the Looper is quitting.
            return ((mThisHandler != null) && (mThisHandler.post(r)));
        }
    }

    public boolean postRunnableDelayed(Runnable r, long delayMillis) {
        synchronized (LOCK) {
            return ((mThisHandler != null) && (mThisHandler.postDelayed(r, delayMillis)));
        }
    }

    public Handler getThisHandler() {
        synchronized (LOCK) {
            return mThisHandler;
        }
    }

    public void removeMessages(int what) {
        synchronized (LOCK) {
            if (mThisHandler != null) {
                mThisHandler.removeMessages(what);
            }
        }
    }

    public void removeMessages(Object token) {
        synchronized (LOCK) {
            if (mThisHandler != null) {
                // A null token makes removeCallbacksAndMessages drop every pending message and
                // Runnable, which removeAllMessages relies on.
                mThisHandler.removeCallbacksAndMessages(token);
            }
        }
    }

    public void removeMessages(int what, Object object) {
        synchronized (LOCK) {
            if (mThisHandler != null) {
                mThisHandler.removeMessages(what, object);
            }
        }
    }

    public void removeAllMessages() {
        removeMessages(null);
    }

    public void quit() {
        quit(true);
    }

    /**
     * With inq true, the quit is itself posted, so work queued before this call is handled first;
     * with false the Looper quits at once and pending messages are discarded. Either way
     * mThisHandler is cleared immediately, so senders fail from then on even while queued work
     * drains.
     */
    public void quit(boolean inq) {
        synchronized (LOCK) {
            if (mThisHandler != null) {
                if (inq) {
                    final Looper looper = mThisHandler.getLooper();
                    mThisHandler.post(new Runnable() {
                        public void run() {
                            looper.quit();
                        }
                    });
                } else {
                    mThisHandler.getLooper().quit();
                }
                mThisHandler = null;
            }
        }
    }
}
