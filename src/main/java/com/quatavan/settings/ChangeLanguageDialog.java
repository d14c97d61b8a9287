/*
 * Lists the languages from the content provider's languages table, sorted by their "dsc" text, and
 * lets the user pick one as the display language. The adapter and loader are created on attach,
 * before any view exists, and the list view takes that same adapter when it is built. The loader
 * fills the adapter and hides the progress indicator, while a separate dictionary query supplies
 * the translated title. Tapping a row stores its id as the display-language preference, broadcasts
 * a language change within the app and dismisses the dialog.
 */
package com.quatavan.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatavan.DialogFragmentWithProgress;
import com.quatavan.R;
import com.quatavan.database.MyContentProvider;
import com.quatavan.dictionary.Dictionary;

import java.util.HashMap;

/**
 * Displays a list of possible languages to select from.
 */
public class ChangeLanguageDialog extends DialogFragmentWithProgress
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
                Dictionary.DictionaryQueryCallback {
    
    /**
     * Dictionary key for the dialog title.
     */
    private static final String DICT_CHANGE_LANG = "changeLang";

    private static final int LOADER_ID = 0;

    /**
     * FROM and TO work as a pair: the "dsc" column of each row is shown in text1 of the list item
     * layout, so both arrays must stay the same length and in matching order.
     */
    private static final String[] FROM = new String[] { 
        "dsc" 
    };

    private static final int[] TO = new int[] { 
        android.R.id.text1 
    };

    private SimpleCursorAdapter mListAdapter;

    private ListView mListView;

    private TextView mTitleView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter starts with no cursor and shows an empty list until onLoadFinished swaps one
        // in.
        mListAdapter = new SimpleCursorAdapter(getActivity(), 
                R.layout.listitem_change_language, null, FROM, TO, 0);
        // Loader 0 is started here and destroyed in onDetach, so each attach runs a fresh query.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_language, 
                container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mListAdapter);
        // The progress indicator is shown only when there is no saved state; onLoadFinished hides
        // it once rows arrive.
        if (savedInstanceState == null) {
            showProgress(true, true);
        }
        mTitleView = (TextView) view.findViewById(R.id.text_title);
        // mTitleView is looked up before the query so onDictionaryLoaded has a view to write the
        // title into.
        Dictionary.query(getActivity(), this, DICT_CHANGE_LANG);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = MyContentProvider.Uris.LANGUAGES;
        // The cursor adapter needs a column named _id, so languages.id is aliased to it; that
        // value is the id later handed to onItemClick.
        String[] projection = { 
            "languages.id AS _id", 
            "dsc"
        };
        String selection = null, sortOrder = "dsc ASC";
        String[] selectionArgs = null;
        return new CursorLoader(getActivity(), uri, projection, selection, 
                selectionArgs, sortOrder);
    }

    @Override
    public void onDetach() {
        // Pairs with initLoader in onAttach so the loader does not outlive this attachment.
        getLoaderManager().destroyLoader(LOADER_ID);
        super.onDetach();
    }

    @Override
    public void onDictionaryLoaded(HashMap<String, String> dictionary) {
        mTitleView.setText(dictionary.get(DICT_CHANGE_LANG));
    }

    @Override
    public void onDictionaryLoadFailed() {
        // Unused
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the row's languages.id, stored as text; a row with id 3 is saved as "3". commit
        // writes synchronously, so the value is already stored when the broadcast below is
        // received.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
            .edit()
            .putString(Dictionary.PREF_DISPLAY_LANGUAGE, String.valueOf(id))
            .commit();
        // The broadcast goes through LocalBroadcastManager, so only receivers inside this app
        // process see it.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                new Intent(Dictionary.INTENT_ACTION_LANGUAGE_CHANGE));
        dismiss();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads one the loader is about to release.
        mListAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        // The loader owns the cursor, so the adapter only swaps it in and does not close the
        // previous one.
        mListAdapter.swapCursor(cursor);
        showProgress(false, true);
    }

}
