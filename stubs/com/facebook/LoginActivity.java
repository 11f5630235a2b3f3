/*
 * Stand-in for the Facebook Android SDK 3.x login screen (com.facebook.LoginActivity). The
 * stand-in session is already open when it starts, so it returns RESULT_OK at once without
 * showing anything.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity
{
	static final int REQUEST_CODE = 0xFB;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
