package si.pelmetra.diet2go.screen.various;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;

public class FetchingProfileActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fetching_profile);
		
		check();
	}
	
	/**
	 * Checks every 2 seconds whether the profile is complete and finishes once it is. The polling
	 * has no limit and keeps rescheduling itself until that happens or the screen is closed.
	 */
	void check() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(LocalStorage.getInstance(getApplicationContext()).isProfileComplete()) {
					finish();
				} else if (!isFinishing()) {
					check();
				}
			}
		}, 2000);
	}
}
