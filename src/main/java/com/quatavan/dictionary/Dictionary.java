/*
 * Keeps per-language word tables in the app's content provider, refreshes them from a server and
 * looks up translations for a list of keys. init checks when the languages were last updated and,
 * if more than a week has passed, runs syncDictionary on a worker thread: it fetches the language
 * list first, then each language's dictionary, and drops any language whose download fails. It
 * then posts the startup callbacks to the main thread. query looks up keys for the display
 * language chosen in preferences on a worker thread, while blockingTranslate runs the same lookup
 * on the caller's thread. Both build their IN clause with makePlaceholders.
 */
package com.quatavan.dictionary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.ServerUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Dictionary {

	public static final String PREF_DISPLAY_LANGUAGE = "com.quatavan.PREF_DISPLAY_LANGUAGE";
	public static final String INTENT_ACTION_LANGUAGE_CHANGE = "com.quatavan.dictionary.LANGUAGE_CHANGED";

	private static final String URL_GET_LANGUAGES = "http://dictionary.example/MT/Run/LeaDS/lang.html";
	private static final String URL_GET_DICTIONARY = "http://dictionary.example/MT/Run/LeaDS/lang.html";
	private static final String DICTIONARY_VERSION = "1.2.3";
	private static final String LANGUAGE_LIST_VERSION = "1.2.3";
	public static final String LANGUAGE_UPDATE_TIME = "language_update_time";

	/**
	 * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits in the int
	 * arithmetic before it is widened to long.
	 */
	private static final long TIME_BETWEEN_LANGUAGE_UPDATES = 1000 * 60 * 60 * 24 * 7;

	/**
	 * Asks the server for the language list, expecting a JSON array of objects with "dsc" and "id"
	 * strings. It replaces the whole languages table only when the array is non-empty and every
	 * entry parses. Any network or JSON exception is caught and turns into false.
	 */
	private static boolean syncLanguageList(ContentResolver contentResolver) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ver", LANGUAGE_LIST_VERSION));
		params.add(new BasicNameValuePair("action", "getLangs"));
		try {
			final String response = ServerUtil.blockingSendGet(URL_GET_LANGUAGES, params);
			final JSONArray languages = new JSONArray(response);
			final int num_languages = languages.length();
			// An empty reply counts as a failure and leaves the stored language list as it is.
			if (num_languages == 0) {
				return false;
			}
			final Uri uri = MyContentProvider.Uris.LANGUAGES;
			// A parse error returns false before the delete, so the table is kept.
			final ContentValues[] contentValuesArray = new ContentValues[num_languages];
			for (int i = 0; i < num_languages; i++) {
				final ContentValues cv = new ContentValues();
				final JSONObject language = languages.getJSONObject(i);
				cv.put("dsc", language.getString("dsc"));
				cv.put("id", language.getString("id"));
				contentValuesArray[i] = cv;
			}
			contentResolver.delete(uri, null, null); // clear the table
			contentResolver.bulkInsert(uri, contentValuesArray);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fetches one language's entries as a JSON array of {"t", "i"} objects and stores each with
	 * language_id set to lang_id, so deletes and lookups can be filtered per language. It returns
	 * false on an empty reply or any exception.
	 */
	private static boolean downloadDictionary(ContentResolver contentResolver, String lang_id) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getDict"));
		params.add(new BasicNameValuePair("id", "" + lang_id));
		try {
			final String response = ServerUtil.blockingSendGet(URL_GET_DICTIONARY, params);
			JSONArray dictData = new JSONArray(response);
			final int num_pairs = dictData.length();
			if (num_pairs == 0) {
				return false; // server returned no entries
			}
			final Uri uri = MyContentProvider.Uris.DICTIONARY;
			final ContentValues[] contentValuesArray = new ContentValues[num_pairs];
			for (int i = 0; i < num_pairs; i++) {
				ContentValues cv = new ContentValues();
				JSONObject pair = dictData.getJSONObject(i);
				cv.put("t", pair.getString("t"));
				cv.put("i", pair.getString("i"));
				cv.put("language_id", lang_id);
				contentValuesArray[i] = cv;
			}
			// Only this language's rows are replaced, once the reply has parsed; other languages'
			// dictionaries are untouched.
			contentResolver.delete(uri, "language_id = ?", new String[] { lang_id }); // clear the table for this language
			contentResolver.bulkInsert(uri, contentValuesArray);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Synchronous lookup of keys in destLanguage; a call on the main thread blocks it for the
	 * query. Keys with no row are simply absent from the map, and if two rows share an "i" value
	 * the later one wins. An empty keys array makes makePlaceholders throw.
	 */
	public static HashMap<String, String> blockingTranslate(Context context, String[] keys, String destLanguage) {
		final int num_ids = keys.length;
		Uri uri = MyContentProvider.Uris.DICTIONARY;
		String[] projection = new String[] { "i", "t" };
		// For keys {"a","b"} this yields "language_id = ? AND i IN (?,?)" with arguments
		// {destLanguage, "a", "b"}.
		String selection = "language_id = ? AND i IN (" + Dictionary.makePlaceholders(num_ids) + ")";
		// the language id is bound as the first argument, followed by the keys
		String[] selectionArgs = new String[num_ids + 1];
		selectionArgs[0] = destLanguage;
		System.arraycopy(keys, 0, selectionArgs, 1, num_ids);
		String sortOrder = null;
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		HashMap<String, String> dictionary = new HashMap<String, String>();
		if (c.moveToFirst()) {
			do {
				final String key = c.getString(c.getColumnIndexOrThrow("i"));
				final String translation = c.getString(c.getColumnIndexOrThrow("t"));
				dictionary.put(key, translation);
			} while (c.moveToNext());

		}
		c.close();
		return dictionary;
	}

	/**
	 * Runs the network sync off the main thread, then reports back on the main looper so the
	 * callbacks can touch the UI.
	 */
	private static void updateAndInitialiseDictionary(final ContentResolver contentResolver,
													 final WeakReference<DictionaryStartupCallback> callbackRef) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean successfulSync = Dictionary.syncDictionary(contentResolver);
				// If the sync fails, startup goes on with the words already stored, and only
				// onDictionaryUpdated is left out.
				// initialise the dictionary once the update has finished
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run () {
						// The weak reference lets the callback owner be collected while the sync
						// runs; in that case neither callback is called.
						DictionaryStartupCallback callback = callbackRef.get();
						if (callback != null) {
							// onDictionaryUpdated, when called, always comes before
							// onDictionaryStartUp.
							if (successfulSync) {
								callback.onDictionaryUpdated();
							}
							callback.onDictionaryStartUp();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * A stored time of 0, the default when the preference is unset, is always more than a week
	 * old, so the first run syncs.
	 */
	public static void init(Context context, DictionaryStartupCallback callback) {
		final long lastUpdateTimeMillis = PreferenceManager.getDefaultSharedPreferences(context).getLong(LANGUAGE_UPDATE_TIME, 0);
		final long timeNowMillis = System.currentTimeMillis();
		if ( timeNowMillis - lastUpdateTimeMillis > TIME_BETWEEN_LANGUAGE_UPDATES) {
			WeakReference<DictionaryStartupCallback> callbackRef = new WeakReference<DictionaryStartupCallback>(callback);
			Dictionary.updateAndInitialiseDictionary(context.getContentResolver(), callbackRef);
		} else {
			// When no update is due, the callback runs at once on the caller's thread rather than
			// being posted.
			callback.onDictionaryStartUp();
		}
	}

	/**
	 * Looks queries up for langId on a worker thread and posts exactly one result to the main
	 * thread. If no row matches, it posts onDictionaryLoadFailed; otherwise it posts the found
	 * pairs, which may cover only some of the queries. Empty queries make makePlaceholders throw
	 * inside the thread.
	 */
	private static void queryDictionary(final ContentResolver contentResolver,
										final WeakReference<DictionaryQueryCallback> callbackRef,
										final String langId,
										final String[] queries) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// look the queries up in the local dictionary table
				final int num_ids = queries.length;
				Uri uri = MyContentProvider.Uris.DICTIONARY;
				String[] projection = new String[] { "i", "t" };
				String selection = "language_id = ? AND i IN (" + makePlaceholders(num_ids) + ")";
				// the language id is bound as the first argument, followed by the queries
				String[] selectionArgs = new String[num_ids + 1];
				selectionArgs[0] = langId;
				System.arraycopy(queries, 0, selectionArgs, 1, num_ids);
				String sortOrder = null;
				Cursor c = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
				if (c.moveToFirst()) {
					final HashMap<String, String> dictionary = new HashMap<String, String>();
					do {
						final String key = c.getString(c.getColumnIndexOrThrow("i"));
						final String translation = c.getString(c.getColumnIndexOrThrow("t"));
						dictionary.put(key, translation);
					} while (c.moveToNext());
					c.close();
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run () {
							DictionaryQueryCallback callback = callbackRef.get();
							if (callback != null) {
								callback.onDictionaryLoaded(dictionary);
							}
						}
					});
				} else {
					c.close();
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run () {
							DictionaryQueryCallback callback = callbackRef.get();
							if (callback != null) {
								callback.onDictionaryLoadFailed();
							}
						}
					});
				}
			}
		}).start();
	}

	public static void query(Context context,
							 DictionaryQueryCallback callback,
							 String... queries) {
		// Falls back to language id "0" when no display language has been chosen.
		String langId = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DISPLAY_LANGUAGE, "0");
		final ContentResolver contentResolver = context.getContentResolver();
		WeakReference<DictionaryQueryCallback> callbackRef = new WeakReference<DictionaryQueryCallback>(callback);
		Dictionary.queryDictionary(contentResolver, callbackRef, langId, queries);
	}

	/**
	 * Returns false only when the language list sync fails. Once the list is stored, it returns
	 * true even if some or all dictionary downloads fail.
	 */
	static boolean syncDictionary(ContentResolver contentResolver) {
		boolean successfulSync = Dictionary.syncLanguageList(contentResolver);
		if (successfulSync) {
			final Uri languageUri = MyContentProvider.Uris.LANGUAGES;
			final Cursor cr = contentResolver.query(languageUri, new String[]{"id"}, null, null, null);
			// Failed languages are collected as id-suffixed URIs and deleted only after the cursor
			// is closed, so the languages table is not changed while it is being read.
			Set<Uri> languageUriDownloadFails = new HashSet<Uri>();
			if (cr.moveToFirst()) {
				do {
					final String languageId = cr.getString(cr.getColumnIndexOrThrow("id"));
					boolean success = Dictionary.downloadDictionary(contentResolver, languageId);
					if (!success) {
						languageUriDownloadFails.add(Uri.withAppendedPath(languageUri, languageId));
					}
				} while (cr.moveToNext());
			}
			cr.close();
			if (languageUriDownloadFails.size() > 0) {
				// delete this language from the the languages table, it isn't available
				for (Uri uri : languageUriDownloadFails) {
					contentResolver.delete(uri, null, null);
				}
			}
			return true;
		} else {
			// got an error
			return false;
		}
	}

	/**
	 * Builds a comma-separated list of len "?" marks. For len 3 the buffer is sized 3*2-1 = 5
	 * chars and holds "?,?,?". It throws for len below 1.
	 */
	static String makePlaceholders(int len) {
		if (len < 1) {
			// It will lead to an invalid query anyway ..
			throw new RuntimeException("No placeholders");
		} else {
			StringBuilder sb = new StringBuilder(len * 2 - 1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}

	/**
	 * Both methods are called on the main thread; each query posts one of the two, unless the weak
	 * reference has been cleared.
	 */
	public interface DictionaryQueryCallback {
		public void onDictionaryLoaded(HashMap<String, String> dictionary);
		public void onDictionaryLoadFailed();
	}

	/**
	 * onDictionaryUpdated is called only after a sync whose language list succeeded.
	 * onDictionaryStartUp follows on every path where the callback is still reachable.
	 */
	public interface DictionaryStartupCallback {
		public void onDictionaryStartUp();
		public void onDictionaryUpdated();
	}
}
