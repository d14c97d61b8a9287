package com.quatavan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import backend.BackendStandIn;

import com.quatavan.database.auth.AuthenticatorActivity;
import com.quatavan.main.MainActivity;
import com.quatavan.startup.EventAcceptActivity;
import com.quatavan.startup.LaunchActivity;
import com.quatavan.startup.TsAndCsActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as Android and its user do, against the backend stand-in. */
final class App {

	/** Events of the stand-in's data: one with a SyncURL, one without. */
	static final String EVENT_CODE = "1234";
	static final String EVENT_CODE_WITHOUT_SYNC = "0567";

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

	/** Starts the app from its launcher intent and waits for its words. */
	static LaunchActivity launch() throws Exception {
		BackendStandIn.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quatavan");
		assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
		until(() -> !activity.isProgressIsShown());
		return activity;
	}

	/** Creates the activity that the given one started last, as Android does. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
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
		until(() -> !terms.isProgressIsShown());
		click(terms, R.id.button_accept);
		returnResult(terms, launch);
		AuthenticatorActivity signIn = next(launch, AuthenticatorActivity.class);
		enterCode(signIn, code);
		until(signIn::isFinishing);
		returnResult(signIn, launch);
		EventAcceptActivity event = next(launch, EventAcceptActivity.class);
		until(() -> !event.isProgressIsShown());
		return event;
	}

	/** Signs in with the code, confirms the event and opens the main screen. */
	static MainActivity main(String code) throws Exception {
		LaunchActivity launch = launch();
		EventAcceptActivity event = signIn(launch, code);
		click(event, R.id.button_okay);
		returnResult(event, launch);
		MainActivity main = next(launch, MainActivity.class);
		until(() -> !main.isProgressIsShown());
		return main;
	}

	private App() {
	}
}
