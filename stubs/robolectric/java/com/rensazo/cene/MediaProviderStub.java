/*
 * Stand-in for the device's media provider (authority "media"), registered in its place where the
 * app runs under Robolectric: the tests and the start. Robolectric's own refuses the _data column
 * that MediaHelpers.storeVideo writes. This one keeps the inserted rows in memory, each with its
 * _id, and answers queries for a row's uri (…/ID) or for a "COLUMN=? " selection.
 */
package com.rensazo.cene;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class MediaProviderStub extends ContentProvider {
	private final List<ContentValues> mRows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put(BaseColumns._ID, (long) mRows.size() + 1);
		mRows.add(row);
		return ContentUris.withAppendedId(uri, mRows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String column = null;
		String value = null;
		String last = uri.getLastPathSegment();
		if (last != null && last.matches("\\d+")) {
			column = BaseColumns._ID;
			value = last;
		} else if (selection != null) {
			column = selection.replace("=?", "").trim();
			value = selectionArgs[0];
		}

		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : mRows) {
			if (column == null || value.equals(row.getAsString(column))) {
				Object[] out = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					out[i] = row.get(projection[i]);
				}
				cursor.addRow(out);
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
