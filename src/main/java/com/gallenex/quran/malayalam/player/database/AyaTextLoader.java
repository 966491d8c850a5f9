/*
 * Loads the Arabic text of one aya from the bundled database and shows it in a text view. loadAya
 * records the view, and runQuery starts an AsyncTask whose background step opens the database
 * through DataAdapter and stores the cursor in a field. onPostExecute then runs displayText on the
 * UI thread, which reads the arabic column, closes the cursor and sets the text. A first aya gets
 * a half-size header, and other ayas may scroll back to the top. The constructor needs
 * PlayerActivity.instance, since it looks up the scroll view there.
 */
package com.gallenex.quran.malayalam.player.database;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.ScrollView;

import com.gallenex.quran.malayalam.player.MalayalamTextView;
import com.gallenex.quran.malayalam.player.PlaybackState;
import com.gallenex.quran.malayalam.player.PlayerActivity;
import com.gallenex.quran.malayalam.player.R;

public class AyaTextLoader {
	private Context context;
	private String query = "";
	/**
	 * The fixed header text placed above a qualifying first aya; its length also bounds the
	 * half-size span.
	 */
	private String header = "]caImcpWnI\\pw\nIcpWm\\n[nbpamb\nA\u00c3mlphns\u00e2\n\\ma\u00afn\u00c2.";
	private String alifChar = Character.toString((char) 0x0627); // Arabic Alif
	private static String arabicText;
	/**
	 * Assigned on the background thread and read on the UI thread in displayText.
	 */
	private Cursor cursor;
	public static AyaTextLoader instance = null;
	public static MalayalamTextView ayaTextView;
	public ScrollView scrollView = null;

	public AyaTextLoader(Context context) {
		this.context = context;
		// instance always points at the most recently constructed loader.
		instance = this;
		ensureScrollView();
	}


	private class QueryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return queryInBackground(params);
		}

		/**
		 * Runs off the main thread. createDatabase copies the asset file only on first use, and
		 * the resulting cursor is kept in the field for displayText.
		 */
		protected Void queryInBackground(Void... params) {
			DataAdapter dbAdapter = new DataAdapter(context);
			dbAdapter.createDatabase();
			dbAdapter.open();
			cursor = dbAdapter.query(query);
			dbAdapter.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			onQueryResult(param);
		}

		/**
		 * onPostExecute runs on the UI thread, which lets displayText touch views.
		 */
		protected void onQueryResult(Void param) {
			displayText();
		}
	}


	private void runQuery(String sura, int aya) {
		// For example, sura "002" with aya 5 builds "select _id, ayainfo, arabic from sura_002_tbl
		// where _id=5", so sura must be the table suffix as written.
		query = "select _id, ayainfo, arabic from sura_" + sura + "_tbl where _id=" + aya;
		Log.e("Query Sting: ", query);
		QueryTask queryTask = new QueryTask();
		queryTask.execute((Void[]) null);
	}


	private void displayText() {
		// Reads the row that DataAdapter.query already moved to. This read sits outside the try
		// below. Results that finish together all read the latest cursor: the first shows and
		// closes it, the rest leave the text as it is.
		if (cursor.isClosed()) return;
		arabicText = cursor.getString(cursor.getColumnIndex("arabic"));
		cursor.close();
		try {
			// the header goes above the first aya of every sura except 1 and 9
			if (PlaybackState.currentSura != 9 &&
					PlaybackState.currentSura != 1 && PlaybackState.currentAya == 1) {
				SpannableStringBuilder biggerText = new SpannableStringBuilder(header + "\n" + arabicText);
				// Only the header range is shrunk to half size.
				biggerText.setSpan(new RelativeSizeSpan(0.5f), 0, header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ayaTextView.setText(biggerText);
			}else{
				// Reached for suras 1 and 9 and for any aya after the first. Only this branch may
				// scroll.
				ayaTextView.setText(arabicText);
			  	if (scrollView == null) scrollView = PlayerActivity.instance.findViewById(R.id.qurantext_scrollview);
				// When nothing is playing, the view scrolls back to the top 400 ms after the text
				// is set.
				if (!PlayerActivity.mediaPlayer.isPlaying()) {
					scrollView.postDelayed(new Runnable() {
						@Override public void run() {
							scrollView.smoothScrollTo(0, 0);
						}
					}, 400);
				}
			}
		}
		catch (NullPointerException npe){ }
	}


	/**
	 * The lookup happens only while scrollView is still null, so repeat calls cost nothing once it
	 * is found.
	 */
	public void ensureScrollView() {
		if (scrollView == null)
			scrollView = PlayerActivity.instance.findViewById(R.id.qurantext_scrollview);
	}

	/**
	 * ayaTextView is static, so the view given by the latest call is the one every pending result
	 * writes into.
	 */
	public void loadAya(MalayalamTextView view, String surah, int aya) {
		ayaTextView = view;
		runQuery(surah, aya);
	}

}
