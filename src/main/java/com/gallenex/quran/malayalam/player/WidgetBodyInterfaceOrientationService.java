/*
 * Runs a short chain of delayed widget refreshes after it starts or after the configuration
 * changes, calling QuranPlayerAlafasyAppWidgetProvider.forceUpdate up to three times. The timer
 * handle and attempt count are static, so every start request and configuration change restarts
 * one shared chain.
 */
package com.gallenex.quran.malayalam.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

public class WidgetBodyInterfaceOrientationService extends Service 
{
	@Override
    public void onCreate() 
	{
		Log.e("WidgetBodyInterfaceOrientationService: ", "onCreate()");
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	Log.e("WidgetBodyInterfaceOrientationService: ", "onStartCommand()");
    	scheduleRetry(getApplicationContext());
    	// Not sticky, so the system does not recreate the service after killing it.
    	return START_NOT_STICKY;
    }
    @Override
    public void onDestroy()
    {
    	
    	// A pending refresh is cancelled so no widget update fires after the service ends.
    	if(pendingRetryTask!=null)
		{
    	QuranData.cancel(pendingRetryTask);
		pendingRetryTask=null;
		retryCount=0;
		}
    }
    @Override
    public IBinder onBind(Intent intent)
    {
      return null;
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
    {
    	Log.e("onConfigurationChanged(): ","onConfigurationChanged() \t SERVICE SERVICE SERVICE");
    	super.onConfigurationChanged(newConfig);
    	scheduleRetry(getApplicationContext());
    }
    private static int retryCount=0;
    private static Runnable pendingRetryTask=null;
    // Refreshes the widgets every 3 seconds, up to three times.
    private static void scheduleRetry(final Context srcContext)
    { 
    	// A new request replaces any running chain and resets its count, so the three attempts
    	// count from the latest trigger.
    	if(pendingRetryTask!=null)
    	{
    		QuranData.cancel(pendingRetryTask);
    		pendingRetryTask=null;
    		retryCount=0;
    	}
   	pendingRetryTask=QuranData.scheduleDelayed(3000, new QuranData.Callback() 
		{
		
		@Override
		public void onExpired() 
		{
			if(retryCount<3)
			{
				QuranPlayerAlafasyAppWidgetProvider.forceUpdate(srcContext);
				retryCount++;
				// The handle is cleared before rescheduling so the recursive call does not cancel
				// the chain and reset the count. With count 0, refreshes run at 3, 6 and 9
				// seconds, and the fourth expiry at 12 seconds only resets the count.
				pendingRetryTask=null;
				scheduleRetry(srcContext);
			}
			else
			{
				retryCount=0;
			}
		}
	});
    }
}
