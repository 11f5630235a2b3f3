/*
 * Landing screen for signed-out users: it shows a four-page tour in a ViewPager with a circle
 * indicator. Its buttons lead to the profile wizard, the sign-in chooser and AuthActivity. It
 * registers on the event bus in onCreate and finishes itself when an AccessTokenSetEvent arrives.
 * It also finishes on resume whenever local storage already reports a logged-in user, so it leaves
 * the back stack after any login.
 */
package si.pelmetra.diet2go.screen.auth2;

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
import si.pelmetra.diet2go.bus.event.AccessTokenSetEvent;
import si.pelmetra.diet2go.screen.auth.AuthActivity;
import si.pelmetra.diet2go.screen.tour.TourPageFragment;
import si.pelmetra.diet2go.screen.tour.WizardPagerAdapter;
import si.pelmetra.diet2go.screen.wizard.profile.ProfileActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.MixpanelHelper;
import si.pelmetra.diet2go.util.MyQuery;

public class Auth2SplashActivity extends FragmentActivity {

	private MyQuery aq;
    private WizardPagerAdapter mPagerAdapter;
    private ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.auth_2_splash);
		

       
        
        aq = new MyQuery(this);
        
        aq.id(R.id.title).applyHeaderFont();
		aq.id(R.id.btn_register).clicked(this, "myClickHandler");
		aq.id(R.id.btn_login).clicked(this, "myClickHandler");
		
		/*
		 * Tour
		 */
		List<Fragment> fragments = new Vector<Fragment>();
        // The pages are numbered 1 to 4, and the indicator shows one dot for each fragment in this
        // list.
        fragments.add(TourPageFragment.newInstance(1));
        fragments.add(TourPageFragment.newInstance(2));
        fragments.add(TourPageFragment.newInstance(3));
        fragments.add(TourPageFragment.newInstance(4));
        this.mPagerAdapter  = new WizardPagerAdapter(getSupportFragmentManager(), fragments); 
        
        
        this.pager = (ViewPager)super.findViewById(R.id.viewpager);
        
        this.pager.setAdapter(this.mPagerAdapter);
        
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        // The indicator is bound after setAdapter because it reads the page count from the pager's
        // adapter and rejects a pager that has none.
        indicator.setViewPager(pager);
        
        new AQuery(this).id(R.id.join).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Auth2SplashActivity.this, AuthActivity.class));						
			}
		});
		
		//analytics events
		MixpanelHelper.getInstance(this).track("Splash Screen Viewed", null);
		MixpanelHelper.getInstance(this).flush();
		
		//register bus for potential immediate login
		BusProvider.getInstance().register(this);
	}

	@Subscribe
	public void onAccessTokenSetEvent(AccessTokenSetEvent event){
		//we've just logged in to the system, we can safely end this activity
		
		BusProvider.getInstance().unregister(this);
		this.finish();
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
	
	@Override
	public void onDestroy(){
		// If onAccessTokenSetEvent already unregistered this activity, a second unregister throws,
		// so the exception is caught here.
		try {
			BusProvider.getInstance().unregister(this);
		}
		catch (Exception ex){
			//not registered
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// This catches a login completed on another screen while this one was in the background,
		// so coming back closes the splash instead of showing it again.
		if (LocalStorage.getInstance(this).isLoggedIn()){
			this.finish();
		}
	}
	
	public void myClickHandler(final View target) {
		switch (target.getId()) {
		case R.id.btn_register:
			// Register starts the profile wizard. Neither button finishes this screen; it waits
			// for the bus event or the onResume check.
			final Intent i = new Intent(Auth2SplashActivity.this, ProfileActivity.class);
			
			startActivity(i);
			
			break;
			
		case R.id.btn_login:
			final Intent signInIntent = new Intent(Auth2SplashActivity.this, SignInSplashActivity.class);
			
			startActivity(signInIntent);
			
			break;
			
		}
	}
	
}
