/*
 * Stand-in for the barcode-scanner integration (the scanner is another app, a host that is not
 * rebuilt here): it asks the scanner app to scan, for the result that MainActivity reads under
 * request code 7, with the scanned text in the extra SCAN_RESULT.
 */
package external.source;

import android.app.Activity;
import android.content.Intent;

public final class IntentIntegrator {

	public static final int REQUEST_CODE = 7;

	public static void initiateScan(Activity activity) {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private IntentIntegrator() {
	}
}
