/*
 * Hosts the profile wizard as a three-page pager: weight goal, physical profile and water choice.
 * Pages move forward only through the submit button, which first checks that the current page is
 * filled in (goal weight stored, profile complete, water flag set). Back steps to the previous
 * page. Finishing the last page opens the main screen and uploads the profile for logged-in users,
 * or opens the plan-preparation screen otherwise. Static flags set by the step fragments carry
 * completion state between them and this activity, and each page change logs a screen-view event.
 */
package si.pelmetra.diet2go.screen.wizard.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;
import java.util.Vector;

import si.pelmetra.diet2go.MyApplication;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.profile.ProfilePhysicalFragment;
import si.pelmetra.diet2go.screen.tour.WizardPagerAdapter;
import si.pelmetra.diet2go.screen.various.PreparingPlansActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.MixpanelHelper;
import si.pelmetra.diet2go.widget.NonSwipeableViewPager;

public class ProfileActivity extends FragmentActivity {

	private ViewPager pager;
    private WizardPagerAdapter mPagerAdapter;
    private boolean wantExit = false;
    
    /**
     * Static flags set by the step fragments; they persist for the whole process. The water flag
     * is reset when a new wizard starts, so each run asks for its own choice.
     */
    public static boolean IS_GOAL_COMPLETE = false;
    public static boolean IS_COOKING_COMPLETE = false;
    public static boolean IS_WATER_COMPLETE = false;
    
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.setContentView(R.layout.wizard_profile_act);
    	// savedInstanceState is non-null when the activity is recreated, so the flag keeps its
    	// value then.
    	if (savedInstanceState == null) IS_WATER_COMPLETE = false;
    	
    	// The order fixes the page indices used below: 0 goal, 1 physical profile, 2 water.
    	List<Fragment> fragments = new Vector<Fragment>();
    	fragments.add(GoalFragment.newInstance());
    	fragments.add(ProfilePhysicalFragment.newInstance(ProfilePhysicalFragment.MODE_WIZARD));
    	fragments.add(WaterFragment.newInstance());
        
        mPagerAdapter = new WizardPagerAdapter(getSupportFragmentManager(), fragments);
        // Page changes are driven by setCurrentItem from the submit and back handlers.
        pager = (NonSwipeableViewPager) super.findViewById(R.id.viewpager);
        pager.setAdapter(mPagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                switch(page) {
                // Page 0 is tracked once at the end of onCreate instead, so returning to it logs
                // nothing.
                case 0:
                	// do not track
                	break;
                	
                case 1:
                	MixpanelHelper.getInstance(ProfileActivity.this).track("Physical Profile Screen Viewed", null);
                	break;
                    
                case 2:
                	MixpanelHelper.getInstance(ProfileActivity.this).track("Water Screen Viewed", null);
            	    break;
                }
            	MixpanelHelper.getInstance(ProfileActivity.this).flush();                	
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        
		AQuery aq = new AQuery(this);
		aq.id(R.id.btn_submit).clicked(new View.OnClickListener() {

			public void onClick(View v) {
				if(pager.getCurrentItem()==0) {
					// On page 0 a stored goal weight is enough to move on, because the deadline is
					// optional.
					if(LocalStorage.getInstance(getApplicationContext()).hasGoalWeight()) pager.setCurrentItem(1, true);
					else Toast.makeText(getApplicationContext(), "Please complete this form", Toast.LENGTH_SHORT).show();
				}
				else if(pager.getCurrentItem()==1) {
					if(LocalStorage.getInstance(getApplicationContext()).isProfileComplete()) pager.setCurrentItem(2, true);
					else Toast.makeText(getApplicationContext(), "Please complete this form", Toast.LENGTH_SHORT).show();
				}
				else if(pager.getCurrentItem()==2) {
					// WaterFragment sets this flag when any of its options is tapped.
					if(IS_WATER_COMPLETE) {						
						Intent i;
						if(LocalStorage.getInstance(getApplicationContext()).isLoggedIn()) {
						    i =  new Intent(ProfileActivity.this, MainActivity.class);
						    // NEW_TASK with CLEAR_TASK removes the wizard and everything under it
						    // from the back stack, so back from the main screen does not return
						    // here.
						    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						    
						    MyApplication.getInstance().uploadProfile();
						}
						else {
							// Users who are not logged in go on without the profile upload.
							i = new Intent(ProfileActivity.this, PreparingPlansActivity.class);
						}
		            	startActivity(i);
		            	ProfileActivity.this.finish();
					}
					else {
						Toast.makeText(getApplicationContext(), "Please complete this form", Toast.LENGTH_SHORT).show();
					}
				}
			}

		});
        
		MixpanelHelper.getInstance(this).track("Weight Goal Screen Viewed", null);
		MixpanelHelper.getInstance(this).flush();
    }
    
	@Override
	public void onBackPressed() {
		// Back moves one page back; only on page 0 does it lead toward exiting.
		int prev_page = pager.getCurrentItem()-1;
		if(prev_page < 0) {			
   			// Two-step exit: the first back on page 0 only warns and a later one finishes.
   			// wantExit is never cleared, so after the warning any back press on page 0 exits.
   			if(!wantExit) {
   				Toast.makeText(this, "Tap again to exit and quit before you even began", Toast.LENGTH_LONG).show();
   				wantExit = true;
   			}
   			else {
   				this.finish();
   			}
		}
		else {
			pager.setCurrentItem(prev_page);
		}
		
	}
	
	@Override
	public void onStart() {
	    super.onStart();
		// Opening the analytics session here is paired with closing it in onStop.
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
