/*
 * Downloads recitation audio files one after another as an Android foreground service, driven by
 * static state that the player activity and broadcast receivers read and set. A start call picks a
 * mode, and a queue thread fills two parallel lists of URLs and target paths. startNextDownload
 * then takes the head entry and hands it to downloadFile, whose worker thread writes the file and
 * calls startNextDownload again, so files are fetched one at a time along this chain. Failures go
 * through handleDownloadError, which retries, skips, waits for the network or stops the run. A
 * custom notification shows per-file and overall progress, and a stop sets cancelRequested, which
 * the worker checks between chunks before removeAndClearDownloads resets everything.
 */
package com.gallenex.quran.malayalam.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * All state is static and reached through instance and mainHandler, both set in onCreate, so the
 * static helpers below throw if called before the service has been created.
 */
public class QuranPlayerDownloaderService extends Service {

// ============================================================
//  STATIC STATE VARIABLES
// ============================================================

	 public static QuranPlayerDownloaderService instance = null;
	 /**
	  * Posts to the main looper; toasts, dialogs and all delayed retries go through it.
	  */
	 public static Handler mainHandler = null;


	/**
	 * Selects the branch in handleDownloadError: 1 for connect and read failures, 2 for failures
	 * opening or writing the local file, 0 for any other IOException in downloadFile.
	 */
	private static int errorType = 0;

	/**
	 * Paths of .srvrerr marker files created for ayas skipped after repeated connection errors;
	 * emptied whenever the queue is emptied.
	 */
	private static List<String> flagFilePaths = null;
	/**
	 * Parallel to ayaUrls: index 0 of both is the aya being handled, and entries are removed from
	 * the head as each one finishes or is skipped.
	 */
	private static List<String> ayaFileNames = null;
	private static List<String> ayaUrls = null;

	/**
	 * Connection retries for the current aya; reset to 0 after the first successful read and after
	 * a skip, so the fourth failure in a row before any data arrives leads to a skip.
	 */
	private static int attemptCount = 0;

	/**
	 * When true, a target file that exists without its .incmplt marker is counted as done instead
	 * of being downloaded again.
	 */
	public static boolean skipExistingFiles = true;

	/**
	 * Inclusive aya range used by prepareSelectedAyaNames.
	 */
	public static int rangeStartAya = 1;
	public static int rangeEndAya = 1;
	/**
	 * Inclusive 1-based sura range used by prepareSelectedSurasNames.
	 */
	public static int selectedStartSurah = 1;
	public static int selectedEndSurah = 1;

	/**
	 * Chooses which prepare method runs; 0 means no download is set up, and
	 * removeAndClearDownloads puts it back to 0, so each run needs a mode set first.
	 */
	public static int downloadMode = 0;


	/**
	 * Qari ids for mode 8 (prepareSelectedQarisSingleSuraNames); qariIds and suraIds below feed
	 * mode 9.
	 */
	public static List<Integer> qariIdList = new ArrayList<Integer>();
	public static List<Integer> qariIds = new ArrayList<Integer>();
	public static List<Integer> suraIds = new ArrayList<Integer>();

	// 1 - Single Aya , 2 - Selected Ayas, 3, - Single Sura
	// 4 - Selected Suras, 5 - Whole Quran

	public static boolean stopRequested =  false;
	/**
	 * True from the moment a start is accepted until removeAndClearDownloads or a failed prepare;
	 * onStartCommand and startDownloading refuse to begin a second run while it is set.
	 */
	public static boolean isRunning = false;

	/**
	 * Thread that fills the queue; startNextDownload and the stop path compare against it to tell
	 * preparation apart from downloading.
	 */
	private static Thread queueThread = null;

// Network speed tracking (low-precision, updated every second)
	static long bytesPerSecond = 0;
	/**
	 * Speed is measured over windows of at least one second: bytesAtSample holds totalBytesRead at
	 * the window start, bytesSnapshot at its end, and bytesPerSecond their difference.
	 */
	static long bytesAtSample = 0;
	static long bytesSnapshot = 0;
	static long sampleElapsedNanos = 0;
	/**
	 * 0 means no window is open; updateSpeedSample opens one on its next call.
	 */
	static long sampleStartNanos = 0;

	/**
	 * Time of the last notification rebuild, used by updateNotification to limit how often it
	 * rebuilds.
	 */
	static long lastNotifyNanos = 0;
	/**
	 * Set before a state change (finish, error, skip, waiting) so the next updateNotification does
	 * not wait out the 500ms interval.
	 */
	private static boolean notifyPending = false;

	/**
	 * Bytes read across the whole run, read only for speed sampling; reset at start, not by
	 * resetCounters.
	 */
	private static long totalBytesRead = 0;
	/**
	 * Bytes read and Content-Length of the file in flight; they drive the first progress bar.
	 */
	private static int currentFileBytesRead = 0;
	private static int currentFileLength = 0;
	/**
	 * Ayas finished, skipped as existing, or skipped after errors, measured against the queue size
	 * taken once preparation ends.
	 */
	private static int completedAyas = 0;
	private static int totalAyas = 0;

	static String currentFileName = "";

	/**
	 * Status flags: while any is set, the periodic progress loop leaves the status text in place;
	 * showDownloadProgress clears all three as soon as new data is shown.
	 */
	private static boolean waitingForNetwork = false;
	private static boolean connectionError = false;
	private static boolean ayaSkipped = false;

	private static int incompleteAyas = 0;  // increments when a file starts downloading, decrements when it completes successfully


// Persistent flag so startNextDownload() doesn't launch duplicate progress loops
	private static boolean progressLoopRunning = false;
	/**
	 * Volatile because it is set from receivers and the main looper and read on the worker and
	 * queue threads; the worker checks it after every chunk.
	 */
	private static volatile boolean cancelRequested = false;


// Prevents network receiver from firing multiple times in quick succession
	private static boolean networkReceiverReady = true;

// When enabled, downloads are blocked on mobile data until the user explicitly allows them.
// The permission is reset at every start so the user is asked again.
	public static boolean mobileDataPromptEnabled = true;
	/**
	 * While false and the active network is mobile, checkMobileDataAllowed stops startNextDownload
	 * and shows the prompt instead.
	 */
	public static boolean mobileDataAllowed = false;

	/**
	 * Worker thread of the current file; the receiver and the retry timer check isAlive() so they
	 * restart the chain only when no file is being fetched.
	 */
	private static Thread fileDownloadThread = null;

	/**
	 * Resumes a run that was left waiting for the network: on a connected broadcast it restarts
	 * the chain when a run is active and the last worker has ended, then ignores further connected
	 * broadcasts for about 3 seconds.
	 */
	public static class NetworkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.e("QuranPlayerDownloaderService","NetworkChangeReceiver.onReceive()");

			if (isNetworkConnected() && networkReceiverReady) {
				// Re-arms the receiver after 3 seconds; together with the false set below, a burst
				// of connectivity broadcasts within that time causes at most one restart.
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						networkReceiverReady = true;
					}
				}, 3000);
				// A null worker means no file has started yet, and a live one is still
				// downloading; in both cases nothing is restarted.
				if (isRunning && fileDownloadThread != null && !fileDownloadThread.isAlive()) {
					showToast("Starting downloads using "+getActiveNetworkType()+"\n\nNote: Use notification button to stop or cancel.\n\n"+instance.getString(R.string.app_name));
					startNextDownload();
				}
				networkReceiverReady = false;
			}
		}
	}
	/**
	 * One id shared by startForeground, notify and cancel, so all three act on the same
	 * notification.
	 */
	private final int notificationId = 33355471;
	private NotificationManager notificationManager = null;
	private RemoteViews notificationViews = null;
	private Notification notification = null;
	private boolean notificationShown = false;

	/**
	 * Prepares the queue off the main thread, then starts the chain; if a target path cannot be
	 * resolved, the run is marked not running instead. The other start methods below follow the
	 * same pattern with a different prepare method.
	 */
	private void startSingleAyaDownload() {

		Log.e("QuranPlayerDownloaderService", "startDownloaderWithMode1()");

		queueThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (prepareSingleAyaNames()) {
					// The total is fixed here from the queue size, before any entry is removed.
					totalAyas = ayaFileNames.size();
					startNextDownload();
				} else {
					isRunning = false;
				}
			}
		});

		queueThread.start();
	}

