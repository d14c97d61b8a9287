package com.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.main.MainActivity;
import com.quatavan.settings.SettingsFragment;
import com.quatavan.startup.LaunchActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static int count(MainActivity main, Uri uri) {
		Cursor c = main.getContentResolver().query(uri, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void tabsAreTitledIconedAndStayInStepWithThePages() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		ActionBar bar = main.getSupportActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		assertEquals(4, bar.getTabCount());
		String[] titles = { "Leads", "Email", "Sync", "Settings" };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], bar.getTabAt(i).getText());
			assertNotNull(bar.getTabAt(i).getIcon());
		}

		bar.selectTab(bar.getTabAt(2));
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertEquals(3, bar.getSelectedNavigationIndex());
	}

	@Test
	public void withoutASyncUrlThereIsNoSyncTab() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE_WITHOUT_SYNC);
		ActionBar bar = main.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Settings", bar.getTabAt(2).getText());
		View settings = App.page(main, 2, SettingsFragment.class).getView();
		assertEquals(View.GONE, settings.findViewById(R.id.pref_auto_sync).getVisibility());
	}

	@Test
	public void scanningStoresTheLeadAndOpensItOnceAndRefusesBadCodes() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);

		EditLeadInfoActivity opened = App.scanAndOpen(main, "1001");
		assertEquals(1001L, opened.getIntent().getLongExtra(EditLeadInfoActivity.EXTRA_LEAD_ID, 0));
		Cursor c = MainScreenTest.lead(main, "1001");
		assertEquals("Zenith Tools", c.getString(c.getColumnIndexOrThrow("company")));
		assertEquals(1, c.getInt(c.getColumnIndexOrThrow("requires_sync")));
		c.close();

		App.scanAndOpen(main, "1001");
		assertEquals("This lead is already captured", ShadowToast.getTextOfLatestToast());

		App.scan(main, Base64.getEncoder().encodeToString("1002,Mr,Bob".getBytes(StandardCharsets.UTF_8)));
		App.scan(main, "not base64 at all!");
		App.until(() -> true);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(1, count(main, MyContentProvider.Uris.LEADS));
	}

	static Cursor lead(android.app.Activity activity, String serverId) {
		Cursor c = activity.getContentResolver().query(
				Uri.withAppendedPath(MyContentProvider.Uris.LEADS, serverId), null, null, null, null);
		c.moveToFirst();
		return c;
	}

	@Test
	public void aboutUsShowsTheAppsNameAndVersion() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		App.page(main, 3, SettingsFragment.class).getView().findViewById(R.id.pref_about_us).performClick();
		App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("About us", shadowOf(about).getTitle());
		assertEquals("Lead Capture 1.0", shadowOf(about).getMessage());
	}

	@Test
	public void activatingANewEventClearsEverythingAndStartsAgain() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		App.scanAndOpen(main, "1001");
		SettingsFragment settings = App.page(main, 3, SettingsFragment.class);
		settings.getView().findViewById(R.id.pref_activate_new_event).performClick();
		View warning = App.dialog(settings.getChildFragmentManager(), "reset_warning_dialog");

		warning.findViewById(R.id.button_ok).performClick();
		App.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getAll().isEmpty());
		assertEquals(0, count(main, MyContentProvider.Uris.LEADS));
		assertEquals(0, count(main, MyContentProvider.Uris.LANGUAGES));
		assertNull(AuthUtil.getUserAccount(main));
		assertEquals(0, AccountManager.get(main).getAccounts().length);
	}
}
