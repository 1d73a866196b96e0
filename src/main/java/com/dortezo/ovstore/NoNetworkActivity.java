/*
 * Only sets activity_no_network as its screen.
 */
package com.dortezo.ovstore;

import android.app.Activity;
import android.os.Bundle;

public class NoNetworkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_network);
	}
}
