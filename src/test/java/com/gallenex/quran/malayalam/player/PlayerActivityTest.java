/*
 * Checks PlayerActivity through its views and the static MediaPlayer that Robolectric shadows. It
 * covers the first screen, play and pause, moves by aya and sura with their limits, the advance
 * when an aya ends, a stream error and the share screen. The data source the shadow records shows
 * where each aya plays from: a remote URL when streamed, or the .qmp path when a downloaded file
 * exists. launchPlayer, text, click and the idle helpers come from AppTestBase.
 */
package com.gallenex.quran.malayalam.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

public class PlayerActivityTest extends AppTestBase {

	/**
	 * The full text the aya view must show for 1:1, compared as a whole.
	 */
	static final String FIRST_AYA = "\u0628\u0650\u0633\u06e1\u0645\u0650 \u0671\u0644\u0644\u0651\u064e\u0647\u0650 "
			+ "\u0671\u0644\u0631\u0651\u064e\u062d\u06e1\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650";

	@Test
	public void launchedPlayerShowsFirstAyaWithItsTextAndReciter() {
		PlayerActivity player = launchPlayer();
		assertEquals("1:1 Al-Fatihah", text(player, R.id.sura_aya_title_textview));
		assertEquals(QuranData.qariNames[0], text(player, R.id.qari_name_textview));
		assertEquals(FIRST_AYA, text(player, R.id.aya_textview));
		assertTrue(PlayerActivity.isReady());
	}

	@Test
	public void playStartsTheAyaAndTheSecondTapPausesIt() {
		PlayerActivity player = launchPlayer();
		click(player, R.id.play_pause_button);
		assertTrue(PlayerActivity.mediaPlayer.isPlaying());
		assertEquals("Pause", text(player, R.id.play_pause_button));
		// An aya with no downloaded file is streamed, so the source is the first reciter's remote
		// mp3 for 001001.
		assertEquals(toDataSource("http://www.everyayah.com/data/Alafasy_128kbps/001001.mp3"),
				shadowOf(PlayerActivity.mediaPlayer).getDataSource());

		click(player, R.id.play_pause_button);
		assertFalse(PlayerActivity.mediaPlayer.isPlaying());
		assertEquals("Play", text(player, R.id.play_pause_button));
		click(player, R.id.play_pause_button);
		assertTrue("resumes the same aya", PlayerActivity.mediaPlayer.isPlaying());
	}

	@Test
	public void buttonsMoveByAyaAndSuraAndStopAtTheEnds() {
		PlayerActivity player = launchPlayer();
		// Previous at 1:1 has nowhere to go and leaves the position as it is.
		click(player, R.id.previous_aya_button);
		assertEquals("1:1 Al-Fatihah", text(player, R.id.sura_aya_title_textview));
		click(player, R.id.next_aya_button);
		assertEquals("1:2 Al-Fatihah", text(player, R.id.sura_aya_title_textview));
		assertTrue("a move plays", PlayerActivity.mediaPlayer.isPlaying());

		click(player, R.id.next_sura_button);
		assertEquals("2:1 Al-Baqarah", text(player, R.id.sura_aya_title_textview));
		String shown = text(player, R.id.aya_textview);
		// Aya 1 of sura 2 shows a header before the aya text; the length check shows more than the
		// aya alone is present.
		assertTrue("the header comes before aya 1", shown.endsWith("\n\u0627\u0644\u0653\u0645\u0653") && shown.length() > 10);

		// Stepping back from 2:1 crosses into sura 1's last aya, 1:7.
		click(player, R.id.previous_aya_button);
		assertEquals("past a sura's start: the last aya before it", "1:7 Al-Fatihah",
				text(player, R.id.sura_aya_title_textview));
		click(player, R.id.next_aya_button);
		assertEquals("past a sura's end: the next sura", "2:1 Al-Baqarah", text(player, R.id.sura_aya_title_textview));
		click(player, R.id.previous_sura_button);
		assertEquals("1:1 Al-Fatihah", text(player, R.id.sura_aya_title_textview));
		click(player, R.id.previous_sura_button);
		assertEquals("1:1 Al-Fatihah", text(player, R.id.sura_aya_title_textview));

		// At 114:6, the last aya, neither next button moves.
		PlaybackState.currentSura = 114;
		PlaybackState.currentAya = 6;
		click(player, R.id.next_aya_button);
		click(player, R.id.next_sura_button);
		assertEquals(114, PlaybackState.currentSura);
		assertEquals(6, PlaybackState.currentAya);
	}

	@Test
	public void twoNextAyaTapsBeforeEitherTextShowsShowTheSecondAyasText() {
		PlayerActivity player = launchPlayer();
		// Both clicks run before idle, so both text loads are pending at once and the later one
		// must win.
		player.findViewById(R.id.next_aya_button).performClick();
		player.findViewById(R.id.next_aya_button).performClick();
		idle();
		assertEquals("1:3 Al-Fatihah", text(player, R.id.sura_aya_title_textview));
		assertEquals("\u0671\u0644\u0631\u0651\u064e\u062d\u06e1\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650",
				text(player, R.id.aya_textview));
	}

	@Test
	public void theEndOfAnAyaPlaysTheNext() {
		PlayerActivity player = launchPlayer();
		click(player, R.id.play_pause_button);
		// Within 1000 ms of looper time the shadow reports the aya's end, and the player moves to
		// 1:2 and plays it.
		idleFor(1000);
		assertEquals("1:2 Al-Fatihah", text(player, R.id.sura_aya_title_textview));
		assertTrue(PlayerActivity.mediaPlayer.isPlaying());
		assertEquals(toDataSource("http://www.everyayah.com/data/Alafasy_128kbps/001002.mp3"),
				shadowOf(PlayerActivity.mediaPlayer).getDataSource());
	}

	@Test
	public void aDownloadedAyaPlaysFromItsFile() throws Exception {
		PlayerActivity player = launchPlayer();
		File downloaded = new File(QuranData.dataRoot, "Alafasy_128kbps/001002.qmp");
		downloaded.getParentFile().mkdirs();
		// An empty .qmp file for 1:2 is enough: the next aya plays from its path instead of the
		// stream.
		downloaded.createNewFile();
		click(player, R.id.next_aya_button);
		assertEquals(toDataSource(downloaded.getAbsolutePath()), shadowOf(PlayerActivity.mediaPlayer).getDataSource());
	}

	@Test
	public void aFailedStreamStopsOnItsAyaAndLeavesThePlayerReady() {
		// Every source lasts 1000 ms and reports an error at 500 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		PlayerActivity player = launchPlayer();
		click(player, R.id.play_pause_button);
		idleFor(1000);
		// After the error the player stays on 1:1, paused and ready.
		assertFalse(PlayerActivity.mediaPlayer.isPlaying());
		assertEquals("1:1 Al-Fatihah", text(player, R.id.sura_aya_title_textview));
		assertEquals("Play", text(player, R.id.play_pause_button));
		assertTrue(PlayerActivity.isReady());
	}

	@Test
	public void shareScreenSharesThroughAChooserAndGoesBack() {
		PlayerActivity player = launchPlayer();
		shadowOf(player).clickMenuItem(R.id.menu_share);
		Intent opened = shadowOf(player).getNextStartedActivity();
		// The share screen is built from the recorded Intent, because Robolectric only records the
		// start.
		ShareNowActivity share = Robolectric.buildActivity(ShareNowActivity.class, opened).setup().get();

		click(share, R.id.share_now_button);
		Intent chooser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text begins with the app name.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Quran Malayalam Player"));

		click(share, R.id.go_back_button);
		assertTrue(share.isFinishing());
	}
}
