/*
 * Turns a scanned code's text into a new lead row. The text is Base64-decoded as UTF-8, trimmed
 * and split on unescaped commas. The sixteen resulting fields go into ContentValues under the
 * leads column names, along with default flags and timestamps. The class holds no state and has
 * only a private constructor.
 */
package com.quatavan;

import android.content.ContentValues;

import net.iharder.Base64;

import java.io.IOException;
import java.sql.Timestamp;

import org.apache.http.ParseException;

public class ScanUtil {

	/**
	 * Any Base64 or charset failure reaches the caller as IOException. Trimming first keeps a
	 * trailing newline from padding the last field.
	 */
	private static String[] decodeQR(String data) throws IOException {
		byte[] utf8Bytes = Base64.decode(data);
		data = new String(utf8Bytes, "UTF-8");
		
		data = data.trim();
		
		return ScanUtil.splitStringAtCommas(data);
	}

	public static ContentValues scanResultToContentValues(String scanResult)
			throws IOException, ParseException {
		String[] scanParams = ScanUtil.decodeQR(scanResult);
		// Exactly sixteen fields are required. Because the split keeps empty trailing fields, a
		// payload ending in an extra comma counts one field too many and is rejected.
		if (scanParams.length != 16)
			throw new ParseException("Unable to parse data :" + scanResult);

		ContentValues values = new ContentValues();

		values.put("serverId", scanParams[0]);
		values.put("title", scanParams[1]);
		values.put("firstName", scanParams[2]);
		values.put("lastName", scanParams[3]);
		values.put("email", scanParams[4]);
		values.put("company", scanParams[5]);
		values.put("jobTitle", scanParams[6]);
		values.put("phone", scanParams[7]);
		values.put("mobile", scanParams[8]);
		values.put("address", scanParams[9]);
		values.put("address2", scanParams[10]);
		values.put("address3", scanParams[11]);
		values.put("city", scanParams[12]);
		values.put("county", scanParams[13]);
		values.put("postcode", scanParams[14]);
		values.put("country", scanParams[15]);

		// One Timestamp string, in yyyy-mm-dd hh:mm:ss.fffffffff form, fills both dateTime and
		// modified. The leads table declares these NOT NULL, as it does is_new, is_deleted and
		// requires_sync.
		String date = new Timestamp(System.currentTimeMillis())
				.toString();

		values.put("note", "");
		values.put("dateTime", date);
		values.put("modified", date);
		values.put("is_new", 1);
		values.put("is_deleted", 0);
		values.put("requires_sync", 1);

		values.put("followup1", 0);
		values.put("followup2", 0);
		values.put("followup3", 0);
		values.put("followup4", 0);
		values.put("followup5", 0);
		values.put("followup6", 0);
		values.put("starRating", 0);

		return values;
	}

	public static String[] splitStringAtCommas(String s) {
    	// Split on commas that are not escaped with a backslash
        String specialRegExpChars = "/.*+?|()[]{}\\";
        String backslash = "\\";
        // This is always true because the backslash is in specialRegExpChars, so backslash becomes
        // the regex for one literal backslash.
        boolean needCharEscape = specialRegExpChars.indexOf(backslash) != -1;
        if (needCharEscape) backslash = "\\" + backslash;
        // The limit of -1 keeps trailing empty strings, so "a,b," gives three fields, not two.
        String[] temp = s.split("(?<!" + backslash + "),", -1);
 
        // Then remove the escape backslashes and surrounding whitespace
        String[] clean = new String[temp.length];
        for (int i = 0; i < temp.length; i++) {
            // Unescapes each field: the text a\,b,c splits into a\,b and c, then becomes a,b and
            // c.
            clean[i] = temp[i].replaceAll(backslash + ",", ",");
            
            clean[i] = clean[i].trim();
        }
 
        return clean;
    }

	private ScanUtil() {
	}

}
