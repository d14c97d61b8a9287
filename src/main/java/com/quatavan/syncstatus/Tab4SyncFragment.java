/*
 * Shows how many records are synced and how many await sync, and lets the user start a sync.
 * Creating the content view wires the sync button, registers this fragment as a sync status
 * observer and requests three label strings from Dictionary. The cursor loader starts only once
 * those labels arrive, so the loader result can always be labelled. Loader rows are summed into
 * synced and awaiting totals, and each sync status change swaps the button for a progress view.
 * The observer registered at creation is removed in onDestroyView.
 */
package com.quatavan.syncstatus;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatavan.ProgressFragment;
import com.quatavan.R;
import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.dictionary.Dictionary;

import java.util.HashMap;

public class Tab4SyncFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<Cursor>, Dictionary.DictionaryQueryCallback, SyncStatusObserver {
	
	private static final int LOADER_ID = 4;
	
	private TextView mTotalCountView;
	private TextView mAlreadySyncedView;
	private TextView mAwaitingSyncView;
	
	private static final String DICT_TOTAL_REC = "totalRec";
	private static final String DICT_ALREADY_SYNC = "alreadySync";
	private static final String DICT_AWAIT_SYNC = "awaitSync";
	
	private HashMap<String,String> mDictionary;
	
	private View mSyncButton;
	private View mSyncProgress;
	/**
	 * Handle from addStatusChangeListener, non-null only while this fragment is registered.
	 */
	private Object syncObserverHandle;
	

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		showProgress(true, false);
		View root = inflater.inflate(R.layout.tab_4_sync_layout, container, false);
		
		mSyncButton = root.findViewById(R.id.button_sync_now);
		mSyncProgress = root.findViewById(R.id.progress_sync_status);
		
		mSyncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request immediate sync
				AuthUtil.requestImmediateSync(getActivity());
			}
		});
		
		// Register for notifications when sync changes
		syncObserverHandle = ContentResolver.addStatusChangeListener(
				ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE
				| ContentResolver.SYNC_OBSERVER_TYPE_PENDING, this);
		// Update UI immediately
		onStatusChanged(0);
		
		mTotalCountView = (TextView)root.findViewById(R.id.text1);
		mAlreadySyncedView = (TextView)root.findViewById(R.id.text2);
		mAwaitingSyncView = (TextView)root.findViewById(R.id.text3);
		
		// Labels are fetched before any counting; the loader waits for this callback.
		Dictionary.query(getActivity(), this, DICT_TOTAL_REC, DICT_ALREADY_SYNC, DICT_AWAIT_SYNC);
		
		return root;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle searchArgs) {
		return new CursorLoader(getActivity(), MyContentProvider.Uris.SYNC_STATS, null, null, null, null);
	}

	@Override
	public void onDestroyView() {
		if (syncObserverHandle != null) {
			ContentResolver.removeStatusChangeListener(syncObserverHandle);
			syncObserverHandle = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDictionaryLoaded(HashMap<String, String> dictionary) {
		mDictionary = dictionary;
		// Starting the loader here, not at creation, guarantees mDictionary is set when
		// onLoadFinished runs.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	/**
	 * On failure the loader is never started, so the counts are not shown.
	 */
	@Override
	public void onDictionaryLoadFailed() {
		// do nothing
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// do nothing
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Each row holds a requires_sync flag and a _count, and counts are summed per flag. For
		// rows (1, 3) and (0, 5), requireSync is 3, alreadySync is 5 and total is 8. Any flag
		// other than 1 counts as synced, and an empty cursor gives zeros.
		int requireSync = 0;
		int alreadySync = 0;
		if (c.moveToFirst()) {
			do {
				boolean awaitingSync = 1 == c.getInt(c.getColumnIndexOrThrow("requires_sync"));
				int count = c.getInt(c.getColumnIndexOrThrow("_count"));
				if (awaitingSync) requireSync += count;
				else alreadySync += count;
			} while (c.moveToNext());
		}
		int total = requireSync+alreadySync;
		// The total label puts the word before the number, while the other two put the number
		// first.
		mTotalCountView.setText(mDictionary.get(DICT_TOTAL_REC)+" "+total);
		mAlreadySyncedView.setText(alreadySync+" "+mDictionary.get(DICT_ALREADY_SYNC));
		mAwaitingSyncView.setText(requireSync+" "+mDictionary.get(DICT_AWAIT_SYNC));
		showProgress(false,true);
	}

	@Override
	public void onStatusChanged(int which) {
		boolean syncActive = ContentResolver.isSyncActive(AuthUtil.getUserAccount(getActivity()), MyContentProvider.AUTHORITY);
		// The view changes are posted to the UI thread because this callback can arrive from
		// whichever thread reports sync status.
		getActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	// Exactly one of the sync button and the progress view is visible at a time.
		    	if (syncActive) {
		    		mSyncProgress.setVisibility(View.VISIBLE);
		    		mSyncButton.setVisibility(View.GONE);
		    	} else {
		    		mSyncButton.setVisibility(View.VISIBLE);
		    		mSyncProgress.setVisibility(View.GONE);
		    	}
		    }
		});
	}
	
}