/**
 * Mode 6: one aya for every qari.
 */
private void startAllQarisSingleAyaDownload() {

	Log.e("QuranPlayerDownloaderService","startDownloaderWithMode1()");

	queueThread = new Thread(new Runnable() {
		@Override
		public void run() {
			if(prepareAllQarisSingleAyaNames()){
				totalAyas = ayaFileNames.size();
				startNextDownload();
			}else{
				isRunning = false;
			}

		}
	});

	queueThread.start();
}
	/**
	 * Mode 2: a range of ayas.
	 */
	private void startSelectedAyasDownload() {

		Log.e("QuranPlayerDownloaderService","startDownloaderWithMode2()");

		queueThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(prepareSelectedAyaNames()){
					totalAyas = ayaFileNames.size();
					startNextDownload();
				}else{
					isRunning = false;
				}

			}
		});

		queueThread.start();
	}
	/**
	 * Mode 3: every aya of the current sura.
	 */
	private void startSingleSuraDownload() {

		queueThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(prepareSingleSuraNames()){
					totalAyas = ayaFileNames.size();
					startNextDownload();
				}else{
					isRunning = false;
				}

			}
		});

		queueThread.start();
	}

	/**
	 * Mode 7: the current sura for every qari.
	 */
	private void startAllQarisSingleSuraDownload() {

		queueThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(prepareAllQarisSingleSuraNames()){
					totalAyas = ayaFileNames.size();
					startNextDownload();
				}else{
					isRunning = false;
				}

			}
		});

		queueThread.start();
	}

	/**
	 * Free bytes on the file system holding dirPath, as available blocks times block size, both
	 * held as long before multiplying so large volumes do not overflow int.
	 */
	public static long getAvailableSpace(String dirPath) {
		StatFs stat = new StatFs(dirPath);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	/**
	 * Picks the largest unit that is at least 1: 1,572,864 bytes gives "1.5MB", 3000 bytes (2.93
	 * KB) gives "3KB", and 512 bytes gives "512.0Bytes" because the raw value is printed as a
	 * double.
	 */
	public static String formatFileSize(long bytes) {

		double fileSizeInKb = (double) bytes / 1024;
		double fileSizeInMb = fileSizeInKb / 1024;
		double fileSizeInGB = fileSizeInMb / 1024;
		String formattedSize;
		
		if (fileSizeInGB >= 1) {
			formattedSize = new DecimalFormat("#.##").format(fileSizeInGB) + "GB";
		} else if (fileSizeInMb >= 1) {
			formattedSize = new DecimalFormat("#.#").format(fileSizeInMb) + "MB";
		} else if (fileSizeInKb >= 1) {
			formattedSize = new DecimalFormat("#").format(fileSizeInKb) + "KB";
		} else {
			formattedSize = (double) bytes + "Bytes";
		}

		return formattedSize;
	}

	/**
	 * Starts a run without going through onStartCommand; it does nothing unless the service
	 * exists, a mode is set and no run is active. Only modes 1 to 5 are dispatched from here.
	 */
	public static void startDownloading(){

		if(instance!=null){
			if(downloadMode!=0){
				if(!isRunning){
					// Same resets as onStartCommand: speed and retry state start from zero, and
					// mobile data must be allowed again.
					totalBytesRead = 0;
					bytesPerSecond = 0;
					bytesSnapshot = 0;
					bytesAtSample = 0;
					attemptCount = 0;
					incompleteAyas = 0;
					progressLoopRunning = false;

					if (mobileDataPromptEnabled) mobileDataAllowed = false;
					isRunning = true;
					instance.notificationShown = false;
					notifyPending = false;

					switch(downloadMode){
					case 1: // Single Aya
						instance.startSingleAyaDownload();
						break;
					case 2: // Selected Ayas
						instance.startSelectedAyasDownload();
						break;
					case 3: // Single Sura
						instance.startSingleSuraDownload();
						break;
					case 4: // Selected Suras
						instance.startSelectedSurasDownload();
						break;
					case 5: // Whole Quran
						instance.startWholeQuranDownload();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Appends one entry to both lists; the lists must already exist, which each prepare method
	 * ensures before calling this.
	 */
	public static void queueAya(String url,String fileName){
		ayaUrls.add(url);
		ayaFileNames.add(fileName);
	}

	/**
	 * Rebuilds the notification with two text lines and two progress bars. A rebuild happens only
	 * if at least 100ms have passed since the last one and either 500ms have passed or
	 * notifyPending is set, so the calls made for every 1 KB chunk mostly return after sampling
	 * speed. createNotification must have run first, since notification and notificationManager
	 * are used here.
	 */
	private void updateNotification(
			String line1Text, String line2Text,
			int progressBar1Max, int progressBar1Progress, boolean progressBar1Indeterminate,
			int progressBar2Max, int progressBar2Progress, boolean progressBar2Indeterminate) {

		// Sampling runs on every call, even when no rebuild follows, so speed windows advance with
		// the chunk loop.
		updateSpeedSample();

		// Rebuild and notify at most every 500ms. notifyPending bypasses that limit
		// (the 100ms minimum still applies) so state changes such as
		// completion and errors are shown without waiting.
		if ((notifyPending || System.nanoTime() - lastNotifyNanos > 500_000_000L) &&
				System.nanoTime() - lastNotifyNanos > 100_000_000L) {

			// A fresh RemoteViews is built each time, so the stop button intent has to be attached
			// again.
			lastNotifyNanos = System.nanoTime();

			notificationViews = new RemoteViews(
					getPackageName(), R.layout.downloader_notification_layout);

			notificationViews.setOnClickPendingIntent(
					R.id.downloader_notification_stop_button,
					PendingIntent.getBroadcast(
							instance.getApplicationContext(), 0,
							new Intent(instance.getApplicationContext(),
									DownloaderNotificationExitReceiver.class),
							0));

			// Line 1: per-file details (speed, name, size)
			notificationViews.setTextViewText(R.id.downloader_notification_aya_textview, line1Text);
			// Line 2: overall summary (app name, ayas completed, ayas total)
			notificationViews.setTextViewText(R.id.downloader_notification_ayas_textview, line2Text+ " - " +getString(R.string.app_name));
			// Progress bars: current file and overall
			notificationViews.setProgressBar(R.id.downloader_notification_aya_progressbar, progressBar1Max, progressBar1Progress, progressBar1Indeterminate);
			notificationViews.setProgressBar(R.id.downloader_notification_ayas_progressbar, progressBar2Max, progressBar2Progress, progressBar2Indeterminate);

			// Reuses the notification object from createNotification, keeping its icon, flags and
			// content intent.
			notification.contentView = notificationViews;
			notificationManager.notify(notificationId, notification);
			// Cleared only after a rebuild, so a pending state change survives a call that was
			// throttled.
			notifyPending = false;
		}

	}

/**
 * Polls once a second until the player activity exists, then asks it to show the stop-download
 * dialog. The timer callback is posted back to mainHandler so the activity is touched on the main
 * looper.
 */
private static void notifyPlayerWhenReady() {

    mainHandler.post(new Runnable() {
		@Override
		public void run() {

			QuranData.runAfterDelay(1000, new QuranData.Callback() {
				@Override
				public void onTimeout() {

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if(PlayerActivity.instance!=null){
								PlayerActivity.instance.showStopDownloadDialog();
							}else{
								notifyPlayerWhenReady();
							}
						}
					});
				}
			});

		}
	});
}

	/**
	 * Mode 9: every aya of each selected sura for each selected qari.
	 */
	private void startSelectedQarisSelectedSurasDownload() {

		Log.e("QuranPlayerDownloaderService","startDownloaderWithMode4()");

		queueThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(prepareSelectedQarisSelectedSurasNames()){
					totalAyas = ayaFileNames.size();
					startNextDownload();
				}else{
					isRunning = false;
				}

			}
		});

		queueThread.start();
	}

	/**
	 * Mode 8: the current sura for each qari in qariIdList.
	 */
	private void startSelectedQarisSingleSuraDownload() {

		queueThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(prepareSelectedQarisSingleSuraNames()){
					totalAyas = ayaFileNames.size();
					startNextDownload();
				}else{
					isRunning = false;
				}

			}
		});

		queueThread.start();
	}

	/**
	 * Mode 4: a range of whole suras.
	 */
	private void startSelectedSurasDownload() {

		Log.e("QuranPlayerDownloaderService","startDownloaderWithMode4()");

		queueThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(prepareSelectedSurasNames()){
					totalAyas = ayaFileNames.size();
					startNextDownload();
				}else{
					isRunning = false;
				}

			}
		});

		queueThread.start();
	}
	/**
	 * Mode 5: every aya of all 114 suras.
	 */
	private void startWholeQuranDownload() {

		Log.e("QuranPlayerDownloaderService","startDownloaderWithMode5()");

		queueThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(prepareWholeQuranNames()){
					totalAyas = ayaFileNames.size();
					startNextDownload();
				}else{
					isRunning = false;
				}


			}
		});

		queueThread.start();
	}

    /**
     * Builds the ongoing notification with empty text and indeterminate bars and puts the service
     * in the foreground. The prepare methods call it once per run, guarded by notificationShown,
     * before anything can reach updateNotification. FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep it
     * from being swiped away, and tapping the body broadcasts to
     * DownloaderNotificationBodyReceiver.
     */
    private void createNotification() {

	Log.e("QuranPlayerDownloaderService", "displayNotification()");

	notificationViews = new RemoteViews(
			getPackageName(), R.layout.downloader_notification_layout);

	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	notification = new Notification();
	notification.icon = R.drawable.ic_launcher;
	notification.tickerText = getString(R.string.app_name);
	notification.contentView = notificationViews;
	notification.flags |= Notification.FLAG_NO_CLEAR;
	notification.flags |= Notification.FLAG_ONGOING_EVENT;
	notification.defaults |= 0x40;

	notification.contentIntent = PendingIntent.getBroadcast(
			instance.getApplicationContext(), 0,
			new Intent(instance.getApplicationContext(), DownloaderNotificationBodyReceiver.class), 0);

	notificationViews.setOnClickPendingIntent(
			R.id.downloader_notification_stop_button,
			PendingIntent.getBroadcast(
					instance.getApplicationContext(), 0,
					new Intent(instance.getApplicationContext(),
							DownloaderNotificationExitReceiver.class),
					0));

	notificationViews.setTextViewText(R.id.downloader_notification_aya_textview, "");
	notificationViews.setTextViewText(R.id.downloader_notification_ayas_textview, "");
	notificationViews.setProgressBar(R.id.downloader_notification_aya_progressbar, 10, 1, true);
	notificationViews.setProgressBar(R.id.downloader_notification_ayas_progressbar, 10, 1, true);

	startForeground(notificationId, notification);
}

	/**
	 * Opens a window on the first call, then, once a second has passed, stores the bytes read
	 * during it as the speed. Example: 50,000 bytes at opening and 180,000 at a call 1.2 s later
	 * gives 130,000 bytes/s; the count is not scaled for the extra 0.2 s. The call after that
	 * opens a new window.
	 */
	private static void updateSpeedSample() {

		if (sampleStartNanos == 0) {

			sampleStartNanos = System.nanoTime();
			bytesAtSample = totalBytesRead;

		} else {

			sampleElapsedNanos = System.nanoTime() - sampleStartNanos;

			// == 1 second converted to nanoseconds
			if (sampleElapsedNanos >= 1_000_000_000L) {
				sampleStartNanos = 0;
				bytesSnapshot = totalBytesRead;
				bytesPerSecond = bytesSnapshot - bytesAtSample;
			}
		}

	}

	/**
	 * Removes the notification; it can run from onDestroy before createNotification ever ran, so
	 * the manager is fetched here when missing.
	 */
	private void clearNotification() {

		Log.e("QuranPlayerDownloaderService", "clearNotification()...");

		if (notificationManager == null) {
			notificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
		}

		if (notification != null) notification.defaults = 0;
		notificationManager.cancel(notificationId);

	}

