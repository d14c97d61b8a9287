/*
 * Tests the main screen under Robolectric. It covers the tabs and how they depend on the event's
 * sync URL, scanning badges into leads, parsing badge fields, changing the display language and
 * the about dialog. It also covers activating a new event, which wipes all local data and returns
 * to the launch screen.
 */
package com.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.main.MainActivity;
import com.quatavan.settings.SettingsFragment;
import com.quatavan.startup.LaunchActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.ParseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void tabsAreTitledIconedAndStayInStepWithThePages() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		ActionBar bar = main.getSupportActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// With a sync URL there are four tabs, and they stay in step with the pager: selecting a
		// tab moves the pager, and moving the pager selects the tab.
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
		// The event without a sync URL has no Sync tab, so Settings moves to index 2 and its auto
		// sync preference is hidden.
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
		Cursor c = App.lead(main, "1001");
		assertEquals("Zenith Tools", c.getString(c.getColumnIndexOrThrow("company")));
		assertEquals(1, c.getInt(c.getColumnIndexOrThrow("requires_sync")));
		c.close();

		// A second scan of 1001 still opens the lead but warns with a toast, and no second row is
		// stored.
		App.scanAndOpen(main, "1001");
		assertEquals("This lead is already captured", ShadowToast.getTextOfLatestToast());

		// A badge with only three fields and text that is not Base64 are both refused: no screen
		// opens, and the lead count stays 1.
		App.scan(main, base64("1002,Mr,Bob"));
		App.scan(main, "not base64 at all!");
		// An always-true condition makes until only run the looper for one more second, so any
		// late work finishes before the checks.
		App.until(() -> true);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(1, App.count(MyContentProvider.Uris.LEADS, null));
	}

	@Test
	public void badgeFieldsSplitAtUnescapedCommasAndMustBeSixteen() throws Exception {
		// Sixteen fields: the escaped comma stays inside the company and its backslash is dropped,
		// " 0444 " is trimmed, and trailing empty fields give empty strings, such as country.
		String fields = "1004,Mr,Dan,Doe,dan@doe.example,Doe\\, Sons and Co,CEO, 0444 ,,,,,,,,";
		ContentValues values = ScanUtil.scanResultToContentValues(base64(fields));
		assertEquals("Doe, Sons and Co", values.getAsString("company"));
		assertEquals("0444", values.getAsString("phone"));
		assertEquals("", values.getAsString("country"));
		assertEquals(Integer.valueOf(1004), values.getAsInteger("serverId"));
		// the provider answers the lead's own address for it
		Uri stored = RuntimeEnvironment.getApplication().getContentResolver().insert(MyContentProvider.Uris.LEADS, values);
		assertEquals(1, App.count(stored, null));

		try {
			// One more comma makes 17 fields, which scanResultToContentValues rejects with
			// ParseException.
			ScanUtil.scanResultToContentValues(base64(fields + ","));
			fail("17 fields accepted");
		} catch (ParseException expected) {
		}
	}

	/**
	 * Encodes text as UTF-8 Base64, the form in which the scanner hands back a badge.
	 */
	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void languageChosenInSettingsRelabelsTheTabsOnce() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		SettingsFragment settings = App.page(main, 3, SettingsFragment.class);
		// Choosing Deutsch relabels the tabs in place: four tabs remain and the Settings tab stays
		// selected.
		settings.getView().findViewById(R.id.change_language).performClick();
		App.chooseGerman(settings.getChildFragmentManager(), "change_language_dialog");

		ActionBar bar = main.getSupportActionBar();
		App.until(() -> "Kontakte".equals(bar.getTabAt(0).getText()));
		assertEquals(4, bar.getTabCount());
		assertEquals("Einstellungen", bar.getTabAt(3).getText());
		assertEquals(3, bar.getSelectedNavigationIndex());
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

		// Confirming the warning clears the preferences, the leads and languages tables and the
		// account, then starts LaunchActivity.
		warning.findViewById(R.id.button_ok).performClick();
		App.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getAll().isEmpty());
		assertEquals(0, App.count(MyContentProvider.Uris.LEADS, null));
		assertEquals(0, App.count(MyContentProvider.Uris.LANGUAGES, null));
		assertNull(AuthUtil.getUserAccount(main));
		assertEquals(0, AccountManager.get(main).getAccounts().length);

		// The old main screen goes; a language chosen on the new launch screen reaches no stale one.
		App.destroy(main);
		// The launch screen is built from the intent that the old main screen started, and
		// choosing German relabels its own Skip button.
		LaunchActivity launch = App.next(main, LaunchActivity.class);
		App.until(() -> !launch.isProgressShowing());
		App.click(launch, R.id.button_change_language);
		App.chooseGerman(launch.getSupportFragmentManager(), "dialog_fragment");
		App.until(() -> "Weiter".equals(((TextView) launch.findViewById(R.id.button_skip)).getText().toString()));
	}
}
