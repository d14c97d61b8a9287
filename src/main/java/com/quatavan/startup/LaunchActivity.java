package com.quatavan.startup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quatavan.ProgressActivity;
import com.quatavan.R;
import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.database.auth.AuthenticatorActivity;
import com.quatavan.dictionary.Dictionary;
import com.quatavan.main.MainActivity;
import com.quatavan.settings.ChangeLanguageDialog;

import java.util.HashMap;

public class LaunchActivity extends ProgressActivity implements Dictionary.DictionaryQueryCallback, 
View.OnClickListener, RejectEventWorkerFragment.RejectEventCallbacks, Dictionary.DictionaryStartupCallback {
	
	private static final String PREF_ACCEPTED_TERMS = "com.quatavan.ACCEPTED_TS_AND_CS";
	private static final String PREF_ACCEPTED_EVENT = "com.quatavan.ACCEPTED_EVENT";
	private static final String DICT_KEY_CHANGE_LANGUAGE = "changeLang";
	private static final String DICT_KEY_SKIP = "skip";
	private static final int REQUEST_TS_AND_CS = 0;
	private static final int REQUEST_SIGN_IN = 1;
	private static final int REQUEST_EVENT_ACCEPT = 2;
	
	private Button mChangeLangButton;
	private Button mSkipButton;
	private BroadcastReceiver mChangeLangBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			queryDictionary();
		}
	};
	private boolean mIgnoreDictionaryCallbacks = false;

	private void dispatchConfirmEventIntent() {
		Intent intent = new Intent(this, EventAcceptActivity.class);
		startActivityForResult(intent, REQUEST_EVENT_ACCEPT);
	}

	private void dispatchMainActivityIntent() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void dispatchNextIntent() {
		if (!hasAcceptedTerms()) { dispatchTcsAndCsIntent();
		} else if (!hasSetUserAccount()) { dispatchSignInIntent();
		} else if (!hasConfirmedEvent()) { dispatchConfirmEventIntent();
		} else { dispatchMainActivityIntent(); }
	}

	private void dispatchSignInIntent() {
		Intent intent = new Intent(this, AuthenticatorActivity.class);
		intent.putExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
		startActivityForResult(intent, REQUEST_SIGN_IN);
	}

	private void dispatchTcsAndCsIntent() {
		Intent intent = new Intent(this, TsAndCsActivity.class);
		startActivityForResult(intent, REQUEST_TS_AND_CS);
	}

	private boolean hasAcceptedTerms() {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		return appPrefs.getBoolean(PREF_ACCEPTED_TERMS, false);
	}

	private boolean hasConfirmedEvent() {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		return appPrefs.getBoolean(PREF_ACCEPTED_EVENT, false);
	}

	private boolean hasSetUserAccount() {
		AccountManager accountManager = AccountManager.get(this);
		Account[] accountsFound = accountManager.getAccountsByType(MyContentProvider.ACCOUNT_TYPE); 
		
		return (accountsFound.length > 0);
	}


	@Override
	public void onAccountRejectionComplete(final RejectEventWorkerFragment workerFragment, Boolean success) {
		
		AccountManager accountManager = AccountManager.get(this);
		Account userAccount = AuthUtil.getUserAccount(this);
		
		AccountManagerCallback<Boolean> accountManagerCallback = new AccountManagerCallback<Boolean>() {
			
			@Override
			public void run(AccountManagerFuture<Boolean> result) {
				
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				
				transaction.remove(workerFragment).commitAllowingStateLoss();
				
				showProgress(false, true);
				
				dispatchNextIntent();
			}
		};
		
		accountManager.removeAccount(userAccount, accountManagerCallback, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		
		case REQUEST_TS_AND_CS:
			
			switch (resultCode) {
			case RESULT_OK:
				// User accepted the terms
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_ACCEPTED_TERMS, true).commit();
				dispatchNextIntent(); 
				break;
			
			case RESULT_CANCELED:
				// User declined the terms
				break;

			default:
				break;
			}
			
			break;

		case REQUEST_SIGN_IN:
			
			switch (resultCode) {
			case RESULT_OK:
				// Turn off flag since the user has changed
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_ACCEPTED_EVENT, false).commit();
				dispatchNextIntent();
				break;

			default:
				break;
			}
			
			break;
			
		case REQUEST_EVENT_ACCEPT:
			
			switch (resultCode) {
			case RESULT_OK:
				// User clicked ok
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_ACCEPTED_EVENT, true).commit();
				dispatchNextIntent();
				break;
				
			case RESULT_CANCELED:
				// User clicked cancel
				rejectCurrentAccount();
				break;

			default:
				break;
			}
			
			break;

		default:
			break;
		}			
	}

	@Override
	public void onClick(View view) { 
		switch (view.getId()) {
		case R.id.button_change_language:
			showLanguageDialog();
			break;

		case R.id.button_skip:
			dispatchNextIntent();
			break;
		}
		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide action bar again
		getSupportActionBar().hide();
		
		setContentView(R.layout.activity_launch);
		
		mChangeLangButton = (Button) findViewById(R.id.button_change_language);
		mSkipButton = (Button) findViewById(R.id.button_skip);
		
		mChangeLangButton.setOnClickListener(this);
		mSkipButton.setOnClickListener(this);
		
		if (savedInstanceState == null) {
			
			showProgress(true, false);
			
			//Get language
			Dictionary.init(this, this);
		}
		
		// Register receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(mChangeLangBroadcastReceiver, 
				new IntentFilter(Dictionary.INTENT_ACTION_LANGUAGE_CHANGE));
	}

	
	@Override
	public void onDictionaryLoaded(HashMap<String, String> dictionary) {
		
		mChangeLangButton.setText(dictionary.get(DICT_KEY_CHANGE_LANGUAGE));
		mSkipButton.setText(dictionary.get(DICT_KEY_SKIP));
		
		showProgress(false, true);
	}

	
	@Override
	public void onDictionaryLoadFailed() {
		Toast.makeText(this, R.string.dictionary_load_failed, Toast.LENGTH_LONG).show();
		showProgress(false, true);
	}

	@Override
	protected void onDestroy() {
		mIgnoreDictionaryCallbacks = true;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mChangeLangBroadcastReceiver);
		
		super.onDestroy();
	}

	@Override
	public void onDictionaryStartUp() {
		if (!mIgnoreDictionaryCallbacks) {
			queryDictionary();
		}
	}

	@Override
	public void onDictionaryUpdated() {
		if (!mIgnoreDictionaryCallbacks) {
			// Register the time of change
			PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(
					Dictionary.LANGUAGE_UPDATE_TIME, System.currentTimeMillis()).commit();
		}		
	}

	private void queryDictionary() {
		Dictionary.query(this, this, DICT_KEY_CHANGE_LANGUAGE, DICT_KEY_SKIP);
	}

	private void rejectCurrentAccount() {
		
		showProgress(true, false);
		
		Fragment rejectWorkerFragment = RejectEventWorkerFragment.newInstance(AuthUtil.getUserAccount(this));
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		transaction.add(rejectWorkerFragment, null).commitAllowingStateLoss();
	}

	private void showLanguageDialog() {
		
		DialogFragment dialog = new ChangeLanguageDialog();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		dialog.show(fragmentManager, "dialog_fragment");
	}
}