private static void showDownloadProgress() {

	// Line 1: sura:aya taken from the file name
	String suraAyaText = currentFileName.substring(currentFileName.length() - 10, currentFileName.length() - 4);
	// The six characters before a four-character extension are split after the third: a name
	// ending in "002005" plus its extension becomes "002:005".
	suraAyaText = suraAyaText.substring(0, 3) + ":" + suraAyaText.substring(3);

	// Line 1: downloaded/total sizes
	String sizeStr = formatSize(currentFileBytesRead) + "/" + formatSize(currentFileLength);

	// Line 1: sura:aya then sizes
	String line1 = suraAyaText + " " + sizeStr;
	// Line 1 continued: speed
	line1 = line1 + " " + formatFileSize(bytesPerSecond) + "/Sec";

	// Line 2: overall progress
	String line2 = String.valueOf(completedAyas) + "/" + totalAyas;

	waitingForNetwork = false;
	connectionError = false;
	ayaSkipped = false;

	/***
	 *
	 *	progressBar1Max, int progressBar1Progress, boolean indeterminate,
	 *	progressBar2Max, int progressBar2Progress, boolean indeterminate
	 *
	 */

	instance.updateNotification(line1, line2,
			currentFileLength, currentFileBytesRead, false,
			totalAyas, completedAyas, false);
}

	/**
	 * Same text as showDownloadProgress but with the first bar full, used right after a file
	 * completes or is skipped as existing; it leaves the status flags alone.
	 */
	private static void showFileProgress() {

		// Line 1: sura:aya taken from the file name
		String suraAyaText = currentFileName.substring(currentFileName.length() - 10, currentFileName.length() - 4);
		suraAyaText = suraAyaText.substring(0, 3) + ":" + suraAyaText.substring(3);

		// Line 1: downloaded/total sizes
		String sizeStr = formatSize(currentFileBytesRead) + "/" + formatSize(currentFileLength);

		// Line 1: sura:aya then sizes
		String line1 = suraAyaText + " " + sizeStr;
		// Line 1 continued: speed
		line1 = line1 + " " + formatFileSize(bytesPerSecond) + "/Sec";

		// Line 2: overall progress
		String line2 = String.valueOf(completedAyas) + "/" + totalAyas;

	/***
	 *
	 *	progressBar1Max, int progressBar1Progress, boolean indeterminate,
	 *	progressBar2Max, int progressBar2Progress, boolean indeterminate
	 *
	 */
		instance.updateNotification(line1, line2,
				currentFileLength, currentFileLength, false,
				totalAyas, completedAyas, false);
}

	private static void showFinishedProgress(){

		// Line 1: sura:aya only (no active download)
		String suraAyaText = currentFileName.substring(currentFileName.length() - 10, currentFileName.length() - 4);
		suraAyaText = suraAyaText.substring(0, 3) + ":" + suraAyaText.substring(3);

		// Line 2: completed vs total
		String line2 = String.valueOf(totalAyas) + "/" + totalAyas;

		// Show done state — both progress bars full
	/***
	 *
	 *	progressBar1Max, int progressBar1Progress, boolean indeterminate,
	 *	progressBar2Max, int progressBar2Progress, boolean indeterminate
	 *
	 */
		instance.updateNotification(suraAyaText, line2,
				10, 10, false,
				totalAyas, totalAyas, false);


	}

	/**
	 * Sets waitingForNetwork before updating so the progress loop stops overwriting this message
	 * until a new chunk arrives.
	 */
	private static void showWaitingForNetwork(){

		waitingForNetwork = true;

		// Line 1: sura:aya and status
		String suraAyaText = currentFileName.substring(currentFileName.length() - 10, currentFileName.length() - 4);
		suraAyaText = suraAyaText.substring(0, 3) + ":" + suraAyaText.substring(3);
		suraAyaText = suraAyaText + " Waiting for network";

		// Line 2: overall progress
		String line2 = String.valueOf(completedAyas) + "/" + totalAyas;


/***
 *
 *	progressBar1Max, int progressBar1Progress, boolean indeterminate,
 *	progressBar2Max, int progressBar2Progress, boolean indeterminate
 *
 */
		instance.updateNotification(suraAyaText, line2,
				currentFileLength, currentFileBytesRead, false,
				totalAyas, completedAyas, false);
	}

	/**
	 * Same pattern as showWaitingForNetwork, with the connection error flag and message.
	 */
	private static void showConnectionError(){

		connectionError = true;

		// Line 1: sura:aya and status
		String suraAyaText = currentFileName.substring(currentFileName.length() - 10, currentFileName.length() - 4);
		suraAyaText = suraAyaText.substring(0, 3) + ":" + suraAyaText.substring(3);

		suraAyaText = suraAyaText + " Connection Error";

		// Line 2: overall progress
		String line2 = String.valueOf(completedAyas) + "/" + totalAyas;


/***
 *
 *	progressBar1Max, int progressBar1Progress, boolean indeterminate,
 *	progressBar2Max, int progressBar2Progress, boolean indeterminate
 *
 */
		instance.updateNotification(suraAyaText, line2,
				currentFileLength, currentFileBytesRead, false,
				totalAyas, completedAyas, false);

	}

	/**
	 * Same pattern, shown after an aya is given up on and the queue moves to the next one.
	 */
	private static void showAyaSkipped(){

		ayaSkipped = true;

		// Line 1: sura:aya and status
		String suraAyaText = currentFileName.substring(currentFileName.length() - 10, currentFileName.length() - 4);
		suraAyaText = suraAyaText.substring(0, 3) + ":" + suraAyaText.substring(3);

		suraAyaText = suraAyaText + " Last Aya was skipped incomplete!";

		// Line 2: overall progress
		String line2 = String.valueOf(completedAyas) + "/" + totalAyas;


/***
 *
 *	progressBar1Max, int progressBar1Progress, boolean indeterminate,
 *	progressBar2Max, int progressBar2Progress, boolean indeterminate
 *
 */
		instance.updateNotification(suraAyaText, line2,
				currentFileLength, currentFileBytesRead, false,
				totalAyas, completedAyas, false);

	}

	/**
	 * Clears only the display counters; totalBytesRead, attemptCount and incompleteAyas are reset
	 * at the next start instead.
	 */
	private void resetCounters() {
		
		currentFileBytesRead = 0;
		currentFileLength = 0;
		completedAyas = 0;
		totalAyas = 0;

	}

