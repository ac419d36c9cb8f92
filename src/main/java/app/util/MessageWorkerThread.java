/*
 * Base for a Runnable that owns a Looper on the thread that runs it and handles messages through
 * the subclass's handleMessage2. run prepares the Looper, builds the Handler in doInit, signals
 * the gate, calls postInit and then loops until quitLooper stops it, after which finish clears the
 * Handler. Every send and post method checks the Handler under the same lock and returns false
 * when there is none, which is the case before doInit, after quitLooper and after finish.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class MessageWorkerThread implements Runnable {
    public static final Logger log = Logger.getLogger("KMWorkThread");

    abstract protected boolean handleMessage2(Message msg);
    protected Handler handler = null;
    /**
     * Guards every read and write of handler, and is signalled once run has finished the doInit
     * step, whether doInit succeeded or failed.
     */
    protected final SignalGate lock = new SignalGate();

    protected void finish() {
        synchronized(lock) {
            handler = null;
        }
        log.error("WorkThread.fini()");
    }

    /**
     * The Handler binds to the Looper of the current thread, so this must run on the worker thread
     * after Looper.prepare, as run does.
     */
    protected boolean doInit() {
        log.error("WorkThread.do_init()");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return MessageWorkerThread.this.handleMessage2(msg);
            }
        });
        return true;
    }

    protected void postInit() {
        log.error("WorkThread.init2()");
    }

    public boolean postDelayed(Runnable r, long delay) {
        synchronized (lock) {
            return null != handler && handler.postDelayed(r, delay);
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        // The signal comes after doInit, so the Handler exists by the time the gate is signalled.
        if (doInit()) {
            lock.signal();
            postInit();
            Looper.loop();
            finish();
        } else {
            // Quits at once and clears the Handler, so later sends return false.
            quitLooper(false);
            synchronized(lock) {
                handler = null;
            }
            lock.signal();
        }
    }

    /**
     * With withPoster the quit is queued behind the messages already posted, so those run first;
     * without it the Looper quits immediately. In both cases handler is set to null at once, so
     * sends fail from this point even while queued messages still run.
     */
    public void quitLooper(boolean withPoster) {
        synchronized(lock) {
            if (null != handler) {
                if (withPoster) {
                    final Looper looper = handler.getLooper();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            looper.quit();
                        }
                    });
                } else {
                    handler.getLooper().quit();
                }
                handler = null;
            }
        }
    }

    /**
     * Returns false when there is no Handler or when the queue refuses the message.
     */
    public boolean sendWhat(int what) {
        boolean success = false;
        synchronized(lock) {
            if (null != handler) {
                success = sendMessage(handler.obtainMessage(what));
            }
        }
        return success;
    }

    public boolean sendArgs(int what, int arg1) {
        boolean success = false;
        synchronized(lock) {
            if (null != handler) {
                success = sendMessage(handler.obtainMessage(what, arg1, 0));
            }
        }
        return success;
    }

    public boolean sendArgsWithObj(int what, int arg1, Object ptr) {
        boolean success = false;
        synchronized (lock) {
            if (null != handler) {
                success = sendMessage(handler.obtainMessage(what, arg1, 0, ptr));
            }
        }
        return success;
    }

    public boolean sendWithObj(int what, Object ptr) {
        boolean success = false;
        synchronized (lock) {
            if (null != handler) {
                success = sendMessage(handler.obtainMessage(what, ptr));
            }
        }
        return success;
    }

    public boolean sendMessage(Message msg) {
        if (null == msg) {
            return false;
        }
        boolean success = false;
        synchronized (lock) {
            if (null != handler) {
                success = handler.sendMessage(msg);
            }
        }
        return success;
    }

    public boolean sendMessageAtFront(Message msg) {
        if (null == msg) {
            return false;
        }
        boolean success = false;
        synchronized (lock) {
            if (null != handler) {
                // The message goes ahead of every message already waiting in the queue.
                success = handler.sendMessageAtFrontOfQueue(msg);
            }
        }
        return success;

    }
}
