package com.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.quatavan.startup.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherIntentStartsLaunchActivityWithItsLayout() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quatavan");
		assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());

		Activity activity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
		assertNotNull(activity.findViewById(R.id.button_change_language));
		assertNotNull(activity.findViewById(R.id.button_skip));
	}
}
