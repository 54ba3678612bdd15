package com.nordeto.radionova.playback;

/**
 * Contract between PlaybackManager and a concrete player. setCallback must be called before play
 * so that state changes have a listener.
 */
interface Playback {

	/**
	 * Setup the playback
	 */
	void setup();

	/**
	 * Stop playback and reset player
	 */
	void stop();

	/**
	 * Start playback
	 */
	void play(String streamUri);

	/**
	 * @return current stream uri
	 */
	String getStreamUri();

	/**
	 * @return True if playback is in progress eg. stream is playing; false otherwise
	 */
	boolean isPlaying();

	/**
	 * Set parent notifying callback
	 */
	void setCallback(Listener callback);

	/**
	 * Playback interface for service interactions
	 */
	interface Listener {
		/**
		 * Called when the playback state changes
		 *
		 * @param playbackStarted True if playback is active; false otherwise
		 */
		void onPlaybackStarted(boolean playbackStarted);
	}
}
