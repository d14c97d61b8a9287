/*
 * Stand-in for the system's part of up navigation, which Robolectric leaves undone (its activity
 * client answers navigateUpTo without acting): as Android does for a parent in the same task, the
 * parent is brought back on top and this activity finishes. Registered for the tests and the
 * start in robolectric.properties.
 */
package host;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class UpNavigationActivity extends ShadowActivity {

	@Implementation
	protected boolean navigateUpTo(Intent upIntent) {
		realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		realActivity.finish();
		return true;
	}
}