// ============================================================
//  DOWNLOAD ENGINE
// ============================================================

private static void waitForQueueThreadThenClear() {

    // Stops a run that is still preparing: cancelRequested makes the queue thread return from
    // startNextDownload without starting a file, and this polls every 500ms until that thread ends
    // before clearing everything.
    Log.e("QuranPlayerDownloaderService", "waitAndThenCallRemvoeAndClearDownloads()");

    if (queueThread != null && queueThread.isAlive()) {
		cancelRequested = true; // the queue thread then starts no download
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				QuranData.runAfterDelay(500, new QuranData.Callback() {
					@Override
					public void onTimeout() {
						waitForQueueThreadThenClear();
					}
				});

			}
		});
    } else {
        removeAndClearDownloads();
    }
}

/**
 * Waits one second so the finished notification stays visible, then tears the run down and reports
 * how many ayas are still counted as incomplete.
 */
private static void notifyDownloadsFinished() {

    Log.e("QuranPlayerDownloaderService", "waitAndThenCallRemvoeAndClearDownloadsAtLast()");

	mainHandler.post(new Runnable() {
		@Override
		public void run() {
			QuranData.runAfterDelay(1000, new QuranData.Callback() {
				@Override
				public void onTimeout() {

					removeAndClearDownloads();

					showToast("Downloads finished!\n\nIncomplete Ayas: "+incompleteAyas+"\n\n"+instance.getString(R.string.app_name));
				}
			});
		}
	});
}

/**
 * Refreshes the notification every 1.5 seconds, even while the worker is blocked on a slow read.
 * It reschedules itself only while progressLoopRunning is true, so removeAndClearDownloads ends it
 * at the next tick; startNextDownload sets the flag so only one loop runs.
 */
private static void startProgressLoop() {

	mainHandler.post(new Runnable() {
		@Override
		public void run() {
			QuranData.runAfterDelay(1500, new QuranData.Callback() {
				@Override
				public void onTimeout() {
					if (progressLoopRunning) {
						if (!waitingForNetwork && !connectionError && !ayaSkipped) {
						showDownloadProgress();
					}
					startProgressLoop();
					}
				}
			});
		}
	});
}

/**
 * True when the active network is connected or connecting; false when there is no service
 * instance.
 */
private static boolean isNetworkConnected() {

    boolean availableNetwork = false;

    if (instance != null) {
        ConnectivityManager cm = (ConnectivityManager)
                instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            availableNetwork = true;
        }
    }

    return availableNetwork;
}

/**
 * Wi-Fi wins when both are up; the returned labels are compared as strings by
 * checkMobileDataAllowed and shown in toasts.
 */
private static String getActiveNetworkType() {

    String result = "Unknown";
    ConnectivityManager cm = (ConnectivityManager)
            instance.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

    if (wifi != null && wifi.isConnectedOrConnecting()) {
        result = "Wi-Fi";
    } else if (mobile != null && mobile.isConnectedOrConnecting()) {
        result = "Mobile Data";
    }

    return result;
}

    /**
     * Asks the player activity to show the mobile data dialog, bringing it forward if hidden; if
     * it does not exist yet, starts it and polls until it does.
     */
    private void showMobileDataPrompt() {
        mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(PlayerActivity.instance!=null) {
					if (PlayerActivity.activityHidden) {
						PlayerActivity.instance.reOrderActivityToFront();
					}
					PlayerActivity.instance.showMobileDataDialog();
				}else{
					startPlayerActivity();
					retryShowMobileDataPrompt();
				}

			}
		});
    }

/**
 * Checks once a second until the activity exists, then brings it forward and shows the dialog.
 */
private void retryShowMobileDataPrompt() {

	mainHandler.post(new Runnable() {
		@Override
		public void run() {
	QuranData.runAfterDelay(1000, new QuranData.Callback() {
		@Override
		public void onTimeout() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (PlayerActivity.instance != null) {
						if (PlayerActivity.activityHidden) {
							PlayerActivity.instance.reOrderActivityToFront();
						}
						PlayerActivity.instance.showMobileDataDialog();
					} else {
						retryShowMobileDataPrompt();
					}
				}
			});
		}
	});
		}});
}

/**
 * Returns false, after showing the prompt, when mobile data is the active network and not yet
 * allowed; startNextDownload then starts nothing and the run stays marked as running.
 */
private boolean checkMobileDataAllowed() {

	if (!mobileDataAllowed) {
		if (getActiveNetworkType().equals("Mobile Data")) {
			showMobileDataPrompt();
			return false;
		}
	}

	return true;
}

/**
 * Shows the storage error dialog in the player, starting the activity and polling for it when it
 * is not there.
 */
