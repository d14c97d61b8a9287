/*
 * Shows an email-leads tab that sends the leads either as a CSV built on the device or by asking
 * the server to email them. On creation it shows progress and requests translated labels;
 * onDictionaryLoaded fills in the labels, the device number and a default recipient from the user
 * account. The device button restarts a LeadsFileLoader, and onLoadFinished opens an email chooser
 * with the file attached and then destroys the loader. The server button disables itself and runs
 * EmailFromServerTask on a new thread, which sends a GET request, posts the response as a toast
 * and later re-enables the button.
 */
package com.quatavan.main.emailleads;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quatavan.ProgressFragment;
import com.quatavan.R;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.database.auth.ServerUtil;
import com.quatavan.dictionary.Dictionary;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Tab3EmailFragment extends ProgressFragment
implements
View.OnClickListener, 
LoaderManager.LoaderCallbacks<File>,
Dictionary.DictionaryQueryCallback {

	private static final String TAG = null;
	private static final String DICT_TITLE = "emailLeads";
	private static final String DICT_DEV_ID_NUM = "DIN";
	private static final String DICT_EMAIL = "Email";
	private static final String DICT_FROM_DEVICE = "fromDevice";
	private static final String DICT_FROM_SERVER = "fromServer";

	/**
	 * The same id is used to restart and to destroy the loader, so at most one export runs at a
	 * time.
	 */
	private static final int LOADER_ID = 0;

	private TextView mTitleView;
	private TextView mDeviceNumberView;
	protected EditText mEmailView;
	private Button mButtonFromDevice;
	private Button mButtonFromServer;


	/**
	 * The recipient is whatever is in the email field when the file is ready, not when the button
	 * was pressed.
	 */
	private void dispatchEmailIntent(File file) {

		final String recipient = mEmailView.getText().toString();

		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/csv");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });

		// The file Uri is readable by the email app because the loader made the cache file
		// world-readable.
		final Uri uri = Uri.fromFile(file);
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(emailIntent, ""));
	}

	/**
	 * The request runs on a plain thread that is not tied to the fragment's lifecycle.
	 */
	public void emailLeadsFromServer(View v) {
		final Thread thread = new Thread(new EmailFromServerTask(v));
		thread.start();
	}

	/**
	 * Being static, the task holds no reference to the fragment; the button is held weakly so an
	 * in-flight request does not keep it alive.
	 */
	static class EmailFromServerTask implements Runnable {

		private static final String EVENT_ID = "EventID";
		private static final String EAC = "EAC";
		private static final String RID = "RID";
		private static final String DIN = "DIN";
		private static final String LANG_ID = "LangID";

		Context mContext;
		private static final String EMAIL_URL = "EmailURL";

		private WeakReference<View> mViewRef;

		/**
		 * Runs on the UI thread from onClick, disabling the button before the thread starts so
		 * repeat taps are blocked.
		 */
		public EmailFromServerTask(View view) {
			mContext = view.getContext();
			view.setEnabled(false);
			mViewRef = new WeakReference<View>(view);
		}

		@Override
		public void run() {
			final AccountManager am = AccountManager.get(mContext);
			final Account acct = AuthUtil.getUserAccount(mContext);

			final String url = am.getUserData(acct, EMAIL_URL);
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			final String langId = prefs.getString(Dictionary.PREF_DISPLAY_LANGUAGE, "0");

			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", "email"));
			// Each query value comes from the account user data stored under the same name as the
			// parameter.
			params.add(new BasicNameValuePair(EVENT_ID, am.getUserData(acct, EVENT_ID)));
			params.add(new BasicNameValuePair(EAC, am.getUserData(acct, EAC)));
			params.add(new BasicNameValuePair(RID, am.getUserData(acct, RID)));
			params.add(new BasicNameValuePair(DIN, am.getUserData(acct, DIN)));
			params.add(new BasicNameValuePair(LANG_ID, langId));

			try {
				final String response = ServerUtil.blockingSendGet(url, params);

				// If the view has been collected, the response is dropped and nothing is
				// re-enabled.
				final View view = mViewRef.get();
				if (view != null) {
					view.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(mContext, response,
									Toast.LENGTH_LONG).show();
						}
					});

					// On success the button is re-enabled only after 3000 ms, spacing out repeat
					// requests.
					view.postDelayed(new Runnable() {

						@Override
						public void run() {
							view.setEnabled(true);
						}
					}, 3000);
				}
			} catch (Exception e) {
				e.printStackTrace();

				final View view = mViewRef.get();
				if (view != null) {
					// On failure the button is re-enabled immediately along with the error toast.
					view.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(mContext, R.string.server_request_failed,
									Toast.LENGTH_LONG).show();
							view.setEnabled(true);
						}
					});
				}
			}

		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.email_from_phone:
			// restartLoader replaces any previous loader with this id, so each tap writes a fresh
			// file.
			getLoaderManager().restartLoader(LOADER_ID, null, this);
			break;
		case R.id.email_from_server:
			emailLeadsFromServer(v);
			break;
		default:
			break;
		}
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.tab_3_email_layout, container, false);

		mTitleView = (TextView) view.findViewById(R.id.email_leads);
		mEmailView = (EditText) view.findViewById(R.id.recipient_email);
		mDeviceNumberView = (TextView) view.findViewById(R.id.email_device_index_number);

		mButtonFromDevice = (Button) view.findViewById(R.id.email_from_phone);
		mButtonFromDevice.setOnClickListener(this);

		mButtonFromServer = (Button) view.findViewById(R.id.email_from_server);
		mButtonFromServer.setOnClickListener(this);

		// Progress stays visible until the translated labels arrive in onDictionaryLoaded.
		showProgress(true, false);
		Dictionary.query(getActivity(), this, DICT_DEV_ID_NUM, DICT_EMAIL, DICT_FROM_DEVICE, DICT_FROM_SERVER, DICT_TITLE);

		return view;
	}

	@Override
	public Loader<File> onCreateLoader(int loaderId, Bundle args) {
		// Progress is shown while the file is built and hidden again in onLoadFinished.
		showProgress(true, true);
		return new LeadsFileLoader(getActivity());	
	}

	@Override
	public void onDictionaryLoaded(HashMap<String, String> dictionary) {

		mTitleView.setText(dictionary.get(DICT_TITLE));
		mButtonFromDevice.setText(dictionary.get(DICT_FROM_DEVICE));
		mButtonFromServer.setText(dictionary.get(DICT_FROM_SERVER));

		final AccountManager am = AccountManager.get(getActivity());
		final Account acct = AuthUtil.getUserAccount(getActivity());

		// The dictionary keys "DIN" and "Email" also serve as account user data keys.
		final String din = am.getUserData(acct, DICT_DEV_ID_NUM);
		final String defaultEmail = am.getUserData(acct, DICT_EMAIL);

		// Put the device index number and label onto the screen
		mDeviceNumberView.setText(dictionary.get(DICT_DEV_ID_NUM) + " " + din);
		mEmailView.setText(defaultEmail);

		showProgress(false, true);
	}

	@Override
	public void onDictionaryLoadFailed() {}

	@Override
	public void onLoadFinished(Loader<File> loader, File file) {

		showProgress(false, true);
		if(file != null) {
			dispatchEmailIntent(file);
		} else {
			Log.w(TAG, "Failed to create file for email dispatch");
		}

		// Destroying the loader stops a retained result from being delivered again later, which
		// would reopen the email chooser.
		getLoaderManager().destroyLoader(LOADER_ID);
	}

	@Override
	public void onLoaderReset(Loader<File> loader) {}	
}
