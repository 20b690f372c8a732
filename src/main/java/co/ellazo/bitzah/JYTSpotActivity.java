package co.ellazo.bitzah;

import android.app.Activity;
import android.os.Bundle;

/**
 * The promo screen shown when the camera is left with back.
 */
public class JYTSpotActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The jytspot layout must give its ImageView a drawable, as the back-key test checks.
		setContentView(R.layout.jytspot);
	}

}