private static void showDownloadsFailed(){

		mainHandler.post(new Runnable() {
			@Override
			public void run() {

				if (PlayerActivity.instance != null) {
					if (PlayerActivity.activityHidden) {
						PlayerActivity.instance.reOrderActivityToFront();
					}
				PlayerActivity.instance.showSdCardErrorDialog();
				} else {
					instance.startPlayerActivity();
					retryShowDownloadsFailed();
				}
			}
		});
}

	/**
	 * Checks once a second until the activity exists, then shows the storage error dialog.
	 */
	private static void retryShowDownloadsFailed(){

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
			QuranData.runAfterDelay(1000, new QuranData.Callback() {
				@Override
				public void onTimeout() {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (PlayerActivity.instance != null) {
								if (PlayerActivity.activityHidden) {
									PlayerActivity.instance.reOrderActivityToFront();
								}
							PlayerActivity.instance.showSdCardErrorDialog();
							} else {
								retryShowDownloadsFailed();
							}
						}
					});
				}
			});
				}});
	}

	/**
	 * Shows the stop-download dialog, starting the player first and polling for it when needed.
	 */
	private static void showPlayerOnNotificationTap(){

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(PlayerActivity.instance!=null){
				PlayerActivity.instance.showStopDownloadDialog();
				}else{
					instance.startPlayerActivity();
					notifyPlayerWhenReady();
				}
			}
		});

	}

/**
 * Fetches one aya on a new worker thread and, on success or skip, removes the head of the queue
 * and calls startNextDownload from that same thread, which starts the next worker. The .incmplt
 * marker is created before data is written and deleted only after the stream ends, so a partial
 * file left by a crash or stop is fetched again on the next run. Every failure sets errorType and
 * hands over to handleDownloadError, which decides what happens to the queue.
 */
private static void downloadFile(final String ayaUrl, final String fileName) {

    fileDownloadThread = new Thread(new Runnable() {
        @Override
        public void run() {

        if(handleStopRequest())
            return;

    	// An existing file with no .incmplt beside it counts as complete and is not fetched again.
    	if(skipExistingFiles && new File(fileName).exists() && !new File(fileName+".incmplt").exists()){
    		completedAyas++;

			if(ayaUrls.size()==1){
				currentFileName = ayaUrls.get(0);
			}

			showFileProgress();

			ayaFileNames.remove(0);
			ayaUrls.remove(0);
			startNextDownload();

    		return;
    	}
    		
            InputStream input = null;
            OutputStream output = null;

            try {

                // Drops the last 11 characters, a separator plus a ten-character name such as
                // "001002.qmp", to get the qari folder.
                String folderPath = fileName.substring(0, fileName.length()-11);
                File folder = new File(folderPath);

                if (!folder.isDirectory()) {
                    if (!folder.mkdirs()) {
                        showToast("Download terminated!\nCould not create root folder for Qari.\n\n"+instance.getString(R.string.app_name));
                        removeAndClearDownloads();
						showDownloadsFailed();
						return;
                    }
                }

				// Create incomplete flag — only removed after file downloads fully
				File flagFile = new File(fileName+".incmplt");
				File errorFile = new File(fileName+".srvrerr");

				// Created before connecting, so any exit from here on leaves the marker in place.
				flagFile.createNewFile();

				// Balanced by the decrement after a complete download, or by handleDownloadError
				// before a retry or a wait for network.
				incompleteAyas++; // Increment as soon as this Aya starts downloading
                
                URL url = new URL(ayaUrl);

				try {
					URLConnection connection = url.openConnection();
					// 10-second limits on connecting and on each read, so a stalled server ends in
					// an IOException that the retry logic handles.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.connect();

					// -1 when the server sends no length; this value is also the first progress
					// bar's maximum.
					currentFileLength = connection.getContentLength();

					input = new BufferedInputStream(connection.getInputStream());

				} catch (IOException ce) {
					Log.e("QuranPlayerDownloaderService","IOException - openConnection()");
					errorType = 1;
					handleDownloadError();
					return;
				}

				try {
					// Opens without append, so any partial file from an earlier attempt is
					// overwritten and the download restarts from byte 0.
					output = new FileOutputStream(fileName);
				} catch (IOException ic) {
					Log.e("QuranPlayerDownloaderService","IOException - openConnection()");
					errorType = 2;
					handleDownloadError();
					input.close();
					return;
				}

                byte data[] = new byte[1024];
                currentFileBytesRead = 0;
                int count;

				try {
					count = input.read(data);
				} catch (IOException ie) {
					Log.e("QuranPlayerDownloaderService","IOException - openConnection()");
					errorType = 1;
					handleDownloadError();
					output.close();
					input.close();
					return;
				}

				// At least one read succeeded, so the retry count for this aya starts over.
				attemptCount = 0;

                // Each pass writes the chunk just read, then reads the next; -1 from read marks
                // the end of the stream.
                while (count != -1) {
                    currentFileBytesRead += count;
                    totalBytesRead += count;
                    try {
                        output.write(data, 0, count);
                    } catch (IOException io) {
						Log.e("QuranPlayerDownloaderService","IOException - output.write()");
						errorType = 2;
						handleDownloadError();
						output.close();
						input.close();
						return;
                    }

					try {
						count = input.read(data);
					} catch (IOException ie) {
						Log.e("QuranPlayerDownloaderService","IOException - input.read()");
						errorType = 1;
						handleDownloadError();
						output.flush();
						output.close();
						input.close();
						return;
					}

                    // Called for every 1 KB chunk; the throttle in updateNotification keeps actual
                    // rebuilds to about two per second.
                    showDownloadProgress();

					// A stop takes effect between chunks: handleStopRequest has already cleared
					// the queue and state, and the partial file keeps its .incmplt marker.
					if(handleStopRequest()) {
						output.flush();
						output.close();
						input.close();
						return;
					}


                }

                output.flush();
                output.close();
                input.close();

				// If delete() returns false, the aya stays counted as incomplete.
				if(flagFile.delete()) { // Flag file deleted only on complete download
					incompleteAyas--;
				}
				// A completed download clears a .srvrerr marker left by an earlier skipped
				// attempt.
				if(errorFile.exists()){
					errorFile.delete();
				}
                
                completedAyas++;
                // Forces the new completed count onto the notification instead of waiting for the
                // interval.
                notifyPending = true;

				showFileProgress();

                // Removing only when entries remain avoids an IndexOutOfBoundsException if a stop
                // cleared the queue meanwhile.
                if(ayaUrls.size()>0){
                	ayaUrls.remove(0);
                	ayaFileNames.remove(0);
                }
                
                startNextDownload();

                
            } catch (IOException e) {
				Log.e("QuranPlayerDownloaderService","IOException - executeDownload()");
				// Reached for other IOExceptions in this thread, such as a failed createNewFile or
				// a malformed URL, which handleDownloadError treats as fatal.
				errorType = 0;
				handleDownloadError();
                return;
            } 
            
        }
    });
    
    fileDownloadThread.start();

}

	/**
	 * Decides what happens after a failed aya, based on errorType and the network state.
	 * Connection errors with a network are retried after 20 seconds up to three times, then the
	 * aya is marked with .srvrerr and skipped; without a network the run stays active and waits
	 * for NetworkChangeReceiver to restart it. Local write errors and all other errors cancel the
	 * whole run and show the storage error dialog.
	 */
	private static void handleDownloadError() {

		Log.e("QuranPlayerDownloaderService","handleWhenDownloadFailed()..");

		if (errorType == 1) {

			if (isNetworkConnected()) {
				Log.e("QuranPlayerDownloaderService", "Network available..");

				if (attemptCount < 3) {
					notifyPending = true;
					// With notifyPending set and lastNotifyNanos moved back to a fixed small
					// value, both elapsed-time checks in updateNotification pass as long as
					// System.nanoTime() reads well above it, so this message replaces the current
					// text at once.
					lastNotifyNanos = 300_000_000L;
					showConnectionError();

					// A stop requested while this aya was failing ends the run here instead of
					// scheduling a retry.
					if (cancelRequested) {
						waitAndClearDownloads();
						return;
					} else {
						// The retry recreates the marker and increments the counter again, so this
						// attempt's count is taken back.
						incompleteAyas--;

						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								QuranData.runAfterDelay(20000, new QuranData.Callback() {
									@Override
									public void onTimeout() {
										Log.e("QuranPlayerDownloaderService", "Attempt: " + attemptCount);

										// The worker that failed has returned by then, so this
										// normally restarts the same head entry, which was never
										// removed.
										if (fileDownloadThread != null && !fileDownloadThread.isAlive()) {
											startNextDownload();
										}

									}
								});
							}
						});

						attemptCount++;

						showToast("Connection Error occured!\nWaiting 20 seconds...\nAttempt: " + attemptCount + "\n" + instance.getString(R.string.app_name));
						return;
					}
				} else {

					File flagFile = null;
					try {
						// The marker beside the queued file name records that this aya was skipped
						// after repeated errors; its path is kept in flagFilePaths.
						flagFile = new File(ayaFileNames.get(0)+".srvrerr");
						flagFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("QuranPlayerDownloaderService","IOException - When creating file flag for Server Error - "+ayaFileNames.get(0));
					}

					// Record the server-error flag file of the skipped Aya
					flagFilePaths.add(flagFile.getAbsolutePath());

					notifyPlayerOfAya(ayaUrls.get(0));

					showToast("Last Aya was skipped incomplete, Now trying with next Aya..\n\n"+instance.getString(R.string.app_name));

					notifyPending = true;
					lastNotifyNanos = 300_000_000L;
					showAyaSkipped();

					// A skipped aya still counts toward completedAyas so the overall bar can reach
					// the total; it also stays counted in incompleteAyas.
					completedAyas++;
					ayaFileNames.remove(0);
					ayaUrls.remove(0);
					// The next aya gets its own three retries.
					attemptCount = 0;

					startNextDownload();

				}
			} else {
				Log.e("QuranPlayerDownloaderService", "Network NOT available..");
				// Lets the next connectivity broadcast act at once instead of waiting out the
				// 3-second hold.
				networkReceiverReady = true;
				incompleteAyas--; // counted again when the aya is retried
				// isRunning stays TRUE — service remains alive waiting for network
				isRunning = true;
				showToast("Waiting for Network...!" + "\n\n" + instance.getString(R.string.app_name));
				notifyPending = true;
				lastNotifyNanos = 300_000_000L;
				showWaitingForNetwork();

			}
		} else if(errorType == 2){
			// Less than 1 KB free is reported as a full disk and anything else as an unknown write
			// error; both cancel the run.
			long freeSpace = getAvailableSpace(QuranData.dataDirectory);

			if(freeSpace<1024){
				showToast("Insufficient space in "+QuranData.dataDirectory+"\n\nPlease set a Data Location with sufficient space and try again.\n\n" + instance.getString(R.string.app_name));
			}else{
				showToast("Unknown error occured while attempting to write to " + QuranData.dataDirectory + "\n\n" + instance.getString(R.string.app_name));
			}

			cancelRequested = true;
			// The stop is applied here at once rather than at a later chunk, since this worker
			// returns right after.
			handleStopRequest();
			showDownloadsFailed();
		}else {
			showToast("Unknown error occured while trying to download "+ayaUrls.get(0)+"\n\n" + instance.getString(R.string.app_name));
			cancelRequested = true;
			handleStopRequest();
			showDownloadsFailed();
		}

	}

	/**
	 * When a cancel is pending, empties the queue and tears the run down, returning true so the
	 * caller stops; otherwise returns false. Called at the start of each worker and after each
	 * chunk.
	 */
	private static boolean handleStopRequest(){

		if(cancelRequested){
			// Flush in-memory queue
			if (ayaFileNames.size()>0) {
				ayaFileNames.clear();
				ayaUrls.clear();
				flagFilePaths.clear();
			}
			removeAndClearDownloads();
			return true;
		}
		return false;
	}
	

