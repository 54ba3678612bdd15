/*
 * Opens PlayerActivity the way the launcher does and checks its title, menu, control label and
 * snackbar, both online and offline.
 */
package com.nordeto.radionova.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.nordeto.radionova.R;
import com.nordeto.radionova.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	private final AppHost mHost = new AppHost(); // a new app process
	private final Context mContext = RuntimeEnvironment.getApplication();

	private PlayerActivity openFromLauncher() {
		Intent launcher = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, launcher).setup().get();
		// Idling the main looper runs posted work, such as showing the snackbar, before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The snackbar is looked up by Material's own view ids; null means no snackbar is in the
	 * window. PlaybackTest uses this helper as well.
	 */
	static String snackbarText(PlayerActivity activity) {
		TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void launcherOpensPlayerInPlayStateWithItsMenu() {
		PlayerActivity activity = openFromLauncher();

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals("Radio Nova", toolbar.getTitle());
		assertEquals("Play", ((PlaybackControlView) activity.findViewById(R.id.player_view)).getText());
		Menu menu = toolbar.getMenu();
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle());
		assertEquals("Sleep timer", menu.findItem(R.id.menu_timer).getTitle());
		// While online, opening the player shows no snackbar at all.
		assertEquals(null, snackbarText(activity));
	}

	@Test
	public void offlineShowsNoConnectionWithSettingsAction() {
		// A null active network is how these tests make the device offline before the activity
		// opens.
		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);

		PlayerActivity activity = openFromLauncher();

		assertEquals("No internet connection", snackbarText(activity));
		TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
		// The offline snackbar must offer Settings as its action.
		assertEquals("Settings", action.getText().toString());
	}
}
