/*
 * Shows a waiting screen and stores an access token. After seven seconds it opens MainActivity and
 * closes itself, and back presses are ignored during the wait.
 */
package si.pelmetra.diet2go.screen.various;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;

public class PreparingPlansActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preparing_plans);
		
		LocalStorage.getInstance(this).setAccessToken("foobar");
		
		// 7 * 1000 gives seven seconds in milliseconds, the unit postDelayed expects.
		int delay = 7 * 1000;
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startActivity(new Intent(PreparingPlansActivity.this, MainActivity.class));
				finish();
			}
		}, delay);
	}
	
	/**
	 * The empty body stops back from closing the screen before the delayed launch.
	 */
	@Override
	public void onBackPressed() {}
}
