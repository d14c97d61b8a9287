/*
 * Shows the leads list with a live text filter and a user-selectable sort order, with menu labels
 * and the search hint fetched through Dictionary. One loader is created on attach and restarted
 * whenever the search text or sort choice changes. onCreateLoader rebuilds the query from
 * mSearchQuery and the sort id saved in default SharedPreferences. onLoadFinished creates the
 * adapter on the first result and swaps cursors afterwards. The sort menu only exists while
 * mDictionary is non-null, and tapping a row opens EditLeadInfoActivity for that lead.
 */
package com.quatavan.leadslist;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quatavan.EditLeadInfoActivity;
import com.quatavan.R;
import com.quatavan.database.MyContentProvider;
import com.quatavan.dictionary.Dictionary;

import java.util.HashMap;

public class LeadsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, Dictionary.DictionaryQueryCallback {

    private static final String TAG = "LeadsListFragment";

    private static final int LOADER_ID = 0;

    /**
     * Preference key whose value is the menu item id of the chosen sort, so it only has meaning to
     * the switch in onCreateLoader.
     */
    private static final String PREF_SORT_ORDER = "com.quatavan.leadslist."
            + "DEFAULT_SORT_ORDER";

    /**
     * The first four keys serve both as dictionary lookups for menu titles and as column names in
     * the ORDER BY clause; DICT_SEARCH_HINT is only a dictionary key.
     */
    private static final String DICT_DATE_TIME = "dateTime";
    private static final String DICT_RATING = "starRating";
    private static final String DICT_SURNAME = "lastName";
    private static final String DICT_COMPANY = "company";
    private static final String DICT_SEARCH_HINT = "search";

    private EditText mSearchTextView;
    private LeadsListAdapter mListAdapter;
    /**
     * Trimmed search box text; null or empty means no text filter is applied.
     */
    private String mSearchQuery;
    /**
     * Null until the dictionary loads and reset to null on failure; menu inflation and titling
     * both check it.
     */
    private HashMap<String, String> mDictionary;

