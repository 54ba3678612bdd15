package com.nordeto.radionova.playback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.nordeto.radionova.utils.AppKeys;

/**
 * Plays a single stream through one ExoPlayer and reports state changes to the Listener given to
 * setCallback. The player is created lazily in play and released whenever playback becomes
 * inactive.
 */
public class LocalPlayback implements Playback, Player.EventListener {

	private static final String TAG = LocalPlayback.class.getSimpleName();
	private static final String USERAGENT_TOKEN = "RadioNovaLive";

	private final Context mContext;

	private String mStreamUri;
	private Listener mListener;

	/**
	 * WiFi lock that we hold when streaming files from the internet, in order to prevent the
	 * device from shutting off the Wifi radio.
	 */
	private final WifiManager.WifiLock mWifiLock;

	/**
	 * A {@link PowerManager.WakeLock} held during playback; released with the other resources.
	 */
	private PowerManager.WakeLock mWakeLock;

	private SimpleExoPlayer mExoPlayer;

	public LocalPlayback(@NonNull Context context) {
		mContext = context;
		WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Created once and reused: play acquires it, and relaxResources releases it only if it is
		// held, so repeated stop and play cycles stay balanced.
		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
	}

	@Override
	public void setup() { }

	@Override
	public void stop() {
		if (mExoPlayer != null) {
			// Keeps the instance. The idle state that follows reaches onPlayerStateChanged, which
			// then releases the player and locks.
			mExoPlayer.stop();
		}
	}

	@Override
	public boolean isPlaying() {
		// Buffering and ready both count as playing here, whatever playWhenReady is. Compare
		// onPlayerStateChanged, which also requires playWhenReady.
		return (mExoPlayer != null && mExoPlayer.getPlaybackState() != Player.STATE_IDLE
				&& mExoPlayer.getPlaybackState() != Player.STATE_ENDED);
	}

	@Override
	public void play(@NonNull String streamUri) {
		mStreamUri = streamUri;
		// Always drops the previous player and both locks first. Every play call starts from a
		// fresh instance, even for the same uri.
		relaxResources(true);
		createMediaPlayerIfNeeded();

		// Requests uri for playback
		MediaSource mediaSource = buildMediaSource(Uri.parse(mStreamUri));

		// Prepare exo player instance
		mExoPlayer.prepare(mediaSource);

		PowerManager powerManager = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		// A new wake lock replaces the previous reference on every play. relaxResources releases
		// whichever one is current, and only if it is held.
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mWakeLock.acquire();
		mWifiLock.acquire();
	}

	@Override
	public String getStreamUri() {
		return mStreamUri;
	}

	@Override
	public void setCallback(@NonNull Listener callback) {
		mListener = callback;
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		// A player that is ready but not set to play counts as inactive. Pausing it therefore
		// releases the player and locks just like stopping does.
		boolean playback = (playWhenReady && playbackState != Player.STATE_IDLE
				&& playbackState != Player.STATE_ENDED);
		if (!playback) {
			// Player is not active, release all resources
			relaxResources(true);
		}
		// setCallback must run before the player changes state, or this throws a
		// NullPointerException.
		mListener.onPlaybackStarted(playback);
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		Log.e(TAG, "An error occurred: " + error.getMessage());
		Log.e(TAG, "Error type: " + error.type);
		// Only reports the error as a local broadcast carrying ExoPlaybackException.type.
		// Resources are released through the state change that follows, not here.
		sendBroadcastForPlayerError(error.type);
	}

	private void sendBroadcastForPlayerError(int errorType) {
		Intent intent = new Intent(AppKeys.ACTION_PLAYER_ERROR);
		intent.putExtra(AppKeys.EXTRA_ERROR_TYPE, errorType);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void createMediaPlayerIfNeeded() {
		if (mExoPlayer == null) {
			// With playWhenReady set at creation, the prepare call in play is enough to start
			// audio once the stream has buffered.
			mExoPlayer = new SimpleExoPlayer.Builder(mContext).build();
			AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
			attrBuilder.setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MUSIC);
			mExoPlayer.setAudioAttributes(attrBuilder.build(), false);

			// Start playing as soon as the stream is ready
			mExoPlayer.setPlayWhenReady(true);

			// Listen for ExoPlayer messages
			mExoPlayer.addListener(this);
		}
	}

	private MediaSource buildMediaSource(Uri uri) {
		DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
				mContext, Util.getUserAgent(mContext, USERAGENT_TOKEN));

		return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
	}

	private void relaxResources(boolean releasePlayer) {
		// With releasePlayer false only the locks are released. Every caller passes true.
		if (releasePlayer && mExoPlayer != null) {
			mExoPlayer.release();
			mExoPlayer = null;
		}

		// We can also release the Wifi lock, if we're holding it
		if (mWifiLock.isHeld()) mWifiLock.release();

		// Release the wake lock if held
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
