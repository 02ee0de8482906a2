/*
 * Picks the stream for in-call volume, depending on whether Bluetooth is on.
 */
package com.normetix.utils;

import android.media.AudioManager;

public final class Compatibility {
	public static int getInCallStream(boolean bluetooth) {
		return bluetooth ? 6 /* STREAM_BLUETOOTH_SCO, hidden */ : AudioManager.STREAM_VOICE_CALL;
	}
}
