/*
 * Drives the settings screens as a user would, and provides helpers that PlaybackTest reuses.
 * openSettings clicks the menu item and builds SettingsActivity from the recorded start.
 * shownScreen returns whichever preference fragment currently fills android.R.id.content.
 * chooseLowQuality taps the first item of the quality dialog. Each helper idles the main looper,
 * so fragment transactions and local broadcasts have run before the result is read.
 */
package com.nordeto.radionova.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;

import com.nordeto.radionova.R;
import com.nordeto.radionova.stubs.AppHost;
import com.nordeto.radionova.utils.AppKeys;
import com.nordeto.radionova.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final AppHost mHost = new AppHost(); // a new app process
	private final Context mContext = RuntimeEnvironment.getApplication();

	static SettingsActivity openSettings(PlayerActivity player) {
		shadowOf(player).clickMenuItem(R.id.menu_settings);
		// Robolectric only records the start, so SettingsActivity is built by hand with that
		// recorded intent. The intent's target class is not compared.
		Intent settings = shadowOf(player).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
	}

	static PreferenceFragmentCompat shownScreen(SettingsActivity activity) {
		// A fragment transaction committed with commit() runs later on the main looper. Without
		// this idle, the lookup could still find the previous screen.
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
	}

	/**
	 * Picks Low in the stream quality dialog, as a user does.
	 */
	static void chooseLowQuality(PreferenceFragmentCompat settings) {
		// The key must match the one in the preference XML, or findPreference gives null.
		settings.findPreference("pref_stream_quality").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Lets the dialog close and the change listeners run, including the posted local
		// broadcast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsShowChoicesAndChoosingLowSavesAndBroadcastsLowUri() {
		List<String> broadcastUris = new ArrayList<>();
		// The receiver is registered before the player opens, so no broadcast sent by the quality
		// change is missed.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcastUris.add(intent.getStringExtra(AppKeys.EXTRA_URI));
			}
		}, new IntentFilter(AppKeys.ACTION_STREAM_URI_CHANGED));

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		PreferenceFragmentCompat settings = shownScreen(openSettings(player));
		assertTrue(settings instanceof SettingsFragment);
		// These are the defaults of a fresh app: High, 15 minutes, and the version with a v in
		// front.
		assertEquals("High", settings.findPreference("pref_stream_quality").getSummary());
		assertEquals("15 minutes", settings.findPreference("pref_countdown_timer").getSummary());
		assertEquals("v1.0", settings.findPreference("pref_settings_about_app").getSummary());

		chooseLowQuality(settings);

		assertEquals("Low", settings.findPreference("pref_stream_quality").getSummary());
		assertEquals(AppKeys.RADIONOVA_LOW_URI, PreferencesHelper.getInstance(mContext).getStreamUri());
		// Only the last broadcast is checked, since a change may send more than one.
		assertEquals(AppKeys.RADIONOVA_LOW_URI, broadcastUris.get(broadcastUris.size() - 1));
	}

	@Test
	public void aboutShowsVersionAndLeadsToCredits() {
		SettingsActivity activity = openSettings(
				Robolectric.buildActivity(PlayerActivity.class).setup().get());

		// About replaces the settings fragment in the same container, so shownScreen then returns
		// AboutApplicationFragment.
		shownScreen(activity).findPreference("pref_settings_about_app").performClick();
		PreferenceFragmentCompat about = shownScreen(activity);
		assertTrue(about instanceof AboutApplicationFragment);
		assertEquals("1.0", about.findPreference("pref_about_app_version").getSummary());

		about.findPreference("pref_about_app_credits").performClick();
		PreferenceFragmentCompat credits = shownScreen(activity);
		assertTrue(credits instanceof CreditsFragment);
		// Credits is expected to list ExoPlayer first.
		assertEquals("ExoPlayer", credits.getPreferenceScreen().getPreference(0).getTitle());
	}
}
