/*
 * Static helpers that find the app's device account by its account type and use it to fetch auth
 * tokens and to request syncs. Each method takes the first account returned for
 * MyContentProvider.ACCOUNT_TYPE, so any further accounts of that type are ignored.
 */
package com.quatavan.database.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.quatavan.database.MyContentProvider;

public class AuthUtil {
    public static final String AUTH_TOKEN_TYPE = "user";

    public static class UserNotLoggedInException extends AuthenticatorException {
        public UserNotLoggedInException(String msg) {
            super(msg);
        }

        private static final long serialVersionUID = 2746738416355132557L;
    }

    private AuthUtil() {
    }

	/**
	 * Blocks the calling thread until AccountManager answers, so it must not run on the main
	 * thread. With no account, "No user logged in" is thrown; if the token call fails, that
	 * failure's message replaces it, so every failure surfaces as an AuthenticatorException.
	 */
	public static String blockingGetAuthToken(Context context) throws AuthenticatorException {
        String err = "No user logged in";

		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(MyContentProvider.ACCOUNT_TYPE);

		if (accounts.length > 0) {
			Account u = accounts[0];
			try {
				return am.blockingGetAuthToken(u, AUTH_TOKEN_TYPE,
                        true /*notify auth failed*/);
			}
			catch (Exception e) {
                err = e.getMessage();
			}
		}

        throw new AuthenticatorException(err);
	}

    /**
     * Returns null when no account of the app's type exists; both sync methods below pass that
     * result on unchanged.
     */
    public static Account getUserAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(MyContentProvider.ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static void requestImmediateSync(Context context) {
        final Bundle extras = new Bundle();
        // MANUAL and EXPEDITED ask the sync framework to run now instead of waiting for its own
        // scheduling; requestSync below sends an empty bundle instead.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        Account userAccount = getUserAccount(context);
        ContentResolver.requestSync(userAccount, MyContentProvider.AUTHORITY, extras);
    }

    public static void requestSync(Context context) {
        final Bundle extras = new Bundle();
        Account userAccount = getUserAccount(context);
        ContentResolver.requestSync(userAccount, MyContentProvider.AUTHORITY, extras);
    }
}
