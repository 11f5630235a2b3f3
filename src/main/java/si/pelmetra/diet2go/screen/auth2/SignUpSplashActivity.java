/*
 * Shows the sign-up splash with three buttons: Facebook sign-up, email registration and the terms
 * page. On a Facebook tap, an already open session goes straight to doLogin; otherwise any stale
 * token is cleared, the button is disabled and the SimpleFacebook login runs, and its listener
 * calls doLogin once a token arrives. doLogin sends the Facebook access token to the backend
 * through ApiClient.fbLogin. On success it records "Signed Up" metrics and posts an
 * AccessTokenSetEvent in signup mode on the bus. onActivityResult must forward results to
 * SimpleFacebook for the login flow to finish, and onStart/onStop bracket the analytics sessions.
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
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.utils.Logger;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.AccessTokenSetEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.profile.AccessToken;
import si.pelmetra.diet2go.screen.auth.RegisterActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.util.IntentSupport;
import si.pelmetra.diet2go.util.MixpanelHelper;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class SignUpSplashActivity extends FragmentActivity {

    private SimpleFacebook mSimpleFacebook;
    private MyQuery aq;
    private ProgressDialog progress;
    /**
     * Only the email permission is requested; this array is passed into the SimpleFacebook
     * configuration below.
     */
    Permission[] permissions = new Permission[] {
            Permission.EMAIL,
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.auth_2_signup_splash);
        this.aq = new MyQuery(this);
        // A static flag of the Facebook library's logger, so it applies to all of that library's
        // logging in the process.
        Logger.DEBUG_WITH_STACKTRACE = true;

        // The configuration is set statically before any SimpleFacebook instance is fetched, here
        // and again in onResume; a result delivered before onResume needs the instance.
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId(getString(R.string.app_id))
                .setNamespace("your_app_namespace")
                .setPermissions(permissions)
                .build();
        SimpleFacebook.setConfiguration(configuration);
        mSimpleFacebook = SimpleFacebook.getInstance(this);

        // AQuery binds these clicks by method name, so renaming myClickHandler breaks all three
        // buttons without a compile error.
        aq.id(R.id.btn_fb).clicked(this, "myClickHandler").applySpecialFont();
        aq.id(R.id.btn_email).clicked(this, "myClickHandler").applySpecialFont();
        aq.id(R.id.tos).clicked(this, "myClickHandler").applySpecialFont();

        // The flush sends the queued view event right away instead of waiting for a later batch.
        MixpanelHelper.getInstance(this).track("Sign Up Splash Viewed", null);
        MixpanelHelper.getInstance(this).flush();
    }

    /**
     * Routes the three sign-up buttons; mSimpleFacebook is assigned in onCreate and again in
     * onResume.
     */
    public void myClickHandler(View target) {
        switch (target.getId()) {
            case R.id.btn_fb:
                // isLogin alone is not trusted: a session that reports a login but is not open has
                // its token cleared, and a fresh login follows.
                if (mSimpleFacebook.isLogin()) {
                    if (mSimpleFacebook.getSession().isOpened()) {
                        // The break here skips disabling the button, because no Facebook dialog is
                        // shown on this path.
                        doLogin();
                        break;
                    } else {
                        mSimpleFacebook.getSession().closeAndClearTokenInformation();
                    }
                }
                // Disabled to stop double taps while the Facebook flow runs; every listener and
                // server failure path re-enables it, but success does not.
                aq.id(R.id.btn_fb).enabled(false);
                mSimpleFacebook.login(onLoginListener);
                break;
            case R.id.btn_email:
                Intent i = new Intent(this, RegisterActivity.class);
                startActivity(i);
                break;
            case R.id.tos:
                startActivity(IntentSupport.newWebIntent(getApplicationContext(), "http://www.sample-app.example/tos"));
                break;
        }
    }

    /**
     * Reads the token from the current session, so it must run only after a login has produced
     * one. The progress dialog is cancelable: the user can dismiss it, but the request keeps going
     * and the callback still runs.
     */
    void doLogin() {
        String at = mSimpleFacebook.getSession().getAccessToken();
        AQUtility.debug("DO LOGIN");
        try {
            progress = IgnitedDialogs.newProgressDialog(SignUpSplashActivity.this);
            progress.setCancelable(true);
            progress.show();
            new ApiClient(this).fbLogin(at, new AjaxCallback<AccessToken>(){
                @Override
                public void callback(String url, AccessToken obj, AjaxStatus status) {
                    Activity ctx = SignUpSplashActivity.this;
                    // A null result or a server error entity both count as failure; no event is
                    // posted and the user stays on this screen, free to try again.
                    if (obj == null || obj.hasError()) {
                        Toast.makeText(ctx, "Login failed", Toast.LENGTH_LONG).show();
                        aq.id(R.id.btn_fb).enabled(true);
                    } else {
                        // Each metrics call has its own try block, so a failure in one neither
                        // blocks the other nor stops the event post below.
                        try {
                            JSONObject props = new JSONObject();
                            props.put("source", "fb");
                            DPMetrics.getInstance(ctx).track("Signed Up", props);
                        } catch (Exception e) {}

                        try {
                            JSONObject props = new JSONObject();
                            props.put("source", "fb");
                            MixpanelHelper.getInstance(ctx).track("Signed Up", props);
                            MixpanelHelper.getInstance(ctx).flush();
                        } catch (Exception e) {}
                        // Success is signalled only through the bus, carrying the server's token
                        // and the signup mode. This screen does not navigate by itself.
                        BusProvider.getInstance().post(new AccessTokenSetEvent(obj.getAccessToken(), AccessTokenSetEvent.MODE_SIGNUP));
                    }
                    // Any exception from dismissing the dialog is swallowed, so the following line
                    // still runs.
                    try {
                        progress.dismiss();
                    } catch (Exception e) {

                    }
                    new AQuery(SignUpSplashActivity.this).dismiss();
                }
            });
        } catch (Exception e) {
            // Exceptions from building the dialog or starting the request end up here as a short
            // toast.
            Toast.makeText(SignUpSplashActivity.this, "Login failed, please try again", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Maps the outcomes of the Facebook login: a token leads to doLogin, and a refusal, exception
     * or failure gives the button back.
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
            Toast.makeText(SignUpSplashActivity.this, "Please allow required permissions", Toast.LENGTH_SHORT).show();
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
            Toast.makeText(SignUpSplashActivity.this, "Logging in failed", Toast.LENGTH_SHORT).show();
            AQUtility.debug("Login failed");
            aq.id(R.id.btn_fb).enabled(true);
        }

    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result of the Facebook login activity to the library first; without this
        // forward, the onLogin callback is never reached.
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-fetches the instance bound to this activity each time it comes back to the
        // foreground.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
    }

    /**
     * Null check covers the activity being destroyed before onCreate fetched the instance.
     */
    @Override
    public void onDestroy() {
        if (mSimpleFacebook != null) {
            mSimpleFacebook.clean();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the local and Google Analytics sessions; onStop ends both.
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