    /**
     * leadId is the row's _id, which onCreateLoader aliases from leads.serverId, so the extra
     * carries the server id.
     */
    public void dispatchLeadsViewIntent(Long leadId) {
        Intent leadsViewIntent = new Intent(getActivity(), EditLeadInfoActivity.class);
        leadsViewIntent.putExtra(EditLeadInfoActivity.EXTRA_LEAD_ID, leadId);
        startActivity(leadsViewIntent);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Paired with destroyLoader in onDetach, so the loader lives exactly as long as the
        // attachment.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {

        final Uri uri = MyContentProvider.Uris.LEADS;
        // CursorAdapter needs a column named _id; aliasing leads.serverId supplies it and makes it
        // the id passed to onListItemClick.
        final String[] projection = new String[] { "leads."
                + "serverId" + " AS _id", "company",
                "contact_name", "starRating" };
        String selection = null;
        String[] selectionArgs = null;

        if (!TextUtils.isEmpty(mSearchQuery)) {
            selection = "company" + " LIKE ? OR " + "contact_name"
                    + " LIKE ?";
            // Example: typing "acme" binds "%acme%" to both placeholders, matching any company or
            // contact name that contains acme.
            final String searchStr = "%" + mSearchQuery + "%";
            selectionArgs = new String[] { searchStr, searchStr };
        }

        // Deleted leads are always excluded. The search clause is wrapped in parentheses so its OR
        // stays inside the AND, giving "is_deleted = 0 AND (company LIKE ? OR contact_name LIKE
        // ?)".
        if (TextUtils.isEmpty(selection)) {
            selection = "is_deleted" + " = 0";
        } else {
            selection = "is_deleted" + " = 0 AND (" + selection + ")";
        }

        // get the query order
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With no saved choice the list is sorted newest first.
        final int queryOrder = prefs.getInt(PREF_SORT_ORDER, R.id.menu_sort_time);
        final String sortOrder;
        switch (queryOrder) {
            case R.id.menu_sort_time:
                sortOrder = DICT_DATE_TIME + " DESC";
                break;
            case R.id.menu_sort_rating:
                sortOrder = DICT_RATING + " DESC";
                break;
            case R.id.menu_sort_company:
                sortOrder = DICT_COMPANY + " ASC";
                break;
            // menu_sort_lastname, and any other stored id, sort by lastName ascending.
            default:
                sortOrder = DICT_SURNAME + " ASC";
                break;
        }

        return new CursorLoader(this.getActivity(), uri,
                projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (mDictionary != null) { // The menu is only inflated once the dictionary has been loaded
            inflater.inflate(R.menu.fragment_leadslist, menu);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tab_2_leads_layout, container, false);
        mSearchTextView = (EditText) view.findViewById(R.id.search_box);
        mSearchTextView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts the loader, so each keystroke runs a new query with the
                // trimmed text.
                mSearchQuery = s.toString().trim();
                getLoaderManager().restartLoader(LOADER_ID, null, LeadsListFragment.this);
            }
        });

        // Request dictionary query
        Dictionary.query(getActivity(), this, DICT_COMPANY, DICT_DATE_TIME,
                DICT_RATING, DICT_SURNAME, DICT_SEARCH_HINT);

        return view;
    }

    @Override
    public void onDetach() {
        getLoaderManager().destroyLoader(LOADER_ID);
        super.onDetach();
    }

    @Override
    public void onDictionaryLoaded(final HashMap<String, String> dictionary) {
        mDictionary = dictionary;
        // Invalidating the menu makes onCreateOptionsMenu run again, now inflating the sort menu
        // because mDictionary is set.
        mSearchTextView.setHint(dictionary.get(DICT_SEARCH_HINT));
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onDictionaryLoadFailed() {
        // With the dictionary cleared, the next onCreateOptionsMenu skips inflation, so the sort
        // menu disappears.
        mDictionary = null;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position,
                                final long id) {
        dispatchLeadsViewIntent(id);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mListAdapter != null) {
            // Drops the adapter's reference to the cursor the reset loader owned; the adapter
            // itself is kept for the next load.
            mListAdapter.swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The first result creates and attaches the adapter. Later results, from restarts after
        // search or sort changes, replace the cursor in place; the loader, not swapCursor, closes
        // the old one.
        if (mListAdapter == null) {
            mListAdapter = new LeadsListAdapter(this.getActivity(), cursor);
            this.setListAdapter(mListAdapter);
        } else {
            mListAdapter.swapCursor(cursor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // All four sort items share one handler, and the item id itself is what gets persisted
            // as the sort key.
            case R.id.menu_sort_time:
            case R.id.menu_sort_rating:
            case R.id.menu_sort_lastname:
            case R.id.menu_sort_company:
                onSortOrderChanged(item.getItemId());
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mDictionary != null) {
            // Titles are localized from the dictionary; each find relies on the menu inflated in
            // onCreateOptionsMenu, which only happens when mDictionary is non-null.
            menu.findItem(R.id.menu_sort_time).setTitle(mDictionary.get(DICT_DATE_TIME));
            menu.findItem(R.id.menu_sort_rating).setTitle(mDictionary.get(DICT_RATING));
            menu.findItem(R.id.menu_sort_lastname).setTitle(mDictionary.get(DICT_SURNAME));
            menu.findItem(R.id.menu_sort_company).setTitle(mDictionary.get(DICT_COMPANY));
        }
    }

    /**
     * commit writes synchronously, so the restarted loader's onCreateLoader reads the new sort id.
     */
    private void onSortOrderChanged(final int sortOrderId) {
        // remember the new sort order
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putInt(PREF_SORT_ORDER, sortOrderId).commit();

        // restart the loader so that the query takes into account the new sort order
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

}