/**
 * Builds a one-entry queue for the current qari. Like every prepare method, it creates the three
 * lists on first use and clears them on later runs, returns false when a target path cannot be
 * resolved, and creates the notification along with the first queued entry.
 */
public static boolean prepareSingleAyaNames(){

    Log.e("QuranPlayerDownloaderService","prepareSingleAyaName()");

	if(ayaUrls!=null){
		ayaUrls.clear();
		ayaFileNames.clear();
		flagFilePaths.clear();
	}else{
		ayaUrls = new ArrayList<String>();
		ayaFileNames = new ArrayList<String>();
		flagFilePaths = new ArrayList<String>();
	}

    String aya = "http://www.everyayah.com/data/" + QuranData.currentQariUrl();
    String path = QuranData.qariDir(QuranData.dataRoot);

	if(path==null){
		return false;
	}

	if(!instance.notificationShown){
		instance.createNotification();
		instance.notificationShown = true;
	}

    queueAya(aya, path);

	return true;
}

	/**
	 * Queues one entry per qari, using 1-based qari numbers from 1 to qariNames.length.
	 */
	public static boolean prepareAllQarisSingleAyaNames(){

	Log.e("QuranPlayerDownloaderService","prepareSingleAyaNameOfAllQaris()");

	if(ayaUrls!=null){
		ayaUrls.clear();
		ayaFileNames.clear();
		flagFilePaths.clear();
	}else{
		ayaUrls = new ArrayList<String>();
		ayaFileNames = new ArrayList<String>();
		flagFilePaths = new ArrayList<String>();
	}

	String aya, path;

	for(int i=0; i < QuranData.qariNames.length; i++){
		aya = "http://www.everyayah.com/data/" + QuranData.qariUrlSuffix(i+1);
		path = QuranData.qariFilePath(QuranData.dataRoot, i+1);

		if(path==null){
			return false;
		}

		if(!instance.notificationShown){
			instance.createNotification();
			instance.notificationShown = true;
		}

		queueAya(aya, path);
	}

	return true;
}

	/**
	 * Queues each aya from rangeStartAya to rangeEndAya inclusive.
	 */
	public static boolean prepareSelectedAyaNames(){

		Log.e("QuranPlayerDownloaderService","prepareSelectedAyaNames()");

		if(ayaUrls!=null){
			ayaUrls.clear();
			ayaFileNames.clear();
			flagFilePaths.clear();
		}else{
			ayaUrls = new ArrayList<String>();
			ayaFileNames = new ArrayList<String>();
			flagFilePaths = new ArrayList<String>();
		}

		String aya,path;

		for(int i=rangeStartAya; i <= rangeEndAya; i++) {

			aya = "http://www.everyayah.com/data/" + QuranData.surahUrlSuffix(i);
			path = QuranData.surahFilePath(i);

			if(path==null){
				return false;
			}

			if(!instance.notificationShown){
				instance.createNotification();
				instance.notificationShown = true;
			}

			queueAya(aya,path);
		}

		return true;
	}

	/**
	 * Tells the player which URL was skipped, starting the activity and retrying each second if it
	 * is not there yet.
	 */
	private static void notifyPlayerOfAya(final String ayaUrl) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
	if (PlayerActivity.instance != null) {
		PlayerActivity.instance.showAyaNotAvailableDialog(ayaUrl);
	} else {
		instance.startPlayerActivity();
		retryNotifyPlayerOfAya(ayaUrl);
	}
			}
		});
	}

	/**
	 * Queues ayas 1 to ayaCounts[currentSurah - 1], the count for the current 1-based sura.
	 */
	public static boolean prepareSingleSuraNames(){

	if(ayaUrls!=null){
		ayaUrls.clear();
		ayaFileNames.clear();
		flagFilePaths.clear();
	}else{
		ayaUrls = new ArrayList<String>();
		ayaFileNames = new ArrayList<String>();
		flagFilePaths = new ArrayList<String>();
	}

    String aya;
	String path;

    for(int i=1;i<=QuranData.ayaCounts[QuranData.currentSurah-1];i++) {

		aya = "http://www.everyayah.com/data/" + QuranData.surahUrlSuffix(i);
		path = QuranData.surahFilePath(i);

		if(path==null){
			return false;
		}

		if(!instance.notificationShown){
			instance.createNotification();
			instance.notificationShown = true;
		}

		queueAya(aya, path);
		}

	return true;
}
	/**
	 * Qari is the outer loop, so all of one qari's ayas are queued before the next: two qaris and
	 * a 7-aya sura give 14 entries, the first 7 for qari 1.
	 */
	public static boolean prepareAllQarisSingleSuraNames(){


	if(ayaUrls!=null){
		ayaUrls.clear();
		ayaFileNames.clear();
		flagFilePaths.clear();
	}else{
		ayaUrls = new ArrayList<String>();
		ayaFileNames = new ArrayList<String>();
		flagFilePaths = new ArrayList<String>();
	}

	String aya;
	String path;

	for(int i=0;i<QuranData.qariList.length;i++) {

		for(int ii=1;ii<=QuranData.ayaCounts[QuranData.currentSurah-1];ii++) {
			aya = "http://www.everyayah.com/data/" + QuranData.ayaUrlForQari(ii,i+1);
			path = QuranData.ayaFilePathForQari(ii,i+1);

			if(path==null){
				return false;
			}

			if(!instance.notificationShown){
				instance.createNotification();
				instance.notificationShown = true;
			}

			queueAya(aya, path);
		}

	}

	return true;
}

	/**
	 * Same as prepareAllQarisSingleSuraNames, but over the ids in qariIdList in list order.
	 */
	public static boolean prepareSelectedQarisSingleSuraNames(){


		if(ayaUrls!=null){
			ayaUrls.clear();
			ayaFileNames.clear();
			flagFilePaths.clear();
		}else{
			ayaUrls = new ArrayList<String>();
			ayaFileNames = new ArrayList<String>();
			flagFilePaths = new ArrayList<String>();
		}

		String aya;
		String path;

		for(int i=0;i<qariIdList.size();i++) {

			for(int ii=1;ii<=QuranData.ayaCounts[QuranData.currentSurah-1];ii++) {
				aya = "http://www.everyayah.com/data/" + QuranData.ayaUrlForQari(ii,qariIdList.get(i));
				path = QuranData.ayaFilePathForQari(ii,qariIdList.get(i));

				if(path==null){
					return false;
				}

				if(!instance.notificationShown){
					instance.createNotification();
					instance.notificationShown = true;
				}

				queueAya(aya, path);
			}

		}

		return true;
	}

