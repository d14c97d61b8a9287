package com.quatavan.database.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android's account manager the Authenticator of accounts of type quatavan.com.
 */
public class AuthenticatorService extends Service {

	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
