/*
 * Stand-in for the piece of Android's sync framework that Robolectric's ContentResolver lacks:
 * sync status listeners (Robolectric has no content service behind them). The Sync tab registers
 * one while its view exists; here registering hands back a handle and nothing else, as no sync
 * framework runs syncs on its own. Registered for the tests and the start in
 * robolectric.properties.
 */
package host;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class SyncStatusContentResolver extends ShadowContentResolver {

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		return new Object();
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
	}
}
