/*
 * Hosts the profile-physical fragment as the last wizard step and leads from there to
 * MainActivity. onCreate adds the fragment once and wires the next button by method name. The
 * handler checks LocalStorage for a complete profile, uploads it and starts MainActivity on a
 * fresh task. onStart and onStop open and close an AnalyticsStorage user session and report the
 * screen to EasyTracker.
 */
package si.pelmetra.diet2go.screen.wizard.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;

import si.pelmetra.diet2go.MyApplication;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.profile.ProfilePhysicalFragment;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.MyQuery;

/**
 * An end activity of the Wizard screen, containing a Profile Physical Screen
 */
public class WelcomeWizardHolderActivity extends FragmentActivity {

	/**
	 * Set in onCreate before any click can reach myHandler.
	 */
	private LocalStorage ls;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_welcome_holder);
		getActionBar().hide();
		setCustomTitle(R.string.profile_physical);
		
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// here would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment details = ProfilePhysicalFragment.newInstance(ProfilePhysicalFragment.MODE_WIZARD);
			ft.add(R.id.wizard_welcome_fragment_stack, details);
			// Allowing state loss lets the commit go through even if the state has already been
			// saved.
			ft.commitAllowingStateLoss();
		}
		
		ls = LocalStorage.getInstance(this);
						
		AQuery aq = new AQuery(this);
		// AQuery finds the handler by reflection, so myHandler must stay public, keep that name
		// and take a single View.
		aq.id(R.id.btn_next).clicked(this, "myHandler");
	}
	
	// ===========================================================
	// User interaction hooks
	// ===========================================================
	
	public void myHandler(View target) {
		switch (target.getId()) {
			case R.id.btn_next:
				// Until the fragment has filled every required profile field, the user only gets a
				// toast and stays on this screen.
				if (!ls.isProfileComplete()) {
					Toast.makeText(this, R.string.ign_error_form_missing_field, Toast.LENGTH_LONG).show();
				} else {
					MyApplication.getInstance().uploadProfile();
					
					Intent intent = new Intent(this, MainActivity.class);
					// Clearing the task removes the wizard from the back stack, so Back from
					// MainActivity cannot return here.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					                Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			break;
		}
	}
	
	
	// ===========================================================
	// Display methods
	// ===========================================================
	
	public void setCustomTitle(int resId) {
        setCustomTitle(getString(resId));
	}
	
	public void setCustomTitle(String s) {
		// The custom view is inflated and attached only on the first call; later calls reuse it
		// and only change its text.
		View actionBar = getActionBar().getCustomView();
		if (actionBar == null) {
			LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            actionBar = inflator.inflate(R.layout.actionbar_title, null);
            getActionBar().setCustomView(actionBar);
		}
		
		// The title is always shown in upper case with the header font.
		new MyQuery(actionBar).id(R.id.title).applyHeaderFont().text(s.toUpperCase());
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
	}
	
	// ===========================================================
	// Activity framework methods
	// ===========================================================
	
	@Override
	public void onStart() {
		super.onStart();
		// Must stay paired with onEndSession in onStop, or AnalyticsStorage keeps this context
		// counted as open.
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
