/*
 * Shows one button that switches between Play and Stop. The owner sets the state with
 * setPlaybackState, which swaps the label and the top icon. A click reports onPlayClicked or
 * onStopClicked according to the last state set, but does not change that state itself, so the
 * owner must call setPlaybackState once playback has really started or stopped.
 */
package com.nordeto.radionova.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.nordeto.radionova.R;

/**
 * Play or Stop control. It shows the word and icon for the state it is given and tells its
 * Listener which of the two was pressed.
 */
public class PlaybackControlView extends AppCompatButton {

	private Listener mListener;
	private boolean mPlaybackStarted;

	public PlaybackControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(v -> {
			if (mPlaybackStarted) {
				// A listener must be set before the first click, because mListener is called here
				// without a check.
				mListener.onStopClicked();
			} else {
				mListener.onPlayClicked();
			}
		});
		// Every new view starts in the Play state.
		setPlaybackState(false);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setPlaybackState(boolean playbackStarted) {
		mPlaybackStarted = playbackStarted;
		setText(playbackStarted ? R.string.controls_stop : R.string.controls_play);
		// The icon goes in the top slot, above the label. The zeros leave the other three sides
		// empty.
		setCompoundDrawablesWithIntrinsicBounds(0, playbackStarted
				? R.drawable.ic_stop_black_36dp : R.drawable.ic_play_arrow_black_36dp, 0, 0);
	}

	public interface Listener {

		void onPlayClicked();

		void onStopClicked();
	}
}
