/*
 * Exercises the download service end to end. A local RecitationServer serves fake mp3 files for
 * two reciters, and the HTTP proxy properties route the service's requests to it. The player's
 * download menu is driven through its dialogs until a service Intent is started, which download()
 * then runs on the test's own service instance. Each test either waits for the static isRunning
 * flag to drop or polls the notification and dialogs, then checks the .qmp files under
 * QuranData.dataRoot. The service's run state lives in statics, so setup resets them before every
 * test.
 */
package com.gallenex.quran.malayalam.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import recitationserver.RecitationServer;

public class DownloadsTest extends AppTestBase {

	/**
	 * Reciter folders the local server holds files for. Modes 6 and 7 rely on these being reciters
	 * 1 and 2 of QuranData.qariList, since existing() prefills reciters 3 to 73 and the totals add
	 * up only if these two are fetched.
	 */
	private static final String[] SERVED_QARIS = {"Alafasy_128kbps", "Alafasy_64kbps"};
	/**
	 * Prefix of the remote URL the service reports. It is used here only to build the expected
	 * not-available message, because requests really reach the local server through the proxy
	 * properties.
	 */
	private static final String BASE = "http://www.everyayah.com/data/";

	private Application app;
	/**
	 * Folder the server serves from; a test deletes one file in it so that aya fails on every
	 * attempt.
	 */
	private File served;
	private RecitationServer server;
	private PlayerActivity player;
	/**
	 * Built once per test and fed each started Intent by download(), because Robolectric records a
	 * started service instead of running it.
	 */
	private QuranPlayerDownloaderService service;

	@Before
	public void startServerAndPlayer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The service keeps its run state in statics that outlive a test, so each is put back
		// here. A cancel flag, loop flag or thread left by an earlier test would otherwise change
		// this test's run.
		resetStatics(QuranPlayerDownloaderService.class, "cancelRequested", "progressLoopRunning", "queueThread", "fileDownloadThread");
		QuranPlayerDownloaderService.isRunning = false;
		QuranPlayerDownloaderService.mobileDataAllowed = false;
		// Empties queues an earlier run may have left, so counts below are per test.
		QuranPlayerDownloaderService.qariIdList.clear();
		QuranPlayerDownloaderService.qariIds.clear();
		QuranPlayerDownloaderService.suraIds.clear();

		// Both served reciters have suras 112 to 114
		served = Files.createTempDirectory("served").toFile();
		// Each served file's content is its own relative path, so assertDownloaded can tell a
		// fetched file from an old one. Suras 112, 113 and 114 give 4 + 5 + 6 = 15 files per
		// reciter.
		for (String qari : SERVED_QARIS)
			for (int sura = 112; sura <= 114; sura++)
				for (int aya = 1; aya <= QuranData.ayaCounts[sura - 1]; aya++)
					write(new File(served, name(qari, sura, aya, ".mp3")), name(qari, sura, aya, ".mp3"));
		server = new RecitationServer(served, 0);
		proxyTo(server.port());
		setNetwork(ConnectivityManager.TYPE_WIFI, true);

		// Modes that act on the current aya or sura then fall inside the served range; for
		// example, mode 1 fetches 112:1.
		PlaybackState.currentSura = 112;
		player = launchPlayer();
		service = Robolectric.buildService(QuranPlayerDownloaderService.class).create().get();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static String name(String qari, int sura, int aya, String ending) {
		// Builds a reciter-relative path from zero-padded numbers: sura 112, aya 2 and ".mp3" give
		// qari + "/112002.mp3", the form the not-available dialog shows.
		return qari + "/" + QuranData.formatNumber(sura, true, true) + QuranData.formatNumber(aya, true, true) + ending;
	}

