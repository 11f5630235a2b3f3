/*
 * Hosts DietDetailsFragment in the activity's content area, built from the DIET_ID and
 * "position_in_list" extras. The fragment is added only on first creation, since on recreation the
 * fragment manager restores it. The home button closes the activity, and onStart and onStop pair
 * analytics session start and end with EasyTracker.
 */
package si.pelmetra.diet2go.screen.diet;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;

import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;

public class DietDetailsActivity extends FragmentActivity {

	public static final String DIET_ID = "DIET_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation so a second copy of the fragment is not stacked over the restored
		// one.
		if (savedInstanceState == null) {

			String id = getIntent().getStringExtra(DIET_ID);
			// Callers that omit this extra, such as the featured pager, get -1.
			int position_in_list = getIntent().getIntExtra("position_in_list", -1);

			DietDetailsFragment details = DietDetailsFragment.newInstance(id, position_in_list);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(android.R.id.content, details);
			ft.commitAllowingStateLoss();

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// Home simply finishes, returning to whatever screen started this activity.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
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
