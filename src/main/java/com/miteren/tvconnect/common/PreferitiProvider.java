/*
 * Content provider serving one SQLite table, preferiti, whose rows hold event data such as name,
 * times, channel and two integer flags. onCreate opens a writable database once and keeps it in
 * preferitiDatabase, which delete, insert, query and update use directly; the request Uri never
 * selects rows. Each write notifies the content resolver, and query registers its cursor on the
 * same Uri so that observers can reload.
 */
package com.miteren.tvconnect.common;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class PreferitiProvider extends ContentProvider {

	public static final String TAG = "PreferitiProvider";

	public static final String AUTHORITY = "com.miteren.multiscreen.preferiti";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
	        + "/preferiti");
	public static final String NOME = "nome";
	public static final String IMMAGINE = "immagine";
	public static final String START_TIME = "starttime";
	public static final String END_TIME = "endtime";
	public static final String ABOUT_TO_START = "abouttostart";
	public static final String CHANNEL_ID = "channelid";
	public static final String _ID = "_id";
	public static final String EVENTID = "eventid";
	public static final String DESCRIPTION = "description";
	public static final String ID_TO_CHANNEL = "idtochannel";
	public static final String STB = "stb";
	public static final String REMINDER_DISCARDED = "reminderdescarded";
	public static final String ATTORI = "attori";

	private static final String DATABASE_TABLE = "preferiti";
	/**
	 * The UNIQUE constraint with ON CONFLICT REPLACE means inserting an existing eventid deletes
	 * the old row and inserts the new one with a fresh _id. Insert therefore behaves as an upsert
	 * keyed by eventid.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE
	        + "(" +
	        "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
	        + NOME + " TEXT, "
	        + DESCRIPTION + " TEXT, "
	        + IMMAGINE + " TEXT,"
	        + EVENTID + " TEXT,"
	        + ATTORI + " TEXT,"
	        + START_TIME + " TEXT, "
	        + END_TIME + " TEXT, "
	        + ABOUT_TO_START + " INTEGER,"
	        + REMINDER_DISCARDED + " INTEGER,"
	        + CHANNEL_ID + " TEXT,"
	        + ID_TO_CHANNEL + " TEXT,"
	        + STB + " TEXT,"

	        + " UNIQUE(" + EVENTID + ") ON CONFLICT REPLACE);";
	private SQLiteDatabase preferitiDatabase;
	private static final String DATABASE_NAME = "preferiti.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which drops the table and
	 * every stored row before recreating it.
	 */
	private static final int DATABASE_VERSION = 1;

	private class PreferitiProviderHelper extends SQLiteOpenHelper {

		public PreferitiProviderHelper(final Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {

			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
		        final int newVersion) {
			Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
			        + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		final Context context = getContext();
		final PreferitiProviderHelper dbHelper = new PreferitiProviderHelper(
		                                                 context);
		preferitiDatabase = dbHelper.getWritableDatabase();
		return (preferitiDatabase == null) ? false : true;
	}

	@Override
	public int delete(final Uri uri, final String selection,
	        final String[] selectionArgs) {
		// A null selection deletes every row; the count of removed rows is returned after
		// listeners on uri are notified.
		final int count = preferitiDatabase.delete(DATABASE_TABLE, selection,
		                          selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		Uri _uri = null;
		// Null values produce a null result without touching the database.
		if (values == null) return _uri;
		final long rowID = preferitiDatabase.insert(DATABASE_TABLE, null, values);
		if (rowID > 0) {
			_uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
		} else {
			throw new SQLException("Failed to insert row into " + uri);
		}
		return _uri;

	}

	@Override
	public Cursor query(final Uri uri, final String[] projection,
	        final String selection, final String[] selectionArgs,
	        final String sortOrder) {

		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DATABASE_TABLE);
		// The sortOrder argument is not used: rows always come back ordered by starttime, a TEXT
		// column, so they compare as strings.
		final Cursor c = qb.query(preferitiDatabase, projection, selection, selectionArgs, null, null, START_TIME);
		// Registers the cursor for change notifications on uri, matching the notifyChange calls
		// made by the write methods.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(final Uri uri, final ContentValues values,
	        final String selection, final String[] selectionArgs) {
		// selection and selectionArgs are ignored; rows are matched on the eventid inside values.
		// Values with eventid E1 update the row whose eventid is E1, which the UNIQUE constraint
		// limits to at most one. If values has no eventid key, String.valueOf turns the null into
		// the text null.
		int count = preferitiDatabase.update(DATABASE_TABLE, values, "eventid == ?", new String[] { String.valueOf(values.get("eventid")) });
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
