/*
 * Relays a widget "next sura" tap. If no PlayerActivity is alive, it launches one with buffering
 * flagged and playState 5. Otherwise it calls nextSuraButtonClicked on the live instance once
 * isReady() holds.
 */
package com.gallenex.quran.malayalam.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WidgetInterfaceServiceNextSura extends Service {

	private void startPlayerActivity() {

		Intent intent = new Intent();
		intent.setClassName("com.gallenex.quran.malayalam.player", "com.gallenex.quran.malayalam.player.PlayerActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PlayerActivity.isBufferingAudio = true;
		// This is the only widget service that stores 5 here, and the value is set before the
		// launch.
		PlayerActivity.playState = 5;
		getApplicationContext().startActivity(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (PlayerActivity.instance == null) { // activity not alive

			startPlayerActivity();
		} else {
			// A null View is passed since the call does not come from a button, and taps before
			// readiness are ignored.
			if (PlayerActivity.isReady())
				PlayerActivity.instance.nextSuraButtonClicked(null);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
	}

}
