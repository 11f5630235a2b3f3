/*
 * Activity shown after PRO ends, with one button that opens BillingActivity tagged with reason
 * "pro-expired" and closes this screen, and one that only closes it. Like BillingActivity it opens
 * an analytics session in onStart and closes it in onStop.
 */
package si.pelmetra.diet2go.screen.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.util.MyQuery;

/**
 * Tells the user that PRO has ended; "go pro" opens the billing screen, close dismisses.
 */
public class ProExpiredActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchase_pro_expired);

		MyQuery aq = new MyQuery(this);
		aq.id(R.id.tv_title).applyHeaderFont();
		aq.id(R.id.btn_go_premium).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// BillingActivity copies this extra into its "Billing Screen Viewed" metrics
				// event.
				Intent i = new Intent(ProExpiredActivity.this, BillingActivity.class);
				i.putExtra("reason", "pro-expired");
				startActivity(i);
				// Finishing after the start means Back from the billing screen skips this screen.
				finish();
			}
		});
		aq.id(R.id.close).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop so each visible period counts as one analytics session.
		AnalyticsStorage.onStartSession(this);
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsStorage.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}
}
