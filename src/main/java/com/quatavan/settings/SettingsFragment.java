/*
 * Builds the settings screen: four buttons each open a dialog fragment as a child of this
 * fragment, and a checkbox switches automatic sync for the user account. The checkbox is shown
 * only when the account has a non-empty SyncURL stored in its user data, and is hidden otherwise.
 * All labels come from a single dictionary query, and the screen stays behind a progress indicator
 * until they arrive.
 */
package com.quatavan.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quatavan.AboutUsFragment;
import com.quatavan.ProgressFragment;
import com.quatavan.R;
import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.dictionary.Dictionary;

import java.util.HashMap;

/**
 * Provides a list of available settings the user can set
 */
public class SettingsFragment extends ProgressFragment 
        implements Dictionary.DictionaryQueryCallback { 
    
    private static final String DICT_FOLLOWUP_CODES = "folUpCodes";
    
    private static final String DICT_ACTIVATE_NEW_EVENT = "activNewEvent";
    
    private static final String DICT_AUTO_SYNC = "autoSync";
    
    private static final String DICT_ABOUT_US = "aboutUs";
    
    private static final String DICT_CHANGE_LANG = "changeLang";
    
    private Button mButtonAboutUs;

    private Button mButtonActivateNewEvent;

    private Button mButtonChangeLanguage;

    private Button mButtonEditFollowUpCodes;
    
    private CheckBox mCheckBoxAutoSync;
    
    /**
     * Each click creates a new instance by class name through Fragment.instantiate with no
     * arguments, so every class passed in needs a public no-argument constructor. It is shown
     * through the child fragment manager, which ties the dialog to this fragment rather than to
     * the activity.
     */
    private void bindViewToDialog(View view, 
            final Class<? extends DialogFragment> dialogClass, 
            final String tag) {
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                FragmentManager fm = getChildFragmentManager();
                DialogFragment dialog = (DialogFragment) Fragment.instantiate(
                        getActivity(), dialogClass.getName(), null);
                dialog.show(fm, tag);
            }
        });
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater,
            ViewGroup container, final Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.fragment_settings, 
                container, false);
        
        mButtonEditFollowUpCodes = (Button) view.findViewById(R.id.pref_follow_up_codes);
        mButtonActivateNewEvent = (Button) view.findViewById(R.id.pref_activate_new_event);
        mCheckBoxAutoSync = (CheckBox) view.findViewById(R.id.pref_auto_sync);
        mButtonAboutUs = (Button) view.findViewById(R.id.pref_about_us);
        mButtonChangeLanguage = (Button) view.findViewById(R.id.change_language);
        
        bindViewToDialog(mButtonEditFollowUpCodes, 
                CustomiseFollowUpsDialog.class, "custom_follow_up_dialog");
        bindViewToDialog(mButtonActivateNewEvent, ResetWarningDialog.class, 
                "reset_warning_dialog");
        bindViewToDialog(mButtonChangeLanguage, ChangeLanguageDialog.class, 
                "change_language_dialog");
        // The Class<? extends DialogFragment> parameter means AboutUsFragment must itself be a
        // DialogFragment to be passed here.
        bindViewToDialog(mButtonAboutUs, AboutUsFragment.class, 
                "about_us_fragment");
        
        final Account userAccount = AuthUtil.getUserAccount(getActivity());
        final AccountManager accountManager = AccountManager.get(getActivity());
        // getUserData yields null when the key is absent, and TextUtils.isEmpty treats null and ""
        // alike, so both hide the checkbox.
        final String syncUrl = accountManager.getUserData(userAccount, "SyncURL");
        
        if (TextUtils.isEmpty(syncUrl)) {
            mCheckBoxAutoSync.setVisibility(View.GONE);
        } else {
            // The saved sync state is applied before the listener is attached, so setChecked here
            // does not trigger a write back to ContentResolver.
            boolean autoSync = ContentResolver.getSyncAutomatically(userAccount, 
                    MyContentProvider.AUTHORITY);
            mCheckBoxAutoSync.setChecked(autoSync);
            mCheckBoxAutoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle takes effect at once for this account and authority; there is no
                    // separate save step.
                    ContentResolver.setSyncAutomatically(userAccount, 
                            MyContentProvider.AUTHORITY, isChecked);
                }
            });
        }
        
        // Progress stays visible until onDictionaryLoaded has set the labels.
        showProgress(true, false);
        
        Dictionary.query(getActivity(), this, DICT_FOLLOWUP_CODES, 
                DICT_ACTIVATE_NEW_EVENT, DICT_AUTO_SYNC, DICT_ABOUT_US, 
                DICT_CHANGE_LANG);
        
        return view;
    }

    @Override
    public void onDictionaryLoaded(HashMap<String, String> dictionary) {
        mButtonAboutUs.setText(dictionary.get(DICT_ABOUT_US));
        mButtonActivateNewEvent.setText(dictionary.get(DICT_ACTIVATE_NEW_EVENT));
        mButtonChangeLanguage.setText(dictionary.get(DICT_CHANGE_LANG));
        mButtonEditFollowUpCodes.setText(dictionary.get(DICT_FOLLOWUP_CODES));
        // The checkbox gets its text even when it is hidden.
        mCheckBoxAutoSync.setText(dictionary.get(DICT_AUTO_SYNC));
        
        showProgress(false, true);
    }

    @Override
    public void onDictionaryLoadFailed() {
        // Unused
    }

}