	private static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
	}

	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private void setNetwork(int type, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// Both types are cleared first so only the given type is known. The active network is null
		// when disconnected, which is how the service sees no network.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(manager).setNetworkInfo(type, network);
		shadowOf(manager).setActiveNetworkInfo(connected ? network : null);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Runs the main looper so the click's listener and anything it posts finish before the
		// next step.
		idle();
	}

	/** Chooses a mode in the player's download menu, answers its questions and starts the service. */
	private void download(int mode, int... answers) {
		shadowOf(player).clickMenuItem(R.id.menu_download);
		// Modes are numbered from 1 and list items from 0, hence mode - 1.
		shadowOf(dialog()).clickOnItem(mode - 1);
		// Modes 2 and 4 ask for a first and last value in two pickers. Mode 2 with {2, 3} fetches
		// ayas 2 to 3 of sura 112; mode 4 with {113, 114} fetches suras 113 to 114.
		if (mode == 2 || mode == 4) {
			LinearLayout pickers = (LinearLayout) shadowOf(dialog()).getView();
			((NumberPicker) pickers.getChildAt(0)).setValue(answers[0]);
			((NumberPicker) pickers.getChildAt(1)).setValue(answers[1]);
			press(DialogInterface.BUTTON_POSITIVE);
		} else if (mode >= 8) {
			// reciters, then for mode 9 suras; -1 closes a list
			for (int answer : answers) {
				// A negative answer confirms the open multi-choice list. Mode 8 with {1, 2, -1}
				// ticks reciters 1 and 2 and confirms; mode 9 then does the same for suras 113 and
				// 114.
				if (answer < 0)
					press(DialogInterface.BUTTON_POSITIVE);
				else
					shadowOf(dialog()).clickOnItem(answer - 1);
			}
		}
		// The dialogs end by starting the service. This checks the Intent targets it, then runs it
		// on the test's instance with start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(QuranPlayerDownloaderService.class.getName(), started.getComponent().getClassName());
		service.onStartCommand(started, 0, 1);
	}

	private static void awaitDownloads() throws InterruptedException {
		// Up to 3000 rounds, each pairing 10 ms of real sleep for the download threads with 100 ms
		// of looper time for delayed work. Retries and waits therefore finish within about 30 s of
		// real time.
		for (int i = 0; i < 3000 && QuranPlayerDownloaderService.isRunning; i++) {
			Thread.sleep(10);
			idleFor(100);
		}
		assertFalse("the run ended", QuranPlayerDownloaderService.isRunning);
	}

	private static List<String> downloadedFiles() {
		List<String> found = new ArrayList<String>();
		// Lists .qmp paths relative to dataRoot, such as a reciter folder plus "/112001.qmp"; a
		// missing dataRoot gives an empty list.
		collect(new File(QuranData.dataRoot), "", found);
		return found;
	}

	private static void collect(File folder, String prefix, List<String> found) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				collect(file, prefix + file.getName() + "/", found);
			else if (file.getName().endsWith(".qmp"))
				found.add(prefix + file.getName());
		}
	}

	private static void deleteData(File file) {
		File[] files = file.listFiles();
		if (files != null)
			for (File inner : files)
				deleteData(inner);
		// Children go before their folder, since a non-empty folder can't be deleted; dataRoot
		// itself goes too.
		file.delete();
	}

	/** Files already there, from qari `from` on, for the given suras and ayas. */
	private static void existing(int fromQari, int toQari, int fromSura, int toSura, int lastAya) throws IOException {
		for (int qari = fromQari; qari <= toQari; qari++)
			for (int sura = fromSura; sura <= toSura; sura++)
				for (int aya = 1; aya <= Math.min(lastAya, QuranData.ayaCounts[sura - 1]); aya++)
					write(new File(QuranData.dataRoot, name(QuranData.qariList[qari - 1], sura, aya, ".qmp")), "old");
	}

	private static void assertDownloaded(int total, String qari, int sura, int... ayas) throws IOException {
		List<String> files = downloadedFiles();
		// total counts every .qmp file under dataRoot. Each listed aya must hold its served path,
		// which proves it was fetched and not prefilled.
		assertEquals(total, files.size());
		for (int aya : ayas) {
			File file = new File(QuranData.dataRoot, name(qari, sura, aya, ".qmp"));
			assertEquals(name(qari, sura, aya, ".mp3"), new String(Files.readAllBytes(file.toPath())));
		}
	}

	@Test
	public void eachModeFromThePlayersMenuDownloadsExactlyItsAyas() throws Exception {
		String qari1 = SERVED_QARIS[0];
		String qari2 = SERVED_QARIS[1];
		// Answers for each mode sit at index mode - 1: picker values for modes 2 and 4, list
		// choices with -1 to confirm for modes 8 and 9.
		int[][] answers = {{}, {2, 3}, {}, {113, 114}, {}, {}, {}, {1, 2, -1}, {1, 2, -1, 113, 114, -1}};
		for (int mode = 1; mode <= 9; mode++) {
			// Each mode starts from an empty data folder, so its total counts only its own files.
			deleteData(new File(QuranData.dataRoot));
			if (mode == 5)
				existing(1, 1, 1, 113, 286);
			if (mode == 6 || mode == 7)
				existing(3, 73, 112, 112, mode == 6 ? 1 : 4);
			download(mode, answers[mode - 1]);
			awaitDownloads();
			// Expected totals per mode: 1 is the current aya; 2 an aya range; 3 the current sura's
			// 4 ayas; 4 two suras, 5 + 6 = 11; 5 the whole Quran. Modes 6 and 7 take the current
			// aya and sura for every reciter, 8 the current sura for two chosen reciters (2 × 4 =
			// 8), and 9 two chosen suras for them (2 × 11 = 22).
			switch (mode) {
			case 1: assertDownloaded(1, qari1, 112, 1); break;
			case 2: assertDownloaded(2, qari1, 112, 2, 3); break;
			case 3: assertDownloaded(4, qari1, 112, 1, 2, 3, 4); break;
			case 4:
				assertDownloaded(11, qari1, 113, 1, 2, 3, 4, 5);
				assertDownloaded(11, qari1, 114, 1, 2, 3, 4, 5, 6);
				break;
			case 5:
				assertDownloaded(6236, qari1, 114, 1, 2, 3, 4, 5, 6);
				assertEquals("existing files are skipped", "old",
						new String(Files.readAllBytes(new File(QuranData.dataRoot, name(qari1, 113, 5, ".qmp")).toPath())));
				break;
			case 6:
				assertDownloaded(73, qari1, 112, 1);
				assertDownloaded(73, qari2, 112, 1);
				break;
			case 7:
				assertDownloaded(292, qari1, 112, 1, 2, 3, 4);
				assertDownloaded(292, qari2, 112, 1, 2, 3, 4);
				break;
			case 8:
				assertDownloaded(8, qari1, 112, 1, 2, 3, 4);
				assertDownloaded(8, qari2, 112, 1, 2, 3, 4);
				break;
			case 9:
				for (String qari : SERVED_QARIS) {
					assertDownloaded(22, qari, 113, 1, 2, 3, 4, 5);
					assertDownloaded(22, qari, 114, 1, 2, 3, 4, 5, 6);
				}
				break;
			}
		}
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
		// Looks up the notification posted under this id; null when none shows, as after a run
		// ends.
		return shadowOf(manager).getNotification(33355471);
	}

	private View notificationView() {
		// contentView is a RemoteViews; apply inflates it into a real view whose text and progress
		// can be read.
		return notification().contentView.apply(app, null);
	}

	private String notificationLine(int id) {
		Notification notification = notification();
		// Returns "" while no notification exists, so await can poll this from the start of a run.
		return notification == null ? "" : ((TextView) notificationView().findViewById(id)).getText().toString();
	}

	private static boolean showing(String message) {
		AlertDialog dialog = dialog();
		return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null
				&& message.equals(shadowOf(dialog).getMessage().toString());
	}

	private interface Condition {
		boolean holds();
	}

	private static void await(Condition condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms sleep and a looper run, about 5 s, then a failing assertion if
		// the condition still does not hold.
		for (int i = 0; i < 500 && !condition.holds(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.holds());
	}

	@Test
	public void theNotificationShowsTheProgressAndGoesWhenTheRunEnds() throws Exception {
		download(3);
		// "112:004" is the fourth and last aya of sura 112, so this waits until the run reaches
		// it.
		await(() -> notificationLine(R.id.downloader_notification_aya_textview).equals("112:004"));
		assertEquals("4/4 - Quran Malayalam Player", notificationLine(R.id.downloader_notification_ayas_textview));
		ProgressBar ayas = (ProgressBar) notificationView().findViewById(R.id.downloader_notification_ayas_progressbar);
		assertEquals(4, ayas.getMax());
		assertEquals(4, ayas.getProgress());

		awaitDownloads();
		// When the run ends the notification is removed, and a toast reports the number of
		// incomplete ayas, 0 here.
		assertNull(notification());
		assertTrue(ShadowToast.showedToast("Downloads finished!\n\nIncomplete Ayas: 0\n\nQuran Malayalam Player"));
	}

	@Test
	public void aMissingFileIsTriedThreeTimesThenSkippedWithTheNotAvailableDialog() throws Exception {
		// The server has no file for 112:2, so that request fails each time.
		new File(served, name(SERVED_QARIS[0], 112, 2, ".mp3")).delete();
		download(3);
		awaitDownloads();
		// A toast for attempt 3 but none for attempt 4 shows the aya is tried three times before
		// being skipped; ayas 1, 3 and 4 still arrive.
		assertTrue(ShadowToast.showedToast("Connection Error occured!\nWaiting 20 seconds...\nAttempt: 3\nQuran Malayalam Player"));
		assertFalse(ShadowToast.showedToast("Connection Error occured!\nWaiting 20 seconds...\nAttempt: 4\nQuran Malayalam Player"));
		assertTrue(showing(player.getString(R.string.aya_not_available) + "\n" + BASE + "Alafasy_128kbps/112002.mp3"));
		assertDownloaded(3, SERVED_QARIS[0], 112, 1, 3, 4);
	}

	@Test
	public void theNotificationsStopButtonEndsTheRunAndClearsTheQueue() throws Exception {
		// The missing aya keeps the run in its retry wait, which leaves time to stop it mid-run.
		new File(served, name(SERVED_QARIS[0], 112, 2, ".mp3")).delete();
		download(3);
		await(() -> notificationLine(R.id.downloader_notification_aya_textview).endsWith("Connection Error"));

		// A tap on the notification asks whether to stop
		notification().contentIntent.send();
		await(() -> showing(player.getString(R.string.stop_downloads)));
		// The negative answer keeps the run going.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(QuranPlayerDownloaderService.isRunning);

		notificationView().findViewById(R.id.downloader_notification_stop_button).performClick();
		idle();
		assertFalse(QuranPlayerDownloaderService.isRunning);
		assertNull(notification());
		// A minute of looper time lets any pending retry pass. Only 112:1, fetched before the
		// missing aya, is left.
		idleFor(60000);
		assertEquals(1, downloadedFiles().size());
	}

	@Test
	public void onAMobileNetworkTheMobileDataDialogComesFirst() throws Exception {
		// Only a mobile network is connected, so the service asks before using it; declining ends
		// the run with nothing fetched.
		setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		download(1);
		await(() -> showing(player.getString(R.string.mobile_data)));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(QuranPlayerDownloaderService.isRunning);
		assertTrue(downloadedFiles().isEmpty());

		download(1);
		await(() -> showing(player.getString(R.string.mobile_data)));
		press(DialogInterface.BUTTON_POSITIVE);
		awaitDownloads();
		assertDownloaded(1, SERVED_QARIS[0], 112, 1);
	}

	@Test
	public void withNoNetworkTheRunWaitsAndTheNetworkReceiverResumesIt() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		// With no connected network and the proxy on port 1, nothing can connect while the run
		// waits.
		proxyTo(1);
		download(3);
		await(() -> notificationLine(R.id.downloader_notification_aya_textview).equals("112:001 Waiting for network"));
		assertTrue(QuranPlayerDownloaderService.isRunning);

		// Started again while the run is on
		service.onStartCommand(new Intent(app, QuranPlayerDownloaderService.class), 0, 2);
		assertTrue(showing(player.getString(R.string.downloads_pending)));

		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		proxyTo(server.port());
		// Restores network and proxy, then sends the connectivity broadcast that the service's
		// receiver answers by resuming.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitDownloads();
		assertDownloaded(4, SERVED_QARIS[0], 112, 1, 2, 3, 4);
	}

	@Test
	public void aNetworkChangeDuringADownloadDoesNotStartItAgain() throws Exception {
		// A server that takes each request and holds it unanswered
		ServerSocket holding = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		// Synchronized because the accept thread adds sockets while the test thread reads the
		// size.
		List<Socket> requests = Collections.synchronizedList(new ArrayList<Socket>());
		new Thread(() -> {
			try {
				// accept throws once holding is closed, which ends this thread.
				while (true)
					requests.add(holding.accept());
			} catch (IOException closed) {
			}
		}).start();
		proxyTo(holding.getLocalPort());
		download(1);
		// One held request means the download of 112:1 is in flight and blocked.
		await(() -> requests.size() == 1);

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// Gives 300 ms of real time in which a restarted download would send a second request.
		Thread.sleep(300);
		assertEquals(1, requests.size());

		// Stops the run, then closes the listener and held sockets so the blocked read returns and
		// the run can end.
		notificationView().findViewById(R.id.downloader_notification_stop_button).performClick();
		holding.close();
		for (Socket request : requests)
			request.close();
		awaitDownloads();
	}

	@Test
	public void aStopWhileTheQueueIsPreparedStartsNoDownload() throws Exception {
		// Holds the queue thread at its first log line, so the stop comes while it prepares
		CountDownLatch stopped = new CountDownLatch(1);
		// ShadowLog writes each log line to this stream on the logging thread. Blocking the line
		// that names prepareWholeQuranAyaNames holds the queue thread there until the latch opens.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains("prepareWholeQuranAyaNames"))
					try {
						stopped.await();
					} catch (InterruptedException e) {
					}
			}
		};
		try {
			download(5);
			// Sends the stop handled by the notification's exit receiver while the queue thread is
			// held.
			app.sendBroadcast(new Intent(app, QuranPlayerDownloaderService.DownloaderNotificationExitReceiver.class));
			idle();
		} finally {
			// Opens the latch even if a step above throws, so the queue thread is not left
			// blocked.
			stopped.countDown();
			ShadowLog.stream = null;
		}
		awaitDownloads();
		// Extra real and looper time lets any download that slipped through write its file before
		// the check.
		Thread.sleep(300);
		idle();
		String[] data = new File(QuranData.dataRoot).list();
		assertTrue("nothing was fetched", data == null || data.length == 0);
	}

	@Test
	public void anUnwritableDataFolderShowsTheStorageErrorDialog() throws Exception {
		// A plain file takes the reciter folder's name, so the folder can't be made and the write
		// fails.
		write(new File(QuranData.dataRoot, SERVED_QARIS[0]), "a file where the reciter's folder goes");
		download(1);
		awaitDownloads();
		idle();
		assertTrue(showing(player.getString(R.string.sd_card_error) + "\n" + QuranData.dataDirectory));

		// With no data folder at all, the menu says so instead
		QuranData.dataRoot = null;
		shadowOf(player).clickMenuItem(R.id.menu_download);
		assertTrue(showing(player.getString(R.string.no_data_folder)));

		// A run that finds no data folder ends, and its service, which made no notification, goes
		QuranPlayerDownloaderService fresh = Robolectric.buildService(QuranPlayerDownloaderService.class).create().get();
		// Set directly, because no menu chooses the mode for this instance.
		QuranPlayerDownloaderService.downloadMode = 1;
		fresh.onStartCommand(new Intent(app, QuranPlayerDownloaderService.class), 0, 1);
		awaitDownloads();
		fresh.onDestroy();
	}
}
