/*
 * Static lookup tables and helpers shared by the player, the widget, the list screens and the
 * downloader. Reciter numbers index the parallel arrays qariNames and qariList, and sura numbers
 * index suraNamesEnglish and ayaCounts, always minus one. All path helpers go through
 * ayaUrlForQariSurah, which builds the server-relative file name, and filePath, which puts a local
 * root in front; they differ only in which of sura, aya and reciter come from the current
 * selection. A single main-looper Handler runs every delayed callback on the UI thread.
 */
package com.gallenex.quran.malayalam.player;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

/**
 * The Quran's and the reciters' fixed data, the current selection, the data folder, the paths and
 * URLs of the recitation files, and the delayed calls that run on the main looper.
 * A recitation file is named by sura and aya, three digits each: aya 2:255 is 002255.mp3, served
 * at data/<reciter folder>/002255.mp3 and kept at <dataRoot>/<reciter folder>/002255.mp3.
 */
public class QuranData {

	/** Reciters are numbered from 1; reciter n is qariNames[n-1], in the folder qariList[n-1]. */
	public static int selectedQari = 1;
	/** Both follow PlaybackState.currentSura. */
	public static int selectedSura = 1;
	/**
	 * PlayerActivity.showAya keeps this equal to PlaybackState.currentSura; the current-aya path
	 * helpers read the sura from this field.
	 */
	public static int currentSurah = 1;
	/** True until a list screen turns the ads off. */
	public static boolean showAds = true;
	public static Context appContext = null;
	/** The storage the data folder is on, and the data folder itself; null where there is none. */
	public static String dataDirectory = null;
	/**
	 * dataDirectory plus "/data"; while it is null, the file path helpers return null.
	 */
	public static String dataRoot = null;

	/**
	 * Display names, in the same order as the folders in qariList; both arrays hold 73 entries.
	 */
	public static final String[] qariNames = {
		"Mishary Rashid Alafasy (128kbps)", "Mishary Rashid Alafasy (64kbps)",
		"Abdul Basit Murattal (192kbps)", "Abdul Basit Murattal (64kbps)",
		"Abdul Basit Mujawwad (128kbps)", "Abdullah Basfar (192kbps)", "Abdullah Basfar (64kbps)",
		"Abdullah Basfar (32kbps)", "Abdullah Matroud (128kbps)", "Abdullah Awad al-Juhani (128kbps)",
		"Abdul Samad (64kbps)", "Abdurrahman As-Sudais (192kbps)", "Abdurrahman As-Sudais (64kbps)",
		"Abu Bakr Ash-Shatri (128kbps)", "Abu Bakr Ash-Shatri (64kbps)",
		"Ahmed ibn Ali al-Ajamy (128kbps)", "Ahmed ibn Ali al-Ajamy (64kbps)", "Ahmed Neana (128kbps)",
		"Akram Al-Alaqimy (128kbps)", "Ali Hajjaj As-Suesy (128kbps)", "Ali Jaber (64kbps)",
		"Ayman Sowaid (64kbps)", "Aziz Alili (128kbps)", "Fares Abbad (64kbps)",
		"Saad Al-Ghamadi (40kbps)", "Hani Ar-Rifai (192kbps)", "Hani Ar-Rifai (64kbps)",
		"Ali Al-Hudhaify (128kbps)", "Ali Al-Hudhaify (64kbps)", "Ali Al-Hudhaify (32kbps)",
		"Mahmoud Khalil Al-Husary (128kbps)", "Mahmoud Khalil Al-Husary (64kbps)",
		"Al-Husary Mujawwad (128kbps)", "Al-Husary Mujawwad (64kbps)", "Al-Husary Muallim (128kbps)",
		"Ibrahim Al-Akhdar (64kbps)", "Ibrahim Al-Akhdar (32kbps)", "Karim Mansoori (40kbps)",
		"Khalid Al-Qahtani (192kbps)", "Khalifa Al-Tunaiji (64kbps)", "Maher Al-Muaiqly (128kbps)",
		"Maher Al-Muaiqly (64kbps)", "Mahmoud Ali Al-Banna (32kbps)", "Al-Minshawy Murattal (128kbps)",
		"Al-Minshawy Mujawwad (192kbps)", "Al-Minshawy Mujawwad (64kbps)",
		"Al-Minshawy Teacher (128kbps)", "Al-Minshawy (32kbps)", "Al-Minshawy (16kbps)",
		"Mohammad Al-Tablaway (128kbps)", "Mohammad Al-Tablaway (64kbps)",
		"Muhammad Abdul Kareem (128kbps)", "Muhammad Ayyoub (128kbps)", "Muhammad Ayyoub (64kbps)",
		"Muhammad Ayyoub (32kbps)", "Muhammad Jibreel (128kbps)", "Muhammad Jibreel (64kbps)",
		"Muhsin Al-Qasim (192kbps)", "Mustafa Ismail (48kbps)", "Nabil Ar-Rifai (48kbps)",
		"Nasser Al-Qatami (128kbps)", "Parhizgar (48kbps)", "Sahl Yassin (128kbps)",
		"Salah Bukhatir (128kbps)", "Salah Al-Budair (128kbps)", "Saud Ash-Shuraim (128kbps)",
		"Saud Ash-Shuraim (64kbps)", "Yasser Ad-Dussary (128kbps)", "Yaser Salamah (128kbps)",
		"Abdul Basit Warsh (128kbps)", "Ibrahim Ad-Dossary Warsh (128kbps)",
		"Yassin Al-Jazaery Warsh (64kbps)", "Mahmoud Khalil Al-Husary Warsh (64kbps)"
	};

