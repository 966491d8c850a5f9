/*
 * Base for the Robolectric tests. Before each test it resets every static the app keeps between
 * screens, so no test leaks position, reciter or widget state into another, and it sets up inline
 * background work and a fake media player. The helpers launch the player and idle the paused main
 * looper, so posted work such as the launch step in onCreate has run before any assertion.
 */
package com.gallenex.quran.malayalam.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;

/** Puts the app's static state back to a fresh start, and drives the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Runs before each test in every subclass.
	 */
	@Before
	public void freshApp() throws ReflectiveOperationException {
		PlayerActivity.instance = null;
		PlayerActivity.mediaPlayer = null;
		PlayerActivity.isBufferingAudio = false;
		PlayerActivity.playState = 0;
		PlaybackState.currentSura = 1;
		PlaybackState.currentAya = 1;
		QuranData.selectedQari = 1;
		QuranData.showAds = true;
		QuranPlayerAlafasyAppWidgetProvider.instance = null;
		// The widget provider keeps its ids, context and receivers in private statics
		resetStatics(QuranPlayerAlafasyAppWidgetProvider.class, "appWidgetIds", "appContext", "appWidgetManager",
				"screenOnRegistered", "configReceiverRegistered", "forcedUpdate");
		WidgetInterfaceUpdateService.skipNextUpdate = false;
		// The aya text task runs inline; its result shows when the main looper is idled
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// Every aya plays for one second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Sets each named static field to false if it is a boolean and to null otherwise; a primitive
	 * field of any other type would make Field.set throw, because null cannot be unboxed.
	 */
	static void resetStatics(Class<?> type, String... names) throws ReflectiveOperationException {
		for (String name : names) {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		}
	}

	/**
	 * Runs everything already due on the main looper without moving the clock.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the fake clock forward by millis and runs whatever falls due, such as delayed
	 * callbacks or the end of a one-second aya.
	 */
	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * setup drives create, start and resume, and the idle then runs the step that onCreate posted.
	 */
	static PlayerActivity launchPlayer() {
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		idle();
		return player;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Idles after the click so that any handling posted to the main looper has finished.
	 */
	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}
}
