/*
 * Keeps the player's home and lock screen widgets drawn and wired to the player. The system's
 * onUpdate stores the context, manager and instance in statics, merges the given ids into one
 * static list, binds each button to a service and saves the list in preferences as a count key
 * plus one key per index. forceUpdate later rereads that saved list and replays onUpdate without
 * saving again. The refresh methods redraw every listed widget with a scaled app-name title, a
 * play or pause icon and a playback line. Screen-on and configuration receivers, and a service
 * started only when a keyguard widget exists, trigger those refreshes.
 */
package com.gallenex.quran.malayalam.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QuranPlayerAlafasyAppWidgetProvider  extends AppWidgetProvider
{
	/**
	 * Set by the constructor and never cleared in this class, so it tells whether any provider has
	 * been built in this process.
	 */
	public static boolean instantiated=false;
	
	/**
	 * Redraws every known widget with the play icon and the cached playbackText. It depends on
	 * appContext and appWidgetManager having been stored by an earlier onUpdate.
	 */
	public static void forceRefreshViews()
	{
		Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "forceUpdatePlayPauseResource()");
		// With no stored context or no ids, nothing is drawn and the call does nothing.
		if(appContext!=null && appWidgetIds!=null && appWidgetIds.length>=1)
		{
			for(int i=0,iCount=appWidgetIds.length;i<iCount;i++)
			{
				int widgetId=appWidgetIds[i];
			
				RemoteViews remoteViews=new RemoteViews(appContext.getPackageName(),R.layout.appwidget_homescreen_layout);
				
				// The icon is always play here, whatever the player state; only
				// updatePlayPauseButton picks pause.
				remoteViews.setImageViewResource(R.id.play_or_pause_button_homescreen_widget,R.drawable.play);
				remoteViews.setTextViewText(R.id.playback_info_textview, buildTitleText(appContext.getApplicationContext().getString(R.string.app_name)).append("\n"+playbackText));
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		}
	}
	/**
	 * Rebuilds the widgets from the ids saved in preferences rather than from system-supplied ids,
	 * then redraws their text and icon from the player's state.
	 */
	public static void forceUpdate(Context srcContext)
	{
		Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "forceOnUpdate()");
		// This also replaces the in-memory id list with the saved one, so the onUpdate call below
		// iterates exactly the persisted ids.
		int savedWidgetsCount=readWidgetIds(srcContext);
		if(savedWidgetsCount==0)
		{
			Log.e("forceOnUpdate(): ", "No saved widgets...! returned.");
			return;
		}
		AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(srcContext);
		if(appWidgetIds!=null)
		{
			// Tells onUpdate to skip merging and saving, since the ids it receives are the ones
			// just read back; onUpdate clears the flag again.
			forcedUpdate=true;
			if(instance!=null)
			{
				Log.e("forceOnUpdate(): ", "Calling onUpdate()....");
				instance.onUpdate(srcContext,mAppWidgetManager,appWidgetIds);
			}
			else
			{
				Log.e("forceOnUpdate(): ", "mQuranPlayerAlafasyAppWidgetProviderInstance is null...! BOUNCED");
				// The constructor assigns the static instance, so later force updates reuse this
				// object.
				instance=new QuranPlayerAlafasyAppWidgetProvider();
				instance.onUpdate(srcContext,mAppWidgetManager,appWidgetIds);
			}
		
			// appContext was set by the onUpdate above to srcContext. With no player activity, the
			// last saved playback text is reloaded; with a ready player, the live title and play
			// state are shown instead.
			if(PlayerActivity.instance==null)
			{
				reloadPlaybackAndRefresh(appContext);
			}
			else
			{
				if(PlayerActivity.isReady())
				{
					updatePlayPauseButton(PlayerActivity.instance.getSuraAyaTitle());
				}
			}
		}
		else
		{
			Log.e("forceOnUpdate(): ", "mAppWidgetIds is null...");
		}
	}
    /**
     * Persists the union of the saved ids and the incoming ids. With ids {3,7} saved and {7,12}
     * incoming, it writes a count of 3 and {3,7,12} under keys key0, key1 and key2.
     */
    private static void saveWidgetIds(Context srcContext,int[] srcIncomingWidgetIds)
    {
		Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "saveIds()");
    	// Reading first makes the merge start from what is persisted, not from whatever the
    	// in-memory list held.
    	readWidgetIds(srcContext);
    	SharedPreferences settings = srcContext.getSharedPreferences(widgetIdsPrefsName,Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    if(srcIncomingWidgetIds==null)
	    {
			Log.e("saveIds().widgetIds.length: "," is null");
	    	if(appWidgetIds==null)
	    	{
	    		editor.putInt(widgetIdsKey, 0);		
	    		Log.e("QuranPlayerAlafasyAppWidgetProvider.saveIds().mAppWidgetIds.length: ", " 0 saved. Saved ids empty..!");
	    		editor.commit();
	    		return;
	    	}
	    }
	    // After this, appWidgetIds holds the merged list that is written out below.
	    mergeWidgetIds(srcIncomingWidgetIds);
	    editor.putInt(widgetIdsKey, appWidgetIds.length);	 
	    Log.e("saveIds().widgetIds.length: ", "Total "+appWidgetIds.length+" saved.");
	   
	    for (int i = 0; i < appWidgetIds.length; i++) 
	    {
	    	editor.putInt(widgetIdsKey+i, appWidgetIds[i]);
			Log.e("saveIds(): ", "id "+i+": "+appWidgetIds[i]+" saved.");
		}
	    editor.commit();
  }
	
	/**
	 * Like forceRefreshViews, but it shows the given text and also saves it for later reloads. The
	 * text is saved only when at least one widget is known.
	 */
	public static void forceRefreshPlaybackText(String data)
	{
		Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "forceUpdatePlayPauseResource()");
		if(appContext!=null && appWidgetIds!=null && appWidgetIds.length>=1)
		{
			for(int i=0,iCount=appWidgetIds.length;i<iCount;i++)
			{
				int widgetId=appWidgetIds[i];
			
				RemoteViews remoteViews=new RemoteViews(appContext.getPackageName(),R.layout.appwidget_homescreen_layout);
				
				remoteViews.setImageViewResource(R.id.play_or_pause_button_homescreen_widget,R.drawable.play);
				remoteViews.setTextViewText(R.id.playback_info_textview, buildTitleText(appContext.getApplicationContext().getString(R.string.app_name)).append("\n"+data));
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
			savePlaybackTextAsync(appContext,data);
		}
	}
	
