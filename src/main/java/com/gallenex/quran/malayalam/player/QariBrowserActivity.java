/*
 * Lists 73 qaris in rows built from an in-memory MatrixCursor filled from QuranData.qariNames.
 * Tapping a row stores that qari's 1-based number in QuranData.selectedQari, asks PlayerActivity
 * to refresh its qari text, and closes this screen. Before any layout is set, onCreate reads a
 * layout mode from SharedPreferences. Mode 0 uses a layout with no ad. Mode 1 uses a layout whose
 * AdView is loaded and then paused, resumed and destroyed along with the activity. onResume
 * scrolls the list to the current selection.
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

public class QariBrowserActivity extends ListActivity 
{
  /**
   * Set in onCreate, so it refers to the most recently created instance.
   */
  static QariBrowserActivity instance = null;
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
  String[] fromColumnNames = {"qari_number", "qari_name_1", "qari_name_2"};

  int[] toViewIds = {R.id.qari_number_adapter_textview, R.id.qari_line1_adapter_textview, R.id.qari_line2_adapter_textview};

  String[] projection =
  {
    "_id",
    "qari_number",
    "qari_name_1",
    "qari_name_2"
  };

  AdView adView = null;

  private int maxLayoutMode = 1;
  private String prefName = "com.gallenex.quran.malayalam.playerQariBrowserActivityPref_Name";
  private String prefKey = "com.gallenex.quran.malayalam.playerQariBrowserActivityPref_Key";
  
  /**
   * Called after setContentView, so the adapter attaches to the list in the chosen layout.
   */
  private void initAdapter()
  {
    loadCursor();
    adapter = new CursorListAdapter(this, R.layout.qari_list_activity_row_layout, cursor, fromColumnNames, toViewIds);
    setListAdapter(adapter);
  }

  private void loadCursor()
  {
    cursor = new MatrixCursor(projection);
    // Row i describes qari i+1. For example, i=0 gives _id 1, the formatted number 1, qariNames[0]
    // and an empty second line, so qariNames needs at least 73 entries.
    for (int i = 0; i < 73; i++)
      cursor.addRow(new Object[] {i+1, QuranData.formatNumber((i+1),true,true), QuranData.qariNames[i],""});
  }

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    Log.e("QariBrowserActivity", "onCreate()");
    super.onCreate(savedInstanceState);

    loadLayoutPreference();

    // Depends on loadLayoutPreference having just set layoutMode.
    if(layoutMode == 1)
      setContentView(R.layout.qari_list_activity_layout);
    else if(layoutMode == 0)
      setContentView(R.layout.qari_list_activity_layout_0);

    instance = this;
    
	// Action bars exist only from Honeycomb on, so older versions skip the background tint.
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
	}

	initAdapter();
    
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
      {
        // position is 0-based, so the first row selects qari 1. onResume converts back with
        // selectedQari - 1.
        QuranData.selectedQari  = position+1;
        PlayerActivity.instance.updateCurrentQariText();
        QariBrowserActivity.this.finish();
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

    // Turns the 1-based qari into a 0-based row. For example, qari 5 scrolls to row 4.
    getListView().setSelection(QuranData.selectedQari - 1);
    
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
