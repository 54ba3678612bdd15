package com.nordeto.radionova.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordeto.radionova.MusicService;
import com.nordeto.radionova.utils.PreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of Android that runs the app under Robolectric, its host. Robolectric
 * records the intents that the app starts without running them; this hands each one, in order, to
 * one MusicService built with Robolectric.buildService, and does no more. It gives the device an
 * MP3 decoder (Mp3Decoder).
 */
public class AppHost {

	private ServiceController<MusicService> mService;
	private int mStartId;

	/**
	 * A new host is a new app process: Robolectric keeps static fields from one test to the next,
	 * so the app's and LocalBroadcastManager's singletons are emptied here.
	 */
	public AppHost() {
		ReflectionHelpers.setStaticField(PreferencesHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Mp3Decoder.install();
	}

	/**
	 * @return the service, created by the first intent handed to it, or null before that
	 */
	public ServiceController<MusicService> getService() {
		return mService;
	}

	private void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The service is built once, for the first intent, and never rebuilt. Android creates
			// a new instance for a start that comes after onDestroy, but here every later intent
			// goes to this same object, even after destroy() or stopSelf().
			if (mService == null) {
				mService = Robolectric.buildService(MusicService.class).create();
			}
			mService.withIntent(intent).startCommand(0, ++mStartId);
		}
	}

	/**
	 * Runs the main looper in 10 ms steps of Robolectric's clock, handing on started services,
	 * until the condition holds. ExoPlayer's thread waits on that clock, and its network reads
	 * on real time, hence the short real sleep in each step.
	 */
	public void runUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20_000;
		deliverStartedServices();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("The app did not get there in 20 s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
			deliverStartedServices();
		}
	}
}
