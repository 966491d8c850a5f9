/*
 * Relays a widget play/pause tap. A cold start launches PlayerActivity with buffering flagged and
 * playState 3. A live, ready activity instead gets playPauseButtonClicked(null).
 */
package com.gallenex.quran.malayalam.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WidgetInterfaceServicePlayPause extends Service {


	private void startPlayerActivity() {
		Log.e("WidgetInterfaceServicePlayPause: ", "startPlayerActivity()");

		Intent intent = new Intent();
		intent.setClassName("com.gallenex.quran.malayalam.player", "com.gallenex.quran.malayalam.player.PlayerActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PlayerActivity.isBufferingAudio = true;
		// The flags are written before startActivity so they are set when the new activity starts.
		PlayerActivity.playState = 3;
		getApplicationContext().startActivity(intent);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e("WidgetInterfaceServicePlayPause: ", "onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("WidgetInterfaceServicePlayPause: ", "onStartCommand()");
		if (PlayerActivity.instance == null) { // activity not alive
			startPlayerActivity();
		} else {
			// The isReady() check keeps the toggle from reaching an activity that is still
			// starting, and such a tap is simply lost.
			if (PlayerActivity.isReady())
				PlayerActivity.instance.playPauseButtonClicked(null);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
	}


}
