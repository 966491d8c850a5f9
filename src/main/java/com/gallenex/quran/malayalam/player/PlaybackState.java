/*
 * Holds the shared playback position as plain statics, both 1-based, starting at the first aya of
 * the first sura.
 */
package com.gallenex.quran.malayalam.player;

/**
 * The sura and aya the player shows. PlayerActivity keeps QuranData.currentSurah and
 * QuranData.selectedSura equal to currentSura.
 */
public class PlaybackState {
	public static int currentSura = 1;
	public static int currentAya = 1;
}
