/*
 * Extends the pjsua session with a single shared manager that keeps a list of SipProfileState
 * entries in step with the SIP stack. Adding or removing an account changes both the list and the
 * stack, then posts a SipStatusChange message. Handling that message refreshes every state from
 * the service and tells the listener. After initConfig, a connectivity receiver and a 15-second
 * timer keep the states current. Reload messages restart the stack on a background thread and then
 * either re-add the kept accounts or clear the list.
 */
package com.normetix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.os.RemoteException;

import com.normetix.api.SameThreadException;
import com.normetix.data.SipCallSession;
import com.normetix.data.SipProfile;
import com.normetix.data.SipProfileState;
import com.normetix.utils.Compatibility;

import java.util.Timer;
import java.util.TimerTask;

public class SipManager extends SipPjsuaSession {
	public static final String TAG = SipManager.class.getCanonicalName();
	/**
	 * Created on the first getInstance call and kept afterwards, since nothing here resets it.
	 */
	private static SipManager mThis;
	private BroadcastReceiver mSipBroadcastReceiver;
	private ISipStatusListener mISipStatusListener;
	private Timer mTimer;
	/**
	 * Non-null while a reload runs, so a second reload request is ignored. The thread clears it at
	 * the end, after the catch as well.
	 */
	private Thread mReloadThread;

	public static SipManager getInstance() {
		if (mThis == null) {
			mThis = new SipManager();
		}
		return mThis;
	}

	@Override
	public void initConfig(Context context) {
		super.initConfig(context);
		// Both init methods act only when their field is null, so calling initConfig again does
		// not register a second receiver or timer.
		initBroadcastReceiver();
		initTimerTask();
	}

	@Override
	public void releaseConfig() {
		super.releaseConfig();
		// The fields are set to null so that a later initConfig builds a fresh receiver and timer.
		if (mSipBroadcastReceiver != null) {
			mContext.unregisterReceiver(mSipBroadcastReceiver);
		}
		mSipBroadcastReceiver = null;
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;

	}

	@Override
	protected void firstInitConfig() {
		super.firstInitConfig();
	}

