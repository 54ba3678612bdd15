/*
 * Background service that plays a radio stream and runs a sleep timer, driven by start commands. A
 * play command hands its stream URI to PlaybackManager, and a stop command halts playback and
 * clears the timer. Other commands report the playback state or start and cancel the timer.
 * PlaybackManager reports back through onPlaybackStarted, which starts or updates the notification
 * through MediaNotificationManager and broadcasts the state locally to the UI. The countdown timer
 * refreshes the notification and broadcasts the remaining time each second, and stops playback
 * when it runs out.
 */
package com.nordeto.radionova;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordeto.radionova.playback.LocalPlayback;
import com.nordeto.radionova.playback.PlaybackManager;
import com.nordeto.radionova.utils.AppKeys;

public class MusicService extends Service implements PlaybackManager.Listener {
    private static final String TAG = MusicService.class.getSimpleName();

    private CountDownTimer mCountdownTimer;
    private long mRemainingTime;

    private MediaNotificationManager mMediaNotificationManager;
    /**
     * mPlaybackStarted is the state reported by PlaybackManager, while mPlaying records what was
     * last requested by commands or the timer.
     */
    private boolean mPlaybackStarted;
    private boolean mPlaying;
    private PlaybackManager mPlaybackManager;
    private String mStreamUri;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through start commands and
        // local broadcasts.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        mMediaNotificationManager = new MediaNotificationManager(this);
        LocalPlayback localPlayback = new LocalPlayback(this);
        mPlaybackManager = new PlaybackManager(this, localPlayback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMediaNotificationManager.stopNotification();
        mPlaybackManager.handleStopRequest();
        stopCountdownTimer();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // The system restarts a sticky service with a null intent after killing it; with no stream
        // URI to resume, the service stops itself.
        if (startIntent == null) {
            stopSelf();
        } else if (AppKeys.ACTION_PLAY.equals(startIntent.getAction())) {
            mPlaying = true;
            mStreamUri = startIntent.getStringExtra(AppKeys.EXTRA_URI);
            // A play command without a URI plays nothing.
            if (mStreamUri != null) {
                mPlaybackManager.handlePlayRequest(mStreamUri);
            }
        } else if (AppKeys.ACTION_STOP.equals(startIntent.getAction())) {
            mPlaying = false;
            mPlaybackManager.handleStopRequest();
            stopCountdownTimer();
        } else if (AppKeys.ACTION_GET_PLAYBACK_STATE.equals(startIntent.getAction())) {
            sendBroadcastForPlaybackStateChange(mPlaybackStarted);
        } else if (AppKeys.ACTION_START_TIMER.equals(startIntent.getAction())) {
            if (startIntent.hasExtra(AppKeys.EXTRA_TIMER_DURATION)) {
                long addDuration = startIntent.getLongExtra(AppKeys.EXTRA_TIMER_DURATION, 0L);
                // Time adds to a running timer: with 5 minutes left and 10 added, a new 15-minute
                // timer starts; with none left, the added duration is used alone.
                if (mRemainingTime > 0)
                    mRemainingTime += addDuration;
                else
                    mRemainingTime = addDuration;
                // A CountDownTimer cannot change its duration, so a new one is built for the
                // combined time and started at once.
                setCountdownTimer(mRemainingTime);
                mCountdownTimer.start();
            }
        } else if (AppKeys.ACTION_STOP_TIMER.equals(startIntent.getAction())) {
            stopCountdownTimer();
            // -1 switches the notification back from the countdown text to the plain playing or
            // stopped text.
            mMediaNotificationManager.updateNotification(mPlaybackStarted, -1);
        }

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away stops the service only when playback was not requested.
        if (!mPlaying)
            stopSelf();
    }

    @Override
    public void onPlaybackStarted(boolean playbackStarted) {
        mPlaybackStarted = playbackStarted;
        if (mPlaybackStarted) {
            if (mMediaNotificationManager.isStarted())
                mMediaNotificationManager.updateNotification(true, -1);
            else
                mMediaNotificationManager.startNotification();

            sendBroadcastForPlaybackStateChange(mPlaybackStarted);
        } else {
            mMediaNotificationManager.updateNotification(false, -1);
            sendBroadcastForPlaybackStateChange(mPlaybackStarted);
        }
    }

    private void sendBroadcastForPlaybackStateChange(boolean isPlaying) {
        Intent broadcastIntent = new Intent(AppKeys.ACTION_PLAYBACK_STATE_CHANGED);
        broadcastIntent.putExtra(AppKeys.EXTRA_PLAYBACK_STATE, isPlaying);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    String getStreamUri() {
        return mStreamUri;
    }

    public boolean isPlaybackStarted() {
        return mPlaybackStarted;
    }

    private void sendBroadcastForRemainingTime(long remaining) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AppKeys.ACTION_TIMER_RUNNING);
        broadcastIntent.putExtra(AppKeys.EXTRA_TIMER_REMAINING, remaining);
        // The application context reaches the same LocalBroadcastManager instance as the service
        // itself.
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(broadcastIntent);
    }

    private void stopCountdownTimer() {
        // Zeroing the remaining time makes the next timer start fresh instead of adding to the
        // cancelled one.
        mRemainingTime = 0L;
        if (mCountdownTimer != null)
            mCountdownTimer.cancel();
    }

    private void setCountdownTimer(long duration) {
        // A timer with time left is cancelled before it is replaced; with none left it has already
        // finished or been cancelled by stopCountdownTimer.
        if (mRemainingTime > 0 && mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
        // The 1000 ms interval makes onTick run about once a second, driving both the notification
        // text and the UI broadcast.
        mCountdownTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long msUntilFinished) {
                mRemainingTime = msUntilFinished;
                if (mMediaNotificationManager.isStarted())
                    mMediaNotificationManager.updateNotification(true, mRemainingTime);
                sendBroadcastForRemainingTime(mRemainingTime);
            }

            @Override
            public void onFinish() {
                mRemainingTime = 0;
                sendBroadcastForRemainingTime(mRemainingTime);
                // The timer's end stops playback the same way a stop command does, but without
                // going through onStartCommand.
                mPlaying = false;
                mPlaybackManager.handleStopRequest();
            }
        };
    }
}
