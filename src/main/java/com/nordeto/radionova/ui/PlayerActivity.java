/*
 * Drives the radio player screen. Play, stop and timer actions become intents sent to
 * MusicService, while four local broadcast receivers update the screen from playback state, player
 * errors, stream uri changes and timer updates. The receivers and the click handlers share the
 * started, timer-running and stopped-count flags, and those flags are saved and restored when the
 * activity is recreated. onCreate restores the flags and loads the stream uri before it registers
 * the receivers and decides on auto-play, because the stream uri receiver dereferences mStreamUri.
 * The receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.nordeto.radionova.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.nordeto.radionova.MusicService;
import com.nordeto.radionova.R;
import com.nordeto.radionova.utils.AppKeys;
import com.nordeto.radionova.utils.AppUtils;
import com.nordeto.radionova.utils.NetworkHelper;
import com.nordeto.radionova.utils.PreferencesHelper;

public class PlayerActivity extends AppCompatActivity implements PlaybackControlView.Listener {

	private static final String TAG = PlayerActivity.class.getSimpleName();
	/**
	 * Bundle keys written by onSaveInstanceState and read back by initializeFromParams.
	 */
	private static final String STATE_PLAYBACK_STARTED = "playbackStarted";
	private static final String STATE_PLAYBACK_STOPPED_COUNT = "playbackStoppedCount";
	private static final String STATE_SLEEP_TIMER_RUNNING = "sleepTimerRunning";

	/**
	 * Loaded from preferences by loadAppState and replaced whenever a stream-uri broadcast
	 * arrives.
	 */
	private String mStreamUri;
	private boolean mPlaybackStarted;
	private boolean mSleepTimerRunning;
	/**
	 * Goes up on every broadcast that reports playback as not started; any nonzero value blocks
	 * auto-play when onCreate runs again after recreation.
	 */
	private int mPlaybackStoppedCount = 0;

	private PlaybackControlView mPlaybackControlView;
	private View mRootView;

	/**
	 * Indefinite snackbar that shows the running timer; the timer receiver creates it or, if it
	 * already exists, only changes its text.
	 */
	private Snackbar mSleepTimerNotification;

	/**
	 * Receives broadcasts about the current playback state
	 */
	private final BroadcastReceiver mPlaybackStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// A missing extra defaults to false, so it counts as a stop and increments the
				// counter.
				mPlaybackStarted = intent.getBooleanExtra(AppKeys.EXTRA_PLAYBACK_STATE, false);
				if (!mPlaybackStarted) {
					mPlaybackStoppedCount++;
				}
				// A running timer has nothing left to end once playback stops, so it is cancelled
				// with the service and its snackbar is dismissed.
				if (mSleepTimerRunning && !mPlaybackStarted) {
					stopSleepTimer();
				}
				mPlaybackControlView.setPlaybackState(mPlaybackStarted);
			}
		}
	};

	/**
	 * Receives broadcasts about player error
	 */
	private final BroadcastReceiver mPlayerErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// When offline, checkNetworkState already shows the no-connection snackbar and
				// returns false, so the generic error snackbar appears only when the device is
				// online.
				if (checkNetworkState()) {
					// Stops the Countdown timer if running
					if (mSleepTimerRunning) {
						stopSleepTimer();
					}
					Snackbar.make(mPlaybackControlView, R.string.playback_error,
							Snackbar.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Receives broadcasts about the current stream uri
	 */
	private final BroadcastReceiver mStreamUriReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String streamUri = intent.getStringExtra(AppKeys.EXTRA_URI);
				// mStreamUri is non-null here because loadAppState ran before registration. The
				// stream restarts only if the uri differs and something is playing. For example,
				// changing quality while stopped just records the new uri for the next play.
				if (!mStreamUri.equals(streamUri) && mPlaybackStarted) {
					startPlayback(streamUri);
				}
				mStreamUri = streamUri;
			}
		}
	};

	/**
	 * Receives broadcasts if Countdown timer started
	 */
	private final BroadcastReceiver mSleepTimerStartedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, and 0 or a negative value takes the stop branch below.
			long timerDuration = intent.getLongExtra(AppKeys.EXTRA_TIMER_REMAINING, 0);
			if (timerDuration > 0) { // Sets the action when starting the Countdown timer
				mSleepTimerRunning = true;
				// The first positive update builds the snackbar; later updates reuse it.
				if (mSleepTimerNotification  == null) {
					showSleepTimerNotification(timerDuration);
				} else {
					// Update the timer notification only if already created
					mSleepTimerNotification.setText(String.format(
							getString(R.string.snackbar_message_timer_set),
							AppUtils.getReadableTime(timerDuration)));
				}
			} else { //  Sets the action when stopping the Countdown timer
				// Stops the timer from notification
				if (mSleepTimerNotification != null) {
					// A non-positive remaining time ends the timer only when a snackbar exists:
					// the flag is cleared, the snackbar is dismissed and a stop request goes to
					// the service.
					mSleepTimerRunning = false;
					mSleepTimerNotification.dismiss();
					stopPlayback();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		setupActionBar();

		mRootView = findViewById(R.id.activity_player);
		mPlaybackControlView = findViewById(R.id.player_view);
		mPlaybackControlView.setListener(this);

		// Initializes state from the saved bundle and the intent
		initializeFromParams(savedInstanceState, getIntent());

		// Loads data from application persistent state
		loadAppState();

		// Checks the network state
		checkNetworkState();

		// Registers broadcast receivers
		registerBroadcastReceivers();

		Log.d(TAG, "Action: " + getIntent().getAction());
		// Stream plays only if not already playing
		if (!mPlaybackStarted && mPlaybackStoppedCount == 0) {
			// Auto-plays only on a fresh start: nothing is playing according to the restored
			// state, no stop has been counted, and the launching intent carries ACTION_PLAY.
			if (AppKeys.ACTION_PLAY.equals(getIntent().getAction())) {
				startPlayback(mStreamUri);
			}
		}
	}

	/**
	 * Passes a null bundle so only the notification extra is examined; getIntent() keeps returning
	 * the original intent because setIntent is not called.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Handles the new intent
		initializeFromParams(null, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPlaybackControlView.requestFocus();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The stream uri is not saved because loadAppState reloads it from preferences.
		outState.putBoolean(STATE_PLAYBACK_STARTED, mPlaybackStarted);
		outState.putBoolean(STATE_SLEEP_TIMER_RUNNING, mSleepTimerRunning);
		outState.putInt(STATE_PLAYBACK_STOPPED_COUNT, mPlaybackStoppedCount);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterBroadcastReceivers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.player_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Items other than these two return false.
		switch (menuItem.getItemId()) {
			// Calls settings activity
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			// Calls sleep timer action
			case R.id.menu_timer:
				onMenuTimerClicked();
				return true;
		}
		return false;
	}

	@Override
	public void onPlayClicked() {
		startPlayback(mStreamUri);
	}

	@Override
	public void onStopClicked() {
		stopPlayback();
	}

	/**
	 * The bundle overwrites the fields only on recreation; a missing stopped-count key reads as 0.
	 */
	private void initializeFromParams(Bundle savedInstanceState, @NonNull Intent intent) {
		if (savedInstanceState != null) {
			// Gets restored playback information
			mPlaybackStarted = savedInstanceState.getBoolean(STATE_PLAYBACK_STARTED);
			mSleepTimerRunning = savedInstanceState.getBoolean(STATE_SLEEP_TIMER_RUNNING);

			mPlaybackStoppedCount = savedInstanceState.getInt(STATE_PLAYBACK_STOPPED_COUNT, 0);
		}

		// Queries playback state to update UI elements if notification is clicked
		if (intent.hasExtra(AppKeys.EXTRA_FROM_NOTIFICATION)) {
			boolean isStartedFromNotification = intent.getBooleanExtra(
					AppKeys.EXTRA_FROM_NOTIFICATION, false);
			if (isStartedFromNotification) {
				// Asks the service with ACTION_GET_PLAYBACK_STATE and does not change any local
				// flag itself.
				queryPlaybackState();
			}
		}
	}

	private void registerBroadcastReceivers() {
		// Each receiver gets its own filter, so each one handles exactly one action.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mPlaybackStateReceiver, new IntentFilter(
						AppKeys.ACTION_PLAYBACK_STATE_CHANGED));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mPlayerErrorReceiver, new IntentFilter(
						AppKeys.ACTION_PLAYER_ERROR));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mStreamUriReceiver, new IntentFilter(
						AppKeys.ACTION_STREAM_URI_CHANGED));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mSleepTimerStartedReceiver, new IntentFilter(
						AppKeys.ACTION_TIMER_RUNNING));
	}

	private void unregisterBroadcastReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mPlaybackStateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mPlayerErrorReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mStreamUriReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mSleepTimerStartedReceiver);
	}

	/**
	 * Starts, stops or adds the time to the countdown timer
	 */
	private void onMenuTimerClicked() {
		// The countdown preference is stored as a string and parsed here; a non-numeric value
		// throws NumberFormatException.
		long timerDuration = Long.valueOf(
				PreferencesHelper.getInstance(this).getCountdownTimer());
		// With nothing playing and no timer, only a toast is shown. Playing without a timer starts
		// one. Playing with a timer starts it again with the same duration and shows a toast. A
		// timer running with nothing playing falls through and does nothing.
		if (!mPlaybackStarted && !mSleepTimerRunning) { // Playback not started
			Toast.makeText(this, getString(R.string.toast_message_timer_start_unable),
					Toast.LENGTH_SHORT).show();
		} else if (mPlaybackStarted && !mSleepTimerRunning) { // Playback started, no timer
			// Start timer for the set duration
			startSleepTimer(timerDuration);
		} else if (mPlaybackStarted) { // Playback started, timer time increased
			// Increase the timer duration
			startSleepTimer(timerDuration);
			Toast.makeText(this, String.format(
					getString(R.string.toast_message_timer_duration_increased),
					AppUtils.getReadableTime(timerDuration)),Toast.LENGTH_SHORT).show();
		}
	}

	private void showSleepTimerNotification(long timerDuration) {
		// Shows the countdown timer notification
		mSleepTimerNotification =
				Snackbar.make(mRootView, String.format(
						getString(R.string.snackbar_message_timer_set),
						AppUtils.getReadableTime(timerDuration)),
						Snackbar.LENGTH_INDEFINITE);
		// Cancel stops the timer locally, then sends the service a timer-running intent carrying a
		// negative remaining time.
		mSleepTimerNotification.setAction(R.string.dialog_generic_button_cancel,
				v -> {
					stopSleepTimer();
					Intent startIntent = new Intent(this, MusicService.class);
					startIntent.setAction(AppKeys.ACTION_TIMER_RUNNING);
					startIntent.putExtra(AppKeys.EXTRA_TIMER_REMAINING, -1L);
					startService(startIntent);
				});
		mSleepTimerNotification.show();
	}

	private void setupActionBar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	private boolean checkNetworkState() {
		// The no-connection snackbar offers a shortcut to the system settings screen.
		if (!NetworkHelper.isOnline(this)) {
			showMessageNoConnection();
			return false;
		}
		return true;
	}

	private void showMessageNoConnection() {
		Snackbar.make(mPlaybackControlView, R.string.no_connection_error,
				Snackbar.LENGTH_LONG)
				.setAction(R.string.settings,
						v -> startActivity(new Intent(Settings.ACTION_SETTINGS)))
				.show();
	}

	private void loadAppState() {
		// Must run before the receivers are registered, since the stream uri receiver calls equals
		// on this field.
		mStreamUri = PreferencesHelper.getInstance(this).getStreamUri();
	}

	private void queryPlaybackState() {
		Intent startIntent = new Intent(this, MusicService.class);
		startIntent.setAction(AppKeys.ACTION_GET_PLAYBACK_STATE);
		startService(startIntent);
	}

	private void startPlayback(String streamUri) {
		Intent startIntent = new Intent(this, MusicService.class);
		startIntent.setAction(AppKeys.ACTION_PLAY);
		startIntent.putExtra(AppKeys.EXTRA_URI, streamUri);
		// Play goes through ContextCompat.startForegroundService, which calls
		// startForegroundService on API 26 and above and startService below it. Stop and timer
		// requests use plain startService.
		ContextCompat.startForegroundService(this, startIntent);
	}

	private void stopPlayback() {
		Intent startIntent = new Intent(this, MusicService.class);
		startIntent.setAction(AppKeys.ACTION_STOP);
		startService(startIntent);
	}

	/**
	 * Starts the Countdown timer to stop the audio playback
	 *
	 * @param timerDuration Duration of countdown
	 */
	private void startSleepTimer(long timerDuration) {
		Intent startIntent = new Intent(this, MusicService.class);
		startIntent.setAction(AppKeys.ACTION_START_TIMER);
		startIntent.putExtra(AppKeys.EXTRA_TIMER_DURATION, timerDuration);
		startService(startIntent);
		// The snackbar and the flag are set at once instead of waiting for a timer broadcast;
		// later broadcasts only change this snackbar's text.
		showSleepTimerNotification(timerDuration);
		mSleepTimerRunning = true;
	}

	/**
	 * Cancels the Countdown timer if previously started
	 */
	private void stopSleepTimer() {
		Intent startIntent = new Intent(this, MusicService.class);
		startIntent.setAction(AppKeys.ACTION_STOP_TIMER);
		startService(startIntent);
		// The null and isShown checks let this run when no snackbar was ever created or it is
		// already gone.
		if (mSleepTimerNotification != null && mSleepTimerNotification.isShown()) {
			mSleepTimerNotification.dismiss();
		}
		// Cleared even though the service request is asynchronous, so the menu's timer state
		// changes at once.
		mSleepTimerRunning = false;
	}
}
