package com.quatavan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendStandIn;

import com.quatavan.database.MyContentProvider;
import com.quatavan.database.auth.AuthenticatorActivity;
import com.quatavan.main.MainActivity;
import com.quatavan.startup.EventAcceptActivity;
import com.quatavan.startup.LaunchActivity;
import com.quatavan.startup.TsAndCsActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as Android and its user do, against the backend stand-in. */
final class App {

	/** Events of the stand-in's data: one with a SyncURL, one without. */
	static final String EVENT_CODE = "1234";
	static final String EVENT_CODE_WITHOUT_SYNC = "0567";

	private static final Map<Activity, ActivityController<?>> STARTED = new WeakHashMap<>();

	/** Runs the main looper, with time passing, until the condition holds. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Starts the app from its launcher intent and waits for its words. Robolectric renews Android's
	 * static state for each test, not the support library's: each start gets a new
	 * LocalBroadcastManager, as a new process does.
	 */
	static LaunchActivity launch() throws Exception {
		BackendStandIn.start();
		return launched();
	}

	/** Starts the app as launch() does, with the backend out of reach as with no network. */
	static LaunchActivity launchOffline() throws Exception {
		BackendStandIn.start();
		BackendStandIn.stop();
		return launched();
	}

	private static LaunchActivity launched() throws Exception {
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quatavan");
		assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launch).setup();
		STARTED.put(controller.get(), controller);
		until(() -> !controller.get().isProgressShowing());
		return controller.get();
	}

	/** Creates the activity that the given one started last, as Android does. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		STARTED.put(controller.get(), controller);
		return controller.get();
	}

	/** Destroys a finished activity that next() created, as Android does. */
	static void destroy(Activity finished) {
		assertTrue(finished.isFinishing());
		STARTED.get(finished).pause().stop().destroy();
	}

	/** Recreates an activity that launch() or next() created, as Android does when it is turned. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T recreate(T activity) {
		ActivityController<?> controller = STARTED.remove(activity).recreate();
		STARTED.put(controller.get(), controller);
		return (T) controller.get();
	}

	/** Hands a finished activity's result to the activity that started it. */
	static void returnResult(Activity finished, Activity caller) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(getMainLooper()).idle();
	}

	static void click(Activity activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Enters an activation code, once the sign-in screen has its words, and sends it. */
	static void enterCode(AuthenticatorActivity signIn, String code) {
		until(() -> ((Button) signIn.findViewById(R.id.activate_event_okay)).length() > 0);
		((EditText) signIn.findViewById(R.id.activate_event_code)).setText(code);
		click(signIn, R.id.activate_event_okay);
	}

	/** From the start through terms and sign-in to the event screen. */
	static EventAcceptActivity signIn(LaunchActivity launch, String code) {
		click(launch, R.id.button_skip);
		TsAndCsActivity terms = next(launch, TsAndCsActivity.class);
		until(() -> !terms.isProgressShowing());
		click(terms, R.id.button_accept);
		returnResult(terms, launch);
		AuthenticatorActivity signIn = next(launch, AuthenticatorActivity.class);
		enterCode(signIn, code);
		until(signIn::isFinishing);
		returnResult(signIn, launch);
		EventAcceptActivity event = next(launch, EventAcceptActivity.class);
		until(() -> !event.isProgressShowing());
		return event;
	}

	/** Signs in with the code, confirms the event and opens the main screen. */
	static MainActivity main(String code) throws Exception {
		LaunchActivity launch = launch();
		EventAcceptActivity event = signIn(launch, code);
		click(event, R.id.button_okay);
		returnResult(event, launch);
		MainActivity main = next(launch, MainActivity.class);
		until(() -> !main.isProgressShowing());
		return main;
	}

	/** The badge of an attendee of the stand-in's data: 16 comma-separated fields, Base64 encoded. */
	static String badge(String serverId) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/data/attendees.tsv"))) {
			String[] attendee = line.split("\t");
			if (attendee[0].equals(serverId)) {
				String fields = String.join(",", Arrays.copyOf(attendee, 8))
						+ ",,1 High Street,,,Leeds,,LS1 1AA,UK";
				return Base64.getEncoder().encodeToString(fields.getBytes(StandardCharsets.UTF_8));
			}
		}
		throw new AssertionError("no attendee " + serverId);
	}

	/** Scans a badge through the scan item; the scanner app's answer is handed back as it does. */
	static void scan(MainActivity main, String payload) {
		shadowOf(main).clickMenuItem(R.id.action_scan_lead);
		Intent scanner = shadowOf(main).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", payload));
	}

	/** Scans an attendee's badge and opens the lead's screen that the scan starts. */
	static EditLeadInfoActivity scanAndOpen(MainActivity main, String serverId) throws IOException {
		scan(main, badge(serverId));
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		EditLeadInfoActivity edit = next(main, EditLeadInfoActivity.class);
		until(() -> !edit.isProgressShowing());
		return edit;
	}

	/** Selects a tab of the main screen and answers its page once it has loaded. */
	static <T extends Fragment> T page(MainActivity main, int tab, Class<T> type) {
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(tab));
		T page = null;
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				page = type.cast(fragment);
			}
		}
		View view = page.getView();
		until(() -> view.findViewById(R.id.progress_view) == null
				|| view.findViewById(R.id.progress_view).getVisibility() == View.GONE);
		return page;
	}

	/** A dialog of the given fragment manager, once its words and data have loaded. */
	static View dialog(FragmentManager fragmentManager, String tag) {
		shadowOf(getMainLooper()).idle();
		View view = fragmentManager.findFragmentByTag(tag).getView();
		until(() -> view.findViewById(R.id.progress_view).getVisibility() == View.GONE);
		return view;
	}

	/** Picks Deutsch, first in the language dialog's list as it is sorted by name. */
	static void chooseGerman(FragmentManager fragmentManager, String tag) {
		ListView languages = (ListView) dialog(fragmentManager, tag).findViewById(android.R.id.list);
		languages.performItemClick(null, 0, languages.getAdapter().getItemId(0));
	}

	/** A lead's row, read through the app's provider. */
	static Cursor lead(Activity activity, String serverId) {
		Cursor c = activity.getContentResolver().query(
				Uri.withAppendedPath(MyContentProvider.Uris.LEADS, serverId), null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/** How many rows the app's provider answers for the selection. */
	static int count(Uri uri, String selection, String... args) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private App() {
	}
}
