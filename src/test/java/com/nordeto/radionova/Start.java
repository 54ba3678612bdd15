/*
 * Drives the whole app as one JUnit test under Robolectric's native graphics mode, so drawing the
 * decor view produces real pixels for the PNG. The AppHost is created before the preferences are
 * touched, because its constructor empties the PreferencesHelper singleton. The StreamServer is
 * closed when the try block ends, which also ends its stream.
 */
package com.nordeto.radionova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordeto.radionova.stubs.AppHost;
import com.nordeto.radionova.stubs.StreamServer;
import com.nordeto.radionova.ui.PlaybackControlView;
import com.nordeto.radionova.ui.PlayerActivity;
import com.nordeto.radionova.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as its host: it starts the stream stand-in (on the port given
 * by -Dstream.port, else a free one) and saves its URI as the stream, opens PlayerActivity from the
 * manifest's launcher intent, presses Play, and once the service reports playing prints what the
 * screen and the notification show and saves the screen to target/player.png.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost host = new AppHost();
		// Integer.getInteger gives 0 when stream.port is not set, and StreamServer treats 0 as
		// "any free port".
		try (StreamServer server = new StreamServer(Integer.getInteger("stream.port", 0))) {
			// The URI is saved before PlayerActivity is built, so that the first Play uses the
			// local server.
			PreferencesHelper.getInstance(app).saveStreamUri(server.getStreamUri());
			System.out.println("Stream stand-in: " + server.getStreamUri());

			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// setup() runs the activity through create, start, resume and visible, so its views
			// are laid out and clickable.
			PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, launcher).setup().get();
			PlaybackControlView control = activity.findViewById(R.id.player_view);
			control.performClick();
			// getService() is checked for null first, because it stays null until runUntil hands
			// the first started intent to the service. contentEquals is used because getText
			// returns a CharSequence, not a String.
			host.runUntil(() -> host.getService() != null
					&& host.getService().get().isPlaybackStarted() && "Stop".contentEquals(control.getText()));

			System.out.println("Screen:");
			printTexts(activity.getWindow().getDecorView());
			// Id 1 is the notification id that PlaybackTest asserts the service uses for its
			// foreground notification.
			Notification notification = shadowOf((NotificationManager)
					app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
			System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " | action: " + notification.actions[0].title);

			View screen = activity.getWindow().getDecorView();
			// The window size comes from the qualifiers: 360 by 640 dp at xhdpi, which is twice
			// mdpi, gives a 720 by 1280 pixel bitmap.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The path is relative to the JVM's working directory, so target/ must already exist
			// there, as it does under Maven.
			try (FileOutputStream png = new FileOutputStream("target/player.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("Screenshot: target/player.png");
		}
	}

	/**
	 * Walks the view tree depth first. It prints only TextViews that are shown, a check that
	 * includes their ancestors, and it also prints buttons such as the play control, since they
	 * are TextViews too.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
