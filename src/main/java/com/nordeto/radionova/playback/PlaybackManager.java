package com.nordeto.radionova.playback;

import androidx.annotation.NonNull;

/**
 * Thin relay. It forwards play and stop requests to the Playback and passes state changes up to
 * the service callback unchanged.
 */
public class PlaybackManager implements Playback.Listener {

	private static final String TAG = PlaybackManager.class.getSimpleName();

	/**
	 * Callback implemented by the parent service to receive playback state.
	 */
	private final Listener mServiceCallback;

	private final Playback mPlayback;

	public PlaybackManager(@NonNull Listener serviceCallback,
						   @NonNull Playback playback) {
		mServiceCallback = serviceCallback;
		mPlayback = playback;
		// Registers itself at construction. With LocalPlayback a later setCallback replaces this
		// listener, so the Playback instance should belong to one manager only.
		mPlayback.setCallback(this);
	}

	/**
	 * Called when the playback state changes
	 *
	 * @param playbackStarted True if playback is active; false otherwise
	 */
	@Override
	public void onPlaybackStarted(boolean playbackStarted) {
		mServiceCallback.onPlaybackStarted(playbackStarted);
	}

	/**
	 * Handle a request to start playback for a specified RadioNova stream
	 */
	public void handlePlayRequest(@NonNull String streamUri) {
		mPlayback.play(streamUri);
	}

	/**
	 * Handle a request to stop playback.
	 */
	public void handleStopRequest() {
		mPlayback.stop();
	}

	public interface Listener {

		/**
		 * Called when the playback state changes
		 *
		 * @param playbackStarted True if playback is active; false otherwise
		 */
		void onPlaybackStarted(boolean playbackStarted);
	}
}
