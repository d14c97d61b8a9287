/*
 * Confirms and then performs a full reset. The OK button clears the default shared preferences,
 * asks the content provider to drop its database, removes the user account and, once removal
 * reports back, restarts the app at LaunchActivity. The dialog stays behind a progress indicator
 * until the dictionary query supplies the title, message and button texts. If that query fails the
 * dialog dismisses itself, so OK is not offered without its warning text.
 */
package com.quatavan.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quatavan.DialogFragmentWithProgress;
import com.quatavan.R;
import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.dictionary.Dictionary;
import com.quatavan.startup.LaunchActivity;

import java.util.HashMap;

/**
 * Will display a dialog to warn a user before activating a new event. After 
 * confirmation, all local preferences and data are cleared, the user account 
 * is removed and the app is restarted.
 */
public class ResetWarningDialog extends DialogFragmentWithProgress
    implements Dictionary.DictionaryQueryCallback, View.OnClickListener {
    
    private static final String DICT_TITLE_TEXT = "activNewEvent";
    
    private static final String DICT_CONTENT_TEXT = "newEventConf";
    
    private static final String DICT_OK = "ok";
    
    private static final String DICT_CANCEL = "cancel";
    
    private TextView mTitleView;
    
    private TextView mTextView;
    
    private Button mButtonOkay;
    
    private Button mButtonCancel;
    
    /**
     * Progress is shown and outside touches are disabled first, so the dialog cannot be dismissed
     * by a stray tap while the reset is under way.
     */
    private void activateNewEvent() {
        showProgress(true, true);
        getDialog().setCanceledOnTouchOutside(false);
        
        // Clear all local data
        PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .edit()
                .clear()
                .commit();
        // The provider acts on the DROP_DATABASE URI itself; no selection or arguments are passed.
        Uri uri = MyContentProvider.Uris.DROP_DATABASE;
        getActivity().getContentResolver().delete(uri, null, null);
        
        final AccountManager am = AccountManager.get(getActivity());
        final Account userAccount = AuthUtil.getUserAccount(getActivity());
        // removeAccount is asynchronous and the callback runs when it completes, on the main
        // thread because no handler is given. The Boolean result is not read, so the restart
        // happens whatever the removal reports.
        am.removeAccount(userAccount, 
                new AccountManagerCallback<Boolean>() {
            
            @Override
            public void run(AccountManagerFuture<Boolean> result) {
                Intent i = new Intent(getActivity(), LaunchActivity.class);
                // Starts LaunchActivity in a new task and finishes the main screen, so that
                // nothing of the old event stays behind it.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                // The activity that hosts this dialog is finished after LaunchActivity is started.
                getActivity().finish();
            }
        }, 
                null);
    }
    
    @Override
    public void onClick(View v) {
        // Clicks from views other than the two buttons are ignored.
        switch(v.getId()) {
            case R.id.button_cancel:
                dismiss();
                break;
                
            case R.id.button_ok:
                activateNewEvent();
                break;
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reset_warning, container, 
                false);
        
        // Progress stays visible until onDictionaryLoaded has set every text.
        showProgress(true, false);
        
        mTitleView = (TextView) view.findViewById(R.id.text_title);
        mTextView = (TextView) view.findViewById(R.id.text_content);
        mButtonOkay = (Button) view.findViewById(R.id.button_ok);
        mButtonCancel = (Button) view.findViewById(R.id.button_cancel);
        
        mButtonOkay.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        
        Dictionary.query(getActivity(), this, DICT_TITLE_TEXT, 
                DICT_CONTENT_TEXT, DICT_OK, DICT_CANCEL);
        
        return view;
    }

    @Override
    public void onDictionaryLoaded(HashMap<String, String> dictionary) {
        mTitleView.setText(dictionary.get(DICT_TITLE_TEXT));
        mTextView.setText(dictionary.get(DICT_CONTENT_TEXT));
        mButtonOkay.setText(dictionary.get(DICT_OK));
        mButtonCancel.setText(dictionary.get(DICT_CANCEL));
        
        showProgress(false, true);
    }

    @Override
    public void onDictionaryLoadFailed() {
        dismiss();
    }

}
