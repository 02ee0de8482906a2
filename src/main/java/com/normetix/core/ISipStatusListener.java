/*
 * A no-argument callback, fired when SIP status changes.
 */
package com.normetix.core;

public interface ISipStatusListener {
	void onSipStatusChange();
}