	/**
	 * Server and local folder names; the Warsh entries include a subfolder, so their files sit one
	 * level deeper.
	 */
	public static final String[] qariList = {
		"Alafasy_128kbps", "Alafasy_64kbps", "Abdul_Basit_Murattal_192kbps",
		"Abdul_Basit_Murattal_64kbps", "Abdul_Basit_Mujawwad_128kbps", "Abdullah_Basfar_192kbps",
		"Abdullah_Basfar_64kbps", "Abdullah_Basfar_32kbps", "Abdullah_Matroud_128kbps",
		"Abdullaah_3awwaad_Al-Juhaynee_128kbps", "AbdulSamad_64kbps_QuranExplorer.Com",
		"Abdurrahmaan_As-Sudais_192kbps", "Abdurrahmaan_As-Sudais_64kbps",
		"Abu_Bakr_Ash-Shaatree_128kbps", "Abu_Bakr_Ash-Shaatree_64kbps",
		"Ahmed_ibn_Ali_al-Ajamy_128kbps_ketaballah.net",
		"Ahmed_ibn_Ali_al-Ajamy_64kbps_QuranExplorer.Com", "Ahmed_Neana_128kbps",
		"Akram_AlAlaqimy_128kbps", "Ali_Hajjaj_AlSuesy_128kbps", "Ali_Jaber_64kbps",
		"Ayman_Sowaid_64kbps", "aziz_alili_128kbps", "Fares_Abbad_64kbps", "Ghamadi_40kbps",
		"Hani_Rifai_192kbps", "Hani_Rifai_64kbps", "Hudhaify_128kbps", "Hudhaify_64kbps",
		"Hudhaify_32kbps", "Husary_128kbps", "Husary_64kbps", "Husary_128kbps_Mujawwad",
		"Husary_Mujawwad_64kbps", "Husary_Muallim_128kbps", "Ibrahim_Akhdar_64kbps",
		"Ibrahim_Akhdar_32kbps", "Karim_Mansoori_40kbps", "Khaalid_Abdullaah_al-Qahtaanee_192kbps",
		"khalefa_al_tunaiji_64kbps", "MaherAlMuaiqly128kbps", "Maher_AlMuaiqly_64kbps",
		"mahmoud_ali_al_banna_32kbps", "Minshawy_Murattal_128kbps", "Minshawy_Mujawwad_192kbps",
		"Minshawy_Mujawwad_64kbps", "Minshawy_Teacher_128kbps", "Menshawi_32kbps", "Menshawi_16kbps",
		"Mohammad_al_Tablaway_128kbps", "Mohammad_al_Tablaway_64kbps", "Muhammad_AbdulKareem_128kbps",
		"Muhammad_Ayyoub_128kbps", "Muhammad_Ayyoub_64kbps", "Muhammad_Ayyoub_32kbps",
		"Muhammad_Jibreel_128kbps", "Muhammad_Jibreel_64kbps", "Muhsin_Al_Qasim_192kbps",
		"Mustafa_Ismail_48kbps", "Nabil_Rifa3i_48kbps", "Nasser_Alqatami_128kbps", "Parhizgar_48kbps",
		"Sahl_Yassin_128kbps", "Salaah_AbdulRahman_Bukhatir_128kbps", "Salah_Al_Budair_128kbps",
		"Saood_ash-Shuraym_128kbps", "Saood_ash-Shuraym_64kbps", "Yasser_Ad-Dussary_128kbps",
		"Yaser_Salamah_128kbps", "warsh/warsh_Abdul_Basit_128kbps",
		"warsh/warsh_ibrahim_aldosary_128kbps", "warsh/warsh_yassin_al_jazaery_64kbps",
		"warsh/warsh_husary_64kbps"
	};

