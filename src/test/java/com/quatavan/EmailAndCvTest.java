package com.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import backend.BackendStandIn;

import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.main.MainActivity;
import com.quatavan.main.emailleads.Tab3EmailFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailAndCvTest {

	private static String din(MainActivity main) {
		return AccountManager.get(main).getUserData(AuthUtil.getUserAccount(main), "DIN");
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void viewCvOpensTheLeadsCvPage() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		EditLeadInfoActivity edit = App.scanAndOpen(main, "1002");
		assertEquals("View CV", ((TextView) edit.findViewById(R.id.button_view_cv)).getText().toString());
		App.click(edit, R.id.button_view_cv);

		Intent browser = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Uri cv = browser.getData();
		// The query is cleared to compare the base alone, and each parameter is then checked by
		// name, so their order does not matter; Lang is 0 because no language was chosen.
		assertEquals("http://ds12.eventserver.example/MT/Run/LeaDS/cv.html", cv.buildUpon().clearQuery().toString());
		assertEquals(App.EVENT_CODE, cv.getQueryParameter("EAC"));
		assertEquals(din(main), cv.getQueryParameter("DIN"));
		assertEquals("1002", cv.getQueryParameter("SBID"));
		assertEquals("bob@baker.example", cv.getQueryParameter("email"));
		assertEquals("0", cv.getQueryParameter("Lang"));
		assertTrue(fetch(cv.toString()).contains("Designs packaging lines."));
	}

	@Test
	public void fromDeviceWritesTheCsvAndAddressesItToTheShownEmail() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		App.scanAndOpen(main, "1001");
		App.scanAndOpen(main, "1003");
		// Naming the follow-up code with _id 5 makes the CSV header carry that name, Send
		// brochure, just before the Note column.
		ContentValues sixthCode = new ContentValues();
		sixthCode.put("_id", 5);
		sixthCode.put("name", "Send brochure");
		main.getContentResolver().insert(MyContentProvider.Uris.FOLLOWUP_CODES, sixthCode);
		Tab3EmailFragment tab = App.page(main, 1, Tab3EmailFragment.class);
		View view = tab.getView();
		assertEquals("Device number " + din(main),
				((TextView) view.findViewById(R.id.email_device_index_number)).getText().toString());
		assertEquals("leads@acme.example", ((TextView) view.findViewById(R.id.recipient_email)).getText().toString());

		view.findViewById(R.id.email_from_phone).performClick();
		App.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, so the
		// ACTION_SEND intent is read from that extra.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("leads@acme.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		List<String> csv = Files.readAllLines(Paths.get(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));

		assertEquals("Trade Fair North", csv.get(0));
		assertEquals("Acme Tools", csv.get(1));
		assertEquals("Device number," + din(main), csv.get(2));
		assertTrue(csv.get(3), csv.get(3).startsWith("Email,Title,First name,Last name,Company,"));
		assertTrue(csv.get(3), csv.get(3).endsWith(",Follow-up 5,Send brochure,Note,Captured,View CV"));
		// Three title lines, the header and one row per scanned lead make six lines; the two rows
		// may come in either order, so Alice's row is picked by its first field.
		assertEquals(6, csv.size());
		String alice = csv.get(4).startsWith("\"alice") ? csv.get(4) : csv.get(5);
		assertTrue(alice, alice.startsWith("\"alice@archer.example\",\"Ms\",\"Alice\",\"Archer\",\"Zenith Tools\","));
		assertTrue(alice, alice.contains("\"Leeds\""));
		// Alice's row ends with her CV link, whose e-mail parameter is URL-encoded, turning @ into
		// %40.
		assertTrue(alice, alice.endsWith("cv.html?ver=1.1.23&EAC=1234&RID="
				+ AccountManager.get(main).getUserData(AuthUtil.getUserAccount(main), "RID") + "&DIN=" + din(main)
				+ "&SBID=1001&Lang=0&email=alice%40archer.example"));
	}

	@Test
	public void fromServerShowsTheServersAnswer() throws Exception {
		MainActivity main = App.main(App.EVENT_CODE);
		View button = App.page(main, 1, Tab3EmailFragment.class).getView().findViewById(R.id.email_from_server);
		button.performClick();
		// The button stays disabled while the request runs and is enabled again once the answer
		// toast has shown.
		assertFalse(button.isEnabled());

		String answer = "0 leads of device " + din(main) + " sent to leads@acme.example";
		App.until(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
		App.until(button::isEnabled);

		// without the server the user is told so and may send again
		BackendStandIn.stop();
		button.performClick();
		App.until(() -> main.getString(R.string.server_request_failed).equals(ShadowToast.getTextOfLatestToast()));
		// After the failure toast the button is enabled again, so the user can retry.
		assertTrue(button.isEnabled());
	}
}
