/*
 * Relays a widget "previous aya" tap. If PlayerActivity is not alive, it is launched with
 * buffering flagged and playState 2. If it is alive and ready, its previous-aya handler is called
 * with a null View.
 */
package com.gallenex.quran.malayalam.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WidgetInterfaceServicePreviousAya extends Service {


	private void startPlayerActivity() {
		Log.e("WidgetInterfaceServicePreviousAya: ", "startPlayerActivity()");

		Intent intent = new Intent();
		intent.setClassName("com.gallenex.quran.malayalam.player", "com.gallenex.quran.malayalam.player.PlayerActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PlayerActivity.isBufferingAudio = true;
		// These values are set before the launch, so they are in place when the activity is
		// created.
		PlayerActivity.playState = 2;
		getApplicationContext().startActivity(intent);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e("WidgetInterfaceServicePreviousAya: ", "onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("WidgetInterfaceServicePreviousAya: ", "onStartCommand()");
		if (PlayerActivity.instance == null) { // activity not alive

			startPlayerActivity();
		} else {
			// The handler is called only when isReady() holds, so a tap during start-up has no
			// effect.
			if (PlayerActivity.isReady())
				PlayerActivity.instance.previousAyaButtonClicked(null);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
	}

}
