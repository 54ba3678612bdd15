/*
 * Plays the stream from a local StreamServer through the real activity and service. Each test
 * opens PlayerActivity, clicks the control or fires the notification's PendingIntents, and then
 * calls AppHost.runUntil. Only runUntil advances the main looper and hands the recorded service
 * starts to MusicService, so the app makes no progress between those calls. Playback counts as
 * started only when the control shows Stop and ShadowAudioTrack has received PCM. Notification id
 * 1, and its first action, are read throughout as the service's play/stop notification.
 */
package com.nordeto.radionova.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.nordeto.radionova.MusicService;
import com.nordeto.radionova.R;
import com.nordeto.radionova.stubs.AppHost;
import com.nordeto.radionova.stubs.StreamServer;
import com.nordeto.radionova.utils.AppKeys;
import com.nordeto.radionova.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the stream stand-in's stream, with AppHost handing the app's service intents to
 * MusicService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh AppHost. That AppHost
	 * has emptied the singletons before startStream saves the URI.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final AppHost mHost = new AppHost();
	/** Bytes of PCM that ExoPlayer has written to the audio output. */
	private final AtomicInteger mAudioBytes = new AtomicInteger();
	private StreamServer mServer;

	@Before
	public void startStream() throws Exception {
		// Port 0 picks a free port, so the tests never fight over a fixed one.
		mServer = new StreamServer(0);
		PreferencesHelper.getInstance(mApp).saveStreamUri(mServer.getStreamUri());
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> mAudioBytes.addAndGet(pcm.length));
	}

	@After
	public void stopStream() {
		mServer.close();
	}

	/**
	 * contentEquals compares the characters of whatever CharSequence getText returns.
	 * String.equals would fail on a non-String.
	 */
	private static boolean shows(PlayerActivity activity, String word) {
		PlaybackControlView control = activity.findViewById(R.id.player_view);
		return word.contentEquals(control.getText());
	}

	private ActivityController<PlayerActivity> open(Intent intent) {
		// A null intent lets Robolectric supply a default one, which carries no ACTION_PLAY, so
		// nothing plays until the control is clicked.
		return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
	}

	private ActivityController<PlayerActivity> openAndPlay() throws InterruptedException {
		ActivityController<PlayerActivity> player = open(null);
		player.get().findViewById(R.id.player_view).performClick();
		awaitPlaying(player.get());
		return player;
	}

	/**
	 * Waits until the control shows Stop and ExoPlayer has written audio.
	 */
	private void awaitPlaying(PlayerActivity activity) throws InterruptedException {
		// Requiring both conditions ties the label to audio that actually reaches the output, not
		// just to a state change.
		mHost.runUntil(() -> shows(activity, "Stop") && mAudioBytes.get() > 0);
	}

	/**
	 * Returns null once the service has cancelled notification 1, as the destroy test expects.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private void pressStop(PlayerActivity activity) throws InterruptedException {
		activity.findViewById(R.id.player_view).performClick();
		// Waits only for the label to change; audio that is still being written is not checked.
		mHost.runUntil(() -> shows(activity, "Play"));
	}

	@Test
	public void playRunsTheStreamInTheForegroundServiceAndTurnsTheControlToStop() throws Exception {
		openAndPlay();

		ShadowService service = shadowOf(mHost.getService().get());
		assertEquals(1, service.getLastForegroundNotificationId());
		assertFalse(service.isForegroundStopped());
		assertEquals("Now playing", text(notification()));
		assertEquals("Stop", notification().actions[0].title);
		// The service is expected to hold a wake lock for as long as it streams.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void stopLeavesTheForegroundAndTheNotificationOffersPlay() throws Exception {
		PlayerActivity activity = openAndPlay().get();

		pressStop(activity);

		ShadowService service = shadowOf(mHost.getService().get());
		assertTrue(service.isForegroundStopped());
		// Leaving the foreground must keep the notification, so that its action can offer Play.
		assertFalse(service.getNotificationShouldRemoved());
		assertEquals("Playback stopped", text(notification()));
		assertEquals("Play", notification().actions[0].title);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void actionPlayAutoPlaysButNotOnceAStopWasSeenBeforeRecreation() throws Exception {
		// An ACTION_PLAY intent makes the activity start playback without any click.
		ActivityController<PlayerActivity> player = open(new Intent(AppKeys.ACTION_PLAY));
		awaitPlaying(player.get());
		pressStop(player.get());

		// recreate() keeps the same intent and the saved state. The expectation is that the Stop
		// seen before recreation prevents ACTION_PLAY from starting the stream a second time.
		player.recreate();

		assertNull(shadowOf(mApp).peekNextStartedService());
		assertTrue(shows(player.get(), "Play"));
	}

	@Test
	public void notificationActionsStopAndRestartAndItsTapShowsTheServiceState() throws Exception {
		ActivityController<PlayerActivity> player = openAndPlay();

		// send() only records the PendingIntent's start. The runUntil call after it is what
		// delivers the start to the service.
		notification().actions[0].actionIntent.send();
		mHost.runUntil(() -> shows(player.get(), "Play"));
		assertEquals("Playback stopped", text(notification()));
		notification().actions[0].actionIntent.send();
		mHost.runUntil(() -> shows(player.get(), "Stop") && "Now playing".equals(text(notification())));

		// Destroys the activity while the service keeps playing, so the tap below opens a new
		// activity that has to learn the state.
		player.pause().stop().destroy();
		notification().contentIntent.send();
		// Robolectric records the activity started by the tap without launching it, so the new
		// activity is built from that recorded intent.
		PlayerActivity opened = open(shadowOf(mApp).getNextStartedActivity()).get();
		// The new activity is expected to ask the service for its state. peek leaves that intent
		// queued, and runUntil then delivers it, which turns the control to Stop.
		assertEquals(AppKeys.ACTION_GET_PLAYBACK_STATE, shadowOf(mApp).peekNextStartedService().getAction());
		mHost.runUntil(() -> shows(opened, "Stop"));
	}

	@Test
	public void qualityChangeWhilePlayingRestartsOnTheNewUri() throws Exception {
		PlayerActivity activity = openAndPlay().get();

		SettingsTest.chooseLowQuality(SettingsTest.shownScreen(SettingsTest.openSettings(activity)));

		// Not handed to the service: the station can't be reached from here.
		Intent restart = null;
		// getNextStartedService removes each intent as it is read, so the loop ends on the last
		// intent started. The last one must be the restart.
		for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null; ) {
			restart = started;
		}
		assertEquals(AppKeys.ACTION_PLAY, restart.getAction());
		assertEquals(AppKeys.RADIONOVA_LOW_URI, restart.getStringExtra(AppKeys.EXTRA_URI));
	}

	@Test
	public void failingStreamShowsPlaybackErrorOnlineAndNoConnectionOffline() throws Exception {
		PlayerActivity activity = open(null).get();
		// Closing the server while the network still reports online makes the stream itself fail,
		// which produces the playback error rather than the connection message.
		mServer.close();

		activity.findViewById(R.id.player_view).performClick();
		mHost.runUntil(() -> "The stream could not be played".equals(PlayerActivityTest.snackbarText(activity))
				&& shows(activity, "Play"));

		// With no active network, the same click is expected to produce the no-connection message
		// instead.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		activity.findViewById(R.id.player_view).performClick();
		mHost.runUntil(() -> "No internet connection".equals(PlayerActivityTest.snackbarText(activity))
				&& shows(activity, "Play"));
	}

	@Test
	public void serviceStopsItselfOnlyWhenNotPlaying() throws Exception {
		PlayerActivity activity = openAndPlay().get();
		MusicService service = mHost.getService().get();

		// While playing, removing the task must not stop the service. After Stop has been pressed,
		// it must.
		service.onTaskRemoved(null);
		assertFalse(shadowOf(service).isStoppedBySelf());
		pressStop(activity);
		service.onTaskRemoved(null);
		assertTrue(shadowOf(service).isStoppedBySelf());

		// The system restarting the sticky service hands it no intent.
		MusicService restarted = Robolectric.buildService(MusicService.class).create().get();
		assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void destroyRemovesTheNotificationAndStopsThePlayer() throws Exception {
		PlayerActivity activity = openAndPlay().get();

		// destroy() runs onDestroy. The notification must then be gone, the ACTION_STOP receiver
		// unregistered, and the still-open activity told, so that its control returns to Play.
		mHost.getService().destroy();

		assertNull(notification());
		assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent(AppKeys.ACTION_STOP)));
		mHost.runUntil(() -> shows(activity, "Play"));
	}

	private void chooseSleepTimer(PlayerActivity activity) {
		// Only the main looper is idled here, so AppHost delivers nothing, and any start stays
		// queued for the peek calls.
		shadowOf(activity).clickMenuItem(R.id.menu_timer);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void runFor(long millis) throws InterruptedException {
		// uptimeMillis is Robolectric's clock, and runUntil advances it 10 ms per step.
		// runFor(5000) therefore takes about 500 steps, which is at least 2.5 s of real sleeps.
		long end = SystemClock.uptimeMillis() + millis;
		mHost.runUntil(() -> SystemClock.uptimeMillis() >= end);
	}

	@Test
	public void sleepTimerCannotStartWhileNotPlaying() {
		PlayerActivity activity = open(null).get();

		chooseSleepTimer(activity);

		assertEquals("Start playback before setting the sleep timer", ShadowToast.getTextOfLatestToast());
		// With nothing playing, no timer start may be sent to the service.
		assertNull(shadowOf(mApp).peekNextStartedService());
	}

	@Test
	public void sleepTimerCountsDownTheSetDurationAndItsEndStopsPlayback() throws Exception {
		saveSleepTimer("3000");
		ActivityController<PlayerActivity> player = openAndPlay();
		PlayerActivity activity = player.get();

		chooseSleepTimer(activity);

		Intent start = shadowOf(mApp).peekNextStartedService();
		assertEquals(AppKeys.ACTION_START_TIMER, start.getAction());
		// The 3000 written to preferences as a String reaches the service as a long of 3000 ms,
		// shown as 00:03.
		assertEquals(3000L, start.getLongExtra(AppKeys.EXTRA_TIMER_DURATION, 0));
		assertEquals("Playback stops in 00:03", PlayerActivityTest.snackbarText(activity));
		// Waiting until the notification reads 00:01 proves that it counts down while playback
		// goes on.
		mHost.runUntil(() -> "Now playing, stops in 00:01".equals(text(notification())));
		// With the screen closed, the service alone stops playback at the end.
		player.pause().stop().destroy();
		mHost.runUntil(() -> "Playback stopped".equals(text(notification())));
		assertFalse(mHost.getService().get().isPlaybackStarted());
	}

	@Test
	public void sleepTimerChosenAgainAddsItsDurationToWhatIsLeft() throws Exception {
		saveSleepTimer("3000");
		PlayerActivity activity = openAndPlay().get();
		chooseSleepTimer(activity);
		mHost.runUntil(() -> "Now playing, stops in 00:01".equals(text(notification())));

		// Choosing the timer again while about 1 s is left adds the full 3 s, so the notification
		// is expected to reach 00:04.
		chooseSleepTimer(activity);

		assertEquals("Sleep timer extended by 00:03", ShadowToast.getTextOfLatestToast());
		mHost.runUntil(() -> "Now playing, stops in 00:04".equals(text(notification())));
	}

	@Test
	public void sleepTimerCancelKeepsPlaying() throws Exception {
		saveSleepTimer("3000");
		PlayerActivity activity = openAndPlay().get();
		chooseSleepTimer(activity);
		mHost.runUntil(() -> "Now playing, stops in 00:02".equals(text(notification())));

		// Clicks the action of the snackbar that appeared when the timer was chosen.
		activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		// 5000 ms is longer than the 3000 ms timer, so a timer that was still running would have
		// stopped playback by now.
		runFor(5000);

		assertTrue(shows(activity, "Stop"));
		assertTrue(mHost.getService().get().isPlaybackStarted());
		assertEquals("Now playing", text(notification()));
	}

	private void saveSleepTimer(String millis) {
		// commit() finishes the write before returning, so the player finds the value when it
		// opens.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString(PreferencesHelper.PREF_KEY_COUNTDOWN_TIMER, millis).commit();
	}
}
