package com.quatavan.startup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.quatavan.database.auth.AuthUtil;
import com.quatavan.database.auth.ServerUtil;
import com.quatavan.dictionary.Dictionary;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RejectEventWorkerFragment extends Fragment {
	
	private static final String ARG_ACCOUNT = "com.quatavan.ARG_ACCOUNT";
	
	public static Fragment newInstance(Account userAccount) {
		
		Fragment fragment = new RejectEventWorkerFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(ARG_ACCOUNT, userAccount);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public interface RejectEventCallbacks {
		void onAccountRejectionComplete(RejectEventWorkerFragment workerFragment, Boolean success);
	}
	
	private RejectEventCallbacks mCallback;
	private AsyncTask<Account, Void, Boolean> mWorkerTask;

	private void attachToCallback(Activity activity) {
		try
		{
			mCallback = (RejectEventCallbacks) activity;
		}
		catch (ClassCastException ex)
		{
			String s = activity.getClass().getName() + " must implement " + 
					RejectEventCallbacks.class.getName();
			
			throw new IllegalStateException(s);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachToCallback(activity);
		
		rejectThenDeleteAccount((Account) getArguments().get(ARG_ACCOUNT));
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public void onDetach() {
		
		if (mWorkerTask != null) {
			mWorkerTask.cancel(true);
			mWorkerTask = null;
		}
		
		super.onDetach();
	}
	
	private void rejectThenDeleteAccount(Account account) {
		// The worker thread may outlive the activity, so it keeps the application context.
		final Context context = getActivity().getApplicationContext();
		mWorkerTask = new AsyncTask<Account, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Account... params) {
				Account account = params[0];
				AccountManager accountManager = AccountManager.get(context);
				
				String eventActivationCode;
				int serverNo;
				
				// Get auth token, whose first two digits name the server
				try {
					eventActivationCode = accountManager.blockingGetAuthToken(account, AuthUtil.AUTH_TOKEN_TYPE, false);
					serverNo = Integer.valueOf(eventActivationCode.substring(0, 2));
				} catch (Exception e) {
					// Something is wrong. Return that user is rejected anyway.
					return true;
				}
				
				// Fetch params for GET
				SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				String lang = appPrefs.getString(Dictionary.PREF_DISPLAY_LANGUAGE, "0");
				String version = "0.11";
				
				String url = "http://ds";
				url += serverNo + ".eventserver.example/MT/Run/LeaDS/auth.html";
				
				List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
				urlParams.add(new BasicNameValuePair("action", "decline"));
				urlParams.add(new BasicNameValuePair("eac", eventActivationCode));
				urlParams.add(new BasicNameValuePair("ver", version));
                urlParams.add(new BasicNameValuePair("langid", lang));
				
				// Query server
				try	{
					ServerUtil.blockingSendGet(url, urlParams);

				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				if (!isCancelled() && mCallback != null) {
					mCallback.onAccountRejectionComplete(RejectEventWorkerFragment.this, result);
				}
			}
		};
		mWorkerTask.execute(account);
	}

}
