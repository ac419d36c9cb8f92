package com.brabevia.kmlib.kmwifi;

public class LockEvent {

	// Callers must hold this object's monitor
	public void waitEvent() {
		try {
			// An interrupt returns with the thread's interrupt flag set again.
			wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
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
