/*
 * Edits six follow-up code names held in the follow-up codes table, one text field per slot, where
 * a row's _id is its slot index from 0 to 5. Setup runs in a fixed order: the view is built with
 * progress shown, the dictionary query fills hints and button labels, and only then is the loader
 * started to write the stored names into the fields. Pressing OK replaces the whole table with the
 * current field texts and closes the dialog, while Cancel only closes it.
 */
package com.quatavan.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quatavan.DialogFragmentWithProgress;
import com.quatavan.R;
import com.quatavan.database.MyContentProvider;
import com.quatavan.dictionary.Dictionary;

import java.util.HashMap;

/**
 * Displays a custom follow up dialog allowing user to customise their follow
 * up codes.
 */
public class CustomiseFollowUpsDialog extends DialogFragmentWithProgress
        implements Dictionary.DictionaryQueryCallback, View.OnClickListener, 
                LoaderManager.LoaderCallbacks<Cursor> {
    
    private static final String TAG = "CustomiseFollowUpsDialog";
    
    private static final String DICT_CANCEL = "cancel";
    
    private static final String DICT_OK = "ok";
    
    private static final String DICT_TEXT_HINT = "tapEdit";
    
    private static final String DICT_TEXT_TITLE = "custFU";

    private static final int LOADER_ID = 0;
    
    private Button mButtonCancel;

    private Button mButtonOk;

    /**
     * Field i corresponds to the row with _id i, both when loading and when saving.
     */
    private TextView[] mTextViews;
    
    /**
     * Builds one row per field with _id equal to its index and the trimmed text as name, so a
     * blank field is stored as an empty name rather than skipped; field 2 holding " Call back "
     * becomes {_id=2, name="Call back"}.
     */
    private void attemptSave() {
        int length = mTextViews.length;
        ContentValues[] values = new ContentValues[length];
        for (int i = 0; i < length; i++) {
            ContentValues value = new ContentValues();
            value.put("_id", i);
            value.put("name", mTextViews[i].getText().toString().trim());
            values[i] = value;
        }
        
        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = MyContentProvider.Uris.FOLLOWUP_CODES;
        // Every row is deleted before the insert, so the table ends up holding exactly the six
        // slots just built and no rows with other ids.
        cr.delete(uri, null, null);
        cr.bulkInsert(uri, values);
    }
    
    @Override
    public void onClick(View v) {
        // Clicks from any view other than the two buttons match no case and do nothing.
        switch (v.getId()) {
            case R.id.button_ok:
                attemptSave();
                // Falls through to dismiss the dialog after saving

            case R.id.button_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_custom_followup, 
                container, false);
        
        // The array size, the six lookups and the layout ids text1 to text6 must agree, because
        // array index doubles as the stored _id.
        mTextViews = new TextView[6];
        mTextViews[0] = (TextView) view.findViewById(R.id.text1);
        mTextViews[1] = (TextView) view.findViewById(R.id.text2);
        mTextViews[2] = (TextView) view.findViewById(R.id.text3);
        mTextViews[3] = (TextView) view.findViewById(R.id.text4);
        mTextViews[4] = (TextView) view.findViewById(R.id.text5);
        mTextViews[5] = (TextView) view.findViewById(R.id.text6);
        
        mButtonOk = (Button) view.findViewById(R.id.button_ok);
        mButtonOk.setOnClickListener(this);
        mButtonCancel = (Button) view.findViewById(R.id.button_cancel);
        mButtonCancel.setOnClickListener(this);
 
        // Progress stays visible until onLoadFinished has filled the fields.
        showProgress(true, false);
        Dictionary.query(getActivity(), this, DICT_CANCEL, DICT_OK,
                DICT_TEXT_HINT, DICT_TEXT_TITLE);
        
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = MyContentProvider.Uris.FOLLOWUP_CODES;
        String[] projection = { "_id", "name" };
        String selection = null, sortOrder = null;
        String[] selectionArgs = null;
        return new CursorLoader(getActivity(), uri, projection, selection, 
                selectionArgs, sortOrder);
    }

    @Override
    public void onDictionaryLoaded(HashMap<String, String> dictionary) {
        for (TextView textview : mTextViews) {
            textview.setHint(dictionary.get(DICT_TEXT_HINT));
        }
        mButtonCancel.setText(dictionary.get(DICT_CANCEL));
        mButtonOk.setText(dictionary.get(DICT_OK));

        // Starting the loader only after the dictionary arrives means the stored names are loaded
        // after hints and labels are set. Since onDictionaryLoadFailed does nothing, a failed
        // dictionary query leaves the loader unstarted and the progress indicator showing.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onDictionaryLoadFailed() {
        // Unused
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Unused
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With an empty cursor no field is filled, but the progress indicator is still hidden
        // below.
        if (cursor.moveToFirst()) {
            do {
                // _id uses getColumnIndexOrThrow, so a missing column throws here, while name uses
                // getColumnIndex.
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String followUp = cursor.getString(cursor.getColumnIndex("name"));
                // A row id outside 0 to 5, such as 6 or -1, throws on the array access and is
                // logged and skipped instead of ending the load.
                try {
                    mTextViews[id].setText(followUp);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.w(TAG, "Follow up code (" + followUp + 
                            ") in database with invalid id (" + id + ")");
                }
            } while (cursor.moveToNext());
        }
        showProgress(false, true);
    }

}
