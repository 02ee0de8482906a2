/*
 * Wraps the pjsua SIP stack. initConfig starts the stack and, on first use, makes a main-looper
 * handler and a media manager, and releaseConfig stops the stack. Account states live in a shared
 * list; addAccount binds each state to a stack account id, and that id is then used to find the
 * state to refresh its status or renew its registration. Events reach the handler as integer codes
 * with string extras.
 */
package com.normetix.core;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.normetix.api.SameThreadException;
import com.normetix.data.SipProfileState;

import org.pjsip.pjsua.pjsua;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The session with the pjsua SIP stack and the main-thread handler that events go through. */
public class SipPjsuaSession {
	protected Context mContext;
	private Handler mHandler;
	private MediaManager mMediaManager;
	private boolean mUseSoftVolume;
	// Walked by other threads while it changes.
	private final List<SipProfileState> mSipProfileStates = new CopyOnWriteArrayList<>();

	/**
	 * Must run before sendHandleMessage and sendPostHandleMessage, which need the handler made
	 * here. Later calls keep the first handler and media manager but take the new context.
	 */
	public void initConfig(Context context) {
		mContext = context;
		if (mHandler == null) {
			firstInitConfig();
		}
		startSipStack();
	}

	public void releaseConfig() {
		stopSipStack();
	}

	protected void firstInitConfig() {
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				processHandleMessage(msg);
			}
		};
		mMediaManager = new MediaManager((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE));
	}

	/**
	 * Subclass hook, run on the main thread for each message; it is empty here, so every event is
	 * dropped.
	 */
	protected void processHandleMessage(Message msg) {
	}

	/**
	 * Extras are keyed by position: sending (SipShow, "hi") stores data0 = "hi", and a second
	 * string would go under data1.
	 */
	public void sendHandleMessage(int what, String... data) {
		Message msg = mHandler.obtainMessage(what);
		for (int i = 0; i < data.length; i++) {
			msg.getData().putString("data" + i, data[i]);
		}
		mHandler.sendMessage(msg);
	}

	/**
	 * Seconds become milliseconds, so 2 waits 2000 ms; the message carries no extras.
	 */
	public void sendPostHandleMessage(int what, int delaySeconds) {
		mHandler.sendEmptyMessageDelayed(what, delaySeconds * 1000L);
	}

	public void startSipStack() {
		pjsua.create();
	}

	public void stopSipStack() {
		pjsua.destroy();
	}

	public boolean isCreated() {
		return pjsua.is_created();
	}

	public List<SipProfileState> getSipProfileStates() {
		return mSipProfileStates;
	}

	public SipProfileState hasSipProfileState(String accId) {
		for (SipProfileState it : mSipProfileStates) {
			if (it.getAccId().equals(accId)) {
				return it;
			}
		}
		return null;
	}

	public boolean hasSipProfileState(SipProfileState state) {
		return mSipProfileStates.contains(state);
	}

	private SipProfileState getSipProfileState(int pjsuaId) {
		for (SipProfileState it : mSipProfileStates) {
			if (it.getPjsuaId() == pjsuaId) {
				return it;
			}
		}
		return null;
	}

	/**
	 * Status is reset to 0, 0, so a state that was added reads as registering. A negative stack id
	 * means failure: it marks the state not added and returns false. The list itself is not
	 * changed here.
	 */
	public boolean addAccount(SipProfileState state) {
		int pjsuaId = pjsua.acc_add(state.getRegUri());
		state.setStatus(0, 0);
		state.setPjsuaId(pjsuaId);
		state.setAddedStatus(pjsuaId < 0 ? -1 : 0);
		return pjsuaId >= 0;
	}

	/**
	 * Both ids are cleared whether or not the stack delete succeeded.
	 */
	public boolean delAccount(SipProfileState state) {
		boolean deleted = pjsua.acc_del(state.getPjsuaId());
		state.setAddedStatus(-1);
		state.setPjsuaId(-1);
		return deleted;
	}

	/**
	 * Leaves the state untouched when no listed state has this id or the stack returns no info.
	 */
	public void updateProfileStateFromService(int pjsuaId) {
		SipProfileState state = getSipProfileState(pjsuaId);
		int[] info = pjsua.acc_get_info(pjsuaId);
		if (state != null && info != null) {
			state.setStatus(info[0], info[1]);
		}
	}

	/**
	 * An active state whose expiry has passed is renewed: one registered at 1,000,000 ms with a
	 * 300 s expiry renews once now reaches 1,300,000. An inactive state with expiry left is
	 * unregistered instead. A status change is posted only if the stack accepts the request.
	 */
	public void checkAccount(int pjsuaId) throws SameThreadException {
		SipProfileState state = getSipProfileState(pjsuaId);
		if (state == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// A registerTime of 0 has always run out.
		boolean renew = state.isActive() && state.getRegisterTime() + state.getExpires() * 1000L <= now;
		if ((renew || !state.isActive() && state.getExpires() > 0)
				&& pjsua.acc_set_registration(pjsuaId, renew)) {
			if (renew) {
				state.setRegisterTime(now);
			}
			sendHandleMessage(SipEvent.SipStatusChange);
		}
	}

	public int makeCall(String callee, SipProfileState state, Bundle extras) {
		// A null state places the call on the stack's default account.
		return pjsua.call_make_call(state == null ? pjsua.acc_get_default() : state.getPjsuaId(), callee);
	}

	public void makeText(String text) {
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	}

	public MediaManager getMediaManager() {
		return mMediaManager;
	}

	public boolean isUseSoftVolume() {
		return mUseSoftVolume;
	}

	public void setUseSoftVolume(boolean useSoftVolume) {
		mUseSoftVolume = useSoftVolume;
	}

	public void adjustStreamVolume(int stream, int direction, int flags) {
		((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(stream, direction, flags);
	}
}
