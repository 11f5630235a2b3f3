/*
 * Shows a fullscreen, untitled prompt with a close button and an animated download button.
 * Download opens a store listing through a web intent and then closes the prompt; close only
 * closes it. Analytics sessions start in onStart and end in onStop.
 */
package si.pelmetra.diet2go.screen.various;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.util.IntentSupport;
import si.pelmetra.diet2go.util.MyQuery;

public class NagActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature and the fullscreen flag are requested before setContentView, as
		// Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.nag_activity);

		MyQuery aq = new MyQuery(this);
		aq.id(R.id.close).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		aq.id(R.id.download).animate(R.anim.scale)
				.clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(IntentSupport
								.newWebIntent(
										NagActivity.this,
										"https://play.google.com/store/apps/details?id=si.pelmetra.goodchoice"));
						// Finishing right after the launch means that returning from the store
						// does not show the prompt again.
						finish();
					}
				});
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsStorage.onStartSession(NagActivity.this);
		EasyTracker.getInstance(NagActivity.this).activityStart(NagActivity.this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsStorage.onEndSession(NagActivity.this);
		EasyTracker.getInstance(NagActivity.this).activityStop(NagActivity.this);
	}
}
