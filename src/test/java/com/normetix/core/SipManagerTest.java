/*
 * Robolectric tests for SipManager. Each test starts the stack and adds account "a" with a
 * registrar. The status listener records, each time it fires, whether "a" was registered at that
 * moment. Handler messages run only when idle advances the paused main looper; await polls for
 * work that idle alone does not settle. tearDown stops the stack and empties the state list so the
 * next test starts with no accounts.
 */
package com.normetix.core;

import static android.media.AudioManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;

import com.normetix.api.SameThreadException;
import com.normetix.data.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {
	private final SipManager sip = SipManager.getInstance();
	private final SipProfile profile = new SipProfile("a", "sip:registrar.test");
	/**
	 * One entry per listener call: whether "a" was registered at that call.
	 */
	private final List<Boolean> registeredWhenTold = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		sip.initConfig(app);
		sip.setISipStatusListener(() -> registeredWhenTold.add(sip.isSipRegisteredByAccountId("a")));
		// Must succeed, since initConfig has just started the stack.
		assertTrue(sip.addAccount(profile));
	}

	@After
	public void tearDown() {
		sip.releaseConfig();
		sip.getSipProfileStates().clear();
	}

	private SipProfileState state() {
		return sip.hasSipProfileState("a");
	}

	/**
	 * Moves the main looper clock ahead by this many seconds and runs every message due in that
	 * span, delayed ones included.
	 */
	private static void idle(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Polls every 50 ms for up to 20 s, and fails the assertion if time runs out first.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end);
		}
	}

	@Test
	public void initConfigStartsAndReleaseConfigStops() {
		assertTrue(sip.isCreated());
		// initConfig registers exactly one broadcast receiver, and releaseConfig removes it.
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
		sip.releaseConfig();
		assertFalse(sip.isCreated());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void addAndDeleteAccounts() throws Exception {
		// A second "a" is refused, a null profile throws, deleting the unknown "b" returns false,
		// and deleting "a" drops its state.
		assertFalse(sip.addAccount(new SipProfile("a", null)));
		assertThrows(SameThreadException.class, () -> sip.addAccount((SipProfile) null));
		assertFalse(sip.delAccount(new SipProfile("b", null)));
		assertTrue(sip.delAccount(profile));
		assertNull(state());
	}

	@Test
	public void statusChangeRefreshesStatesThenTellsTheListener() {
		// Right after being added, "a" is still registering; after one second the status change
		// runs. The listener then sees "a" as registered, which shows the states are refreshed
		// before the listener is told.
		assertTrue(sip.isSipRegisteringByAccountId("a"));
		idle(1);
		assertEquals(List.of(true), registeredWhenTold);
		assertFalse(sip.isSipRegisteringByAccountId("a") || sip.isSipUnregisterByAccountId("a"));
		// An account that was never added counts as unregistered.
		assertTrue(sip.isSipUnregisterByAccountId("b"));
	}

	@Test
	public void showMakesAToast() {
		// The toast shows the text carried under data0.
		sip.sendHandleMessage(SipEvent.SipShow, "hello");
		idle(0);
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reloadAddsListedAccountsToTheNewStack() throws Exception {
		// Lets the first status change run before the reload.
		idle(1);
		sip.sendHandleMessage(SipEvent.SipReloadAddAccount);
		idle(0);
		await(() -> sip.isSipRegisteringByAccountId("a"));
		assertTrue(sip.makeAudioCall("sip:b@test", "a") >= 0);
	}

	@Test
	public void reloadClearEmptiesTheList() throws Exception {
		sip.sendHandleMessage(SipEvent.SipReloadClearAccount);
		idle(0);
		await(() -> sip.getSipProfileStates().isEmpty());
		// With the list empty, account 0 cannot place a call.
		assertEquals(-1, sip.makeVedioCall("sip:b@test", 0));
	}

	@Test
	public void callsArePlacedOnAnAccount() throws Exception {
		assertTrue(sip.makeAudioCall("sip:b@test", "a") >= 0);
		assertEquals(-1, sip.makeAudioCall("sip:b@test", "b"));
		assertTrue(sip.makeVedioCall("sip:b@test", -1) >= 0);
	}

	@Test
	public void volumeKeysAdjustTheInCallStreamOfAnAnsweredOrOutgoingCall() throws Exception {
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Starts the voice-call stream at 1 so that a single raise is visible.
		audio.setStreamVolume(STREAM_VOICE_CALL, 1, 0);
		SipCallSession call = new SipCallSession(false, SipCallSession.CONFIRMED);
		// Without the USE_SIP permission, adjusting volume throws.
		assertThrows(SecurityException.class, () -> sip.adjustVolume(call, ADJUST_RAISE, 0));
		shadowOf(app).grantPermissions("android.permission.USE_SIP");
		// Of the three adjustments below, only one raises the stream from 1 to 2. The incoming
		// unanswered call and the soft-volume adjustment leave the stream unchanged.
		sip.adjustVolume(new SipCallSession(true, 2), ADJUST_RAISE, 0);
		sip.setUseSoftVolume(true);
		sip.adjustVolume(call, ADJUST_RAISE, 0);
		sip.setUseSoftVolume(false);
		sip.adjustVolume(call, ADJUST_RAISE, 0);
		assertEquals(2, audio.getStreamVolume(STREAM_VOICE_CALL));
	}

	@Test
	public void theCheckRenewsAndAConnectivityChangeResets() throws Exception {
		// Waits until the periodic check has set a register time.
		await(() -> state().getRegisterTime() != 0);
		// Losing the network makes the account inactive and resets its register time to 0, and the
		// listener sees it unregistered.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		assertFalse(state().isActive());
		assertEquals(0, state().getRegisterTime());
		assertTrue(registeredWhenTold.contains(false));
	}
}
