/*
 * Holds a call's direction and invite state; isBeforeConfirmed is true below CONFIRMED, for
 * example for state 2.
 */
package com.normetix.data;

public class SipCallSession {
	/** The invite state of an answered call. */
	public static final int CONFIRMED = 5;
	private final boolean mIncoming;
	private final int mCallState;

	public SipCallSession(boolean incoming, int callState) {
		mIncoming = incoming;
		mCallState = callState;
	}

	public boolean isIncoming() {
		return mIncoming;
	}

	public boolean isBeforeConfirmed() {
		return mCallState < CONFIRMED;
	}
}
