/*
 * Builds and maintains the media-style playback notification for MusicService and turns its
 * play/stop button presses back into service commands. startNotification builds the notification,
 * creating the low-importance channel on Android O and later. It then registers this object for
 * the play and stop broadcast actions and puts the service in the foreground. updateNotification
 * rebuilds the notification with a status text and a button that matches the service's current
 * playback state, and stopNotification unregisters the receiver and leaves the foreground. The
 * mStarted flag gates updates and keeps the receiver registered at most once between a start and a
 * stop.
 */
package com.nordeto.radionova;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.nordeto.radionova.ui.PlayerActivity;
import com.nordeto.radionova.utils.AppKeys;
import com.nordeto.radionova.utils.AppUtils;

/**
 * Keeps track of the playback notification and updates it for the music service.
 * Maintaining a visible notification (usually) guarantees that the music service
 * won't be killed during playback.
 */
class MediaNotificationManager extends BroadcastReceiver {

    private static final String TAG = MediaNotificationManager.class.getSimpleName();
    /**
     * The same ID is used for startForeground and notify, so each update replaces the one shown
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Shared by the button and content PendingIntents; with FLAG_CANCEL_CURRENT each rebuild
     * cancels the previous intent of the same kind, so only the latest button stays live.
     */
    private static final int REQUEST_CODE = 100;
    private static final String CHANNEL_ID = "media_playback_channel";

    private final MusicService mMusicService;
    private final NotificationManagerCompat mNotificationManager;

    private boolean mStarted = false;

    MediaNotificationManager(MusicService service) {
        mMusicService = service;
        mNotificationManager = NotificationManagerCompat.from(mMusicService);

        // Removes every notification this app has posted before, so a newly created service starts
        // with none shown.
        mNotificationManager.cancelAll();
    }

    private void addPlayStopAction(NotificationCompat.Builder builder) {
        String labelText;
        Intent intent;
        int icon;

        // The button mirrors the service state: stop while playback has started, play otherwise,
        // with the play intent carrying the stream URI the service last received.
        if (mMusicService.isPlaybackStarted()) {
            labelText = mMusicService.getString(R.string.controls_stop);
            icon = R.drawable.ic_stop_black_36dp;
            intent = new Intent(AppKeys.ACTION_STOP);
        } else {
            labelText = mMusicService.getString(R.string.controls_play);
            icon = R.drawable.ic_play_arrow_black_36dp;
            intent = new Intent(AppKeys.ACTION_PLAY);
            intent.putExtra(AppKeys.EXTRA_URI, mMusicService.getStreamUri());
        }

        // setPackage limits the broadcast to this app, so only this app's receivers, including
        // this registered one, can get the button press.
        PendingIntent playStopPendingIntent =
                PendingIntent.getBroadcast(mMusicService, REQUEST_CODE, intent.setPackage(mMusicService.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT);

        builder.addAction(new NotificationCompat.Action(icon, labelText, playStopPendingIntent));
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager)
                mMusicService.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                mMusicService.getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);

