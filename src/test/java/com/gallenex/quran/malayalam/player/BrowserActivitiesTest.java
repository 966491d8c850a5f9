/*
 * Checks the sura and reciter list screens opened from the player menu, the layouts with and
 * without ads, and the aya text loader against the bundled database. The menu helper checks which
 * screen the player asked to start and builds it from that same intent. The list screen and the
 * player therefore share the static state that AppTestBase resets.
 */
package com.gallenex.quran.malayalam.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallenex.quran.malayalam.player.database.AyaTextLoader;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BrowserActivitiesTest extends AppTestBase {

	/**
	 * clickMenuItem goes through onOptionsItemSelected; Robolectric records the started intent
	 * instead of launching it, so the test builds the screen itself.
	 */
	private static <T extends Activity> T openFromMenu(PlayerActivity player, int menuItem, Class<T> type) {
		shadowOf(player).clickMenuItem(menuItem);
		Intent opened = shadowOf(player).getNextStartedActivity();
		assertEquals(type.getName(), opened.getComponent().getClassName());
		return Robolectric.buildActivity(type, opened).setup().get();
	}

	/**
	 * A null convertView makes the adapter inflate and bind a fresh row for that position.
	 */
	private static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Row 1 is sura 2 and row 113 the last of 114; tapping row 1 closes the list, and the player
	 * shows and plays 2:1.
	 */
	@Test
	public void suraListShowsAllSurasAndATapPlaysThatSura() {
		PlayerActivity player = launchPlayer();
		QuranBrowserActivity suras = openFromMenu(player, R.id.menu_suras, QuranBrowserActivity.class);
		ListView list = suras.getListView();
		assertEquals(114, list.getAdapter().getCount());
		assertEquals("002", rowText(list, 1, R.id.suranumber_adapter_textview));
		assertEquals("Al-Baqarah", rowText(list, 1, R.id.english_adapter_textview));
		assertEquals("\u0627\u0644\u0628\u0642\u0631\u0629", rowText(list, 1, R.id.arabic_adapter_textview));
		assertEquals("An-Nas", rowText(list, 113, R.id.english_adapter_textview));
		assertNotNull("mode 1 shows the ad stand-in", suras.findViewById(R.id.adview));

		shadowOf(list).performItemClick(1);
		idle();
		assertTrue(suras.isFinishing());
		assertEquals("2:1 Al-Baqarah", text(player, R.id.sura_aya_title_textview));
		assertTrue(text(player, R.id.aya_textview).endsWith("\n\u0627\u0644\u0653\u0645\u0653"));
		// The fake player prepares with no delay, so after idle onPrepared has already started
		// playback.
		assertTrue(PlayerActivity.mediaPlayer.isPlaying());
	}

	/**
	 * Row 4 is the fifth reciter, so the selection becomes 5, and the player's reciter line
	 * changes at once, without an idle.
	 */
	@Test
	public void reciterListShowsAllRecitersAndATapSelectsOne() {
		PlayerActivity player = launchPlayer();
		QariBrowserActivity qaris = openFromMenu(player, R.id.menu_reciters, QariBrowserActivity.class);
		ListView list = qaris.getListView();
		assertEquals(73, list.getAdapter().getCount());
		assertEquals(QuranData.qariNames[72], rowText(list, 72, R.id.qari_line1_adapter_textview));

		shadowOf(list).performItemClick(4);
		assertEquals(5, QuranData.selectedQari);
		assertEquals(QuranData.qariNames[4], text(player, R.id.qari_name_textview));
		assertTrue(qaris.isFinishing());
	}

	/**
	 * With showAds false, neither list screen has an adview.
	 */
	@Test
	public void listsWithoutAdsUseTheAdFreeLayout() {
		QuranData.showAds = false;
		launchPlayer();
		assertNull(Robolectric.buildActivity(QuranBrowserActivity.class).setup().get().findViewById(R.id.adview));
		assertNull(Robolectric.buildActivity(QariBrowserActivity.class).setup().get().findViewById(R.id.adview));
	}

	/**
	 * Loads an aya far into a long sura and the very last aya, setting the position to match
	 * before each load; idle delivers each result on the main looper.
	 */
	@Test
	public void ayaTextLoaderShowsAnyAyaFromTheDatabase() {
		PlayerActivity player = launchPlayer();
		MalayalamTextView view = (MalayalamTextView) player.findViewById(R.id.aya_textview);
		PlaybackState.currentSura = 2;
		PlaybackState.currentAya = 255;
		new AyaTextLoader(player).loadAya(view, "002", 255);
		idle();
		assertTrue(view.getText().toString().startsWith(
				"\u0671\u0644\u0644\u0651\u064e\u0647\u064f \u0644\u064e\u0627\u0653 \u0625\u0650\u0644\u064e\u0670\u0647\u064e"));
		PlaybackState.currentSura = 114;
		PlaybackState.currentAya = 6;
		new AyaTextLoader(player).loadAya(view, "114", 6);
		idle();
		assertEquals("\u0645\u0650\u0646\u064e \u0671\u0644\u06e1\u062c\u0650\u0646\u0651\u064e\u0629\u0650 "
				+ "\u0648\u064e\u0671\u0644\u0646\u0651\u064e\u0627\u0633\u0650", view.getText().toString());
	}
}
