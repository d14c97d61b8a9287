/*
 * Builds the CV address for one lead and asks Android to view it. The lead's e-mail comes from the
 * content provider, looked up by the lead id. The URL base, token, RID and DIN come from the
 * signed-in account's data. LeadsFileLoader.createCVUrl joins these with the display language.
 */
package com.quatavan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.database.auth.ServerUtil;
import com.quatavan.dictionary.Dictionary;
import com.quatavan.main.emailleads.LeadsFileLoader;

/**
 * Opens a lead's CV page, the same URL that the e-mailed CSV gives for the lead.
 */
public class CVUtil {

	public static void createAndLoadCVurl(Activity activity, String leadId) {
		Cursor cursor = activity.getContentResolver().query(
				Uri.withAppendedPath(MyContentProvider.Uris.LEADS, leadId),
				new String[] { "email" }, null, null, null);
		// A lead with no row gives a null e-mail, which is still passed on to createCVUrl.
		String email = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();

		AccountManager am = AccountManager.get(activity);
		Account account = AuthUtil.getUserAccount(activity);
		String languageId = PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(Dictionary.PREF_DISPLAY_LANGUAGE, "0");

		String url = LeadsFileLoader.createCVUrl(am.getUserData(account, "CVURL"),
				am.peekAuthToken(account, AuthUtil.AUTH_TOKEN_TYPE),
				am.getUserData(account, ServerUtil.RID), am.getUserData(account, ServerUtil.DIN),
				leadId, email, languageId);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private CVUtil() {
	}
}