/**
 * Adds each incoming id not already present to the end of the current list, keeping the existing
 * order. With a current list of {3,7} and incoming {7,12}, the result is {3,7,12}. With no current
 * list, the incoming array itself becomes the list.
 */
private static void mergeWidgetIds(int[] srcIncomingWidgetIds)
{
	Log.e("QuranPlayerAlafasyAppWidgetProvider: " , "updateExistingIdsIfRequired()");
	if(appWidgetIds==null)
	{
		Log.e("QuranPlayerAlafasyAppWidgetProvider.updateExistingIdsIfRequired(): " , "mAppWidgetIds == null and replaced with system system suppled ids of length "+srcIncomingWidgetIds.length+"\n");
		appWidgetIds=srcIncomingWidgetIds;
		return;
	}
	else
	{
		List<Integer> incomingWidgetIdsIntList=new ArrayList<Integer>();
		List<Integer> previousWidgetIdsIntList=new ArrayList<Integer>();
		for(int i=0;i<srcIncomingWidgetIds.length;i++)
		{
			incomingWidgetIdsIntList.add(srcIncomingWidgetIds[i]);
		}
		for(int i=0;i<appWidgetIds.length;i++)
		{
			previousWidgetIdsIntList.add(appWidgetIds[i]);
		}
		for(int i=0;i<incomingWidgetIdsIntList.size();i++)
		{
			// The contains check is a linear scan, so the merge is quadratic in the id count.
			if(!previousWidgetIdsIntList.contains(incomingWidgetIdsIntList.get(i)))
			{
				previousWidgetIdsIntList.add(incomingWidgetIdsIntList.get(i));
			}
		   
		}
		appWidgetIds=new int[previousWidgetIdsIntList.size()];
		for(int i=0;i<previousWidgetIdsIntList.size();i++)
		{
			appWidgetIds[i]=previousWidgetIdsIntList.get(i);
		}
	}
}
    
	private static void savePlaybackText(Context srcContext,String playbackText)
	{
		SharedPreferences settings = srcContext.getSharedPreferences(playbackPrefsName,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(playbackTextKey, playbackText);
		editor.commit();
    }
	// Collects the saved ids that are not among the deleted ones into remainingIds.
	private void computeRemainingIds(Context srcContext,int[] deletedWidgetIds)
	{
		readWidgetIds(srcContext);
		
		if(appWidgetIds!=null)
		{
			int totalSavedWidgetsCount=appWidgetIds.length;
			if(deletedWidgetIds!=null)
			{
				// The size assumes every deleted id is among the saved ones. With {4,8,15} saved
				// and {8} deleted, the result has size 2 and is {4,15}.
				int remainingIdsCounter=totalSavedWidgetsCount-deletedWidgetIds.length;
				if(remainingIdsCounter>=1)
				{
					remainingIds=new int[remainingIdsCounter];
					int remainingIdsIndex=0;
					for(int i=0;i<appWidgetIds.length;i++)
					{
						boolean allowCheck=true;
						for(int j=0;j<deletedWidgetIds.length;j++)
						{
							if(appWidgetIds[i]==deletedWidgetIds[j])
							{
								allowCheck=false;
								// Pushing j to the end leaves the inner loop once a match is
								// found.
								j=deletedWidgetIds.length;
							}
						}
						if(allowCheck)
						{
							remainingIds[remainingIdsIndex]=appWidgetIds[i];
							remainingIdsIndex++;
						}
					}
				}
				else
				{
					// When deleting leaves no widgets, null stands for an empty list, which
					// updateSavedIds writes as a count of 0.
					remainingIds=null;
				}
			}
		}
		else
		{
			remainingIds=null;
		}
	} 
		/**
		 * Redraws every widget with pause while the media player is playing and play otherwise,
		 * under the given title text.
		 */
		public static void updatePlayPauseButton(String data)
		{
			Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "updatePlayPauseResource()");
			if(appContext!=null && appWidgetIds!=null && appWidgetIds.length>=1)
			{
				for(int i=0,iCount=appWidgetIds.length;i<iCount;i++)
				{
					int widgetId=appWidgetIds[i];
				
					RemoteViews remoteViews=new RemoteViews(appContext.getPackageName(),R.layout.appwidget_homescreen_layout);
					// This reads PlayerActivity.mediaPlayer directly, so it needs a player to
					// exist; forceUpdate calls this only after PlayerActivity.isReady().
					if(PlayerActivity.mediaPlayer.isPlaying())
					{
						remoteViews.setImageViewResource(R.id.play_or_pause_button_homescreen_widget,R.drawable.pause);
					}
					else
					{
						remoteViews.setImageViewResource(R.id.play_or_pause_button_homescreen_widget,R.drawable.play);
					}
					remoteViews.setTextViewText(R.id.playback_info_textview, buildTitleText(appContext.getApplicationContext().getString(R.string.app_name)).append("\n"+data));
					appWidgetManager.updateAppWidget(widgetId, remoteViews);
				}
			}
		}
		/**
		 * Scales the whole title to 1.5 times. Because the span is exclusive at both ends, the
		 * playback line the callers append afterwards keeps the normal size.
		 */
		private static SpannableStringBuilder buildTitleText(String title)
	    {
			SpannableStringBuilder styledString = new SpannableStringBuilder(title);
	        styledString.setSpan(new RelativeSizeSpan(1.5f), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        return styledString;
	    }
		/**
		 * Calls run one after another on a single background thread, so the synchronous commit
		 * stays off the caller's thread and the latest text is saved last.
		 */
		private static void savePlaybackTextAsync(final Context srcContext,final String data)
		{
			saveExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					savePlaybackText(srcContext,data);
					
				}
			});
		}
		/**
		 * Overwrites the saved count with the given list, with null written as 0. Index keys
		 * beyond the new count are left in place, but readWidgetIds never reads past the count.
		 */
		private static void updateSavedIds(Context srcContext,int[] resultantWidgetIds)
	    {
			SharedPreferences settings = srcContext.getSharedPreferences(widgetIdsPrefsName,Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    if(resultantWidgetIds==null)
		    {
		    	editor.putInt(widgetIdsKey, 0);		
		    	Log.e("QuranPlayerAlafasyAppWidgetProvider.updateSavedIds().widgetIds.length: ", " 0 saved. Saved ids empty..!");
		    	editor.commit();
		    }
		    else
		    {
			    editor.putInt(widgetIdsKey, resultantWidgetIds.length);
			    Log.e("QuranPlayerAlafasyAppWidgetProvider.updateSavedIds().resultantWidgetIds.length: ", ""+resultantWidgetIds.length+" saved.");
			    
			    for (int i = 0; i < resultantWidgetIds.length; i++) 
			    {
			    	editor.putInt(widgetIdsKey+i, resultantWidgetIds[i]);
				    Log.e("QuranPlayerAlafasyAppWidgetProvider.updateSavedIds(): ", "id "+i+": "+resultantWidgetIds[i]+" saved.");
				}
				editor.commit();
			}
	    }
		/**
		 * When nothing has been saved yet, the playback line falls back to the app name padded
		 * with a space on each side.
		 */
		private static void loadPlaybackText(Context srcContext)
		{
			SharedPreferences settings = srcContext.getSharedPreferences(playbackPrefsName,Context.MODE_PRIVATE);
			playbackText=settings.getString(playbackTextKey," "+srcContext.getString(R.string.app_name)+" ");
		}

/**
 * Used when no player activity exists, so the widgets show the last saved playback line.
 */
private static void reloadPlaybackAndRefresh(Context srcContext)
{
	loadPlaybackText(srcContext);
	forceRefreshViews();
}

// Returns the number of saved widget ids, or 0 when none could be read.
private static int readWidgetIds(Context srcContext) 
{
	
	 Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "readIds()");
	 SharedPreferences settings = srcContext.getSharedPreferences(widgetIdsPrefsName,Context.MODE_PRIVATE);
	 // -12345 marks a missing key, which is treated as never having saved any ids.
	 int totalReadWidgetIds = settings.getInt(widgetIdsKey, -12345);
		 Log.e("readIds().Total read ids: ", ""+totalReadWidgetIds);
	 if(totalReadWidgetIds==-12345)
	 {
	  Log.e("QuranPlayerAlafasyAppWidgetProvider.readIds(): ", "No Saved Ids..! "+totalReadWidgetIds);
	  appWidgetIds=null;
	   return 0;
	 }
	 else if(totalReadWidgetIds==0)
	 {
	  Log.e("QuranPlayerAlafasyAppWidgetProvider.readIds(): " ,"No Saved Ids..! "+totalReadWidgetIds);
	  appWidgetIds=null;
	  return totalReadWidgetIds;
	 }
	 Log.e("readIds().mAppWidgetIds.length: ",""+totalReadWidgetIds);
	 appWidgetIds=new int[totalReadWidgetIds];
	 for(int i=0;i<totalReadWidgetIds;i++)
	 {
	  // A single missing index key discards the whole read. For example, a count of 3 with key2
	  // absent leaves the list null and returns 0.
	  int id = settings.getInt(widgetIdsKey+i, -12345);
	  if(id!=-12345)
	  {
	   appWidgetIds[i]=id;
	   Log.e("QuranPlayerAlafasyAppWidgetProvider.readIds: ", "id "+i+": "+id);
	  }
	  else
	  {
	  Log.e("QuranPlayerAlafasyAppWidgetProvider.readIds: ", "Error occured while retrieving widget ids..! Unexpected internal read error..!");
	  appWidgetIds=null;
	  return 0;
	  }
	 }
  return totalReadWidgetIds;
}

    /**
     * Keyguard categories exist only from API 17, so below that the service is never stopped here.
     */
    private void stopServiceIfNotNeeded(Context srcContext)
    {
    	Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "stopWidgetUpdateServiceIfRequired()");
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    	{
	        if(!hasLockScreenWidget(srcContext))
	        {
	        	stopUpdateService(srcContext);
	        }
    	}
    }
    
    /**
     * The service is started only while at least one saved widget sits on the lock screen.
     */
    private void startServiceIfNeeded(Context srcContext)
    {
    	Log.e("QuranPlayerAlafasyAppWidgetProvider: ","startWidgetUpdateServiceIfRequired()");
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    	{
	        if(hasLockScreenWidget(srcContext))
	        {	
	        	// The flag on the service class is set before the start request, so it is already
	        	// in place when the service handles that start.
	        	WidgetInterfaceUpdateService.skipNextUpdate=true;
	        	startUpdateService(srcContext);
	        }
    	}
    }
    /**
     * True when any saved widget reports the keyguard host category. A missing category reads as
     * -12345 and counts as home screen. It rereads preferences, replacing the in-memory ids, and
     * asks the system's manager, since no onUpdate may have run since the process started.
     */
    private static boolean hasLockScreenWidget(Context srcContext) 
    {
        boolean result=false;
        Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "isThereAnyLockScreenWidgetExist()");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
	        readWidgetIds(srcContext);
	        if(appWidgetIds!=null)
	        {
		        for(int i=0,iCount=appWidgetIds.length;i<iCount;i++)
		        {
		        	int currentWidgetId=appWidgetIds[i];
		        	int category = AppWidgetManager.getInstance(srcContext).getAppWidgetOptions(currentWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,-12345);
		            Log.e("QuranPlayerAlafasyAppWidgetProvider.isThereAnyLockScreenWidgetExist(): ", "Widget category: " + ((category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) ? " KeyGuard" : " HomeScreen"));
		            if (category ==AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) 
		            {
		            	result=true;
		            	Log.e("QuranPlayerAlafasyAppWidgetProvider.isThereAnyLockScreenWidgetExist(): ", "There are one or more"+"LockScreen Widgetes exist...");
		            }
		        }
	        }
	        
    	}
        return result;
    }
    private void stopUpdateService(Context srcContext)
    {
    	  Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "stopWidgetUpdateService()");
      	  Intent intent = new Intent(srcContext.getApplicationContext(),WidgetInterfaceUpdateService.class);
      	  srcContext.getApplicationContext().stopService(intent);
    }
    private void startUpdateService(Context srcContext)
    {
    	  Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "startWidgetUpdateService()");
    	  Intent intent = new Intent(srcContext.getApplicationContext(),WidgetInterfaceUpdateService.class);
    	  srcContext.getApplicationContext().startService(intent);
    }
    /**
     * ACTION_SCREEN_ON is delivered only to receivers registered at runtime, so this receiver is
     * registered on the application context. That context outlives this short-lived provider
     * object.
     */
    private static void registerScreenOnReceiver(Context srcContext)
    {
    	Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "registerScreenOnBroadCast()");
		if(screenOnReceiver==null)
        {
			screenOnReceiver=new ScreenOnReceiver();
		
        }
		srcContext.getApplicationContext().registerReceiver(screenOnReceiver,new IntentFilter(Intent.ACTION_SCREEN_ON));
		screenOnRegistered=true;
    }
    private static void unregisterScreenOnReceiver(Context srcContext)
    {
    	Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "unRegisterScreenOnBroadCast()");
		if(screenOnReceiver!=null)
    	{
			srcContext.getApplicationContext().unregisterReceiver(screenOnReceiver);
			screenOnRegistered=false;
    	}
    }
    /**
     * The application context is used for the same reason, and the static flag lets onUpdate
     * register the receiver only once per process.
     */
    private void registerConfigurationReceiver(Context srcContext)
    {
    	if(configurationReceiver==null)
    	{
    		configurationReceiver=new ConfigurationChangedReceiver();
    	}
    	IntentFilter filter=new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
    	srcContext.getApplicationContext().registerReceiver(configurationReceiver,filter);
    	configReceiverRegistered=true;
    }
    private static void unregisterConfigurationReceiver(Context srcContext)
    {
    	Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "unRegisterConfigurationChangeBroadCast()");
		if(configurationReceiver!=null)
    	{
			srcContext.getApplicationContext().unregisterReceiver(configurationReceiver);
			configReceiverRegistered=false;
    	}
    }
    /**
     * The orientation service is started on each configuration change and schedules its own
     * delayed widget refreshes.
     */
    private static void startOrientationService(Context srcContext)
    {
    	Intent intent = new Intent(srcContext.getApplicationContext(),WidgetBodyInterfaceOrientationService.class);
    	srcContext.getApplicationContext().startService(intent);
    }
    
    public static class UserPresentBroadcastReceiver extends BroadcastReceiver
    {
    	@Override
		public void onReceive(Context context, Intent intent)
    	{
    		// A NullPointerException ends the broadcast quietly.
    		try
    		{
	    		if(hasLockScreenWidget(context))
	    		{
	    			// Refresh lock screen widgets once the screen is unlocked.
	    			Log.e("QuranPlayerAlafasyAppWidgetProvider: " , "LockScreen Rotation Bug fix  When Screen Unlocked forceUpdate();");
	    			forceUpdate(context);
	    		}
    		}
    		catch(NullPointerException e)
    		{
    			
    		}
    	}
    }
    /**
     * Refreshes the widgets as soon as a configuration change arrives and starts the orientation
     * service for later delayed refreshes.
     */
    public static class ConfigurationChangedReceiver extends BroadcastReceiver
    {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			startOrientationService(context);
			forceUpdate(context);
			if(hasLockScreenWidget(context))
	    	{
	    		QuranData.appContext=context;
	    		// QuranData.appContext gives the callback a context to use. The second forceUpdate
	    		// runs after 1.5 seconds only if initialized is still false at that time. That
	    		// happens when a provider was built after the last completed onUpdate, since the
	    		// constructor clears the flag, or when the immediate forceUpdate returned before
	    		// it reached onUpdate.
	    		QuranData.scheduleDelayed(1500, new QuranData.Callback() 
				{
					@Override
					public void onExpired()
					{
						if(!initialized)
						{
							forceUpdate(QuranData.appContext);
						}
					}
				});
			
	    	}
		}
    }
    public static class ScreenOnReceiver extends BroadcastReceiver
    {
    	
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "ScreenOnReceiver.onReceive()");
			Log.e("onReceive().Intent.Action: ", intent.getAction());
			// Lock screen widgets are redrawn only when the screen turns on and a keyguard widget
			// is saved.
			if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
	    	{
	    		if(hasLockScreenWidget(context))
	    		{
	    			// Refresh lock screen widgets when the screen turns on.
	    			forceUpdate(context);
	    		}
	    	}
		}
    }
    	
    
   
	private static int tempInt=0;
	private static Runnable pendingTask=null;
	private static boolean initialized=false;
	private static String playbackPrefsName="com.gallenex.quran.malayalam.playerplaybacktext_sharedpref";
	private static String playbackTextKey="com.gallenex.quran.malayalam.playerplaybacktext_key"; 
	/**
	 * Cached playback line used by forceRefreshViews. It is filled from preferences by
	 * loadPlaybackText.
	 */
	private static String playbackText=null;
	private static final ExecutorService saveExecutor=Executors.newSingleThreadExecutor();
	private static boolean configReceiverRegistered=false;
	private static ConfigurationChangedReceiver configurationReceiver=null;
	/**
	 * Set only by forceUpdate and consumed by the next onUpdate, which clears it.
	 */
	private static boolean forcedUpdate=false;
	private static String widgetIdsPrefsName="com.gallenex.quran.malayalam.playerwidget_ids_sharedpref";
    /**
     * The count is stored under this key, and each id under this key with its index appended.
     */
    private static String widgetIdsKey="com.gallenex.quran.malayalam.playerwidget_ids_key";
    
    
	/**
	 * The host may build a new provider for each broadcast. Each construction points the static
	 * instance here and clears initialized until onUpdate completes.
	 */
	public QuranPlayerAlafasyAppWidgetProvider()
	 {
	        Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "Intantiating Widget Provider by the HOST....");
	        instance=this;
	        instanceRef=this;
	        initialized=false;
	        instantiated=true;
	 }
	  /**
	   * Static list of every known widget id, shared by all provider objects and the static
	   * refresh methods. null means no widgets are known.
	   */
	  private static int[] appWidgetIds=null;
	  /**
	   * Filled by computeRemainingIds and read right after by updateSavedIds in onDeleted.
	   */
	  private int[] remainingIds=null;
	  private static boolean screenOnRegistered=false;
	  private static ScreenOnReceiver screenOnReceiver=null;
	  public static QuranPlayerAlafasyAppWidgetProvider instance=null;
	  public QuranPlayerAlafasyAppWidgetProvider instanceRef=null;
	  /**
	   * Stored by onUpdate; the refresh methods use both fields to reach the widgets outside a
	   * system callback.
	   */
	  private static AppWidgetManager appWidgetManager=null;
	  private static Context appContext=null;
	  
	 
	 /**
	  * Removes the deleted ids from the saved list before checking for lock screen widgets. That
	  * order matters, because hasLockScreenWidget rereads the saved ids and must not count the
	  * deleted widgets.
	  */
	 @Override
	 public void onDeleted(Context context, int[] appWidgetIds)
	 {
		 Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "onDeleted()");
		 Log.e("onDeleted().deletedWidgetIds.length: ", ""+appWidgetIds.length);
		 computeRemainingIds(context,appWidgetIds);
		 updateSavedIds(context, remainingIds);
		 stopServiceIfNotNeeded(context);
	 }
	 /**
	  * Runs when the last widget is removed. It unregisters the runtime receivers so that the next
	  * onUpdate registers them again.
	  */
	 @Override
	 public void onDisabled(Context context)
	 {
		 Log.e("QuranPlayerAlafasyAppWidgetProvider: ", "onDisabled()");
		 if(screenOnRegistered)
		 {
			 unregisterScreenOnReceiver(context);
		 }
		 if(configReceiverRegistered)
		 {
			 unregisterConfigurationReceiver(context);
		 }
	 }
	 
	 @Override
	 public void onReceive(Context context, Intent intent)
	 {
	 	super.onReceive(context, intent);
	 }
	  /**
	   * Stores the statics that later refreshes need, binds click actions for each widget,
	   * persists the ids on system updates, and sets up the receivers and the lock screen service.
	   */
	  @Override
	 public void onUpdate(Context context, AppWidgetManager _appWidgetManager, int[] _appWidgetIds)
	 {
		  Log.e("QuranPlayerAlafasyAppWidgetProvider","onUpdate().....");
		  instance=this;
		  appContext=context;
		  appWidgetManager=_appWidgetManager;
		 
		 // On a system update, the ids the system supplies are merged into the known list. On a
		 // forced update, the list read from preferences is used as it is.
		 if(!forcedUpdate)
		 {
			 mergeWidgetIds(_appWidgetIds);
		 }
		  for (int i = 0,iCount=appWidgetIds.length;  i < iCount; i++) 
		  {
		    int appWidgetId = appWidgetIds[i];
		    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_homescreen_layout);
		   
		    Intent infoIntent = new Intent(context.getApplicationContext(), WidgetInterfaceService.class);
		    // Each button targets a different service class, so the pending intents stay distinct
		    // even though they share request code 0 and flags 0.
		    PendingIntent infoPendingIntent = PendingIntent.getService(context.getApplicationContext(), 0,infoIntent, 0);
		   
		    Intent bodyInfoIntent = new Intent(context.getApplicationContext(), WidgetBodyInterfaceService.class);
		    PendingIntent bodyInfoPendingIntent = PendingIntent.getService(context.getApplicationContext(),0,bodyInfoIntent, 0);
		    
		    Intent previousSuraButtonIntent = new Intent(context.getApplicationContext(), WidgetInterfaceServicePreviousSura.class);
		    PendingIntent previousSuraButtonPendingIntent = PendingIntent.getService(context.getApplicationContext(),0,previousSuraButtonIntent, 0);
		    
		    Intent previousAyaButtonIntent = new Intent(context.getApplicationContext(), WidgetInterfaceServicePreviousAya.class);
		    PendingIntent previousAyaButtonPendingIntent = PendingIntent.getService(context.getApplicationContext(),0,previousAyaButtonIntent, 0);
		    
		    Intent playPauseButtonIntent = new Intent(context.getApplicationContext(), WidgetInterfaceServicePlayPause.class);
		    PendingIntent playPauseButtonPendingIntent = PendingIntent.getService(context.getApplicationContext(),0,playPauseButtonIntent, 0);
		    
		    Intent nextAyaIntent = new Intent(context.getApplicationContext(), WidgetInterfaceServiceNextAya.class);
		    PendingIntent nextAyaPendingIntent = PendingIntent.getService(context.getApplicationContext(),0,nextAyaIntent, 0);
		    
		    
		    Intent nextSuraIntent = new Intent(context.getApplicationContext(), WidgetInterfaceServiceNextSura.class);
		    PendingIntent nextSuraPendingIntent = PendingIntent.getService(context.getApplicationContext(),0,nextSuraIntent, 0);
		    
		    
		    views.setOnClickPendingIntent(R.id.playback_info_textview, infoPendingIntent);
		    views.setOnClickPendingIntent(R.id.widget_root_framelayout, bodyInfoPendingIntent);
		    views.setOnClickPendingIntent(R.id.previous_sura_button_homescreen_widget, previousSuraButtonPendingIntent);
		    views.setOnClickPendingIntent(R.id.previous_aya_button_homescreen_widget, previousAyaButtonPendingIntent);
		    views.setOnClickPendingIntent(R.id.play_or_pause_button_homescreen_widget, playPauseButtonPendingIntent);
		    views.setOnClickPendingIntent(R.id.next_aya_button_homescreen_widget, nextAyaPendingIntent);
		    views.setOnClickPendingIntent(R.id.next_sura_button_homescreen_widget, nextSuraPendingIntent);
		   
		    appWidgetManager.updateAppWidget(appWidgetId, views);
		  }
		  if(forcedUpdate)
		  {
			  forcedUpdate=false;
		  }
		  else
		  {
		 	 // Only system-supplied ids are saved, since forced updates reuse ids that are already
		 	 // persisted.
		 	 saveWidgetIds(context, _appWidgetIds);
		  }
		  if(!screenOnRegistered)
		  {
			  registerScreenOnReceiver(context);
		  }
		  if(!configReceiverRegistered)
			{
			  registerConfigurationReceiver(context);
			}
		  startServiceIfNeeded(context);
		  // Marks that an onUpdate completed since the last provider construction; the delayed
		  // check in ConfigurationChangedReceiver reads this flag.
		  initialized=true;
		}
	}
