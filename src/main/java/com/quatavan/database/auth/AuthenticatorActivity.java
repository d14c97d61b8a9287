/*
 * Screen that takes an event code, checks it with the backend on a background task, and on success
 * creates the device account used for auth and sync. onCreate hides the form behind the progress
 * view until Dictionary.query returns translated title, button and help texts, which
 * onDictionaryLoaded applies before revealing the form. attemptLogin validates the code and starts
 * a UserLoginTask. Its onPostExecute passes the server bundle to finishLogin, which either adds
 * the account with its token or shows the server's message in a dialog.
 */
package com.quatavan.database.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatavan.R;
import com.quatavan.database.MyContentProvider;
import com.quatavan.dictionary.Dictionary;

import java.util.HashMap;

public class AuthenticatorActivity extends AccountAuthenticatorActivity implements
        Dictionary.DictionaryQueryCallback {

    public static final String ARG_ACCOUNT_TYPE = "com.bullappin.auth.extra.ACCOUNT_TYPE";
	public static final String ARG_AUTH_TYPE = "com.bullappin.auth.extra.AUTH_TYPE";
	public static final String ARG_IS_ADDING_NEW_ACCOUNT = "com.bullappin.auth.extra.IS_ADDING_NEW_ACCOUNT";
    public static final String EXTRA_EMAIL = "com.bullappin.auth.extra.EMAIL";
    public static final String ACTIVATION_RESULTS = "activationResults";

    // UI references.
    private EditText mEventCodeView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mTitleView;
    private Button mOkayButton;
    private View mHelpButton;
    private TextView mHelpTextView;
    /**
     * Non-null exactly while the help popup is showing; the help button toggles on this field and
     * attemptLogin closes the popup.
     */
    private PopupWindow mHelpPopup;

    // Data from server
    private String mEventCode;
    /**
     * Set while a login request runs and cleared in onPostExecute or onCancelled; attemptLogin
     * returns early while it is set.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Kept so onPause can dismiss the dialog.
     */
    private AlertDialog mErrorDialog;

    /**
     * Keys passed to Dictionary.query; the same keys index the translations map in
     * onDictionaryLoaded.
     */
    private final static String DICT_OK = "ok";
    private final static String DICT_TITLE = "enterEAC";
    private final static String DICT_HELP = "EACHelp";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activate_new_event);

        // Setup and show progress indicator
		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_progress);
        // The form stays hidden until the translated texts arrive in onDictionaryLoaded.
        showProgress(true);

        // Get the views
		mTitleView =  (TextView)findViewById(R.id.activate_event_title);
        mOkayButton =  (Button)findViewById(R.id.activate_event_okay);
        mOkayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
		mEventCodeView = (EditText) findViewById(R.id.activate_event_code);
		mEventCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The IME action configured as action_login, or IME_NULL as sent by an Enter key,
				// submits; any other action falls through to default handling.
				if (id == R.id.action_login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
        mHelpButton = findViewById(R.id.activate_event_help);
        // Inflated once so the translated help text can be set before any popup exists; each new
        // popup wraps this same view.
        mHelpTextView = (TextView)getLayoutInflater().inflate(R.layout.popup_help_text, null, false);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap creates the popup and shows it below the button; the next tap
                // dismisses it and drops the reference.
                if(mHelpPopup == null) {
                    mHelpPopup = new PopupWindow(mHelpTextView);
                    mHelpPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    mHelpPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    mHelpPopup.showAsDropDown(v);
                }
                else {
                    mHelpPopup.dismiss();
                    mHelpPopup = null;
                }
            }
        });

        Dictionary.query(this, this, DICT_HELP, DICT_OK, DICT_TITLE);
	}

    /**
     * Callback for when the dictionary is loaded
     *
     * @param translations
     */
    @Override
    public void onDictionaryLoaded(HashMap<String, String> translations) {
        // This help text is also what the error dialog shows when the request itself fails, see
        // onPostExecute.
        mHelpTextView.setText(translations.get(DICT_HELP));
        mTitleView.setText(translations.get(DICT_TITLE));
        mOkayButton.setText(translations.get(DICT_OK));

        showProgress(false);
    }

    @Override
    public void onDictionaryLoadFailed() {
        // TODO: Set up some default values?
    }

    /**
	 * Attempts to activate the event code entered in the login form.
	 * If the code is too short, the field is focused and no actual
	 * login attempt is made.
	 */
	public void attemptLogin() {
		// A request is already in flight; ignoring the tap keeps a second task from starting.
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mEventCodeView.setError(null);
        // Any open help popup is closed before the form is swapped for the progress view.
        if(mHelpPopup != null) {
            mHelpPopup.dismiss();
            mHelpPopup = null;
        }

		// Store values at the time of the login attempt.
		mEventCode = mEventCodeView.getText().toString();

		// The two-character minimum also lets ServerUtil take the first two characters as the
		// dataset; for example "7" is rejected here and never reaches the server.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid event code.
		if (mEventCode.length() < 2) {
			focusView = mEventCodeView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task data.
			showProgress(true);
			// A new task is created per attempt because an AsyncTask can be executed only once.
			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void) null);
		}
	}

    private void finishLogin(Intent intent) {
        String errCode = intent.getStringExtra(ServerUtil.AUTH_RET_CODE);

        // On success authWithBackend copies every ConfParam value as a string, so an integer 0
        // arrives as "0". On failure the bundle has no AuthRetCode at all, so errCode is null and
        // the else branch shows the AUTH_ERROR message.
        if (!TextUtils.isEmpty(errCode) && errCode.equals("0")) {

            String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            String authTokenType = AuthUtil.AUTH_TOKEN_TYPE;
            // Every server parameter becomes user data of the new account, so it can later be read
            // back through AccountManager.
            Bundle userData = intent.getExtras();

            // Creating the account on the device and setting the auth token we got
            String accountName = getResources().getString(R.string.app_name);
            AccountManager accountManager = AccountManager.get(this);

            Account account = new Account(accountName, MyContentProvider.ACCOUNT_TYPE);
            accountManager.addAccountExplicitly(account, null, userData);
            accountManager.setAuthToken(account, authTokenType, authToken);

            // A syncable value of 1 lets the sync framework run syncs for this account against the
            // provider's authority.
            ContentResolver.setIsSyncable(account, MyContentProvider.AUTHORITY, 1);

            // Hand the result back to the account authenticator
            setAccountAuthenticatorResult(intent.getExtras());

            // RESULT_OK reports success to the caller, and finish also delivers the authenticator
            // result set just above.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            String err = intent.getStringExtra(ServerUtil.AUTH_ERROR);
            showErrorDialog(err);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. Use NavUtils to
			// navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;
		default:
            result = super.onOptionsItemSelected(item);
			break;
		}

        return result;
	}

    @Override
    protected void onPause() {
        // The dialog is dropped, not restored, so an error shown before pausing is gone when the
        // user returns.
        if(mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A login still running is cancelled, so its result never reaches this destroyed screen.
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
        }

        super.onDestroy();
    }

    private void showErrorDialog(String err) {
        // The OK label comes from the dictionary; if it never loaded, the platform's own OK string
        // is used.
        String okString = mOkayButton.getText().toString();

        if(TextUtils.isEmpty(okString))
            okString = this.getString(android.R.string.ok);

        // The cast requires the root view of dialog_delete_warning to be a TextView.
        TextView messageTextView = (TextView) getLayoutInflater().inflate(R.layout.dialog_delete_warning, null);
        messageTextView.setText(err);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setView(messageTextView)
            .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Both views are made visible first so a fade can run in either direction; each end
			// listener then sets the final state, GONE for the view that faded out.
			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});

			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Runs the network call off the main thread and hands the outcome back to the activity on the
	 * main thread.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Intent> {

        private final static String TAG = "UserLoginTask";

		@Override
		protected Intent doInBackground(Void... params) {
			Intent intent = null;

			try {
                // mEventCode is read on the background thread after attemptLogin stored it.
                Bundle result = ServerUtil.authWithBackend(AuthenticatorActivity.this, mEventCode);
                intent = new Intent();
                intent.putExtras(result);
			} catch (Exception e) {
				Log.w(TAG, "Failed to authorise with server: " + e.getMessage());
                e.printStackTrace();
                // null marks a network or parsing failure, unlike a server rejection, which still
                // yields an intent carrying AUTH_ERROR.
                intent = null;
			}

			return intent;
		}

		@Override
		protected void onPostExecute(final Intent result) {
			// Cleared first so attemptLogin accepts a new attempt while the error dialog is up.
			mAuthTask = null;

            if(result != null)
                finishLogin(result);
            else {
                // With no server answer, the translated help text is shown as the error message.
                String err = mHelpTextView.getText().toString();
                showErrorDialog(err);
            }

			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			// After onDestroy cancels the task, this runs instead of onPostExecute, so finishLogin
			// never runs.
			mAuthTask = null;
			showProgress(false);
		}

	}
}