	// Transliterated sura names and aya counts, from the same source as assets/suras.db
	public static final String[] suraNamesEnglish = {
		"Al-Fatihah", "Al-Baqarah", "Ali 'Imran", "An-Nisa", "Al-Ma'idah", "Al-An'am", "Al-A'raf",
		"Al-Anfal", "At-Tawbah", "Yunus", "Hud", "Yusuf", "Ar-Ra'd", "Ibrahim", "Al-Hijr", "An-Nahl",
		"Al-Isra", "Al-Kahf", "Maryam", "Taha", "Al-Anbya", "Al-Hajj", "Al-Mu'minun", "An-Nur",
		"Al-Furqan", "Ash-Shu'ara", "An-Naml", "Al-Qasas", "Al-'Ankabut", "Ar-Rum", "Luqman",
		"As-Sajdah", "Al-Ahzab", "Saba", "Fatir", "Ya-Sin", "As-Saffat", "Sad", "Az-Zumar", "Ghafir",
		"Fussilat", "Ash-Shuraa", "Az-Zukhruf", "Ad-Dukhan", "Al-Jathiyah", "Al-Ahqaf", "Muhammad",
		"Al-Fath", "Al-Hujurat", "Qaf", "Adh-Dhariyat", "At-Tur", "An-Najm", "Al-Qamar", "Ar-Rahman",
		"Al-Waqi'ah", "Al-Hadid", "Al-Mujadila", "Al-Hashr", "Al-Mumtahanah", "As-Saf", "Al-Jumu'ah",
		"Al-Munafiqun", "At-Taghabun", "At-Talaq", "At-Tahrim", "Al-Mulk", "Al-Qalam", "Al-Haqqah",
		"Al-Ma'arij", "Nuh", "Al-Jinn", "Al-Muzzammil", "Al-Muddaththir", "Al-Qiyamah", "Al-Insan",
		"Al-Mursalat", "An-Naba", "An-Nazi'at", "'Abasa", "At-Takwir", "Al-Infitar", "Al-Mutaffifin",
		"Al-Inshiqaq", "Al-Buruj", "At-Tariq", "Al-A'la", "Al-Ghashiyah", "Al-Fajr", "Al-Balad",
		"Ash-Shams", "Al-Layl", "Ad-Duhaa", "Ash-Sharh", "At-Tin", "Al-'Alaq", "Al-Qadr", "Al-Bayyinah",
		"Az-Zalzalah", "Al-'Adiyat", "Al-Qari'ah", "At-Takathur", "Al-'Asr", "Al-Humazah", "Al-Fil",
		"Quraysh", "Al-Ma'un", "Al-Kawthar", "Al-Kafirun", "An-Nasr", "Al-Masad", "Al-Ikhlas",
		"Al-Falaq", "An-Nas"
	};

	/**
	 * Aya count per sura, indexed by sura minus 1, so ayaCounts[1] is 286; navigation uses it to
	 * find a sura's last aya.
	 */
	public static final int[] ayaCounts = {
		7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99, 128, 111, 110, 98,
		135, 112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182, 88,
		75, 85, 54, 53, 89, 59, 37, 35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29,
		22, 24, 13, 14, 11, 11, 18, 12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40, 31,
		50, 40, 46, 42, 29, 19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21, 11, 8, 8,
		19, 5, 8, 8, 11, 11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6
	};

