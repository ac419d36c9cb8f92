/*
 * Posts a single Runnable to this Handler's thread after a delay, and can cancel it or post it
 * again with the last delay used.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
public class KMTimer extends Handler {

	private Runnable mTask;
	private long mDelayMillis = 0;

	public KMTimer(Runnable task) {
		this.mTask = task;
	}

	public KMTimer(Runnable task, long delayMillis) {
		this.mTask = task;
		this.mDelayMillis = delayMillis;
	}

	@Override
	public void handleMessage(Message msg) {
	}

	public void start(long delayMillis) {
		if (mTask == null)
			return;
		// Removing the pending post first keeps repeated starts from queuing several runs.
		cancel();
		this.mDelayMillis = delayMillis;
		postDelayed(mTask, delayMillis);
	}

	public void cancel() {
		if (mTask != null) {
			removeCallbacks(mTask);
		}
	}

	public void restart() {
		start(mDelayMillis);
	}
}