	@Override
	protected void processHandleMessage(Message msg) {
		try {
			if (msg.what == SipEvent.SipStatusChange) {
				for (SipProfileState it : getSipProfileStates()) {
					updateProfileStateFromService(it.getPjsuaId());
				}
				if (mISipStatusListener != null) {
					mISipStatusListener.onSipStatusChange();
				}

			} else if (msg.what == SipEvent.SipShow) {
				// The text to show is read from the message bundle under the key "data0".
				String info = msg.getData().getString("data0");
				makeText(info);
			} else if (msg.what == SipEvent.SipReloadAddAccount) {
				reloadSipAndAddAccount();
			} else if (msg.what == SipEvent.SipReloadClearAccount) {
				reloadSipAndClearAccount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions above are only printed, so the parent handler still sees every message,
		// including the ones handled here.
		super.processHandleMessage(msg);
	}

	public boolean addAccount(SipProfile pf) throws SameThreadException {
		if (pf == null) {
			throw new SameThreadException("帐户信息出错……");
		}
		boolean retVal = false;
		// Accounts are keyed by getAccId. A second add with the same id returns false and changes
		// nothing.
		SipProfileState localSipProfileState = hasSipProfileState(pf
				.getAccId());
		if (localSipProfileState != null) {
			retVal = false;
		} else {
			SipProfileState sipProfileState = new SipProfileState(pf);
			// The state joins the list before the stack call, so it stays tracked even if
			// super.addAccount returns false.
			getSipProfileStates().add(sipProfileState);
			retVal = super.addAccount(sipProfileState);
			SipManager.getInstance().sendPostHandleMessage(
					SipEvent.SipStatusChange, 1);
		}
		return retVal;
	}

	public boolean delAccount(SipProfile pf) throws SameThreadException {
		if (pf == null) {
			throw new SameThreadException("帐户信息出错……");
		}
		SipProfileState sipProfileState = hasSipProfileState(pf.getAccId());
		boolean retVal = false;

		if (sipProfileState == null) {
			retVal = false;
		} else {
			// The stack removal runs first. The list entry is removed only if it is still present
			// afterwards.
			retVal = super.delAccount(sipProfileState);
			if (hasSipProfileState(sipProfileState)) {
				getSipProfileStates().remove(sipProfileState);
			}
			SipManager.getInstance().sendPostHandleMessage(
					SipEvent.SipStatusChange, 1);
		}
		return retVal;
	}

	private void reloadSipAndAddAccount() {
		if (mReloadThread == null) {
			mReloadThread = new Thread(new Runnable() {

				public void run() {
					try {
						stopSipStack();
						startSipStack();
						for (SipProfileState it : getSipProfileStates()) {
							// Each kept state gets -1 for both values before it is re-added to the
							// restarted stack.
							it.setAddedStatus(-1);
							it.setPjsuaId(-1);
							addAccount(it);
						}
					} catch (Exception e) {
						// On a failure only a status change is posted. States not yet re-added
						// keep the -1 values.
						sendHandleMessage(SipEvent.SipStatusChange);
					}
					mReloadThread = null;
				}
			});
			mReloadThread.start();
		}
	}

	private void reloadSipAndClearAccount() {
		if (mReloadThread == null) {
			mReloadThread = new Thread(new Runnable() {

				public void run() {
					try {
						stopSipStack();
						startSipStack();
						// The list is emptied only after the stack has restarted.
						getSipProfileStates().clear();
					} catch (Exception e) {
						sendHandleMessage(SipEvent.SipStatusChange);
					}
					mReloadThread = null;
				}
			});
			mReloadThread.start();
		}
	}

	public int makeAudioCall(String callee, String accId) {
		int callId = -1;
		try {
			// Returns -1 when accId is unknown or when makeCall throws.
			SipProfileState sipProfileState = hasSipProfileState(accId);
			if (sipProfileState != null) {
				callId = super.makeCall(callee, sipProfileState, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callId;
	}

	public int makeVedioCall(String callee, int pjsuaId)
			throws SameThreadException {
		return super.makeCall(callee, null, null);
	}

	public void adjustVolume(SipCallSession currentCallInfo, int direction,
			int flags) throws RemoteException {
		// Does nothing until the stack exists. After that, enforceCallingOrSelfPermission throws
		// SecurityException unless the caller or this app holds USE_SIP.
		if (isCreated()) {
			// Only adjust call volume for current call
			mContext.enforceCallingOrSelfPermission("android.permission.USE_SIP",
					null);
			boolean callActive = currentCallInfo.isIncoming()
					&& currentCallInfo.isBeforeConfirmed();
			// The volume changes only when the call is not an incoming call awaiting confirmation
			// and soft volume is off. The stream is chosen by the Bluetooth preference.
			if (!callActive) {
				if (!isUseSoftVolume()) {
					adjustStreamVolume(
							Compatibility
									.getInCallStream(getMediaManager()
											.doesUserWantBluetooth()), direction,
							flags);
				}
			}
		}
	}

	public void setISipStatusListener(ISipStatusListener listener) {
		this.mISipStatusListener = listener;
	}

	public boolean isSipRegisteringByAccountId(String accId) {
		SipProfileState sipProfileState = hasSipProfileState(accId);
		// For an unknown account, registering and registered both return false, and the
		// unregistered check returns true.
		return sipProfileState == null ? false : sipProfileState
				.isRegistering();
	}

	public boolean isSipUnregisterByAccountId(String accId) {
		SipProfileState sipProfileState = hasSipProfileState(accId);
		return sipProfileState == null ? true : sipProfileState
				.isUnregistered();

	}

	public boolean isSipRegisteredByAccountId(String accId) {
		SipProfileState sipProfileState = hasSipProfileState(accId);
		return sipProfileState == null ? false : sipProfileState.isRegistered();
	}

	private void initBroadcastReceiver() {
		if (mSipBroadcastReceiver == null) {
			mSipBroadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
						ConnectivityManager connMgr = (ConnectivityManager) mContext
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr
								.getActiveNetworkInfo();

						for (SipProfileState sipProfileState : getSipProfileStates()) {
							// A state is active only when a network exists and reports available.
							// Every state's register time resets to 0, and one status change is
							// then posted.
							sipProfileState
									.setActive(networkInfo != null
											&& networkInfo.isAvailable());
							sipProfileState.setRegisterTime(0L);
						}
						sendHandleMessage(SipEvent.SipStatusChange);
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mSipBroadcastReceiver, filter);
		}
	}

	private void initTimerTask() {
		if (mTimer == null) {
			mTimer = new Timer();
			// Runs on the Timer's own thread, first after 15 s and then every 15 s. A failing
			// checkAccount is printed and the loop moves on to the next account.
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (getSipProfileStates().isEmpty()) {
						return;
					}
					for (SipProfileState it : getSipProfileStates()) {
						try {
							checkAccount(it.getPjsuaId());
						} catch (SameThreadException e) {
							e.printStackTrace();
						}
					}
				}
			}, 15 * 1000, 15 * 1000);
		}
	}

}
