/*
 * Launches PlayerActivity with Robolectric's default setup and prints its title, reciter and aya
 * text to standard output, asserting nothing.
 */
package com.gallenex.quran.malayalam.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches the real PlayerActivity and prints its main screen (no assertions). */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

	@Test
	public void start() throws InterruptedException {
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		TextView text = (TextView) player.findViewById(R.id.aya_textview);
		// The aya text loads on a background task and shows on the main looper
		for (int i = 0; i < 100 && text.getText().length() == 0; i++) {
			// Up to 100 rounds of 50 ms, about 5 s, while the main looper runs what the task
			// posted; the loop ends early once text appears.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + player.getString(R.string.app_name) + " ==");
		System.out.println(((TextView) player.findViewById(R.id.sura_aya_title_textview)).getText());
		System.out.println(((TextView) player.findViewById(R.id.qari_name_textview)).getText());
		System.out.println(text.getText());
	}
}
