/*
 * Hosts the main tabbed screen: action bar tabs kept in step with a ViewPager of leads, email,
 * optional sync and settings pages, plus a menu action that launches a barcode scanner and stores
 * the scanned lead. Nothing is built until Dictionary returns the localized labels. onCreate shows
 * progress and queries it, and onDictionaryLoaded builds the pager adapter, tabs and menu titles.
 * A local language-change broadcast repeats the query so all of these are rebuilt. Scan results
 * arrive in onActivityResult, are inserted asynchronously and then opened for editing.
 */
package com.quatavan.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.quatavan.EditLeadInfoActivity;
import com.quatavan.ProgressActivity;
import com.quatavan.R;
import com.quatavan.ScanUtil;
import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.dictionary.Dictionary;
import com.quatavan.leadslist.LeadsListFragment;
import com.quatavan.main.emailleads.Tab3EmailFragment;
import com.quatavan.settings.SettingsFragment;
import com.quatavan.syncstatus.Tab4SyncFragment;

import external.source.IntentIntegrator;

import java.util.HashMap;

public class MainActivity extends ProgressActivity implements Dictionary.DictionaryQueryCallback, ActionBar.TabListener {

    /**
     * Supplies three or four pages depending on whether the user's account has a non-empty
     * SyncURL. When it does not, position 2 maps to the settings page so positions stay
     * contiguous.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Decided once in the constructor; a change to SyncURL is only picked up when a new
         * adapter is built, such as after a language change.
         */
        private final boolean mShowSyncFragment;
        private final String[] mSectionTitles;
        private final int[] mSectionIcons;

        public SectionsPagerAdapter(final Context context,
                                    final HashMap<String, String> dictionary, final FragmentManager fm) {
            super(fm);

            final Account userAccount = AuthUtil.getUserAccount(context);
            final AccountManager accountManager = AccountManager.get(context);
            final String syncUrl = accountManager.getUserData(userAccount, "SyncURL");
            mShowSyncFragment = !TextUtils.isEmpty(syncUrl);

            // Both arrays always hold four entries in the full layout order; getPageIcon and
            // getPageTitle remap position 2 when sync is hidden.
            mSectionTitles = new String[] { dictionary.get(DICT_LEADS), dictionary.get(DICT_EMAIL),
                    dictionary.get(DICT_SYNC), dictionary.get(DICT_SETTINGS) };

            mSectionIcons = new int[] { R.drawable.ic_action_user_holo_dark,
                    R.drawable.ic_action_mail_holo_dark,
                    R.drawable.ic_action_reload_holo_dark, R.drawable.ic_action_settings_holo_dark };
        }

        @Override
        public int getCount() {
            return mShowSyncFragment ? 4 : 3;
        }

        @Override
        public Fragment getItem(final int position) {

            final Fragment result;
            switch (position) {
                case 0:
                    result = new LeadsListFragment();
                    break;
                case 1:
                    result = new Tab3EmailFragment();
                    break;
                case 2:
                    // With sync hidden there is no break, so position 2 falls through to case 3
                    // and returns SettingsFragment.
                    if (mShowSyncFragment) {
                        result = new Tab4SyncFragment();
                        break;
                    }
                case 3:
                    result = new SettingsFragment();
                    break;
                default:
                    result = null;
                    break;
            }
            return result;
        }

