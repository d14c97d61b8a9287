/*
 * Builds a CSV export of the non-deleted leads in the app's cache directory on a loader background
 * thread and returns the file, or null on failure. loadFile reads the account's user data and auth
 * token and translates the column names through Dictionary. It then lets follow-up code names
 * override the follow-up headings and queries the leads with each column aliased to its heading.
 * It writes three header lines, the heading row and one quoted row per lead, and ends each row
 * with a view-CV link from createCVUrl.
 */
package com.quatavan.main.emailleads;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.dictionary.Dictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class LeadsFileLoader extends AsyncTaskLoader<File> {

	/**
	 * Loading starts as soon as the loader is constructed, so a caller that creates it through
	 * restartLoader gets work already under way.
	 */
	public LeadsFileLoader(Context context) {
		super(context);
		forceLoad();
	}
	
	private static final String DICT_VIEW_CV = "viewCV";

	/**
	 * Builds the link by appending the parameters as a UTF-8 URL-encoded query string, in the
	 * order they are added here, joined with "&".
	 */
	public static String createCVUrl(String url, String eac, String rid, String din, String id,
			String emailAddress, String languageId) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ver", "1.1.23"));
		params.add(new BasicNameValuePair("EAC", eac));
		params.add(new BasicNameValuePair("RID", rid));
		params.add(new BasicNameValuePair("DIN", din));
		params.add(new BasicNameValuePair("SBID", id));
		params.add(new BasicNameValuePair("Lang", languageId));
		params.add(new BasicNameValuePair("email", emailAddress));
	
		// The "?" is only added when absent, so a base that already ends with it does not become
		// "??".
		if (!url.endsWith("?"))
			url += "?";

		url += URLEncodedUtils.format(params, "UTF-8");
		return url;
	}	

	/**
	 * Account or token failures propagate as exceptions, while a failure to create the file
	 * returns null; loadInBackground turns both into a null result.
	 */
	private File loadFile() throws OperationCanceledException, IOException, AuthenticatorException {

		final AccountManager am = AccountManager.get(getContext());
		final Account acct = AuthUtil.getUserAccount(getContext());

		// Get user info
		final String eventName = am.getUserData(acct, "EventName");
		final String companyName = am.getUserData(acct, "Cmp");
		final String din = am.getUserData(acct, "DIN");
		final String rid = am.getUserData(acct, "RID");
		// blockingGetAuthToken blocks, so this must run off the main thread; the token is later
		// sent as EAC in every row's link.
		final String eac = am.blockingGetAuthToken(acct, AuthUtil.AUTH_TOKEN_TYPE, false);
		final String cvURL = am.getUserData(acct, "CVURL");

		// Build filename for file
		final String date = (new Date(System.currentTimeMillis())).toString();
		// Spaces become underscores, so the filename holds the DIN and the current time to the
		// second.
		final String formattedDate = date.replaceAll(" ", "_");
		final String filename = String.format("Leads_%1$s_%2$s.csv", din, formattedDate);

		// Create a output file.
		final File fDirTarget = getContext().getCacheDir();
		final File fileToWrite = new File(fDirTarget, filename);

		// A file with the same name from the same second is reused; the FileOutputStream below
		// truncates and rewrites it.
		if (!fileToWrite.exists()) {
			try {
				fileToWrite.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// setReadable(true, false) grants read access to every user, which the email app needs
			// to open a file Uri that points into this app's cache directory.
			fileToWrite.setReadable(true, false);
		}


		// Get leads from database
		final ContentResolver resolver = getContext().getContentResolver();

		// Setup projection for results and dictionary
		final String[] columns = {
			"serverId",
			"email",
			"title",
			"firstName",
			"lastName",
			"company",
			"jobTitle",
			"phone",
			"mobile",
			"address",
			"address2",
			"address3",
			"city",
			"county",
			"postcode",
			"country",
			"starRating",
			"followup1",
			"followup2",
			"followup3",
			"followup4",
			"followup5",
			"followup6",
			"note",
			"dateTime",
		};
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// With no language preference stored, "0" is used for every translation in this export.
		final String languageId = prefs.getString(Dictionary.PREF_DISPLAY_LANGUAGE, "0");

		// Translate projection
		final HashMap<String, String> dictionary = Dictionary.blockingTranslate(getContext(), columns, languageId);
		
		final Uri followUpUri = MyContentProvider.Uris.FOLLOWUP_CODES;
		final String[] projection = {"_id", "name"};
		// Follow-up codes with ids 0 to 5 rename the headings followup1 to followup6; rows with
		// any other id are ignored, and an empty table leaves the translated headings.
		final Cursor followUpCodes = resolver.query(followUpUri, projection, null, null, null);

		if (followUpCodes.moveToFirst()) {
			do {	
				int idx = followUpCodes.getColumnIndexOrThrow("_id");
				int followUpId = followUpCodes.getInt(idx);

				idx = followUpCodes.getColumnIndexOrThrow("name");
				String followUpName = followUpCodes.getString(idx);

				switch (followUpId) {
				case 0:
					dictionary.put("followup1", followUpName);
					break;
				case 1:
					dictionary.put("followup2", followUpName);
					break;
				case 2:
					dictionary.put("followup3", followUpName);
					break;
				case 3:
					dictionary.put("followup4", followUpName);
					break;
				case 4:
					dictionary.put("followup5", followUpName);
					break;
				case 5:
					dictionary.put("followup6", followUpName);
					break;
				}
			} while (followUpCodes.moveToNext());
		}

		followUpCodes.close();

		// Build projection for use in query
		final int columnCount = columns.length;
		// serverId stays unaliased at index 0 because it only feeds the link and is never written
		// as a column.
		final String[] headedProjection = new String[columnCount];
		headedProjection[0] = columns[0];

		for (int i = 1; i < columnCount ; i++)
			headedProjection[i] = columns[i] + " AS \"" + dictionary.get(columns[i]) + "\"" ;

		// Only leads whose is_deleted equals 0 are exported.
		final Cursor cursor = resolver.query(MyContentProvider.Uris.LEADS, headedProjection, "is_deleted = ?", new String[]{"0"}, null);

		// Get extra globals translated 
		final String[] globals = new String[] {"DIN"};
		final HashMap<String, String> globalsDictionary = Dictionary.blockingTranslate(getContext(), globals, languageId);
		
		final String[] viewCVarray = new String[] {DICT_VIEW_CV};
		final HashMap<String, String> viewCVDictionary = Dictionary.blockingTranslate(getContext(), viewCVarray, languageId);

		// Open file output stream
		FileOutputStream fout = new FileOutputStream(fileToWrite);
		OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8");

		// Write the header to the file
		// The first 3 lines are:

		// Line 1: Event Name
		// line 2: Company Name
		// Line 3: DIN number

		writer.write(eventName + "\n");
		writer.write(companyName + "\n");
		// The third header line is the translated DIN label, a comma, then the device number.
		writer.write(globalsDictionary.get("DIN") + "," + din + "\n");

		// Next come the translated column headers
		// We also add "viewCV" to the end of the list
		final String[] translatedItems = cursor.getColumnNames();

		// Index 0 (serverId) is skipped; each heading is followed by a comma, so the view-CV
		// heading closes the row.
		for (int i = 1; i < headedProjection.length; i++){
				writer.write(translatedItems[i] + ",");
		}
		
		// String.valueOf writes "null" for a missing translation instead of passing a null String
		// to write, which would throw.
		writer.write(String.valueOf(viewCVDictionary.get(DICT_VIEW_CV)));
		writer.write("\n");
		
		// Get leads from cursor
		if (cursor.moveToFirst()) {
			do {

				// Each value is quoted and inner quotes are doubled, so a"b is written as "a""b";
				// null or empty values become "".
				for (int i = 1; i < headedProjection.length ; i++) {
					// Get string from database
					String s = cursor.getString(i);
					if (TextUtils.isEmpty(s))
						s = "";
					// Escape quotes for CSV
					s = s.replaceAll("\"", "\"\"");
					writer.write("\"" + s + "\",");		
				}

				// The last item is the view cv url
				final String url = createCVUrl(cvURL, eac, rid, din, cursor.getString(0), cursor.getString(1), languageId);
				writer.write(url);
				writer.write("\n");
			} while (cursor.moveToNext());
		}

		// Close the file
		writer.flush();
		// Flushing before closing makes sure the UTF-8 encoder's buffered output reaches the file.
		writer.close();
		fout.close();

		// Release the cursor
		cursor.close();
		return fileToWrite;
	}

	@Override
	public File loadInBackground() {

		File file = null;
		try {
			// Any exception is printed and null is returned, which the fragment reads as a failed
			// export.
			file =loadFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return file;
	}


}
