/*
 * Drives the home-screen widget provider and its click services through Robolectric's
 * AppWidgetManager shadow. Tests create widgets, read their rendered views, click their targets
 * and run the services directly. They check which service each target starts and how a service
 * behaves when the player is absent, hidden, ready or busy. Widget ids are saved as a count plus
 * one entry per index, filled by the provider's update and compacted on delete. Refreshes from a
 * configuration change, screen on, unlock or the update service read a saved playback text from
 * another preferences file.
 */
package com.gallenex.quran.malayalam.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class WidgetTest extends AppTestBase {

	/**
	 * Preferences file and key for widget ids: a count under IDS_KEY and one id per index under
	 * IDS_KEY + index.
	 */
	private static final String IDS_PREFS = "com.gallenex.quran.malayalam.playerwidget_ids_sharedpref";
	private static final String IDS_KEY = "com.gallenex.quran.malayalam.playerwidget_ids_key";

	private Application app;
	private AppWidgetManager widgets;

	@Before
	public void setUpWidgets() {
		app = RuntimeEnvironment.getApplication();
		widgets = AppWidgetManager.getInstance(app);
	}

	private int[] createWidgets(int count) {
		// The shadow adds count widgets of this provider and layout and runs the provider's
		// update, which saves their ids.
		return shadowOf(widgets).createWidgets(QuranPlayerAlafasyAppWidgetProvider.class,
				R.layout.appwidget_homescreen_layout, count);
	}

	private String widgetText(int id) {
		return ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.playback_info_textview)).getText().toString();
	}

	private int widgetPlayPauseArt(int id) {
		ImageView button = (ImageView) shadowOf(widgets).getViewFor(id).findViewById(R.id.play_or_pause_button_homescreen_widget);
		// The drawable resource the button's image came from, compared with R.drawable.play and
		// R.drawable.pause.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	private SharedPreferences savedIds() {
		return app.getSharedPreferences(IDS_PREFS, Context.MODE_PRIVATE);
	}

	private static void startService(Class<? extends Service> type) {
		// Creates the service and runs onStartCommand with start id 1, then runs the looper for
		// anything it posts.
		Robolectric.buildService(type).create().startCommand(0, 1);
		idle();
	}

	@Test
	public void onUpdateBindsEveryClickTargetToItsServiceAndSavesTheIds() {
		int[] ids = createWidgets(2);
		// Two widgets give count 2, with ids at indices 0 and 1 in creation order.
		assertEquals(2, savedIds().getInt(IDS_KEY, 0));
		assertEquals(ids[0], savedIds().getInt(IDS_KEY + 0, 0));
		assertEquals(ids[1], savedIds().getInt(IDS_KEY + 1, 0));

		// Parallel arrays: clicking targets[i] must start services[i].
		int[] targets = {R.id.playback_info_textview, R.id.widget_root_framelayout,
				R.id.previous_sura_button_homescreen_widget, R.id.previous_aya_button_homescreen_widget,
				R.id.play_or_pause_button_homescreen_widget, R.id.next_aya_button_homescreen_widget,
				R.id.next_sura_button_homescreen_widget};
		Class<?>[] services = {WidgetInterfaceService.class, WidgetBodyInterfaceService.class,
				WidgetInterfaceServicePreviousSura.class, WidgetInterfaceServicePreviousAya.class,
				WidgetInterfaceServicePlayPause.class, WidgetInterfaceServiceNextAya.class,
				WidgetInterfaceServiceNextSura.class};
		View widget = shadowOf(widgets).getViewFor(ids[1]);
		for (int i = 0; i < targets.length; i++) {
			widget.findViewById(targets[i]).performClick();
			// Each click records one started service, taken here in order.
			assertEquals(services[i].getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		}
	}

	@Test
	public void aButtonWithNoPlayerLaunchesItAndThePlayerDoesThatButtonsAction() {
		Class<?>[] services = {WidgetInterfaceServicePreviousSura.class, WidgetInterfaceServicePreviousAya.class,
				WidgetInterfaceServicePlayPause.class, WidgetInterfaceServiceNextAya.class,
				WidgetInterfaceServiceNextSura.class, WidgetInterfaceService.class};
		// With the player at 3:2, the launched player shows 2:1 after previous sura, 3:1 after
		// previous aya, 3:2 after play/pause, 3:3 after next aya and 4:1 after next sura. The
		// plain service just opens it at 3:2.
		String[] shown = {"2:1", "3:1", "3:2", "3:3", "4:1", "3:2"};
		for (int i = 0; i < services.length; i++) {
			// Reset each round, since the previous round moved the position.
			PlaybackState.currentSura = 3;
			PlaybackState.currentAya = 2;
			startService((Class<? extends Service>) services[i]);
			Intent launch = shadowOf(app).getNextStartedActivity();
			assertEquals(PlayerActivity.class.getName(), launch.getComponent().getClassName());
			// With no player, the service launches one, which is not ready until built.
			assertFalse(PlayerActivity.isReady());

			ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, launch).setup();
			idle();
			assertTrue(PlayerActivity.isReady());
			assertEquals(shown[i], text(player.get(), R.id.sura_aya_title_textview).split(" ")[0]);
			assertEquals("each action but just opening plays", i != 5, PlayerActivity.mediaPlayer.isPlaying());
			// Destroyed so the next round again finds no player.
			player.destroy();
		}
	}

	@Test
	public void aTapOnTheWidgetBodyClearsTheWaitingLaunchActionAndBringsAHiddenPlayerToFront() {
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
		idle();
		// Paused and stopped, the player is out of sight but still exists.
		player.pause().stop();
		PlayerActivity.autoPlayPending = true;
		startService(WidgetBodyInterfaceService.class);
		assertFalse(PlayerActivity.autoPlayPending);
		Intent front = shadowOf(player.get()).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), front.getComponent().getClassName());
		// REORDER_TO_FRONT brings the existing player forward.
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	@Test
	public void aButtonMovesAReadyPlayerDirectly() {
		PlayerActivity player = launchPlayer();
		startService(WidgetInterfaceServiceNextSura.class);
		startService(WidgetInterfaceServiceNextAya.class);
		// A ready player is moved in place, from 1:1 to 2:1 to 2:2, and no activity is started.
		assertEquals("2:2 Al-Baqarah", text(player, R.id.sura_aya_title_textview));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Buffering makes the player not ready, so the tap is dropped.
		PlayerActivity.isBufferingAudio = true;
		startService(WidgetInterfaceServicePreviousAya.class);
		assertEquals("a player that is not ready drops the tap", "2:2 Al-Baqarah", text(player, R.id.sura_aya_title_textview));
	}

	@Test
	public void widgetShowsTheAppNameAndThePlayersAyaWithPauseWhilePlaying() {
		int id = createWidgets(1)[0];
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
		idle();
		PlayerActivity player = controller.get();
		click(player, R.id.play_pause_button);
		// The widget shows the app name, a line break and the player's position, with pause art
		// while playing.
		assertEquals("Quran Malayalam Player\n1:1 Al-Fatihah", widgetText(id));
		assertEquals(R.drawable.pause, widgetPlayPauseArt(id));

		click(player, R.id.play_pause_button);
		assertEquals(R.drawable.play, widgetPlayPauseArt(id));
		click(player, R.id.next_aya_button);
		assertEquals("Quran Malayalam Player\n1:2 Al-Fatihah", widgetText(id));

		controller.destroy();
		assertEquals("the last position stays", "Quran Malayalam Player\n1:2 Al-Fatihah", widgetText(id));
		assertEquals(R.drawable.play, widgetPlayPauseArt(id));
	}

	@Test
	public void aNewWidgetsIdIsMergedAndADeletedOneRemoved() throws ReflectiveOperationException {
		int[] ids = createWidgets(2);
		int added = createWidgets(1)[0];
		// The new widget is appended at index 2, making the count 3.
		assertEquals(3, savedIds().getInt(IDS_KEY, 0));
		assertEquals(added, savedIds().getInt(IDS_KEY + 2, 0));

		// The process restarted: no onUpdate has run since
		resetStatics(QuranPlayerAlafasyAppWidgetProvider.class, "appWidgetManager");
		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
		deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]);
		// Deleting ids[0] shifts the rest down: ids[1] to index 0, added to index 1, count 2.
		new QuranPlayerAlafasyAppWidgetProvider().onReceive(app, deleted);
		assertEquals(2, savedIds().getInt(IDS_KEY, 0));
		assertEquals(ids[1], savedIds().getInt(IDS_KEY + 0, 0));
		assertEquals(added, savedIds().getInt(IDS_KEY + 1, 0));
	}

	private void savePlaybackText(String text) {
		// Writes the position text the widgets show after the app name.
		app.getSharedPreferences("com.gallenex.quran.malayalam.playerplaybacktext_sharedpref", Context.MODE_PRIVATE)
				.edit().putString("com.gallenex.quran.malayalam.playerplaybacktext_key", text).commit();
	}

	@Test
	public void aConfigurationChangeRefreshesTheWidgets() {
		int id = createWidgets(1)[0];
		savePlaybackText("5:3 Al-Ma'idah");
		// A configuration change refreshes the widgets at once and starts the orientation service.
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		idle();
		assertEquals("Quran Malayalam Player\n5:3 Al-Ma'idah", widgetText(id));
		assertEquals(WidgetBodyInterfaceOrientationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The orientation service refreshes again 3 seconds later
		startService(WidgetBodyInterfaceOrientationService.class);
		savePlaybackText("6:1 Al-An'am");
		// 3000 ms of looper time for the service's delayed refresh, which picks up the text saved
		// after its start.
		idleFor(3000);
		assertEquals("Quran Malayalam Player\n6:1 Al-An'am", widgetText(id));
	}

	@Test
	public void aLockScreenWidgetIsRefreshedOnScreenOnUnlockAndByTheUpdateService() {
		int id = createWidgets(1)[0];
		Bundle keyguard = new Bundle();
		keyguard.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		// Marks the widget as hosted on the lock screen.
		widgets.updateAppWidgetOptions(id, keyguard);
		QuranPlayerAlafasyAppWidgetProvider.forceUpdate(app);
		assertEquals("the provider starts the update service for a lock-screen widget",
				WidgetInterfaceUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		savePlaybackText("1 screen on");
		// Screen-on and unlock broadcasts each refresh the lock-screen widget from the saved text.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals("Quran Malayalam Player\n1 screen on", widgetText(id));

		savePlaybackText("2 unlocked");
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertEquals("Quran Malayalam Player\n2 unlocked", widgetText(id));

		savePlaybackText("3 update service");
		// Cleared before the start; the assertion below shows this run then refreshes the widget.
		WidgetInterfaceUpdateService.skipNextUpdate = false;
		startService(WidgetInterfaceUpdateService.class);
		assertEquals("Quran Malayalam Player\n3 update service", widgetText(id));
	}
}
