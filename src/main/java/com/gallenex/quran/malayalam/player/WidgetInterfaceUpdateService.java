/*
 * Refreshes the home-screen widget on every start of the service, except when skipNextUpdate is
 * set; that start only clears the flag. onCreate stores the instance and the application context
 * in static fields, and onStartCommand passes the context to the widget provider's forceUpdate.
 */
package com.gallenex.quran.malayalam.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WidgetInterfaceUpdateService extends Service {

    private static WidgetInterfaceUpdateService instance = null;
    private static Context appContext = null;
    /**
     * Suppresses exactly one following refresh. Setting it twice before a start still skips only
     * one, because the next start resets it to false.
     */
    public static boolean skipNextUpdate = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("WidgetInterfaceUpdateService: ", "onCreate()");
        instance = this;
        // onCreate always runs before onStartCommand, so appContext is set before forceUpdate
        // uses it.
        appContext = instance.getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("WidgetInterfaceUpdateService: ", "onStartCommand()");
        if (skipNextUpdate){
            skipNextUpdate = false;
        }else{
            QuranPlayerAlafasyAppWidgetProvider.forceUpdate(appContext);
        }
        // START_STICKY asks the system to recreate the service after it is killed, and recreation
        // runs onCreate again, restoring appContext.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    }

}
