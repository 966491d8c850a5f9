/*
 * Relays a widget "previous sura" tap to the player. With no live PlayerActivity, it presets
 * buffering and playState 1, then starts the activity from the application context. With a live
 * instance, it forwards the tap to previousSuraButtonClicked, but only once the activity is ready.
 */
package com.gallenex.quran.malayalam.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WidgetInterfaceServicePreviousSura extends Service {

    private void startPlayerActivity() {
        Log.e("WidgetInterfaceServicePreviousSura: ", "startPlayerActivity()");

        Intent intent = new Intent();
        intent.setClassName("com.gallenex.quran.malayalam.player", "com.gallenex.quran.malayalam.player.PlayerActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PlayerActivity.isBufferingAudio = true;
        // Written before startActivity, so the value is set when the new activity comes up.
        PlayerActivity.playState = 1;
        getApplicationContext().startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("WidgetInterfaceServicePreviousSura: ", "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("WidgetInterfaceServicePreviousSura: ", "onStartCommand()");
        if (PlayerActivity.instance == null) { // activity not alive
            startPlayerActivity();
        } else {
            // The null argument stands where a clicked View would go, and a tap is ignored while
            // the activity is not yet ready.
            if (PlayerActivity.isReady())
                PlayerActivity.instance.previousSuraButtonClicked(null);
        }
        // The service is not recreated after being killed, so a dropped tap stays dropped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
    }

}
