/*
 * Holds shared constants: two stream addresses, one for each quality level, plus the action and
 * extra names. Every action and extra name is built by prefixing the app package name, so all of
 * them share one namespace.
 */
package com.nordeto.radionova.utils;

public class AppKeys {

    /**
     * Two stream quality levels, each matching one of the two stream URI constants below.
     */
    public enum StreamQuality {
        LOW,
        HIGH
    }

    public static final String RADIONOVA_LOW_URI = "https://radionova.ice.infomaniak.ch/radionova-low.mp3";
    public static final String RADIONOVA_HIGH_URI = "https://radionova.ice.infomaniak.ch/radionova-high.mp3";

    /**
     * Private because it is only needed to build the names below. For example, ACTION_PLAY becomes
     * "com.nordeto.radionova.ACTION_PLAY".
     */
    private static final String APP_PACKAGE_NAME = "com.nordeto.radionova";

    public static final String ACTION_PLAY = APP_PACKAGE_NAME + ".ACTION_PLAY";
    public static final String ACTION_STOP = APP_PACKAGE_NAME + ".ACTION_STOP";
    public static final String ACTION_PLAYER_ERROR = APP_PACKAGE_NAME + ".ACTION_PLAYER_ERROR";
    public static final String ACTION_GET_PLAYBACK_STATE = APP_PACKAGE_NAME + ".ACTION_GET_PLAYBACK_STATE";
    public static final String ACTION_PLAYBACK_STATE_CHANGED = APP_PACKAGE_NAME + ".ACTION_PLAYBACK_STATE_CHANGED";
    public static final String ACTION_STREAM_URI_CHANGED = APP_PACKAGE_NAME + ".ACTION_STREAM_URI_CHANGED";
    public static final String ACTION_START_TIMER = APP_PACKAGE_NAME + ".ACTION_START_TIMER";
    public static final String ACTION_STOP_TIMER = APP_PACKAGE_NAME + ".ACTION_STOP_TIMER";
    public static final String ACTION_TIMER_RUNNING = APP_PACKAGE_NAME + ".ACTION_TIMER_RUNNING";

    /**
     * Extra keys use the same prefix as the actions but distinct suffixes, so no extra key equals
     * any action string.
     */
    public static final String EXTRA_URI = APP_PACKAGE_NAME + ".EXTRA_URI";
    public static final String EXTRA_FROM_NOTIFICATION = APP_PACKAGE_NAME + ".EXTRA_FROM_NOTIFICATION";
    public static final String EXTRA_PLAYBACK_STATE = APP_PACKAGE_NAME + ".EXTRA_PLAYBACK_STATE";
    public static final String EXTRA_ERROR_TYPE = APP_PACKAGE_NAME + ".EXTRA_ERROR_TYPE";
    public static final String EXTRA_TIMER_DURATION = APP_PACKAGE_NAME + ".EXTRA_TIMER_DURATION";
    public static final String EXTRA_TIMER_REMAINING = APP_PACKAGE_NAME + ".EXTRA_TIMER_REMAINING";
}
