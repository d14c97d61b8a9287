/*
 * Exposes the local SQLite cache through content URIs. Each call maps its URI through a static
 * UriMatcher to one of four tables and turns single-item URIs into a key condition. It then runs
 * the operation on the database from the shared MySQLiteOpenHelper and notifies observers of the
 * URI. Two URIs outside the matcher are checked by equality first: one deletes and reopens the
 * whole database, the other returns per-sync-state lead counts. onCreate must run before any other
 * call, since every method uses the helper it creates.
 */
package com.quatavan.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;

public class MyContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.quatavan.FollowUpProvider";

	public static final String ACCOUNT_TYPE = "quatavan.com";
	public static final String ACCOUNT = "syncaccount";

	/**
	 * DROP_DATABASE and SYNC_STATS are handled only by equality checks in delete and query, so
	 * only those exact URIs work; the rest go through the matcher.
	 */
	public static class Uris {

		private static final String BASE_URI_PATH = "content://" + AUTHORITY
				+ "/";

		public static final Uri DROP_DATABASE = Uri.parse(BASE_URI_PATH + "DELETE_ALL");
		public static final Uri LEADS = Uri.parse(BASE_URI_PATH
				+ "leads");
		public static final Uri FOLLOWUP_CODES = Uri.parse(BASE_URI_PATH
				+ "followUps");
		public static final Uri LANGUAGES = Uri.parse(BASE_URI_PATH
				+ "languages");
		public static final Uri DICTIONARY = Uri.parse(BASE_URI_PATH
				+ "dictionary");
		public static final Uri SYNC_STATS = Uri.parse(BASE_URI_PATH + "SYNC_STATUS");
		
	}

	private MySQLiteOpenHelper mOpenHelper;

	/**
	 * The # wildcard matches only numeric last segments, so leads/abc yields NO_MATCH and the
	 * operation throws.
	 */
	private static final UriMatcher sUriMatcher;

	private static final int LEADS = 1;
	private static final int LEAD = 2;
	private static final int FOLLOW_UP_CODES = 3;
	private static final int LANGUAGE = 4;
	private static final int LANGUAGES = 5;
	private static final int DICTIONARY = 6;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		sUriMatcher.addURI(AUTHORITY, "leads", LEADS);
		sUriMatcher.addURI(AUTHORITY, "leads/#", LEAD);
		sUriMatcher.addURI(AUTHORITY, "followUps", FOLLOW_UP_CODES);
		sUriMatcher.addURI(AUTHORITY, "languages/#", LANGUAGE);
		sUriMatcher.addURI(AUTHORITY, "languages", LANGUAGES);
		sUriMatcher.addURI(AUTHORITY, "dictionary", DICTIONARY);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		int deleted = 0;
		String table = null;
		
		// The helper is closed before its file is deleted and replaced afterwards, so no
		// connection to the old file is kept. The new helper recreates the tables on its next
		// database request. This branch always returns 1 and sends no change notification.
		if(uri.equals(Uris.DROP_DATABASE)) {
			mOpenHelper.close();
			getContext().deleteDatabase(MySQLiteOpenHelper.DATABASE_NAME);
			
			mOpenHelper = new MySQLiteOpenHelper(getContext());
			
			return 1;
		}
		
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {

		case LEAD:
			// Falls through to LEADS for the table name. With where "is_deleted = 0" on leads/42,
			// the condition becomes "serverId = 42 AND (is_deleted = 0)". LANGUAGE below does the
			// same on id.
			String leadIdWhere = "serverId = " + uri.getLastPathSegment();
			where = TextUtils.isEmpty(where) ? leadIdWhere
					: leadIdWhere + " AND (" + where + ")";
		case LEADS:
			table = "leads";
			break;
		case FOLLOW_UP_CODES:
			table = "followUps";
			break;
		case LANGUAGE:
			String langIdWhere = "id = " + uri.getLastPathSegment();
			where = TextUtils.isEmpty(where) ? langIdWhere
					: langIdWhere + " AND (" + where + ")";
		case LANGUAGES:
			table = "languages";
			break;
		case DICTIONARY:
			table = "dictionary";
			break;
		default:
			throw new IllegalArgumentException("Cannot delete on: " + uri);
		}

		deleted = db.delete(table, where, whereArgs);

		// syncToNetwork is false, so observers of the URI are notified without requesting a sync.
		getContext().getContentResolver().notifyChange(uri, null, false);

		return deleted;
	}

	/**
	 * Builds a grouped count over leads, with one row per distinct requires_sync value and its
	 * lead count in _count. For example, three pending and five synced leads give rows (1, 3) and
	 * (0, 5). The cursor watches the leads URI, so lead changes notified here reach it.
	 */
	private Cursor getSyncStatusCursor() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("leads");

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// number of leads per sync state
		String[] projection = new String[] { "requires_sync",
				"COUNT(*) AS _count", };
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = "requires_sync";
		String having = null;
		String sortOrder = null;

		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy,
				having, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), Uris.LEADS);

		return c;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		String table = null;
		String idColumn = null;

		// Only collection URIs accept inserts; leads/42 or languages/7 fall to the default and
		// throw.
		switch (sUriMatcher.match(uri)) {
		case LEADS:
			table = "leads";
			idColumn = "serverId";
			break;
		case FOLLOW_UP_CODES:
			table = "followUps";
			break;
		case LANGUAGES:
			table = "languages";
			idColumn = "id";
			break;
		case DICTIONARY:
			table = "dictionary";
			break;
		default:
			throw new IllegalArgumentException("Cannot insert on: " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		long rowId;
		try {
			// A constraint violation, such as a duplicate serverId or language id, lands here, and
			// the caller gets null instead of an exception.
			rowId = db.insertOrThrow(table, null, initialValues);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

		// Single-row URIs match leads by serverId and languages by id, so that value is appended;
		// other tables, and rows without it, get SQLite's row id.
		Long id = idColumn == null ? null : initialValues.getAsLong(idColumn);
		Uri outUri = ContentUris.withAppendedId(uri, id == null ? rowId : id);
		getContext().getContentResolver().notifyChange(outUri, null, false);

		return outUri;
	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new MySQLiteOpenHelper(getContext());
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor c;

		// SYNC_STATS is not registered in the matcher, so it is tested before the switch. The
		// caller's projection, selection and sort order are ignored for it.
		if (uri.equals(Uris.SYNC_STATS)) {

			c = getSyncStatusCursor();
		} else {

			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			switch (sUriMatcher.match(uri)) {
			case LEAD:

				// SQLiteQueryBuilder ANDs this key condition with any caller selection. The case
				// then falls through so the table and column map are set.
				qb.appendWhere("serverId" + "="
						+ uri.getLastPathSegment());
			case LEADS:

				qb.setTables("leads");
				qb.setProjectionMap(MyTableContracts.LeadsColumns.sProjectionMap);
				break;
			case FOLLOW_UP_CODES:

				qb.setTables("followUps");
				qb.setProjectionMap(MyTableContracts.FollowupCodeColumns.sProjectionMap);
				break;
			case LANGUAGE:

				qb.appendWhere("id" + "="
						+ uri.getLastPathSegment());

			case LANGUAGES:

				qb.setTables("languages");
				qb.setProjectionMap(MyTableContracts.LanguageNamesColumns.sProjectionMap);
				break;
			case DICTIONARY:

				qb.setTables("dictionary");
				qb.setProjectionMap(MyTableContracts.DictionaryColumns.sProjectionMap);
				break;
			default:

				throw new IllegalArgumentException("Unknown URI " + uri + "\n"
						+ Arrays.toString(projection) + "\n" + selection + "\n"
						+ Arrays.toString(selectionArgs) + "\n" + sortOrder);
			}

			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder);

			// Ties the cursor to the requested URI so that later notifyChange calls for it reach
			// the cursor.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		String table = null;

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {

		// Uses the same URI-to-table and key-condition handling as delete, including the
		// fall-through from LEAD and LANGUAGE.
		case LEAD:
			String leadIdWhere = "serverId = " + uri.getLastPathSegment();
			where = TextUtils.isEmpty(where) ? leadIdWhere
					: leadIdWhere + " AND (" + where + ")";
		case LEADS:
			table = "leads";
			break;
		case FOLLOW_UP_CODES:
			table = "followUps";
			break;
		case LANGUAGE:
			String langIdWhere = "id = " + uri.getLastPathSegment();
			where = TextUtils.isEmpty(where) ? langIdWhere
					: langIdWhere + " AND (" + where + ")";
		case LANGUAGES:
			table = "languages";
			break;
		case DICTIONARY:
			table = "dictionary";
			break;
		default:
			throw new IllegalArgumentException("Cannot update on: " + uri);
		}

		// The notification below is sent even when zero rows changed.
		int updated = db.update(table, values, where, whereArgs);

		getContext().getContentResolver().notifyChange(uri, null, false);

		return updated;
	}

}
