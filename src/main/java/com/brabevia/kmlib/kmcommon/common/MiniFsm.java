/*
 * Runs a hierarchical state machine whose state is an int split into byte levels: the top byte is
 * the outermost state and each lower nonzero byte a nested substate, so 0x01020000 lies inside
 * 0x01000000. Subclasses handle events in stateEvent. treatEvent offers an event to the active
 * state and then to its ancestors. changeState sends EXIT to the levels it leaves, innermost
 * first, and ENTRY to the levels it enters, outermost first. postEvent and the one-shot ticks
 * queue events on a Handler that feeds treatEvent.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.os.Handler;
import android.os.Message;

public abstract class MiniFsm {
	public static final int STATE_NONE = 0;
	private int mState = STATE_NONE;
	/**
	 * 0 when idle, 1 inside a transition, 2 when a changeState call made during the transition was
	 * saved below; only the latest such call is kept.
	 */
	private byte mAsyncStateChange = 0;

	private int mAsyncState;
	private int mAsyncwParam;
	private Object mAsynclParam;

	public static final int RESULT_NOTTREATED = 0;
	public static final int RESULT_TREATED = 1;
	public static final int RESULT_PENDING = 2;
	public static final int RESULT_SUCCESS = 3;
	public static final int RESULT_FAILED = 4;
	public static final int EVENT_ENTRY = 0x7f0000f1;
	public static final int EVENT_EXIT = 0x7f0000f2;
	public static final int EVENT_TICK = 0x7f0000f3;

	public static final int EVENT_TICK0 = EVENT_TICK;
	public static final int EVENT_TICK1 = EVENT_TICK + 1;
	public static final int EVENT_TICK2 = EVENT_TICK + 2;
	public static final int EVENT_TICK3 = EVENT_TICK + 3;

	public static final int WhatEnter = EVENT_ENTRY;
	public static final int WhatLeave = EVENT_EXIT;
	public static final int WhatTimer0 = EVENT_TICK0;
	public static final int WhatTimer1 = EVENT_TICK1;

	public int mFlag = 0;

	public int getActiveState() {
		return mState;
	}

	public void changeState(int nNewState) {
		changeState(nNewState, 0, null);
	}

	public void changeState(int nNewState, int wParam) {
		changeState(nNewState, wParam, null);
	}

	public void changeState(int nNewState, int wParam, Object lParam) {
		int nOldState = mState;
		if (nNewState == nOldState)
			return;

		if (mAsyncStateChange != 0) {
			// changing state is processing
			mAsyncStateChange = 2;
			mAsyncState = nNewState;
			mAsyncwParam = wParam;
			mAsynclParam = lParam;
		} else {
			int nOldMask = getStateMask(nOldState);
			int nNewMask = getStateMask(nNewState);
			int nEnterMask = -1, nExitMask;

			// Finds the mask of the deepest level that old and new share: 0x01020000 to 0x01030000
			// stops at 0xff000000, and sharing nothing ends at 0.
			while (nEnterMask != 0
					&& (mState & nEnterMask) != (nEnterMask & nNewState))
				nEnterMask <<= 8;

			mAsyncStateChange = 1;
			// Exits run while mState still holds the old state, up to just below the shared level;
			// moving into a child exits nothing.
			for (nExitMask = nOldMask; nExitMask != nEnterMask; nExitMask <<= 8) {
				// event exit
				stateEvent(mState & nExitMask, EVENT_EXIT, wParam, lParam);
			}

			onStateChange(mState, nNewState);
			mState = nNewState;

			nEnterMask = 0xff000000 | (nEnterMask >>> 8);
			// Clearing the sign bit makes a new mask of 0 compare below every level mask, so
			// moving to STATE_NONE or to an ancestor sends no ENTRY.
			while ((nEnterMask & 0x7fffffff) <= (nNewMask & 0x7fffffff)) {
				// event enter
				stateEvent(nNewState & nEnterMask, EVENT_ENTRY, wParam, lParam);
				if (nEnterMask == nNewMask) {
					break;
				}
				nEnterMask |= (nEnterMask >>> 8);
			}

			// 转换到下一个状态，去处理下一个状态的事件
			if (mAsyncStateChange == 2) {
				// A change asked for during this transition runs now, after every EXIT and ENTRY,
				// as a new transition from the new state.
				mAsyncStateChange = 0;
				Object lAsyncParam = mAsynclParam;
				mAsynclParam = null;
				changeState(mAsyncState, mAsyncwParam, lAsyncParam);
			} else {
				mAsyncStateChange = 0;
			}
		}
	}

	public int treatEvent(int nEvent) {
		return treatEvent(nEvent, 0, null);
	}

	public int treatEvent(int nEvent, int wParam) {
		return treatEvent(nEvent, wParam, null);
	}

	public int treatEvent(int nEvent, int wParam, Object lParam) {
		int nMask, nState, nOldState, nResult;

		nMask = getStateMask(mState);
		nOldState = mState;
		// Tries the active state, then each ancestor, e.g. 0x01020000 then 0x01000000, until a
		// handler returns non-zero.
		while (0 != (nState = (mState & nMask))) {
			nResult = stateEvent(nState, nEvent, wParam, lParam);
			if (nResult != RESULT_NOTTREATED)
				return nResult;

			// A handler that changed state ends the search even when it returns RESULT_NOTTREATED.
			if (nOldState != mState) {
				return RESULT_TREATED;
			}

			nMask <<= 8;
		}

		return RESULT_NOTTREATED;
	}

	public abstract int stateEvent(int nState, int nEvent, int wParam,
			Object lParam);

	protected void onStateChange(int nOldState, int nNewState) {
	}

	private Handler mThisHandler;

	public boolean postEvent(int what) {
		return postEvent(what, 0, null);
	}

	public boolean postEvent(int what, int arg1) {
		return postEvent(what, arg1, null);
	}

	public boolean postEvent(int what, Object obj) {
		return postEvent(what, 0, obj);
	}

	public boolean postEvent(int what, int arg1, Object obj) {
		Message msg;

		createHandler();
		msg = mThisHandler.obtainMessage(what, arg1, 0, obj);
		if (msg == null)
			return false;

		msg.sendToTarget();
		return true;
	}

	public boolean isStateActive(int nState) {
		// True when mState is nState or nested in it; STATE_NONE has mask 0, so it counts as
		// active in every state.
		return nState == (getStateMask(nState) & mState);
	}

	public void startTick0(long timeout) {
		startTick(EVENT_TICK0, timeout);
	}

	public void startTick1(long timeout) {
		startTick(EVENT_TICK1, timeout);
	}

	public void startTick2(long timeout) {
		startTick(EVENT_TICK2, timeout);
	}

	public void startTick3(long timeout) {
		startTick(EVENT_TICK3, timeout);
	}

	public void startTick(int what, long timeout) {
		stopTick(what);
		createHandler();
		mThisHandler.sendEmptyMessageDelayed(getTickEvent(what), timeout);
	}

	public void stopTick0() {
		stopTick(EVENT_TICK0);
	}

	public void stopTick1() {
		stopTick(EVENT_TICK1);
	}

	public void stopTick2() {
		stopTick(EVENT_TICK2);
	}

	public void stopTick3() {
		stopTick(EVENT_TICK3);
	}

	public void stopTick(int what) {
		if (mThisHandler != null)
			mThisHandler.removeMessages(getTickEvent(what));
	}

	public boolean isTickStarted0() {
		return isTickStarted(EVENT_TICK0);
	}

	public boolean isTickStarted1() {
		return isTickStarted(EVENT_TICK1);
	}

	public boolean isTickStarted2() {
		return isTickStarted(EVENT_TICK2);
	}

	public boolean isTickStarted3() {
		return isTickStarted(EVENT_TICK3);
	}

	public boolean isTickStarted(int what) 
	{
		if (null == mThisHandler) {
			return false;
		}
		return mThisHandler.hasMessages(getTickEvent(what));
	}

	protected void createHandler() {
		if (mThisHandler == null) {
			// A Handler made without a Looper binds to the calling thread's Looper, so events and
			// ticks run on the thread that first created it.
			mThisHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					treatEvent(msg.what, msg.arg1, msg.obj);
					return true;
				}
			});
		}
	}

	protected static int getStateMask(int nState) {
		return ((nState & 0xff) != 0) ? 0xffffffff
				: (((nState & 0xff00) != 0) ? 0xffffff00
						: ((nState & 0xff0000) != 0) ? 0xffff0000
								: ((nState & 0xff000000) != 0) ? 0xff000000
										: 0);
	}

	protected static int getTickEvent(int nID) {
		// Ids 0 to 9 become EVENT_TICK plus the id, so startTick(2, ..) matches startTick2; other
		// values pass unchanged.
		if (nID >= 0 && nID < 10)
			return EVENT_TICK + nID;
		else
			return nID;
	}
}
