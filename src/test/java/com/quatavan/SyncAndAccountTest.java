/*
 * Tests of background sync, the auto-sync setting and the account authenticator. Each of the
 * latter two services is reached through the binder that the manifest-declared service returns,
 * the way the system reaches it. The sync helper drives the sync adapter over its binder and
 * blocks until the adapter reports that it has finished. The lead checks read the Sync tab
 * counters, which change as the local backend's sync handler keeps N and U leads, drops D leads
 * and returns contact lines for known attendees.
 */
package com.quatavan;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.database.auth.AuthenticatorActivity;
import com.quatavan.main.MainActivity;
import com.quatavan.settings.SettingsFragment;
import com.quatavan.syncstatus.Tab4SyncFragment;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SyncAndAccountTest {

	/** Binds the app's service for the action, found through its manifest as Android finds it. */
	private static IBinder bind(String action) throws Exception {
		// Restricting the intent to the app's package keeps the lookup to this app's own services.
		Intent intent = new Intent(action).setPackage("com.quatavan");
		List<android.content.pm.ResolveInfo> services = RuntimeEnvironment.getApplication()
				.getPackageManager().queryIntentServices(intent, 0);
		// Exactly one service must answer the action, otherwise the choice below would be
		// ambiguous.
		assertEquals(1, services.size());
		Class<? extends Service> type = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
		// setupService creates the service and runs onCreate, and onBind hands back the binder the
		// framework would receive.
		return Robolectric.setupService(type).onBind(intent);
	}

	/** Runs a sync through the sync service, as the sync framework does. */
	private static void sync(Account account, Bundle extras) throws Exception {
		// onFinished may arrive on another thread, so a latch makes the test wait for it.
		CountDownLatch finished = new CountDownLatch(1);
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync framework calls as the system
		ISyncAdapter.Stub.asInterface(bind("android.content.SyncAdapter")).startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				finished.countDown();
			}
		}, MyContentProvider.AUTHORITY, account, extras);
		// The caller identity is reset so later calls in the test are not treated as coming from
		// the system.
		ShadowBinder.setCallingUid(Process.myUid());
		// The test fails if the sync has not finished within 15 seconds.
		assertTrue(finished.await(15, SECONDS));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a lead's URI by appending its server id to the leads URI.
	 */
	private static Uri lead(String serverId) {
		return Uri.withAppendedPath(MyContentProvider.Uris.LEADS, serverId);
	}

	@Test
	public void syncSendsLeadsWritesBackContactsDropsDeletedOnesAndUpdatesTheCounts() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		ContentResolver resolver = main.getContentResolver();
		App.scanAndOpen(main, "1001");
		App.scanAndOpen(main, "1002");
		ContentValues phone = new ContentValues();
		phone.put("phone", "999");
		// A local phone number that the server's contact data should overwrite during sync.
		resolver.update(lead("1001"), phone, null, null);
		View tab = App.page(main, 2, Tab4SyncFragment.class).getView();
		assertEquals("Total leads: 2", text(tab, R.id.text1));
		assertEquals("0 synced", text(tab, R.id.text2));
		assertEquals("2 awaiting sync", text(tab, R.id.text3));

		// Pressing the button only requests a sync; the sync itself runs below through the sync
		// service.
		tab.findViewById(R.id.button_sync_now).performClick();
		Account account = AuthUtil.getUserAccount(main);
		ShadowContentResolver.Status requested = ShadowContentResolver.getStatus(account, MyContentProvider.AUTHORITY);
		// A button press yields one request that is both expedited and manual.
		assertEquals(1, requested.syncRequests);
		assertTrue(requested.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
		assertTrue(requested.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

		sync(account, requested.syncExtras);
		App.until(() -> text(tab, R.id.text2).equals("2 synced"));
		assertEquals("0 awaiting sync", text(tab, R.id.text3));
		Cursor c = App.lead(main, "1001");
		// The backend returns the attendee's first eight fields for every lead it keeps, and the
		// app writes them back, replacing "999".
		assertEquals("0111 222333", c.getString(c.getColumnIndexOrThrow("phone")));
		assertEquals(0, c.getInt(c.getColumnIndexOrThrow("is_new")));
		c.close();

		ContentValues deleted = new ContentValues();
		deleted.put("is_deleted", 1);
		// requires_sync makes the deletion go out as a D record, which the backend removes and no
		// longer answers for.
		deleted.put("requires_sync", 1);
		resolver.update(lead("1002"), deleted, null, null);
		sync(account, new Bundle());
		App.until(() -> text(tab, R.id.text1).equals("Total leads: 1"));
		assertEquals("1 synced", text(tab, R.id.text2));
		// After that sync, the deleted lead is gone from the local table as well.
		assertEquals(0, App.count(lead("1002"), null));

		// a lead saved while the sync's request is under way stays waiting for the next sync
		resolver.registerContentObserver(lead("1001"), false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				// Unregistering first makes the observer act only once, on the sync's first change
				// to lead 1001.
				resolver.unregisterContentObserver(this);
				ContentValues rating = new ContentValues();
				rating.put("starRating", 4);
				rating.put("requires_sync", 1);
				// A fresh modified time marks this edit as later than the data the running sync
				// sent.
				rating.put("modified", new Timestamp(System.currentTimeMillis()).toString());
				resolver.update(lead("1001"), rating, null, null);
			}
		});
		sync(account, new Bundle());
		// The edit made during the sync is not cleared by that sync, so one lead stays waiting.
		App.until(() -> text(tab, R.id.text3).equals("1 awaiting sync"));
	}

	@Test
	public void autoSyncCheckboxMirrorsAndSetsTheSystemFlag() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		Account account = AuthUtil.getUserAccount(main);
		// The system flag is set first, so the checkbox must show it when the settings page opens.
		ContentResolver.setSyncAutomatically(account, MyContentProvider.AUTHORITY, true);
		CheckBox autoSync = (CheckBox) App.page(main, 3, SettingsFragment.class).getView()
				.findViewById(R.id.pref_auto_sync);
		assertEquals("Sync automatically", autoSync.getText().toString());
		assertTrue(autoSync.isChecked());

		// Each click flips the system flag, so two clicks restore it.
		autoSync.performClick();
		assertFalse(ContentResolver.getSyncAutomatically(account, MyContentProvider.AUTHORITY));
		autoSync.performClick();
		assertTrue(ContentResolver.getSyncAutomatically(account, MyContentProvider.AUTHORITY));
	}

	@Test
	public void authenticatorAddsAccountsThroughSignInAndAnswersTheStoredToken() throws Exception {
		// A completed sign-in supplies the account that getAuthToken is asked about below.
		App.signIn(App.launch(), App.EVENT_CODE);
		// Android's account manager, which calls the authenticator, holds this permission
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				bind(AccountManager.ACTION_AUTHENTICATOR_INTENT));
		// A one-element array lets the anonymous response hand its result back to the test.
		Bundle[] answer = new Bundle[1];
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle result) {
				answer[0] = result;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				// Any authenticator error fails the test with the authenticator's message.
				throw new AssertionError(errorMessage);
			}
		};

		// addAccount does not create an account itself but answers with an intent for the sign-in
		// screen, flagged as adding and carrying the response to report to.
		authenticator.addAccount(response, "quatavan.com", AuthUtil.AUTH_TOKEN_TYPE, null, new Bundle());
		Intent signIn = answer[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(AuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
		assertTrue(signIn.getBooleanExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));
		assertTrue(signIn.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

		Account account = AuthUtil.getUserAccount(RuntimeEnvironment.getApplication());
		// The same response is reused, so answer[0] now holds the token answer, which is the
		// stored event code.
		authenticator.getAuthToken(response, account, AuthUtil.AUTH_TOKEN_TYPE, new Bundle());
		assertEquals(App.EVENT_CODE, answer[0].getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals(account.name, answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
	}
}