        public int getPageIcon(final int position) {
            // Example: without sync getCount is 3, and position 2 recurses to index 3, the
            // settings icon, matching the page that getItem returns there.
            return !mShowSyncFragment && position == 2 ? getPageIcon(position + 1) : mSectionIcons[position];
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Same remapping as getPageIcon, so position 2 is titled with the settings label when
            // sync is hidden.
            return !mShowSyncFragment && position == 2 ? getPageTitle(position + 1) : mSectionTitles[position];
        }
    }

    private static final String TAG = "MainActivity";

    private static final String DICT_EMAIL = "email";
    private static final String DICT_LEADS = "leads";
    private static final String DICT_SETTINGS = "settings";
    private static final String DICT_SYNC = "sync";
    private static final String DICT_SCAN = "scan";
    private static final String DICT_DUP_LEAD = "dupLead";
    private static final String DICT_LAUNCH_SCANNER = "launchScanner";
    private ViewPager mViewPager;
    private SectionsPagerAdapter mPagerAdapter;

    /**
     * Null until the first successful load; the scan toast, the duplicate-lead toast and
     * onPrepareOptionsMenu all read it.
     */
    private HashMap<String, String> mDictionary;


    public void dispatchLeadsViewIntent(final Long leadId) {
        final Intent dispatchEditIntent = new Intent(this, EditLeadInfoActivity.class);
        dispatchEditIntent.putExtra(EditLeadInfoActivity.EXTRA_LEAD_ID, leadId);
        startActivity(dispatchEditIntent);
    }

    /**
     * Launch the external Barcode scanner activity
     */
    private void dispatchScanIntent() {
        // mDictionary is set here because the scan item that leads to this call is only shown once
        // onPrepareOptionsMenu finds a dictionary.
        Toast.makeText(this, mDictionary.get(DICT_LAUNCH_SCANNER), Toast.LENGTH_SHORT).show();
        IntentIntegrator.initiateScan(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Scanner activity result
            case IntentIntegrator.REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        onLeadInfoCapture(data);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show progress bar until the dictionary is loaded
        showProgress(true, false);

        setContentView(R.layout.tabs_viewpager_layout);

        // Register local broadcast to listen for change language events
        LocalBroadcastManager.getInstance(this).registerReceiver(mChangeLangBroadcastReceiver,
                new IntentFilter(Dictionary.INTENT_ACTION_LANGUAGE_CHANGE));

        queryDictionary();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mChangeLangBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public void onDictionaryLoaded(final HashMap<String, String> dictionary) {

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Set up the ViewPager with the sections adapter.
        mPagerAdapter = new SectionsPagerAdapter(this, dictionary, getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);

        // When swiping between different sections, select the corresponding
        // tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        // The adapter also provides a tab title.
        final int currentPosition = Math.max(actionBar.getSelectedNavigationIndex(), 0);
        // Clearing first prevents duplicate tabs when this runs again after a language change.
        actionBar.removeAllTabs();
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab().setText(mPagerAdapter.getPageTitle(i))
                    .setIcon(mPagerAdapter.getPageIcon(i)).setTabListener(this));
        }
        actionBar.setSelectedNavigationItem(currentPosition);

        // Save the dictionary
        mDictionary = dictionary;
        // Recreate the options menu
        supportInvalidateOptionsMenu();

        // Progress is hidden only after the tabs and menu are in place.
        showProgress(false, true);
    }

    @Override
    public void onDictionaryLoadFailed() {
        // No adapter or tabs are created on failure and mDictionary keeps its previous value, so
        // on a first load the menu stays hidden.
        Toast.makeText(this, R.string.dictionary_load_failed, Toast.LENGTH_LONG).show();
        showProgress(false, true);
    }

    private void onLeadInfoCapture(final Intent data) {
        try {
            // The token passed to startInsert is the lead's serverId, so onInsertComplete reuses
            // it as the id of the lead to open.
            final AsyncQueryHandler qh = new AsyncQueryHandler(
                    this.getContentResolver()) {
                @Override
                protected void onInsertComplete(int token, Object cookie, Uri uri) {
                    // A null URI means the lead already exists
                    if (uri == null) {
                        Toast.makeText(MainActivity.this, mDictionary.get(DICT_DUP_LEAD), Toast.LENGTH_SHORT).show();
                    }
                    // The lead is opened whether it was just inserted or already existed.
                    dispatchLeadsViewIntent((long) token);
                }
            };
            final ContentValues values = ScanUtil.scanResultToContentValues(data.getStringExtra("SCAN_RESULT"));
            // A missing serverId makes getAsInteger return null, and unboxing it throws; the catch
            // below turns that into a logged warning.
            final int leadId = values.getAsInteger("serverId");
            qh.startInsert(leadId, null, MyContentProvider.Uris.LEADS, values);
        } catch (final Exception e) {
            Log.w(TAG, "Unable to parse scan data info");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_scan_lead:
                dispatchScanIntent();
                break;
        }
        // super is called and its result returned even after the scan item is handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu is only shown once the dictionary has loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // super's return value is ignored; whether the menu shows depends only on mDictionary.
        boolean result = false;
        super.onPrepareOptionsMenu(menu);
        if (mDictionary != null) {
            menu.findItem(R.id.action_scan_lead).setTitle(mDictionary.get(DICT_SCAN));
            result = true;
        }
        return result;
    }

    @Override
    public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        final int pos = tab.getPosition();
        // Tab selection moves the pager, and the page-change listener set in onDictionaryLoaded
        // moves the tab, keeping both in step.
        mViewPager.setCurrentItem(pos);
    }

    @Override
    public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
    }

    /**
     * Requests every label this activity uses; the outcome arrives in onDictionaryLoaded or
     * onDictionaryLoadFailed.
     */
    protected void queryDictionary() {
        Dictionary.query(this, this, DICT_EMAIL, DICT_LEADS, DICT_SETTINGS, DICT_SYNC,
                DICT_SCAN, DICT_DUP_LEAD, DICT_LAUNCH_SCANNER);
    }

    /**
     * A field initializer, so the receiver already exists when onCreate registers it.
     */
    private BroadcastReceiver mChangeLangBroadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // A fresh query leads to onDictionaryLoaded, which rebuilds the tabs and menu
                    // titles in the new language.
                    queryDictionary();
                }
            };

}
