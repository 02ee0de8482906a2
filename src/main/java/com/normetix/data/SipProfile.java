package com.normetix.data;

/** An account as the app keeps it. */
public class SipProfile {
	/**
	 * Both values are copied into each SipProfileState built from this profile.
	 */
	private final String mAccId;
	private final String mRegUri;

	public SipProfile(String accId, String regUri) {
		mAccId = accId;
		mRegUri = regUri;
	}

	public String getAccId() {
		return mAccId;
	}

	public String getRegUri() {
		return mRegUri;
	}
}
