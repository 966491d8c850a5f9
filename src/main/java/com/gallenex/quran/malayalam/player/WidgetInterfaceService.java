/*
 * Handles a widget tap that should show the player. With no live PlayerActivity instance, it
 * presets buffering and playState 6 and starts the activity in a new task. With a live instance,
 * it clears autoPlayPending and, once the activity is ready, asks it to reorder itself. Each start
 * command is handled on its own, with no state kept in the service.
 */
package com.gallenex.quran.malayalam.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WidgetInterfaceService extends Service {

    private void startPlayerActivity() {
        Log.e("WidgetInterfaceService: ", "startPlayerActivity()");

        Intent intent = new Intent();
        intent.setClassName("com.gallenex.quran.malayalam.player", "com.gallenex.quran.malayalam.player.PlayerActivity");
        // A service has no task of its own, so NEW_TASK is required. CLEAR_TOP brings an existing
        // PlayerActivity forward by dropping whatever sits above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PlayerActivity.isBufferingAudio = true;
        PlayerActivity.playState = 6;
        getApplicationContext().startActivity(intent);
    }

    private void reOrderPlayerActivity() {
        Log.e("WidgetInterfaceService: ", "reOrderPlayerActivity()");

        // Cleared even when the activity is not yet ready, so a tap always cancels a pending
        // auto-play.
        PlayerActivity.autoPlayPending = false;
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
        Log.e("WidgetInterfaceService: ", "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("WidgetInterfaceService: ", "onStartCommand()");
        if (PlayerActivity.instance == null) { // activity not alive
            Log.e("WidgetInterfaceService: ", "Activity not alive, creating..");
            startPlayerActivity();
        } else {
            Log.e("WidgetInterfaceService: ", "Activity alive, re-ordering...");
            reOrderPlayerActivity();
        }
        // The service is not restarted after being killed, and the tap is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
    }

}
