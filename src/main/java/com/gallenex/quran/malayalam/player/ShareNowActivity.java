/*
 * Shows the share prompt screen with a blue action bar on API 11 and later, where an action bar
 * exists. Its back button closes the screen and its share button calls
 * PlayerActivity.instance.shareApp().
 */
package com.gallenex.quran.malayalam.player;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class ShareNowActivity extends Activity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Log.e("ShareNowActivity: ", "onCreate()");
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.share_now);
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	{
    		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
    	}
    }
    
    public void goBackButtonClicked(View v)
    {
    	
    	finish();
    }
    public void shareNowButtonClicked(View v)
    {
    	// This needs PlayerActivity.instance to be set, since this screen holds no share logic of
    	// its own.
    	PlayerActivity.instance.shareApp();
    }
    
}