/**
 * Queues every aya of suras selectedStartSurah to selectedEndSurah inclusive; ayaCounts is indexed
 * from 0, hence i - 1.
 */
public static boolean prepareSelectedSurasNames(){

        Log.e("QuranPlayerDownloaderService","prepareSelectedSurasAyaNames()");

    if(ayaUrls!=null){
		ayaUrls.clear();
		ayaFileNames.clear();
		flagFilePaths.clear();
	}else{
		ayaUrls = new ArrayList<String>();
		ayaFileNames = new ArrayList<String>();
		flagFilePaths = new ArrayList<String>();
	}

    String aya;
	String path;
	
    for(int i=selectedStartSurah;i<=selectedEndSurah;i++) {
    	
    	for(int ii=1;ii<=QuranData.ayaCounts[i-1];ii++) {
			aya = "http://www.everyayah.com/data/" + QuranData.ayaUrlForSurah(i, ii);
			path = QuranData.ayaFilePathForSurah(i, ii);

			if(path==null){
				return false;
			}

		if(!instance.notificationShown){
			instance.createNotification();
			instance.notificationShown = true;
		}

		queueAya(aya, path);
		}
    }

	return true;
}

/**
 * Nested as qari, then sura, then aya: two qaris and suras of 7 and 4 ayas give 2 × (7 + 4) = 22
 * entries, each qari's block following suraIds order.
 */
public static boolean prepareSelectedQarisSelectedSurasNames(){

	Log.e("QuranPlayerDownloaderService","prepareSelectedSurasAyaNames()");

	if(ayaUrls!=null){
		ayaUrls.clear();
		ayaFileNames.clear();
		flagFilePaths.clear();
	}else{
		ayaUrls = new ArrayList<String>();
		ayaFileNames = new ArrayList<String>();
		flagFilePaths = new ArrayList<String>();
	}

	String aya;
	String path;

	for(int i=0;i<qariIds.size();i++) {

		for(int ii=0;ii<suraIds.size();ii++) {

				for(int iii=1;iii<=QuranData.ayaCounts[suraIds.get(ii)-1];iii++) {

					aya = "http://www.everyayah.com/data/" + QuranData.ayaUrlForQariSurah(suraIds.get(ii),iii,qariIds.get(i));
					path = QuranData.ayaFilePathForQariSurah(suraIds.get(ii),iii,qariIds.get(i));

					if(path==null){
						return false;
					}

					if(!instance.notificationShown){
						instance.createNotification();
						instance.notificationShown = true;
					}

					queueAya(aya, path);
				}

		}

	}

	return true;
}

	/**
	 * Like formatFileSize without the GB step, for per-file sizes: 250,000 bytes gives "244KB" and
	 * 2,000,000 gives "1.9MB".
	 */
	private static String formatSize(int bytes) {
		
		double fileSizeInKb = (double) bytes / 1024;
		double fileSizeInMb = fileSizeInKb / 1024;

		String formattedSize;

		if (fileSizeInMb >= 1) {
			formattedSize = new DecimalFormat("#.#").format(fileSizeInMb) + "MB";
		} else if (fileSizeInKb >= 1) {
			formattedSize = new DecimalFormat("#").format(fileSizeInKb) + "KB";
		} else {
			formattedSize = (double) bytes + "Bytes";
		}

		return formattedSize;
	}

/**
 * Checks once a second until the player exists, then shows the aya-not-available dialog for the
 * URL.
 */
private static void retryNotifyPlayerOfAya(final String ayaUrl) {

	mainHandler.post(new Runnable() {
		@Override
		public void run() {
			QuranData.runAfterDelay(1000, new QuranData.Callback() {
				@Override
				public void onTimeout() {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
						if (PlayerActivity.instance != null) {
							PlayerActivity.instance.showAyaNotAvailableDialog(ayaUrl);
						} else {
							retryNotifyPlayerOfAya(ayaUrl);
						}
					}
				});
			}
		});
	}
	});
}

/**
 * Queues all ayas of suras 1 to 114 in order.
 */
public static boolean prepareWholeQuranNames(){

        Log.e("QuranPlayerDownloaderService","prepareWholeQuranAyaNames()");

    if(ayaUrls!=null){
		ayaUrls.clear();
		ayaFileNames.clear();
		flagFilePaths.clear();
	}else{
		ayaUrls = new ArrayList<String>();
		ayaFileNames = new ArrayList<String>();
		flagFilePaths = new ArrayList<String>();
	}

    String aya;
	String path;
	
    for(int i=1;i<=114;i++) {
    	
    	for(int ii=1;ii<=QuranData.ayaCounts[i-1];ii++) {
    	
		aya = "http://www.everyayah.com/data/" + QuranData.ayaUrlForSurah(i,ii);
		path = QuranData.ayaFilePathForSurah(i,ii);

		if(path==null){
			return false;
		}

		if(!instance.notificationShown){
			instance.createNotification();
			instance.notificationShown = true;
		}

		queueAya(aya, path);
		
    	}
    }

	return true;

}

	/**
	 * Advances the chain: downloads the head of the queue or, when the queue is empty, shows the
	 * finished state and schedules teardown. It runs on the queue thread for the first file and on
	 * each worker for the rest, as well as from the retry timer and NetworkChangeReceiver.
	 */
	public static void startNextDownload(){
		// A stop that arrived during preparation is honoured here; waitForQueueThreadThenClear
		// does the teardown once this thread ends.
		if (cancelRequested && Thread.currentThread() == queueThread) return; // stopped while preparing
		if (instance.checkMobileDataAllowed()) {
			if (ayaUrls.size() > 0) {

				currentFileName = ayaFileNames.get(0);
				// The stored name's last four characters are replaced with .qmp, so a name ending
				// in "001002.abc" is saved as "001002.qmp".
				downloadFile(ayaUrls.get(0), ayaFileNames.get(0).substring(0,ayaFileNames.get(0).length()-4)+".qmp");

				// Start the progress loop unless it is already running
				if (!progressLoopRunning) {
					startProgressLoop();
					progressLoopRunning = true;
				}
			} else {
				// All ayas done — jump progress to max and show done state
				// instead of clearing the notification immediately
				notifyPending = true;
				// Forces the finished state through updateNotification's throttle, as in
				// handleDownloadError.
				lastNotifyNanos = 300_000_000L;
				showFinishedProgress();
				notifyDownloadsFinished();
			}
		}
	}

	/**
	 * Ends a run: drops the thread references without stopping the threads, empties the queue,
	 * resets the flags and the mode, and removes the foreground notification.
	 */
	public static void removeAndClearDownloads(){

		Log.e("QuranPlayerDownloaderService","remvoeAndClearDownloads()");

		queueThread = null;
		fileDownloadThread = null;

		if(ayaFileNames.size()!=0){
			ayaFileNames.clear();
			ayaUrls.clear();
			flagFilePaths.clear();
		}

		isRunning = false;
		cancelRequested = false;
		progressLoopRunning = false;
		stopRequested = false;
		downloadMode = 0;
		instance.resetCounters();
		instance.notificationShown = false;
		instance.stopForeground(true);

		instance.clearNotification();

	}

	/**
	 * Delays teardown by one second; used when a stop arrives while an aya is failing.
	 */
	public static void waitAndClearDownloads() {

	Log.e("QuranPlayerDownloaderService","waitAndThenCallRemvoeAndClearDownloadsAtLast()");

	mainHandler.post(new Runnable() {
		@Override
		public void run() {
			QuranData.runAfterDelay(1000, new QuranData.Callback() {
				@Override
				public void onTimeout() {
					removeAndClearDownloads();
				}
			});
		}
	});

}

	// ============================================================
	//  PRIVATE HELPERS
	// ============================================================

