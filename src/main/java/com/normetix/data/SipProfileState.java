/*
 * Tracks one account's stack binding and its last registration answer, and from them derives
 * whether it counts as registered, registering or unregistered.
 */
package com.normetix.data;

/** The live state of one listed profile. */
public class SipProfileState {
	private final String mAccId;
	private final String mRegUri;
	/**
	 * -1 until addAccount binds a stack id.
	 */
	private int mPjsuaId = -1;
	/**
	 * 0 once added to the stack, -1 otherwise.
	 */
	private int mAddedStatus = -1;
	private boolean mActive = true;
	private long mRegisterTime;
	private int mStatusCode;
	private int mExpires;

	public SipProfileState(SipProfile pf) {
		mAccId = pf.getAccId();
		mRegUri = pf.getRegUri();
	}

	public String getAccId() {
		return mAccId;
	}

	public String getRegUri() {
		return mRegUri;
	}

	public int getPjsuaId() {
		return mPjsuaId;
	}

	public void setPjsuaId(int pjsuaId) {
		mPjsuaId = pjsuaId;
	}

	public void setAddedStatus(int addedStatus) {
		mAddedStatus = addedStatus;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public long getRegisterTime() {
		return mRegisterTime;
	}

	public void setRegisterTime(long registerTime) {
		mRegisterTime = registerTime;
	}

	public int getExpires() {
		return mExpires;
	}

	/** The stack's last registration answer; 0, 0 before any. */
	public void setStatus(int statusCode, int expires) {
		mStatusCode = statusCode;
		mExpires = expires;
	}

	/**
	 * Needs the added mark, the active flag, status 200 and an expiry above 0; a 200 with expiry 0
	 * counts as unregistered.
	 */
	public boolean isRegistered() {
		return mAddedStatus == 0 && mActive && mStatusCode == 200 && mExpires > 0;
	}

	/**
	 * A status below 200, such as the 0 set by addAccount, means no final answer has come yet.
	 */
	public boolean isRegistering() {
		return mAddedStatus == 0 && mActive && mStatusCode < 200;
	}

	public boolean isUnregistered() {
		return !isRegistered() && !isRegistering();
	}
}
