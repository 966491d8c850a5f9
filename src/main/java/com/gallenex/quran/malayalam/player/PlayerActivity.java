/*
 * Plays one aya at a time. showAya updates the shared position and the aya text, playAya resets
 * the static MediaPlayer, points it at a local .qmp file or the stream and prepares it
 * asynchronously, and the prepared listener starts playback. When an aya ends, the completion
 * listener steps to the next one, so playback runs on until the Quran's last aya. State is shared
 * through statics with the widget and download code, so only the registered instance releases the
 * player. The download section collects a mode and its ranges or choices in dialogs, stores them
 * in the downloader service's statics, then starts that service.
 */
package com.gallenex.quran.malayalam.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gallenex.quran.malayalam.player.database.AyaTextLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The main screen: it shows the current aya and plays it through the static mediaPlayer, from the
 * downloaded file when there is one, else from the recitation server. The widget services, the
 * download service and the list screens reach it through its static members.
 */
public class PlayerActivity extends Activity
{
  /**
   * Set in onCreate and cleared in onDestroy only by the instance that owns it; the player's
   * static listeners call back through it.
   */
  public static PlayerActivity instance = null;
  /**
   * Static, so it outlives a single activity instance; it is created once and released only when
   * the registered instance is destroyed.
   */
  public static MediaPlayer mediaPlayer = null;
  /** True while an aya prepares, and while a widget service launches the player. */
  public static boolean isBufferingAudio = false;
  /**
   * The action a widget service launched the player with: 1 previous sura, 2 previous aya,
   * 3 play/pause, 4 next aya, 5 next sura, 6 just open.
   */
  public static int playState = 0;
  /** The launch action still waiting for the player to be ready; a widget body tap clears it. */
  public static boolean autoPlayPending = false;
  /**
   * Flipped by onStart and onStop; reOrderActivityIfRequired uses it to bring the screen forward
   * only when it is not visible.
   */
  public static boolean activityHidden = true;
  /** True while mediaPlayer holds the current aya, prepared and ready to start. */
  private static boolean ayaPrepared = false;

  public ScrollView scrollView;
  private MalayalamTextView ayaTextView;
  private TextView titleTextView;
  private TextView qariTextView;
  private Button playPauseButton;
  private AyaTextLoader ayaTextLoader;