private static void showToast(final String text) {

    // Posted to the main looper so toasts can be raised from worker and queue threads.
    QuranPlayerDownloaderService.mainHandler.post(new Runnable() {
        @Override
        public void run() {
            Toast.makeText(
                    QuranPlayerDownloaderService.instance.getApplicationContext(),
                    text, Toast.LENGTH_LONG).show();
        }
    });

}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven by start commands and static calls.
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
	super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate() {
	Log.e("QuranPlayerDownloaderService: ","onCreate()");
	 // The static helpers throughout the class depend on instance and mainHandler being set here.
	 instance = this;
	mainHandler = new Handler(Looper.getMainLooper());

	}

	@Override
	public void onDestroy() {

		// Only the notification is removed; the static run state is left as it was.
		instance.clearNotification();
	}

	/**
	 * Starts a run for downloadMode 1 to 9 unless one is active, in which case it brings the
	 * player forward with the pending-downloads dialog. START_NOT_STICKY means the system does not
	 * restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){

		Log.e("QuranPlayerDownloaderService: ","onStartCommand()");

		if (isRunning) {
			resumePlayerUi();
			return START_NOT_STICKY;
		}

		totalBytesRead = 0;
		bytesPerSecond = 0;
		bytesSnapshot = 0;
		bytesAtSample = 0;
		attemptCount = 0;
		incompleteAyas = 0;
		progressLoopRunning = false;

		// Ask again for permission to use mobile data on a fresh start
		if (mobileDataPromptEnabled) mobileDataAllowed = false;

		// Fresh speed, retry and incomplete counters come before this; progressLoopRunning false
		// lets startNextDownload launch a loop for the new run.
		isRunning = true;
		instance.notificationShown = false;
		notifyPending = false;

		switch(downloadMode){
case 1: // Single Aya
	startSingleAyaDownload();

	break;
case 2: // Selected Ayas
	startSelectedAyasDownload();

	break;
case 3: // Single Sura
	startSingleSuraDownload();

	break;
case 4: // Selected Suras
	startSelectedSurasDownload();

	break;
case 5: // Whole Quran
	startWholeQuranDownload();

	break;
case 6: // All Qaris Single Aya
	startAllQarisSingleAyaDownload();

	break;
case 7: // All Qaris Single Sura
	startAllQarisSingleSuraDownload();

	break;
case 8: // Selected Qaris Single Sura
	startSelectedQarisSingleSuraDownload();

	break;
case 9: // Selected Qaris Selected Suras
	startSelectedQarisSelectedSurasDownload();

	break;
}

		return START_NOT_STICKY;
	}

    /**
     * Checks every second until the player activity exists, then brings it forward if hidden and
     * shows the pending-downloads dialog.
     */
    private void waitAndOpenPlayer() {

        QuranData.runAfterDelay(1000, new QuranData.Callback() {
            @Override
            public void onTimeout() {

                if (PlayerActivity.instance != null) {
                    if (PlayerActivity.activityHidden) {
                        PlayerActivity.instance.reOrderActivityToFront();
                    }
                    PlayerActivity.instance.showDownloadsPendingDialog();
                } else {
                    waitAndOpenPlayer();
                }
            }
        });
    }

	/**
	 * Shows the pending-downloads dialog in the player, starting the activity and polling for it
	 * when it is not there.
	 */
	private void resumePlayerUi() {
		if (PlayerActivity.instance != null) {
			if (PlayerActivity.activityHidden) {
				PlayerActivity.instance.reOrderActivityToFront();
			}
			PlayerActivity.instance.showDownloadsPendingDialog();
		} else {
			startPlayerActivity();
			waitAndOpenPlayer();
		}
	}

	/**
	 * Stop button handler. With a worker downloading, it only sets cancelRequested and the worker
	 * tears down after its current chunk; another tap while that cancel is pending does nothing.
	 * With no live worker it either waits for the queue thread to finish preparing or clears at
	 * once.
	 */
	public static class DownloaderNotificationExitReceiver extends BroadcastReceiver {
		 
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.e("DownloaderNotificationExitReceiver: ","Exit command onReceive()..");


				if(fileDownloadThread!=null){
					if(fileDownloadThread.isAlive()){
						if(!cancelRequested){
						cancelRequested = true;
						showToast("Please wait..\nStopping downloads..!");
						}
					}else{
						if(queueThread!=null){
							if(queueThread.isAlive()){
								waitForQueueThreadThenClear();
							}else{
								removeAndClearDownloads();
							}
						}else{
							removeAndClearDownloads();
						}
					}
				}else{
					if(queueThread!=null){
						if(queueThread.isAlive()){
							waitForQueueThreadThenClear();
						}else{
							removeAndClearDownloads();
						}
					}else{
						removeAndClearDownloads();
					}
				}

		}
	}

	/**
	 * Tap on the notification body: shows the stop-download dialog in the player, starting the
	 * activity first when needed. A NullPointerException, such as with no service instance, is
	 * caught and the tap is ignored.
	 */
	public static class DownloaderNotificationBodyReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.e("DownloaderNotificationExitReceiver: ","onReceive()..");
			try{

		if(PlayerActivity.instance!=null){
				showPlayerOnNotificationTap();
		}else{
			instance.startPlayerActivity();
			notifyPlayerWhenReady();
		}

			}
			catch(NullPointerException ne){
				
			}
			
		}
	}

	public void startPlayerActivity(){

		Log.e("QuranPlayerDownloaderService: ","startPlayerActivity()");

		Intent intent = new Intent();
		intent.setClassName("com.gallenex.quran.malayalam.player", "com.gallenex.quran.malayalam.player.PlayerActivity");
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context rather than from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		getApplicationContext().startActivity(intent);
	}

	/**
	 * Polls each second until the player exists, brings it forward if hidden and calls
	 * handleNullDataRootDrivePath on it.
	 */
	public void retryNotifyPlayerDone() {
		
 		mainHandler.post(new Runnable() {
				@Override
				public void run() {
			QuranData.runAfterDelay(1000, new QuranData.Callback() {
				@Override
				public void onTimeout() {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
				if(PlayerActivity.instance!=null){
					if(PlayerActivity.activityHidden){
						PlayerActivity.instance.reOrderActivityToFront();
						}
				PlayerActivity.instance.handleNullDataRootDrivePath();
				}else{
					retryNotifyPlayerDone();
				}
			}});
				}});
		}});
	}
}
