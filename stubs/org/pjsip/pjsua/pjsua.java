/*
 * Stand-in for the native pjsua SIP stack, which cannot be had here. It keeps its accounts in
 * memory, numbers its calls, answers each registration at once and talks to no network.
 */
package org.pjsip.pjsua;

import java.util.TreeMap;

public class pjsua {
	private static boolean created;
	private static int nextAccId;
	// By account id: its registrar URI, and the expiry of its last registration answer.
	private static final TreeMap<Integer, String> regUris = new TreeMap<>();
	private static final TreeMap<Integer, Integer> expires = new TreeMap<>();
	private static int nextCallId;

	public static synchronized void create() {
		created = true;
	}

	public static synchronized void destroy() {
		created = false;
		regUris.clear();
		expires.clear();
		nextCallId = 0;
	}

	public static synchronized boolean is_created() {
		return created;
	}

	public static synchronized int acc_add(String regUri) {
		if (!created) {
			return -1;
		}
		regUris.put(nextAccId, regUri);
		acc_set_registration(nextAccId, true);
		return nextAccId++;
	}

	public static synchronized boolean acc_del(int accId) {
		regUris.remove(accId);
		return expires.remove(accId) != null;
	}

	/** An account with no registrar stays unregistered. */
	public static synchronized boolean acc_set_registration(int accId, boolean renew) {
		if (!regUris.containsKey(accId)) {
			return false;
		}
		expires.put(accId, renew && regUris.get(accId) != null ? 300 : 0);
		return true;
	}

	/** {status code, expiry in seconds}, or null for no account. */
	public static synchronized int[] acc_get_info(int accId) {
		Integer expiry = expires.get(accId);
		return expiry == null ? null : new int[] { 200, expiry };
	}

	public static synchronized int acc_get_default() {
		return regUris.isEmpty() ? -1 : regUris.firstKey();
	}

	public static synchronized int call_make_call(int accId, String uri) {
		if (!regUris.containsKey(accId)) {
			return -1;
		}
		return nextCallId++;
	}
}
