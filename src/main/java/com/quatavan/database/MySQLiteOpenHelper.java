/*
 * Defines and manages the schema of the local cache. A static block assembles CREATE TABLE
 * statements for leads, followUps, languages and dictionary from shared SQL fragments. onCreate
 * runs them in that order on a fresh database, and onUpgrade drops all four tables and recreates
 * them. MyContentProvider constructs this helper and opens the database through it.
 */
package com.quatavan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MySQLiteOpenHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "quatavan_local_cache";
	/**
	 * Raising this number makes the next open call onUpgrade, which discards every stored row,
	 * including leads still marked requires_sync.
	 */
	public static final int DATABASE_VERSION = 6;

	/**
	 * Fragments carry their own spacing so they can be concatenated directly. For example, the
	 * languages statement comes out as CREATE TABLE languages (id INTEGER UNIQUE NOT NULL, dsc
	 * TEXT UNIQUE NOT NULL);
	 */
	private static final String REFERENCES = "REFERENCES ";
	private static final String CREATE_TABLE = "CREATE TABLE ";
	private static final String NOT_NULL = " NOT NULL";
	private static final String UNIQUE = " UNIQUE";
	private static final String INTEGER = " INTEGER";
	private static final String TEXT = " TEXT";

	private static final String ON_UPDATE_CASCADE = " ON UPDATE CASCADE ";

	private static final String FOREIGN_KEY = " FOREIGN KEY ";

	public static final String CREATE_LEADS_TABLE;
	public static final String CREATE_FOLLOWUP_CODES_TABLE;
	public static final String CREATE_LANGUAGES_TABLE;
	public static final String CREATE_DICTIONARY_TABLE;

	static {
		StringBuilder builder = new StringBuilder();

		builder.append(CREATE_TABLE + "leads" + "(");

		// serverId is the key used by leads/# URIs in the provider. UNIQUE makes a second insert
		// with the same value fail there, so insert returns null.
		builder.append("serverId" + INTEGER + UNIQUE
				+ NOT_NULL);

		builder.append(", " + "address" + TEXT);
		builder.append(", " + "address2" + TEXT);
		builder.append(", " + "address3" + TEXT);
		builder.append(", " + "company" + TEXT);
		builder.append(", " + "country" + TEXT);
		// The NOT NULL columns dateTime, modified, is_new, is_deleted and requires_sync must be
		// supplied on every insert, as ScanUtil does.
		builder.append(", " + "dateTime" + TEXT + NOT_NULL);
		builder.append(", " + "email" + TEXT);
		builder.append(", " + "firstName" + TEXT);
		builder.append(", " + "jobTitle" + TEXT);
		builder.append(", " + "followup1" + INTEGER);
		builder.append(", " + "followup2" + INTEGER);
		builder.append(", " + "followup3" + INTEGER);
		builder.append(", " + "followup4" + INTEGER);
		builder.append(", " + "followup5" + INTEGER);
		builder.append(", " + "followup6" + INTEGER);
		builder.append(", " + "mobile" + TEXT);
		builder.append(", " + "modified" + TEXT + NOT_NULL);
		builder.append(", " + "starRating" + TEXT);
		builder.append(", " + "county" + TEXT);
		builder.append(", " + "is_new" + INTEGER + NOT_NULL);
		builder.append(", " + "is_deleted" + INTEGER + NOT_NULL);
		builder.append(", " + "requires_sync" + INTEGER + NOT_NULL);
		builder.append(", " + "lastName" + TEXT);
		builder.append(", " + "phone" + TEXT);
		builder.append(", " + "title" + TEXT);
		builder.append(", " + "city" + TEXT);
		builder.append(", " + "postcode" + TEXT);
		builder.append(", " + "note" + TEXT);

		builder.append(");");

		CREATE_LEADS_TABLE = builder.toString();

		builder = new StringBuilder();

		builder.append(CREATE_TABLE + "followUps" + " (");

		builder.append("_id" + INTEGER + UNIQUE
				+ NOT_NULL);

		builder.append(", " + "name" + TEXT);

		builder.append(");");

		CREATE_FOLLOWUP_CODES_TABLE = builder.toString();

		builder = new StringBuilder();

		builder.append(CREATE_TABLE + "languages" + " (");
		builder.append("id" + INTEGER + UNIQUE
				+ NOT_NULL);
		builder.append(", " + "dsc" + TEXT + UNIQUE
				+ NOT_NULL);

		builder.append(");");

		CREATE_LANGUAGES_TABLE = builder.toString();

		builder = new StringBuilder();

		builder.append(CREATE_TABLE + "dictionary" + " (");

		builder.append("i" + INTEGER + NOT_NULL);

		builder.append(", " + "t" + TEXT);

		builder.append(", " + "language_id" + INTEGER);

		// The comma plus the leading space of " UNIQUE (" gives a double space, which SQLite
		// accepts. A given i may have at most one row per language_id.
		builder.append(", " + " UNIQUE ("
				+ "i" + ", " + "language_id"
				+ ") ");

		builder.append(FOREIGN_KEY + "("
				+ "language_id" + ") ");
		// ON UPDATE CASCADE rewrites language_id here when a languages id changes. SQLite applies
		// foreign key actions only when foreign key enforcement is on for the connection.
		builder.append(REFERENCES + "languages" + "("
				+ "id" + ")" + ON_UPDATE_CASCADE);

		builder.append(");");

		CREATE_DICTIONARY_TABLE = builder.toString();

	}

	MySQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_LEADS_TABLE);
		db.execSQL(CREATE_FOLLOWUP_CODES_TABLE);
		db.execSQL(CREATE_LANGUAGES_TABLE);
		db.execSQL(CREATE_DICTIONARY_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// IF EXISTS lets each drop succeed whatever tables the old version had; onCreate then
		// rebuilds all four, empty.
		db.execSQL("DROP TABLE IF EXISTS " + "leads");
		db.execSQL("DROP TABLE IF EXISTS " + "followUps");
		db.execSQL("DROP TABLE IF EXISTS " + "languages");
		db.execSQL("DROP TABLE IF EXISTS " + "dictionary");

		onCreate(db);
	}
}
