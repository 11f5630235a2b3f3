/*
 * Sign-in chooser: the email button opens LoginActivity, while the Facebook button runs a
 * SimpleFacebook login and trades the Facebook session token for an app token through
 * ApiClient.fbLogin. Control goes from myClickHandler to the OnLoginListener, whose onLogin calls
 * doLogin. onActivityResult has to forward results to SimpleFacebook for that listener to fire. On
 * success the token is posted as an AccessTokenSetEvent in sign-in mode, and a later
 * ProfileSyncedEvent makes this screen open MainActivity. The Facebook button is disabled during
 * an attempt and re-enabled on the failure paths.
 */
package si.pelmetra.diet2go.screen.auth2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.utils.Logger;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.AccessTokenSetEvent;
import si.pelmetra.diet2go.bus.event.ProfileSyncedEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.profile.AccessToken;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.auth.LoginActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.util.MixpanelHelper;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class SignInSplashActivity extends FragmentActivity {  

	private MyQuery aq;
	
	//FACEBOOK LOGIN
	Permission[] permissions = new Permission[] {
	    Permission.EMAIL
	};

	private ProgressDialog progress;

	private SimpleFacebook mSimpleFacebook;
	
	/**
	 * Among these callbacks, onNotAcceptingPermissions, onException and onFail re-enable the
	 * Facebook button so the user can try again; onThinking only logs.
	 */
	OnLoginListener onLoginListener = new OnLoginListener() {

	      @Override
	      public void onLogin() {
	    	 AQUtility.debug("FB token received");
	         doLogin();

	      }

	      @Override
	      public void onNotAcceptingPermissions(Permission.Type type) { 
	        AQUtility.debug("Permissions not accepted");
	        Toast.makeText(SignInSplashActivity.this, "Please allow required permissions", Toast.LENGTH_SHORT).show();
	        aq.id(R.id.btn_fb).enabled(true);
	      }

	      @Override
	      public void onThinking() {
	        AQUtility.debug("Thinking...");
	      }

	      @Override
	      public void onException(Throwable throwable) {
	        AQUtility.debug("Got exception");
	        aq.id(R.id.btn_fb).enabled(true);
	      }

	      @Override
	      public void onFail(String reason) {
	    	  Toast.makeText(SignInSplashActivity.this, "Logging in failed", Toast.LENGTH_SHORT).show();
	    	  AQUtility.debug("Login failed");
	    	  aq.id(R.id.btn_fb).enabled(true);
	        // called when login failed for some reason.
	      }

	    };

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.auth_2_signin_splash);
	    
	    // This is a static flag on the library's logger, so it affects every SimpleFacebook use in
	    // the process, not just this screen.
	    Logger.DEBUG_WITH_STACKTRACE = true;        
	      
	        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
	            .setAppId(this.getString(R.string.app_id))
	            .setNamespace("dietpointapp")
	            .setPermissions(permissions)
	            .build();

	          // The configuration is set before SimpleFacebook.getInstance (here and in onResume),
	          // which relies on it; a result delivered before onResume needs the instance.
	          SimpleFacebook.setConfiguration(configuration);
	          mSimpleFacebook = SimpleFacebook.getInstance(this);
	        
		       aq = new MyQuery(this);
		       aq.id(R.id.btn_fb).clicked(this, "myClickHandler").applySpecialFont();
		       aq.id(R.id.btn_email).clicked(this, "myClickHandler").applySpecialFont();
		       
		       MixpanelHelper.getInstance(this).track("Sign In Splash Viewed", null);
				MixpanelHelper.getInstance(this).flush();

	}
	
	public void myClickHandler(final View target) {
		switch (target.getId()) {
		case R.id.btn_fb:
			// The button is disabled first so repeated taps cannot start overlapping logins.
			aq.id(R.id.btn_fb).enabled(false);
			
			 // There are three cases. A logged-in user with an open session goes straight to
			 // doLogin. A logged-in user whose session is not open has the cached token cleared
			 // and logs in again. Anyone else starts a fresh login.
			 if (mSimpleFacebook.isLogin())
			 {
				 if(mSimpleFacebook.getSession().isOpened()){
					 
					 doLogin();
				 }
				 else{
					 //close active session first 
					 mSimpleFacebook.getSession().closeAndClearTokenInformation();
					 mSimpleFacebook.login(onLoginListener);
				 }
			 }
			 else {
				 mSimpleFacebook.login(onLoginListener); 
			 }

			
			break;
		case R.id.btn_email:
			final Intent i = new Intent(SignInSplashActivity.this, LoginActivity.class);
			
			startActivity(i);
			break;
		}
	}

	void doLogin(){
		// The token comes from the current session, so doLogin is called only after onLogin or
		// from the open-session branch of myClickHandler.
		final String at = mSimpleFacebook.getSession().getAccessToken();
		AQUtility.debug("DO LOGIN");

		final Activity ctx = SignInSplashActivity.this;
try{
		SignInSplashActivity.this.progress = IgnitedDialogs.newProgressDialog(this);
		
		// Cancelling only hides the dialog; nothing here cancels the request, so the callback
		// still runs.
		SignInSplashActivity.this.progress.setCancelable(true);
		SignInSplashActivity.this.progress.show();
		new ApiClient(this).fbLogin(at, new AjaxCallback<AccessToken>() {
			@Override
			public void callback(String url, AccessToken obj, AjaxStatus status) {
				// On failure a toast shows and the button is re-enabled; on success the button
				// stays disabled.
				if (obj == null || obj.hasError()) {
				
					Toast.makeText(ctx, "Login failed", Toast.LENGTH_LONG).show();
					aq.id(R.id.btn_fb).enabled(true);
				} else {
					try {
						JSONObject params = new JSONObject();
						params.put("source", "fb");
						DPMetrics.getInstance(ctx).track("Signed In", params);
					} catch (Exception e) {
						
					}
					try {
						JSONObject params = new JSONObject();
						params.put("source", "fb");
						MixpanelHelper.getInstance(SignInSplashActivity.this).track("Signed In", params);
						MixpanelHelper.getInstance(SignInSplashActivity.this).flush();
					} catch (Exception e) {
						
					}
					// The second argument is MODE_SIGNIN here and MODE_SIGNUP for email
					// registration, telling listeners which path produced the token.
					BusProvider.getInstance().post(new AccessTokenSetEvent(obj.getAccessToken(), AccessTokenSetEvent.MODE_SIGNIN));
				}
				// The dismissal runs for both outcomes, and the catch stops a dismissal error from
				// leaving the callback.
				try{
					progress.dismiss();
				}catch(Exception e){
					
				}
				new AQuery(SignInSplashActivity.this).dismiss();
			}
		});
		
}catch(Exception e){
	// This covers exceptions thrown while showing the dialog or starting the request, before any
	// callback has been set up.
	Toast.makeText(this, "Login failed, please try again", Toast.LENGTH_SHORT).show();
	
}
	}
	
	 @Override
	  protected void onActivityResult(int requestCode, int resultCode,
	      Intent data) {
	    // SimpleFacebook has to receive the result of its login screen to complete the session and
	    // call onLoginListener.
	    mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
	    super.onActivityResult(requestCode, resultCode, data);

	  }
	  
	  @Override
	  public void onResume() {
	    // The bus is registered only between onResume and onPause, so a ProfileSyncedEvent posted
	    // while this screen is paused never reaches it.
	    BusProvider.getInstance().register(this);
	    super.onResume();
	    mSimpleFacebook = SimpleFacebook.getInstance(this); 
	  }

	  @Override
	  public void onPause() {
	    BusProvider.getInstance().unregister(this);
	    super.onPause();
	  }

	  // After a Facebook login the profile is read, then the main screen opens (as in LoginActivity).
	  @Subscribe
	  public void answerProfileSyncedEvent(ProfileSyncedEvent event) {
	    Intent i = new Intent(this, MainActivity.class);
	    // CLEAR_TOP with NEW_TASK removes activities above an existing MainActivity in its task,
	    // so the sign-in screens do not stay on top of it.
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(i);
	    finish();
	  }
	  
	  @Override
	    public void onDestroy() {
	        // The instance is cleaned up only if onCreate got far enough to create it.
	        if (mSimpleFacebook != null) {
	            mSimpleFacebook.clean();
	        }

	        super.onDestroy();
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
