/*
 * Lists all 114 suras, using Arabic names from a string-array resource and English names from
 * QuranData.suraNamesEnglish, in rows from an in-memory MatrixCursor. Tapping a row stores the
 * 1-based sura number in QuranData.selectedSura, asks PlayerActivity to replay, and closes this
 * screen. Before any layout is set, onCreate reads a layout mode from SharedPreferences. Mode 0
 * uses an ad-free layout. Mode 1 loads an AdView that follows the activity lifecycle. onResume
 * scrolls to the current sura.
 */
package com.gallenex.quran.malayalam.player;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

public class QuranBrowserActivity extends ListActivity 
{
  /**
   * Static, so the last mode chosen is shared across instances: 1 means the layout with an ad, 0
   * the one without.
   */
  private static int layoutMode = 1;
  private SharedPreferences prefs;
  
  MatrixCursor cursor;
  private CursorListAdapter adapter;

  /**
   * Paired by index with toViewIds, so each cursor column is bound into the view id at the same
   * position.
   */
  String[] fromColumnNames = {"sura_number", "sura_name_arabic", "sura_name_english"};
  int[] toViewIds = {R.id.suranumber_adapter_textview, R.id.arabic_adapter_textview, R.id.english_adapter_textview};
  /**
   * The _id column repeats the sura number, giving each row a unique id.
   */
  String[] projection =
  {
    "_id",
    "sura_number",
    "sura_name_arabic",
    "sura_name_english"
  };

  AdView adView = null;

  String[] suraNames;
  private int maxLayoutMode = 1;
  private String prefName = "com.gallenex.quran.malayalam.playerQuranBrowserActivityPref_Name";
  private String prefKey = "com.gallenex.quran.malayalam.playerQuranBrowserActivityPref_Key";

  private void initAdapter()
  {
    // Called after setContentView, so the adapter attaches to the list in the chosen layout.
    loadCursor();
    adapter = new CursorListAdapter(this, R.layout.list_activity_row_layout, cursor, fromColumnNames, toViewIds);
    setListAdapter(adapter);
  }

  private void loadCursor()
  {
    suraNames = getResources().getStringArray(R.array.sura_names_array_arabic);
    cursor = new MatrixCursor(projection);
    // Row i describes sura i+1. For example, i=0 pairs the number 1 with suraNames[0] and
    // suraNamesEnglish[0], so both arrays need at least 114 entries.
    for (int i = 0; i < 114; i++)
      cursor.addRow(new Object[] {i+1, QuranData.formatNumber(i+1,true,true), suraNames[i], QuranData.suraNamesEnglish[i]});
  }

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    Log.e("QuranBrowserActivity", "onCreate()");
    super.onCreate(savedInstanceState);

    loadLayoutPreference();

    // Depends on loadLayoutPreference having just set layoutMode.
    if(layoutMode == 1)
      setContentView(R.layout.list_activity_layout);
    else if(layoutMode == 0)
      setContentView(R.layout.list_activity_layout_0);

    // Action bars exist only from Honeycomb on, so older versions skip the background tint.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
	}
    
    initAdapter();
    
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
      {
        // A NullPointerException here is caught, for example when PlayerActivity.instance is null.
        // In that case selectedSura is already updated but the screen stays open.
        try {
          // position is 0-based, so the first row selects sura 1.
          QuranData.selectedSura  = position+1;
          PlayerActivity.instance.replayAya();
          QuranBrowserActivity.this.finish();
        } catch (java.lang.NullPointerException e) {}
      }
    });

    // In mode 0 no ad is loaded, so adView stays null and the null checks in the lifecycle methods
    // skip it.
    if(layoutMode == 1)
      loadAd();
  }

  void loadAd()
  {
    // Only the mode-1 layout is used here, and it must contain R.id.adview.
    adView = this.findViewById(R.id.adview);
    adView.setVisibility(View.VISIBLE);

    AdRequest.Builder builder = new AdRequest.Builder();
    builder.addTestDevice("0BC84628828EC69CC33F3CE17749F8DA");
    builder.addTestDevice("F88F422F288BC3467A5F2742B7A321C1");
    AdRequest request = builder.build();
    adView.loadAd(request);
  }

  @Override
  public void onDestroy() 
  {
    super.onDestroy();
    // adView is null in mode 0, which is why onPause and onResume also check it.
    if(adView != null)
      adView.destroy();
  }

  @Override
  public void onPause() 
  {
    super.onPause();
    if (adView != null)
      adView.pause();
  }

  @Override
  public void onRestart()
  {
    Log.e("QuranBrowserActivity", "onRestart()");
    super.onRestart();
  }

  @Override
  protected void onResume()
  {
    Log.e("QuranBrowserActivity", "onResume()");
    super.onResume();
    
    // Turns the 1-based sura into a 0-based row. For example, sura 114 scrolls to row 113.
    getListView().setSelection(QuranData.selectedSura - 1);
    
    if(adView != null)
      adView.resume();
  }
  
  // Mode 0 shows the layout without ads; otherwise the stored mode cycles up to maxLayoutMode
  private void loadLayoutPreference()
  {
    prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
    layoutMode = prefs.getInt(prefKey, 1);
    
    // Once mode 0 is stored, or ads are off, the method returns before writing anything. Clearing
    // showAds also makes later screens that check it choose mode 0.
    if(layoutMode == 0 || !QuranData.showAds)
    {
      layoutMode = 0;
      QuranData.showAds = false;
      return;
    }
    // With maxLayoutMode at 1, a stored 1 stays 1. With a maximum of 2, the stored value would
    // alternate 1, 2, 1.
    if(layoutMode < maxLayoutMode)
      layoutMode++;
    else
      layoutMode = 1;

    (new Thread(new Runnable() 
    {
      public void run() 
      {
        // commit() blocks while it writes, so it runs on its own thread outside onCreate. The next
        // onCreate advances the stored value.
        SharedPreferences.Editor prefsEditor = prefs.edit();
          prefsEditor.putInt(prefKey, layoutMode);
          prefsEditor.commit();
      }
    })).start();
  }
}
