/*
 * Robolectric tests of the start-up flow: the dictionary download and its weekly refresh, the
 * language choice, the terms screen, event sign-in and the event screen. Tests drive real
 * activities through the App helpers. To move between screens, a test hands one activity's result
 * back to the launch screen and checks which activity the launch screen starts next. The server
 * answers come from the local HTTP backend, so its dictionary, activate and decline handlers fix
 * the expected word counts, messages and device numbers.
 */
package com.quatavan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.database.auth.AuthenticatorActivity;
import com.quatavan.dictionary.Dictionary;
import com.quatavan.startup.EventAcceptActivity;
import com.quatavan.startup.LaunchActivity;
import com.quatavan.startup.TsAndCsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * Reads the shown text of a TextView found by id, for comparing labels as plain strings.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartDownloadsEveryDictionaryAndLabelsTheButtons() throws Exception {
		LaunchActivity launch = App.launch();

		assertEquals("Change language", text(launch, R.id.button_change_language));
		assertEquals("Continue", text(launch, R.id.button_skip));
		// The progress view is hidden again once loading has ended.
		assertEquals(View.GONE, launch.findViewById(R.id.progress_view).getVisibility());
		// The backend's languages answer has one entry per languages.tsv row, and this start-up
		// expects two.
		assertEquals(2, App.count(MyContentProvider.Uris.LANGUAGES, null));
		assertTrue(App.count(MyContentProvider.Uris.DICTIONARY, "language_id = ?", "1") > 50);
		// The dictionary handler emits one entry per dictionary row for whichever language id
		// matches, so every language gets the same number of words.
		assertEquals(App.count(MyContentProvider.Uris.DICTIONARY, "language_id = ?", "0"),
				App.count(MyContentProvider.Uris.DICTIONARY, "language_id = ?", "1"));
	}

	@Test
	public void dictionaryIsFetchedAgainOnlyAfterAWeek() throws Exception {
		// a first start without the server says that there are no words
		LaunchActivity offline = App.launchOffline();
		// With no server, the start-up reports the failed load as a toast and still hides the
		// progress view.
		assertEquals(offline.getString(R.string.dictionary_load_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, offline.findViewById(R.id.progress_view).getVisibility());

		// This App.launch() is an online start, which fills the dictionary; it also gives a
		// context for the default preferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.launch());
		long day = 24 * 60 * 60 * 1000L;
		long sixDaysAgo = System.currentTimeMillis() - 6 * day;
		prefs.edit().putLong(Dictionary.LANGUAGE_UPDATE_TIME, sixDaysAgo).commit();
		LaunchActivity withinTheWeek = App.launch();
		assertEquals("Continue", text(withinTheWeek, R.id.button_skip));
		// The stored time is unchanged, which shows that no fetch ran while the last update was
		// under seven days old.
		assertEquals(sixDaysAgo, prefs.getLong(Dictionary.LANGUAGE_UPDATE_TIME, 0));

		// a week on without the server, the stored words serve and the update waits for the next start
		long eightDaysAgo = System.currentTimeMillis() - 8 * day;
		prefs.edit().putLong(Dictionary.LANGUAGE_UPDATE_TIME, eightDaysAgo).commit();
		assertEquals("Continue", text(App.launchOffline(), R.id.button_skip));
		// Eight days is past the week, but the offline fetch fails, so the timestamp keeps its old
		// value.
		assertEquals(eightDaysAgo, prefs.getLong(Dictionary.LANGUAGE_UPDATE_TIME, 0));

		App.launch();
		// After a successful online start, the update time lies within the last day, so the
		// refresh happened.
		assertTrue(prefs.getLong(Dictionary.LANGUAGE_UPDATE_TIME, 0) > System.currentTimeMillis() - day);
	}

	@Test
	public void choosingALanguageStoresItAndRelabelsTheLaunchScreen() throws Exception {
		// the screen has been turned, and so made anew, before the language is chosen
		LaunchActivity launch = App.recreate(App.launch());
		// The language dialog is looked up by its fragment tag on the recreated activity's
		// fragment manager.
		App.click(launch, R.id.button_change_language);
		ListView list = (ListView) App.dialog(launch.getSupportFragmentManager(), "dialog_fragment")
				.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());

		// sorted by name: Deutsch (id 1), English (id 0)
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		// Relabelling happens asynchronously, so the test polls until the skip button reads the
		// German label.
		App.until(() -> text(launch, R.id.button_skip).equals("Weiter"));

		assertEquals("Sprache ändern", text(launch, R.id.button_change_language));
		// The choice is stored as the language id string, here "1" for the first list row.
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(launch)
				.getString(Dictionary.PREF_DISPLAY_LANGUAGE, null));
	}

	@Test
	public void termsAreShownInWordsAndOnlyConfirmMovesOn() throws Exception {
		LaunchActivity launch = App.launch();
		App.click(launch, R.id.button_skip);
		TsAndCsActivity terms = App.next(launch, TsAndCsActivity.class);
		// The terms text loads asynchronously, so the checks wait until the progress indicator is
		// gone.
		App.until(() -> !terms.isProgressShowing());
		assertEquals("Terms and conditions", terms.getTitle().toString());
		assertTrue(text(terms, android.R.id.text1).startsWith("Leads captured"));
		assertEquals("Decline", text(terms, R.id.button_decline));

		App.click(terms, R.id.button_decline);
		// Declining returns a result to the launch screen, which then starts no further activity.
		App.returnResult(terms, launch);
		assertNull(shadowOf(launch).getNextStartedActivity());

		App.click(launch, R.id.button_skip);
		TsAndCsActivity again = App.next(launch, TsAndCsActivity.class);
		App.click(again, R.id.button_accept);
		App.returnResult(again, launch);
		// Only accepting leads on to sign-in.
		App.next(launch, AuthenticatorActivity.class);
	}

	@Test
	public void signInRefusesShortCodesShowsServerErrorsAndCreatesTheAccount() throws Exception {
		LaunchActivity launch = App.launch();
		App.click(launch, R.id.button_skip);
		TsAndCsActivity terms = App.next(launch, TsAndCsActivity.class);
		App.click(terms, R.id.button_accept);
		App.returnResult(terms, launch);
		AuthenticatorActivity signIn = App.next(launch, AuthenticatorActivity.class);

		App.enterCode(signIn, "1");
		// A one-character code raises no server dialog and keeps focus on the code field, so it is
		// refused on the screen.
		assertTrue(signIn.findViewById(R.id.activate_event_code).hasFocus());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		App.enterCode(signIn, "1299");
		App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// For a code missing from events.tsv, the backend answers AuthRetCode 1 with this message,
		// and no account is made.
		assertEquals("Unknown event activation code 1299", message.getText().toString());
		assertNull(AuthUtil.getUserAccount(signIn));

		// a sign-in still running when the screen is turned ends with the old screen, and is sent again
		PausedExecutorService background = new PausedExecutorService();
		// AsyncTask work is queued in the paused executor, so the sign-in request cannot finish
		// before the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(background);
		((EditText) signIn.findViewById(R.id.activate_event_code)).setText(App.EVENT_CODE);
		signIn.findViewById(R.id.activate_event_okay).performClick();
		AuthenticatorActivity turned = App.recreate(signIn);
		// The queued request runs only after the turn, and idling the main looper then delivers
		// its result.
		background.runAll();
		shadowOf(getMainLooper()).idle();
		assertNull(AuthUtil.getUserAccount(turned));
		// Restores the normal executor so the next sign-in runs straight through.
		ShadowPausedAsyncTask.overrideExecutor(null);

		// the request carries the chosen display language
		PreferenceManager.getDefaultSharedPreferences(turned).edit()
				.putString(Dictionary.PREF_DISPLAY_LANGUAGE, "1").commit();
		App.enterCode(turned, App.EVENT_CODE);
		App.until(turned::isFinishing);
		Account account = AuthUtil.getUserAccount(turned);
		AccountManager accounts = AccountManager.get(turned);
		assertEquals(turned.getString(R.string.app_name), account.name);
		// The stored auth token is the event code itself.
		assertEquals(App.EVENT_CODE, accounts.blockingGetAuthToken(account, AuthUtil.AUTH_TOKEN_TYPE, false));
		assertEquals("Trade Fair North", accounts.getUserData(account, "EventName"));
		// The backend echoes the langid query into LangID, so this shows the preference value "1"
		// reached the request.
		assertEquals("1", accounts.getUserData(account, "LangID"));
		// The backend builds this URL from the request's Host header with ".auth-backend."
		// replaced by ".eventserver.", then adds /MT/Run/LeaDS/ and sync.html when the event's
		// sixth field is "yes".
		assertEquals("http://ds12.eventserver.example/MT/Run/LeaDS/sync.html",
				accounts.getUserData(account, "SyncURL"));
		App.returnResult(turned, launch);
		App.next(launch, EventAcceptActivity.class);
	}

	@Test
	public void eventScreenShowsDeviceNumberCompanyAndBannerAndOkMovesOn() throws Exception {
		LaunchActivity launch = App.launch();
		EventAcceptActivity event = App.signIn(launch, App.EVENT_CODE);
		// The device number is read from the account, because the backend gives the lowest free
		// one rather than a fixed value.
		String din = AccountManager.get(event).getUserData(AuthUtil.getUserAccount(event), "DIN");

		// The text joins the device number with the event's company field (Cmp), split by a space
		// and a newline.
		assertEquals("Device number: " + din + " \nAcme Tools", text(event, R.id.text));
		// The banner image is fetched in the background, so the test waits for the drawable to be
		// set.
		App.until(() -> ((ImageView) event.findViewById(R.id.image)).getDrawable() != null);

		App.click(event, R.id.button_okay);
		App.returnResult(event, launch);
		App.next(launch, com.quatavan.main.MainActivity.class);
	}

	@Test
	public void rejectingTheEventTellsTheServerRemovesTheAccountAndSignsInAgain() throws Exception {
		LaunchActivity launch = App.launch();
		EventAcceptActivity event = App.signIn(launch, App.EVENT_CODE);
		AccountManager accounts = AccountManager.get(event);
		String din = accounts.getUserData(AuthUtil.getUserAccount(event), "DIN");

		// Cancel sends a decline, which makes the backend remove the code's latest activation.
		App.click(event, R.id.button_cancel);
		App.returnResult(event, launch);
		// The test waits until the launch screen has started its next activity, and only then
		// checks that the account is gone.
		App.until(() -> shadowOf(launch).peekNextStartedActivity() != null);
		assertNull(AuthUtil.getUserAccount(launch));
		AuthenticatorActivity signIn = App.next(launch, AuthenticatorActivity.class);

		// the stand-in released the activation, so its device number is free again
		App.enterCode(signIn, App.EVENT_CODE);
		App.until(signIn::isFinishing);
		// The backend's activate counts up from 1 to the first device number with no activation,
		// so the released number is handed out again.
		assertEquals(din, accounts.getUserData(AuthUtil.getUserAccount(signIn), "DIN"));
	}
}
