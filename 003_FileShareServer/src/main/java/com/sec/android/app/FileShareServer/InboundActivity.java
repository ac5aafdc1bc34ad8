/*
 * Shows one incoming transfer through InboundFragment (inbound_layout). A new intent, such as the
 * result notification's while the screen is open, replaces the one the fragment reads on resume,
 * and the back key goes to the fragment before the screen closes.
 */
package com.sec.android.app.FileShareServer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.secutil.Log;

public class InboundActivity extends Activity {
	private static final String TAG = "[FileShare][Server]";
	private static final String TAGClass = "InboundActivity : ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, TAGClass + "onCreate : " + getIntent().getAction());
		setContentView(R.layout.inbound_layout);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, TAGClass + "onNewIntent : " + intent.getAction());
		setIntent(intent);
	}

	@Override
	public void onBackPressed() {
		((InboundFragment) getFragmentManager().findFragmentById(R.id.listFragment)).onBackPressed();
		super.onBackPressed();
	}
}
