package com.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quatavan.database.MyContentProvider;
import com.quatavan.leadslist.LeadsListFragment;
import com.quatavan.main.MainActivity;
import com.quatavan.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LeadsTest {

	/**
	 * Joins the adapter's item ids with single spaces: rows for 1001, 1003 and 1002 give "1001
	 * 1003 1002", and an empty list gives an empty string.
	 */
	private static String order(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.append(ids.length() > 0 ? " " : "").append(adapter.getItemId(i));
		}
		return ids.toString();
	}

	private static ListView leadsList(MainActivity main) {
		return App.page(main, 0, LeadsListFragment.class).getListView();
	}

	/**
	 * Clicks the sort menu item, then waits until the reloaded list shows the expected order,
	 * because the list is not reordered within the click itself.
	 */
	private static void sortBy(MainActivity main, int item, ListView list, String expected) {
		shadowOf(main).clickMenuItem(item);
		App.until(() -> order(list).equals(expected));
	}

	/**
	 * Reads one column of the lead's row as a string, so numeric flags are compared as "0" or "1".
	 */
	private static String column(MainActivity main, String serverId, String column) {
		Cursor c = App.lead(main, serverId);
		String value = c.getString(c.getColumnIndexOrThrow(column));
		c.close();
		return value;
	}

	@Test
	public void listSearchesSortsRemembersTheOrderAndOpensLeads() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		// Scanned in the order 1002, 1003, 1001, so by capture time 1001 is newest and 1002
		// oldest.
		for (String serverId : new String[] { "1002", "1003", "1001" }) {
			App.scanAndOpen(main, serverId);
		}
		// Rating 3 for 1002, rating 1 for 1003 and no rating set for 1001 give the rating order
		// 1002 1003 1001.
		ContentValues rating = new ContentValues();
		rating.put("starRating", 3);
		main.getContentResolver().update(Uri.withAppendedPath(MyContentProvider.Uris.LEADS, "1002"), rating, null, null);
		rating.put("starRating", 1);
		main.getContentResolver().update(Uri.withAppendedPath(MyContentProvider.Uris.LEADS, "1003"), rating, null, null);
		ListView list = leadsList(main);
		App.until(() -> order(list).equals("1001 1003 1002")); // newest first

		EditText search = (EditText) main.findViewById(R.id.search_box);
		// Each search narrows the list to the one lead whose data contains the text, and clearing
		// the box brings back all three in time order.
		search.setText("baker");
		App.until(() -> order(list).equals("1002"));
		search.setText("Carol");
		App.until(() -> order(list).equals("1003"));
		search.setText("");
		App.until(() -> order(list).equals("1001 1003 1002"));

		sortBy(main, R.id.menu_sort_rating, list, "1002 1003 1001");
		sortBy(main, R.id.menu_sort_lastname, list, "1001 1002 1003");
		sortBy(main, R.id.menu_sort_time, list, "1001 1003 1002");
		sortBy(main, R.id.menu_sort_company, list, "1003 1002 1001");

		// A second MainActivity built from scratch opens in company order, so the last chosen sort
		// is stored, not just held by the first activity.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		App.until(() -> !again.isProgressShowing());
		ListView listAgain = leadsList(again);
		App.until(() -> order(listAgain).equals("1003 1002 1001"));

		// Position 1 is 1002, the middle row of the company order, and the lead id extra carries
		// the server id.
		listAgain.performItemClick(null, 1, listAgain.getAdapter().getItemId(1));
		Intent opened = shadowOf(again).getNextStartedActivity();
		assertEquals(1002L, opened.getLongExtra(EditLeadInfoActivity.EXTRA_LEAD_ID, 0));
	}

	@Test
	public void leadScreenShowsDetailsSavesRatingFollowUpsAndNoteAndGoesUp() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		EditLeadInfoActivity edit = App.scanAndOpen(main, "1001");
		assertEquals("Zenith Tools", ((TextView) edit.findViewById(R.id.text_company)).getText().toString());
		assertEquals("Ms Alice Archer", ((TextView) edit.findViewById(R.id.text_name)).getText().toString());
		assertEquals("Leeds", ((TextView) edit.findViewById(R.id.text_city)).getText().toString());
		// Fields missing from Alice's badge are hidden together with their titles, while the city,
		// Leeds, shows with its title.
		assertEquals(View.GONE, edit.findViewById(R.id.text_mobile).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.text_mobile_title).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.text_city_title).getVisibility());

		((RatingBar) edit.findViewById(R.id.ratingBar)).setRating(4);
		((CheckBox) edit.findViewById(R.id.followup2)).setChecked(true);
		((CheckBox) edit.findViewById(R.id.followup5)).setChecked(true);
		((EditText) edit.findViewById(R.id.textNote)).setText(" Call in May ");
		// Saving finishes the screen and writes straight to the lead's row, flagging it for sync;
		// the note is stored without its surrounding spaces.
		shadowOf(edit).clickMenuItem(R.id.action_save);

		assertTrue(edit.isFinishing());
		assertEquals("4", column(main, "1001", "starRating"));
		assertEquals("0", column(main, "1001", "followup1"));
		assertEquals("1", column(main, "1001", "followup2"));
		assertEquals("1", column(main, "1001", "followup5"));
		assertEquals("Call in May", column(main, "1001", "note"));
		assertEquals("1", column(main, "1001", "requires_sync"));

		// Scanning the same badge again reopens the existing lead, showing the saved follow-up.
		EditLeadInfoActivity reopened = App.scanAndOpen(main, "1001");
		assertTrue(((CheckBox) reopened.findViewById(R.id.followup2)).isChecked());
		// Home finishes the screen and explicitly starts MainActivity.
		shadowOf(reopened).clickMenuItem(android.R.id.home);
		assertTrue(reopened.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletingAfterYesMarksTheLeadForSyncAndHidesIt() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		App.scanAndOpen(main, "1002");
		EditLeadInfoActivity edit = App.scanAndOpen(main, "1001");
		shadowOf(edit).clickMenuItem(R.id.action_trash);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this lead?", ((TextView) shadowOf(prompt).getView()).getText().toString());
		assertEquals("No", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// Confirming keeps the row but sets is_deleted and requires_sync, and the list hides it,
		// leaving only 1002.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(edit::isFinishing);
		assertEquals("1", column(main, "1001", "is_deleted"));
		assertEquals("1", column(main, "1001", "requires_sync"));
		ListView list = leadsList(main);
		App.until(() -> order(list).equals("1002"));
	}

	@Test
	public void followUpNamesSavedFromSettingsOrTheLeadScreenLabelTheBoxes() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		SettingsFragment settings = App.page(main, 3, SettingsFragment.class);
		// The six names entered in the settings dialog become the labels of followup1 to followup6
		// on any lead screen opened afterwards.
		settings.getView().findViewById(R.id.pref_follow_up_codes).performClick();
		View dialog = App.dialog(settings.getChildFragmentManager(), "custom_follow_up_dialog");
		int[] fields = { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6 };
		for (int i = 0; i < 6; i++) {
			((EditText) dialog.findViewById(fields[i])).setText("Code " + (i + 1));
		}
		dialog.findViewById(R.id.button_ok).performClick();

		EditLeadInfoActivity edit = App.scanAndOpen(main, "1001");
		assertEquals("Code 1", ((CheckBox) edit.findViewById(R.id.followup1)).getText().toString());
		assertEquals("Code 6", ((CheckBox) edit.findViewById(R.id.followup6)).getText().toString());

		// The lead screen's own dialog starts from the stored names and, on OK, relabels the open
		// screen's boxes without reopening it.
		edit.findViewById(R.id.customFollowUp).performClick();
		View again = App.dialog(edit.getSupportFragmentManager(), "customise_followup_codes_dialog");
		EditText third = (EditText) again.findViewById(R.id.text3);
		assertEquals("Code 3", third.getText().toString());
		third.setText("Send brochure");
		again.findViewById(R.id.button_ok).performClick();
		App.until(() -> ((CheckBox) edit.findViewById(R.id.followup3)).getText().toString().equals("Send brochure"));
	}
}
