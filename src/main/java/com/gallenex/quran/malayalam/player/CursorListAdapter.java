/*
 * Thin adapter over the platform's SimpleCursorAdapter that copies each named cursor column into
 * its matching view of the row layout, and adds nothing else.
 */
package com.gallenex.quran.malayalam.player;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Binds each cursor row to one row layout: the column fromColumnNames[i] goes to the view
 * toViewIds[i].
 */
public class CursorListAdapter extends SimpleCursorAdapter {

	public CursorListAdapter(Context context, int rowLayout, Cursor cursor, String[] fromColumnNames, int[] toViewIds) {
		// Flags 0 register no content observer, so changes to the data behind the cursor do not
		// refresh the rows by themselves.
		super(context, rowLayout, cursor, fromColumnNames, toViewIds, 0);
	}
}
