/*
 * Integer message codes sent through the session's main-thread handler.
 */
package com.normetix.core;

public final class SipEvent {
	public static final int SipStatusChange = 1;
	public static final int SipShow = 2;
	public static final int SipReloadAddAccount = 3;
	public static final int SipReloadClearAccount = 4;
}
