/*
 * Keeps one SyncAdapter in a static field, created under a lock in onCreate, and answers every
 * bind with that adapter's binder; onBind relies on onCreate having run first.
 */
package com.quatavan.database;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android's sync framework the SyncAdapter, created once per process.
 */
public class SyncService extends Service {

	private static final Object sSyncAdapterLock = new Object();
	private static SyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
