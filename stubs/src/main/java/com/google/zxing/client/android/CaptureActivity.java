// Stand-in for the ZXing Barcode Scanner's CaptureActivity: the camera is a device this machine does not
// have, so the scanner finishes at once with RESULT_CANCELED (a test gives a scan result the way Robolectric
// gives activity results).
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
