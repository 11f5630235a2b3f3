/*
 * Runs the intro tour. It builds four swipeable TourPageFragment pages with a circle indicator,
 * adds a join button that opens AuthActivity, and sends a tour-view event to two metrics helpers.
 * The activity registers itself on the shared event bus in onCreate. It finishes when a
 * ProfileSyncedEvent arrives, so the tour closes once a profile sync is reported on the bus.
 */
package si.pelmetra.diet2go.screen.tour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Vector;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.ProfileSyncedEvent;
import si.pelmetra.diet2go.screen.auth.AuthActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.util.MixpanelHelper;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class TourActivity extends FragmentActivity {

	private ViewPager pager;
	private WizardPagerAdapter mPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.tour);
		
		// Page numbers 1 to 4 select each page's image and caption in TourPageFragment, so the
		// order of these calls is the swipe order.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(TourPageFragment.newInstance(1));
		fragments.add(TourPageFragment.newInstance(2));
		fragments.add(TourPageFragment.newInstance(3));
		fragments.add(TourPageFragment.newInstance(4));
		mPagerAdapter = new WizardPagerAdapter(getSupportFragmentManager(),
				fragments);
		
		pager = (ViewPager) super.findViewById(R.id.viewpager);
		pager.setAdapter(mPagerAdapter);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// The indicator is bound after setAdapter because it reads the page count from the pager's
		// adapter.
		indicator.setViewPager(pager);
		
		AQuery aq = new AQuery(this);
		aq.id(R.id.join).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TourActivity.this, AuthActivity.class));
			}
		});
		
		DPMetrics.getInstance(TourActivity.this).track("Tour Viewed", null);
		MixpanelHelper.getInstance(TourActivity.this).track("Tour Viewed",null);
		
		// Registration comes last, once the views exist. It stays active until the sync event
		// arrives or onDestroy runs.
		BusProvider.getInstance().register(this);
	}
	
	@Subscribe
	public void answerProfileSyncedEvent(ProfileSyncedEvent event) {
		// Unregistering before finish stops further bus events from reaching an activity that is
		// closing.
		BusProvider.getInstance().unregister(this);
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A session opened here is closed in onStop, so each visible period of the activity counts
		// as one analytics session.
		AnalyticsStorage.onStartSession(this);
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsStorage.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy() {
		// The event handler may already have unregistered this activity, so the catch absorbs the
		// error the bus raises on a second unregister.
		try {
			BusProvider.getInstance().unregister(this);
		} catch (Exception e) {}
		super.onDestroy();
	}
}
