/*
 * Answers the account manager for this app's accounts. Adding an account returns a Bundle holding
 * an intent for AuthenticatorActivity, and so does fetching a token when none is cached. An
 * existing token is returned straight from the account manager's cache. The intent carries the
 * caller's response so the activity can complete the pending request. The remaining operations do
 * nothing useful: they return null, report no features, or throw.
 */
package com.quatavan.database.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The account authenticator of accounts of type quatavan.com. An account is added by signing in
 * with an event activation code in AuthenticatorActivity; its auth token is that code.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * The intent that signs in through AuthenticatorActivity, which hands its result to the
	 * response.
	 */
	private Bundle signInIntent(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, boolean isAddingNewAccount) {
		// The extras tell AuthenticatorActivity the account type, the token type and whether it is
		// creating an account, so one screen serves both addAccount and getAuthToken.
		final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
		intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, accountType);
		intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
		intent.putExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, isAddingNewAccount);
		// Passing the response lets the activity report its result back to the waiting account
		// manager call.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		return signInIntent(response, accountType, authTokenType, true);
	}

	/**
	 * Answers the stored token, or the sign-in intent when there is none.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		final String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
		// Both a null and an empty token count as missing, and sign-in is started with
		// isAddingNewAccount false because the account already exists.
		if (TextUtils.isEmpty(authToken)) {
			return signInIntent(response, account.type, authTokenType, false);
		}

		final Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		final Bundle result = new Bundle();
		// No features are supported, so any requested feature list is answered with false.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}
}
