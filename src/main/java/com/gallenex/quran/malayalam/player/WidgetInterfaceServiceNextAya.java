/*
 * Relays a widget "next aya" tap. With no live PlayerActivity, it starts one with buffering
 * flagged and playState 4. Otherwise it calls the activity's next-aya handler directly, but only
 * after the activity reports ready.
 */
package com.gallenex.quran.malayalam.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WidgetInterfaceServiceNextAya extends Service {


	private void startPlayerActivity() {
		Log.e("WidgetInterfaceService: ", "startPlayerActivity()");

		Intent intent = new Intent();
		intent.setClassName("com.gallenex.quran.malayalam.player", "com.gallenex.quran.malayalam.player.PlayerActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PlayerActivity.isBufferingAudio = true;
		// These values are set before startActivity, so they are in place when the activity
		// starts.
		PlayerActivity.playState = 4;
		getApplicationContext().startActivity(intent);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e("WidgetInterfaceServiceNextAya: ", "onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("WidgetInterfaceServiceNextAya()", "onStartCommand()");
		if (PlayerActivity.instance == null) {
			startPlayerActivity();
		} else {
			// The handler receives a null View because no real button was pressed, and a tap that
			// arrives before isReady() is dropped.
			if (PlayerActivity.isReady())
				PlayerActivity.instance.nextAyaButtonClicked(null);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
	}

}