        channel.setDescription(mMusicService.getString(R.string.channel_description));
        channel.setShowBadge(false);
        // Public lockscreen visibility shows the full controls without unlocking, matching the
        // builder's own visibility setting.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    private Notification createNotification() {
        // The channel must exist before a notification using CHANNEL_ID is posted on O and later;
        // creating it again on later calls only refreshes its settings.
        if (AppUtils.hasAndroidO()) createChannel();
        NotificationCompat.Builder builder = createBaseNotificationBuilder();
        builder.setContentText(mMusicService.getString(R.string.now_playing_notification))
                .setUsesChronometer(true);
        addPlayStopAction(builder);
        return builder.build();
    }

    private NotificationCompat.Builder createBaseNotificationBuilder() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService.getApplicationContext(), CHANNEL_ID);
        notificationBuilder
                .setSmallIcon(R.drawable.ic_radio_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent())
                .setContentTitle(mMusicService.getString(R.string.radio_nova_description))

                .setLargeIcon(BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_radio_nova_logo_square));

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        // Index 0 is the play/stop action, the only action added to the builder, so the collapsed
        // view shows that button.
        mediaStyle.setShowActionsInCompactView(0);
        notificationBuilder.setStyle(mediaStyle);

        return notificationBuilder;
    }

    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(mMusicService, PlayerActivity.class);
        // SINGLE_TOP delivers the intent to an existing PlayerActivity on top instead of stacking
        // a new copy; the extra tells the activity it was opened from here.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.putExtra(AppKeys.EXTRA_FROM_NOTIFICATION, true);
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Posts the notification, registers for the play/stop actions and puts the
     * service in the foreground.
     */
    void startNotification() {
        // Repeated calls while started do nothing, so the receiver is registered only once per
        // start.
        if (!mStarted) {
            Notification notification = createNotification();
            if (notification != null) {
                IntentFilter filter = new IntentFilter(AppKeys.ACTION_PLAY);
                filter.addAction(AppKeys.ACTION_STOP);
                mMusicService.registerReceiver(this, filter);
                mMusicService.startForeground(NOTIFICATION_ID, notification);
                mStarted = true;
            }
        }
    }

    /**
     * Updates the notification when the playback state or the remaining timer time changes
     */
    void updateNotification(final boolean isOngoing, final long remainingMillis) {
        // Calls before startNotification or after stopNotification are ignored.
        if (mStarted) {
            NotificationCompat.Builder builder = createBaseNotificationBuilder();
            addPlayStopAction(builder);

            String msg;
            // A value of -1 means no sleep timer is running, so the text shows playing or stopped;
            // any other value is formatted by AppUtils.getReadableTime into the stopping-playback
            // text.
            if (remainingMillis == -1) {
                msg = isOngoing ? mMusicService.getString(R.string.now_playing_notification) : mMusicService.getString(R.string.playback_stopped_notification);
            } else {
                msg = String.format(mMusicService.getString(R.string.stopping_playback_notification), AppUtils.getReadableTime(remainingMillis));
            }
            builder.setUsesChronometer(isOngoing).setContentText(msg);
            Notification notification = builder.build();

            mNotificationManager.notify(NOTIFICATION_ID, notification);
            // While playing, startForeground keeps the service in the foreground; when stopped,
            // stopForeground(false) keeps the notification visible so playback can be resumed from
            // its play button.
            if (isOngoing) {
                mMusicService.startForeground(NOTIFICATION_ID, notification);
            } else {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
                mMusicService.stopForeground(false);
            }

            builder.setOngoing(isOngoing);
        }
    }

    /**
     * Removes the notification and takes the service out of the foreground.
     */
    void stopNotification() {
        // After this, updateNotification does nothing until startNotification runs again, which
        // registers the receiver again.
        if (mStarted) mMusicService.unregisterReceiver(this);
        mStarted = false;

        // Passing true removes the notification; this runs even when the notification was never
        // started.
        mMusicService.stopForeground(true);
    }

    boolean isStarted() {
        return mStarted;
    }

    /**
     * startForegroundService lets the service be started from the background on Android O and
     * later; the service then calls startForeground through this manager once playback starts.
     */
    private void startPlayback() {
        Intent intent = new Intent(mMusicService, MusicService.class);
        intent.setAction(AppKeys.ACTION_PLAY);
        intent.putExtra(AppKeys.EXTRA_URI, mMusicService.getStreamUri());
        ContextCompat.startForegroundService(mMusicService, intent);
    }

    /**
     * This receiver is registered only while the service exists, so a plain start command is
     * enough to reach it.
     */
    private void stopPlayback() {
        Intent intent = new Intent(mMusicService, MusicService.class);
        intent.setAction(AppKeys.ACTION_STOP);
        mMusicService.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the play and stop actions pass the registered filter; an intent with no action is
        // ignored.
        String action = intent.getAction();
        Log.d(TAG, "Received intent with action " + action);
        if (action != null) {
            switch (action) {
                case AppKeys.ACTION_PLAY:
                    startPlayback();
                    break;
                case AppKeys.ACTION_STOP:
                    stopPlayback();
                    break;
                default:
                    Log.w(TAG, "Unknown action: " + action);
            }
        }
    }
}