	/**
	 * Loaded on the first request and reused after that.
	 */
	private static Typeface malayalamTypeface = null;
	/**
	 * Bound to the main looper, so every delayed callback runs on the UI thread, whichever thread
	 * scheduled it.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** Called once on the main looper after the delay; callers override either method. */
	public static abstract class Callback {
		/**
		 * The default does nothing, so a Callback that overrides neither method has no effect.
		 */
		public void onExpired() {
		}

		/**
		 * scheduleDelayed calls this method; an override that does not call super skips onExpired.
		 */
		public void onTimeout() {
			onExpired();
		}
	}

	/**
	 * The first caller's context loads the font from assets; later calls return the same object
	 * whatever context they pass.
	 */
	public static Typeface getMalayalamTypeface(Context context) {
		if (malayalamTypeface == null)
			malayalamTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/malayalam.ttf");
		return malayalamTypeface;
	}

	/** zeroPadded pads with zeros to two digits, or to three with threeDigits: 7 gives "007". */
	public static String formatNumber(int number, boolean zeroPadded, boolean threeDigits) {
		// Without padding, 7 gives "7".
		if (!zeroPadded)
			return String.valueOf(number);
		// The padding sets a minimum width and keeps longer numbers whole, so 114 with two digits
		// stays "114".
		return String.format(threeDigits ? "%03d" : "%02d", number);
	}

	/** The returned task is what cancel() takes. */
	public static Runnable scheduleDelayed(int delayMillis, final Callback callback) {
		// This wrapper is what gets posted, so cancel must receive the returned object, not the
		// callback.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				callback.onTimeout();
			}
		};
		handler.postDelayed(task, delayMillis);
		return task;
	}

	/**
	 * The task is thrown away, so a callback scheduled this way cannot be cancelled.
	 */
	public static void runAfterDelay(int delayMillis, Callback callback) {
		scheduleDelayed(delayMillis, callback);
	}

	public static void cancel(Runnable task) {
		handler.removeCallbacks(task);
	}

	/**
	 * Sura 2, aya 255 and reciter 1 give qariList[0] + "/002255.mp3"; the reciter number is
	 * 1-based.
	 */
	public static String ayaUrlForQariSurah(int sura, int aya, int qari) {
		return qariList[qari - 1] + "/" + formatNumber(sura, true, true) + formatNumber(aya, true, true) + ".mp3";
	}

	public static String ayaFilePathForQariSurah(int sura, int aya, int qari) {
		return filePath(dataRoot, ayaUrlForQariSurah(sura, aya, qari));
	}

	private static String filePath(String root, String urlSuffix) {
		// A null root gives null rather than a path beginning with "null", so callers can tell
		// that there is no data folder.
		return root == null ? null : root + "/" + urlSuffix;
	}

	// The current aya of the selected reciter
	public static String currentQariUrl() {
		// Combines currentSurah, PlaybackState.currentAya and selectedQari.
		return qariUrlSuffix(selectedQari);
	}

	/**
	 * Returns the current aya's file path under root, not a folder, or null for a null root.
	 */
	public static String qariDir(String root) {
		return filePath(root, currentQariUrl());
	}

	// The current aya of any reciter
	public static String qariUrlSuffix(int qari) {
		return ayaUrlForQariSurah(currentSurah, PlaybackState.currentAya, qari);
	}

	public static String qariFilePath(String root, int qari) {
		return filePath(root, qariUrlSuffix(qari));
	}

	// An aya of the current sura by the selected reciter
	public static String surahUrlSuffix(int aya) {
		return ayaUrlForQariSurah(currentSurah, aya, selectedQari);
	}

	public static String surahFilePath(int aya) {
		return ayaFilePathForQariSurah(currentSurah, aya, selectedQari);
	}

	// Any aya by the selected reciter
	public static String ayaUrlForSurah(int sura, int aya) {
		return ayaUrlForQariSurah(sura, aya, selectedQari);
	}

	public static String ayaFilePathForSurah(int sura, int aya) {
		return ayaFilePathForQariSurah(sura, aya, selectedQari);
	}

	// An aya of the current sura by any reciter
	public static String ayaUrlForQari(int aya, int qari) {
		return ayaUrlForQariSurah(currentSurah, aya, qari);
	}

	public static String ayaFilePathForQari(int aya, int qari) {
		return ayaFilePathForQariSurah(currentSurah, aya, qari);
	}
}
