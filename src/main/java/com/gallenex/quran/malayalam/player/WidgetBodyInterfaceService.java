/*
 * Turns a widget tap into bringing up the player screen. If no PlayerActivity instance is alive,
 * it launches one with its static playback flags preset; otherwise it asks the live instance to
 * reorder itself. The choice rests on PlayerActivity's static instance field.
 */
package com.gallenex.quran.malayalam.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WidgetBodyInterfaceService extends Service {


	private void startPlayerActivity() {
		Log.e("WidgetBodyInterfaceService: ", "startPlayerActivity()");

		Intent intent = new Intent();
		intent.setClassName("com.gallenex.quran.malayalam.player", "com.gallenex.quran.malayalam.player.PlayerActivity");
		// NEW_TASK is required because the launch comes from a service context rather than an
		// activity, and CLEAR_TOP removes any activities stacked above an existing PlayerActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The static flags are written before startActivity, so they are already in place when the
		// activity is created.
		PlayerActivity.isBufferingAudio = true;
		PlayerActivity.playState = 6;
		getApplicationContext().startActivity(intent);
	}


	private void reOrderPlayerActivity() {
		Log.e("WidgetInterfaceService: ", "reOrderPlayerActivity()");


		PlayerActivity.autoPlayPending = false;
		// While isReady() is false, the reorder call is skipped, so a tap during start-up only
		// clears the pending auto-play flag.
		if (PlayerActivity.isReady()) {
			PlayerActivity.instance.reOrderActivityIfRequired();
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e("WidgetBodyInterfaceService: ", "onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("WidgetBodyInterfaceService: ", "onStartCommand()");
		if (PlayerActivity.instance == null) { // activity not alive
			Log.e("WidgetBodyInterfaceService: ", "Activity not alive, creating..");
			startPlayerActivity();
		} else {
			Log.e("WidgetBodyInterfaceService: ", "Activity alive, re-ordering...");
			reOrderPlayerActivity();
		}
		// START_NOT_STICKY means the system does not recreate this service after killing it, so a
		// lost tap is not replayed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
	}

}