  /**
   * Ready means an instance exists and no aya is preparing; after a widget launch this stays false
   * until the step that onCreate posts has run.
   */
  public static boolean isReady()
  {
    return instance != null && !isBufferingAudio;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Log.e("PlayerActivity", "onCreate()");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.player_activity_layout);
    // The action bar exists only from Honeycomb on, so older versions skip the blue background.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
    }
    instance = this;
    // getExternalFilesDir returns null when external storage is unavailable; the data paths then
    // keep their old values, null on a first start, and the download menu shows an error instead.
    File storage = getExternalFilesDir(null);
    if (storage != null) {
      QuranData.dataDirectory = storage.getAbsolutePath();
      QuranData.dataRoot = QuranData.dataDirectory + "/data";
    }

    scrollView = findViewById(R.id.qurantext_scrollview);
    ayaTextView = findViewById(R.id.aya_textview);
    titleTextView = findViewById(R.id.sura_aya_title_textview);
    qariTextView = findViewById(R.id.qari_name_textview);
    playPauseButton = findViewById(R.id.play_pause_button);

    // A player that survived an earlier instance is reused, together with whatever it is playing,
    // rather than replaced.
    if (mediaPlayer == null)
      createMediaPlayer();
    ayaTextLoader = new AyaTextLoader(this);
    updateCurrentQariText();
    // showAya does not start playback; the remembered position is only displayed here.
    showAya(PlaybackState.currentSura, PlaybackState.currentAya);

    // A widget service set playState and isBufferingAudio before launching; the action runs once
    // the player is set up, unless a widget body tap has cleared it by then.
    autoPlayPending = playState >= 1 && playState <= 5;
    // Posting to the main looper runs this after onCreate and the rest of the current launch
    // message have finished.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // Clears the launch's buffering flag even when there is no action, so isReady turns true;
        // an action that plays sets the flag again in playAya.
        isBufferingAudio = false;
        if (autoPlayPending) {
          autoPlayPending = false;
          performWidgetAction(playState);
        }
        // Reset so that a later creation not started by a widget does not repeat an old action.
        playState = 0;
      }
    });
  }

  /**
   * The listeners reach the screen through instance, so they rely on an activity being alive
   * whenever the player calls back; onDestroy releases the player before it clears instance.
   */
  private static void createMediaPlayer()
  {
    mediaPlayer = new MediaPlayer();
    ayaPrepared = false;
    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer player) {
        isBufferingAudio = false;
        ayaPrepared = true;
        // Preparing always leads straight to playing: after playAya there is no state where the
        // aya is prepared but paused.
        player.start();
        instance.refreshPlaybackViews();
      }
    });
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer player) {
        // Finishing an aya advances to the next one and plays it; at 114:6 nextAyaButtonClicked
        // does nothing, so playback stops there.
        instance.nextAyaButtonClicked(null);
      }
    });
    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e("PlayerActivity", "MediaPlayer error " + what);
        isBufferingAudio = false;
        ayaPrepared = false;
        instance.refreshPlaybackViews();
        // Returning true marks the error as handled, which keeps MediaPlayer from also calling the
        // completion listener and skipping ahead; because ayaPrepared is false, the next play tap
        // prepares the aya again.
        return true;
      }
    });
  }

  /**
   * Maps the widget action codes to the button handlers; 6 (just open) and any other value do
   * nothing.
   */
  private void performWidgetAction(int state)
  {
    switch (state) {
    case 1: previousSuraButtonClicked(null); break;
    case 2: previousAyaButtonClicked(null); break;
    case 3: playPauseButtonClicked(null); break;
    case 4: nextAyaButtonClicked(null); break;
    case 5: nextSuraButtonClicked(null); break;
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    activityHidden = false;
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    activityHidden = true;
  }

  @Override
  protected void onDestroy()
  {
    Log.e("PlayerActivity", "onDestroy()");
    // The widget keeps showing the last position after the player is gone.
    QuranPlayerAlafasyAppWidgetProvider.forceRefreshPlaybackText(getSuraAyaTitle());
    // A newer instance may already own the shared statics; only the instance still registered
    // releases the player and clears them.
    if (instance == this) {
      mediaPlayer.release();
      mediaPlayer = null;
      ayaPrepared = false;
      isBufferingAudio = false;
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.player_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
    case R.id.menu_suras:
      startActivity(new Intent(this, QuranBrowserActivity.class));
      return true;
    case R.id.menu_reciters:
      startActivity(new Intent(this, QariBrowserActivity.class));
      return true;
    case R.id.menu_share:
      startActivity(new Intent(this, ShareNowActivity.class));
      return true;
    case R.id.menu_download:
      showDownloadMenu();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Formats the position as sura:aya followed by the sura name, looked up at sura minus 1: sura 2,
   * aya 1 gives "2:1 Al-Baqarah".
   */
  public String getSuraAyaTitle()
  {
    return PlaybackState.currentSura + ":" + PlaybackState.currentAya + " "
        + QuranData.suraNamesEnglish[PlaybackState.currentSura - 1];
  }

  /**
   * selectedQari is 1-based, so reciter 1 shows qariNames[0].
   */
  public void updateCurrentQariText()
  {
    qariTextView.setText(QuranData.qariNames[QuranData.selectedQari - 1]);
  }

  /** Shows an aya's title and text; the sura numbers in QuranData follow. */
  private void showAya(int sura, int aya)
  {
    PlaybackState.currentSura = sura;
    PlaybackState.currentAya = aya;
    QuranData.currentSurah = sura;
    QuranData.selectedSura = sura;
    // The loader receives the sura as three digits, so sura 2 becomes "002".
    ayaTextLoader.loadAya(ayaTextView, QuranData.formatNumber(sura, true, true), aya);
    refreshPlaybackViews();
  }

  /**
   * Also pushes the title to the widget, so the widget and the screen show the same position after
   * every change.
   */
  private void refreshPlaybackViews()
  {
    titleTextView.setText(getSuraAyaTitle());
    // isPlaying is false while an aya is still preparing, so the button reads play until
    // onPrepared starts it.
    playPauseButton.setText(mediaPlayer.isPlaying() ? R.string.pause : R.string.play);
    QuranPlayerAlafasyAppWidgetProvider.updatePlayPauseButton(getSuraAyaTitle());
  }

  /**
   * Plays the aya currently held in PlaybackState, so callers must set the position first, as
   * moveTo does.
   */
  private void playAya()
  {
    ayaPrepared = false;
    isBufferingAudio = true;
    // setDataSource is allowed only on an idle player, and reset returns it to idle from any
    // state, including after an error.
    mediaPlayer.reset();
    // This is the full path of the current aya's file, not a folder; it is null when there is no
    // data folder, and playback then uses the stream.
    String path = QuranData.qariDir(QuranData.dataRoot);
    // Downloads are kept as .qmp
    File downloaded = path == null ? null : new File(path.substring(0, path.length() - 4) + ".qmp");
    try {
      if (downloaded != null && downloaded.exists())
        mediaPlayer.setDataSource(downloaded.getAbsolutePath());
      else
        mediaPlayer.setDataSource("http://www.everyayah.com/data/" + QuranData.currentQariUrl());
      // The call returns at once; onPrepared or onError later clears isBufferingAudio.
      mediaPlayer.prepareAsync();
    } catch (IOException e) {
      Log.e("PlayerActivity", "playAya(): " + e);
      isBufferingAudio = false;
    }
    refreshPlaybackViews();
  }

  /**
   * Every navigation step goes through here; the new position is shown first so that playAya
   * builds its path from it.
   */
  private void moveTo(int sura, int aya)
  {
    showAya(sura, aya);
    playAya();
  }

  /** Plays from aya 1 of QuranData.selectedSura. */
  public void replayAya()
  {
    moveTo(QuranData.selectedSura, 1);
  }

  /**
   * Pauses or resumes an aya that is already prepared; if none is prepared, it starts preparing
   * the current aya.
   */
  public void playPauseButtonClicked(View v)
  {
    if (mediaPlayer.isPlaying())
      mediaPlayer.pause();
    else if (ayaPrepared)
      mediaPlayer.start();
    else {
      // playAya refreshes the views itself, so the return avoids a second refresh.
      playAya();
      return;
    }
    refreshPlaybackViews();
  }

  // Past a sura's end on to the next sura; the Quran's last aya is the end.
  public void nextAyaButtonClicked(View v)
  {
    int sura = PlaybackState.currentSura;
    int aya = PlaybackState.currentAya;
    // At 1:7, ayaCounts[0] is 7, so the next aya is 2:1; at 114:6 neither branch runs.
    if (aya < QuranData.ayaCounts[sura - 1])
      moveTo(sura, aya + 1);
    else if (sura < 114)
      moveTo(sura + 1, 1);
  }

  public void previousAyaButtonClicked(View v)
  {
    int sura = PlaybackState.currentSura;
    int aya = PlaybackState.currentAya;
    // Stepping back from a sura's first aya lands on the previous sura's last aya: from 2:1,
    // ayaCounts[0] gives 1:7, and at 1:1 nothing happens.
    if (aya > 1)
      moveTo(sura, aya - 1);
    else if (sura > 1)
      moveTo(sura - 1, QuranData.ayaCounts[sura - 2]);
  }

  /**
   * Sura jumps always land on aya 1 and stop at the first and the last sura.
   */
  public void nextSuraButtonClicked(View v)
  {
    if (PlaybackState.currentSura < 114)
      moveTo(PlaybackState.currentSura + 1, 1);
  }

  public void previousSuraButtonClicked(View v)
  {
    if (PlaybackState.currentSura > 1)
      moveTo(PlaybackState.currentSura - 1, 1);
  }

  /**
   * Opens the system share chooser with the app name and the share link as plain text.
   */
  public void shareApp()
  {
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
    send.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n" + getString(R.string.share_link));
    startActivity(Intent.createChooser(send, getString(R.string.share)));
  }

  /**
   * REORDER_TO_FRONT brings the existing player instance forward instead of stacking a new one on
   * top.
   */
  public void reOrderActivityToFront()
  {
    Intent intent = new Intent(this, PlayerActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(intent);
  }

  public void reOrderActivityIfRequired()
  {
    if (activityHidden)
      reOrderActivityToFront();
  }

  // ============================================================
  //  DOWNLOADS
  // ============================================================

  private void showDownloadMenu()
  {
    // Without a data folder there is nowhere to save files, so the user gets an explanation
    // instead of the menu.
    if (QuranData.dataRoot == null) {
      handleNullDataRootDrivePath();
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle(R.string.download)
        .setItems(R.array.download_modes_array, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Dialog items are numbered from 0 and modes from 1, so the first item is mode 1.
            chooseDownloadMode(which + 1);
          }
        })
        .show();
  }

  /** Modes as in QuranPlayerDownloaderService's switch; each asks what it needs, then starts. */
  private void chooseDownloadMode(int mode)
  {
    // The mode is stored before any follow-up dialog appears; cancelling one of those dialogs
    // leaves it stored but starts no download.
    QuranPlayerDownloaderService.downloadMode = mode;
    switch (mode) {
    case 2: // ayas of the current sura
      // Mode 2 asks for an aya range within the current sura; in sura 2 both pickers run from 1 to
      // 286.
      askRange(QuranData.ayaCounts[PlaybackState.currentSura - 1], new RangeListener() {
        @Override
        public void onRange(int from, int to) {
          QuranPlayerDownloaderService.rangeStartAya = from;
          QuranPlayerDownloaderService.rangeEndAya = to;
          startDownloads();
        }
      });
      break;
    case 4:
      // Mode 4 asks for a range of whole suras, 1 to 114.
      askRange(114, new RangeListener() {
        @Override
        public void onRange(int from, int to) {
          QuranPlayerDownloaderService.selectedStartSurah = from;
          QuranPlayerDownloaderService.selectedEndSurah = to;
          startDownloads();
        }
      });
      break;
    case 8:
      // Mode 8 fills qariIdList with the reciters the user checks.
      askChoices(R.string.reciters, QuranData.qariNames, QuranPlayerDownloaderService.qariIdList, new Runnable() {
        @Override
        public void run() {
          startDownloads();
        }
      });
      break;
    case 9:
      // Mode 9 asks for reciters and, only after OK, for suras; cancelling either dialog starts
      // nothing.
      askChoices(R.string.reciters, QuranData.qariNames, QuranPlayerDownloaderService.qariIds, new Runnable() {
        @Override
        public void run() {
          askChoices(R.string.suras, QuranData.suraNamesEnglish, QuranPlayerDownloaderService.suraIds, new Runnable() {
            @Override
            public void run() {
              startDownloads();
            }
          });
        }
      });
      break;
    default:
      startDownloads();
    }
  }

  private interface RangeListener
  {
    void onRange(int from, int to);
  }

  /**
   * Two pickers sit side by side, both limited to 1..max, and the second starts at max; their
   * values reach the listener only on OK, as from and to.
   */
  private void askRange(int max, final RangeListener listener)
  {
    final NumberPicker fromPicker = new NumberPicker(this);
    final NumberPicker toPicker = new NumberPicker(this);
    fromPicker.setMinValue(1);
    fromPicker.setMaxValue(max);
    toPicker.setMinValue(1);
    toPicker.setMaxValue(max);
    toPicker.setValue(max);
    LinearLayout pickers = new LinearLayout(this);
    pickers.addView(fromPicker);
    pickers.addView(toPicker);
    new AlertDialog.Builder(this)
        .setTitle(R.string.from_to)
        .setView(pickers)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            listener.onRange(fromPicker.getValue(), toPicker.getValue());
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /** Fills chosen with the 1-based numbers of the checked items. */
  private void askChoices(int title, String[] items, final List<Integer> chosen, final Runnable then)
  {
    // Clearing first drops any choices left in the list from an earlier run.
    chosen.clear();
    new AlertDialog.Builder(this)
        .setTitle(title)
        .setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            if (isChecked)
              chosen.add(which + 1);
            else
              chosen.remove(Integer.valueOf(which + 1));
          }
        })
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // This runs on OK even when nothing is checked, in which case the list is empty.
            then.run();
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /**
   * The service reads its settings from the statics set by the dialogs above.
   */
  private void startDownloads()
  {
    startService(new Intent(this, QuranPlayerDownloaderService.class));
  }

  /**
   * Sends an explicit broadcast to the service's exit receiver, so the stop runs through the
   * downloader's own code.
   */
  private void stopDownloads()
  {
    // The same way as the notification's stop button
    sendBroadcast(new Intent(this, QuranPlayerDownloaderService.DownloaderNotificationExitReceiver.class));
  }

  /**
   * Shared by the stop and the pending prompts: stop ends the downloads, and the other button only
   * closes the dialog.
   */
  private void askToStopDownloads(int message)
  {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            stopDownloads();
          }
        })
        .setNegativeButton(R.string.continue_downloads, null)
        .show();
  }

  private void showMessage(String message)
  {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.ok, null)
        .show();
  }

  public void showStopDownloadDialog()
  {
    askToStopDownloads(R.string.stop_downloads);
  }

  public void showDownloadsPendingDialog()
  {
    askToStopDownloads(R.string.downloads_pending);
  }

  /**
   * Puts the failing URL under the message so the user can see which file was missing.
   */
  public void showAyaNotAvailableDialog(String url)
  {
    showMessage(getString(R.string.aya_not_available) + "\n" + url);
  }

  public void showSdCardErrorDialog()
  {
    showMessage(getString(R.string.sd_card_error) + "\n" + QuranData.dataDirectory);
  }

  public void handleNullDataRootDrivePath()
  {
    showMessage(getString(R.string.no_data_folder));
  }

  /**
   * Asks whether downloads may use mobile data: allow sets the flag and resumes the queue with the
   * next download, refuse removes and clears the pending ones.
   */
  public void showMobileDataDialog()
  {
    new AlertDialog.Builder(this)
        .setMessage(R.string.mobile_data)
        .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            QuranPlayerDownloaderService.mobileDataAllowed = true;
            QuranPlayerDownloaderService.startNextDownload();
          }
        })
        .setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            QuranPlayerDownloaderService.removeAndClearDownloads();
          }
        })
        .show();
  }
}
