/*
 * Reports, through the given AudioManager, whether Bluetooth SCO audio is on.
 */
package com.normetix.core;

import android.media.AudioManager;

public class MediaManager {
	private final AudioManager mAudioManager;

	public MediaManager(AudioManager audioManager) {
		mAudioManager = audioManager;
	}

	public boolean doesUserWantBluetooth() {
		return mAudioManager.isBluetoothScoOn();
	}
}
