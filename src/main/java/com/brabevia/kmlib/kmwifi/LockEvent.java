package com.brabevia.kmlib.kmwifi;

public class LockEvent {

	// Callers must hold this object's monitor
	public void waitEvent() {
		try {
			// An interrupt returns silently, so it looks the same as a wakeup.
			wait();
		} catch (InterruptedException e) {
		}
	}
	
	public void notifyEvent() {
		notify();
	}
	
	public void notifyAllEvent() {
		notifyAll();
	}
	
	public void initEvent() {
		synchronized(this) {
			notifyAllEvent();
		}
	}
	
	
}
