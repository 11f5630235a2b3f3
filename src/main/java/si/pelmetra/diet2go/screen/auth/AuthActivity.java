/*
 * Entry screen for signing up or signing in. The two email buttons open RegisterActivity or
 * LoginActivity, and the Facebook button runs a session flow that ends in a login on the app's
 * server. signInWithFacebook reuses or builds the active Facebook session. If the session is not
 * open it opens it, and the outcome arrives later in onActivityResult; if it is already open it
 * goes straight to a me request. Both paths reach doLogin, which trades the session token for an
 * app AccessToken and posts it on the event bus. The activity listens on that bus only between
 * onResume and onPause, and answerProfileSyncedEvent then moves to MainActivity and closes this
 * screen.
 */
package si.pelmetra.diet2go.screen.auth;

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
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.AccessTokenSetEvent;
import si.pelmetra.diet2go.bus.event.ProfileSyncedEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.profile.AccessToken;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.util.MixpanelHelper;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

/**
 * The Signup activity for the application.
 */
public class AuthActivity extends FragmentActivity {

    // Reusable progress dialog
    private ProgressDialog progress;

    private MyQuery aq;

    /**
     * Read permissions requested when the session is opened; signInWithFacebook passes them as a
     * list.
     */
    private static String[] PERMISSIONS = new String[]{"user_birthday", "email"};

    private SessionTracker mSessionTracker;
    /**
     * Both fields are set only in signInWithFacebook, so mCurrentSession stays null until the
     * Facebook button is pressed; onActivityResult reports that case as a failed sign up.
     */
    private Session mCurrentSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.auth);

        // Get AQuery
        aq = new MyQuery(this);

        // Setup handlers
        aq.id(R.id.btn_fb).clicked(this, "myClickHandler");
        // AQuery finds the handler by name on this activity, so myClickHandler must stay public
        // and take a single View.
        aq.id(R.id.btn_register).clicked(this, "myClickHandler");
        aq.id(R.id.btn_login).clicked(this, "myClickHandler");

        aq.id(R.id.tv_title).applyHeaderFont();

        DPMetrics.getInstance(this).track("Auth Dialog Viewed", null);
        MixpanelHelper.getInstance(this).track("Auth Dialog Viewed", null);
    }

    /**
     * Routes clicks by view id. Both email paths start their screen with FLAG_ACTIVITY_NO_HISTORY,
     * so that screen leaves the back stack once the user moves away from it, while this screen
     * stays below it.
     */
    public void myClickHandler(View src) {
        switch (src.getId()) {
            case R.id.btn_fb:
                signInWithFacebook();
                break;

            case R.id.btn_register:
                Intent i = new Intent(this, RegisterActivity.class);
                i.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
                break;

            case R.id.btn_login:
                Intent loginIntent = new Intent(this, LoginActivity.class);
                loginIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(loginIntent);
                break;

            case R.id.root:
                finish();
                break;
        }
    }

    /**
     * Exchanges the Facebook access token of mCurrentSession for an app AccessToken through
     * ApiClient.fbLogin, so the session must already be open. Any earlier progress dialog is
     * dismissed first, so only one is ever on screen. On success the token is posted in sign-in
     * mode and the screen then waits for ProfileSyncedEvent; on failure a toast is shown.
     */
    private void doLogin(GraphUser user) {
        AQUtility.debug("DO LOGIN");
        try {

            String at = mCurrentSession.getAccessToken();

            if (progress != null)
                progress.dismiss();
            progress = IgnitedDialogs.newProgressDialog(this);
            progress.setCancelable(true);
            progress.show();

            // start sign-in request
            ApiClient client = new ApiClient(this);
            client.fbLogin(at, new AjaxCallback<AccessToken>() {

                @Override
                public void callback(String url, AccessToken obj, AjaxStatus status) {
                    Activity ctx = AuthActivity.this;

                    // A null result and a result flagged with an error both count as a failed
                    // login.
                    if ((obj != null) && !obj.hasError()) {

                        // Each tracker call has its own try, so a failure in one neither skips the
                        // other nor stops the token from being posted.
                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("source", "fb");
                            DPMetrics.getInstance(AuthActivity.this).track("Signed Up",
                                    properties);
                        } catch (Exception ignore) {
                        }

                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("source", "fb");
                            MixpanelHelper.getInstance(AuthActivity.this).track("Signed Up",
                                    properties);
                        } catch (Exception ignore) {
                        }

                        // Posting the token is what moves sign-in forward; this activity navigates
                        // only once a ProfileSyncedEvent arrives.
                        BusProvider.getInstance().post(
                                new AccessTokenSetEvent(obj.getAccessToken(),
                                        AccessTokenSetEvent.MODE_SIGNIN));
                    } else {
                        Toast.makeText(ctx, "Login failed", Toast.LENGTH_LONG).show();
                    }

                    // dismiss can throw once the activity's window is gone; the error is ignored
                    // so the rest of the callback still runs.
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                    }
                    new AQuery(AuthActivity.this).dismiss();
                }
            });
        } catch (Exception e) {
            // Reached if reading the token or starting the request throws, for example when
            // mCurrentSession is null.
            Toast.makeText(this, "Login failed, please try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a progress dialog, then makes sure mCurrentSession holds a usable session; a new
     * tracker is built on every call. An unopened session is opened for read with this activity as
     * the result target, using single sign-on with fallback. An already opened session skips the
     * login UI.
     */
    public void signInWithFacebook() {

        progress = IgnitedDialogs.newProgressDialog(this);
        progress.setCancelable(true);
        progress.show();

        // The status callback only logs; the result of opening the session is handled in
        // onActivityResult.
        mSessionTracker = new SessionTracker(getBaseContext(), new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                AQUtility.debug("SESS CALL");
                if (session.isOpened()) {
                    AQUtility.debug("SESS OPENED");
                }
            }
        }, null, false);

        String applicationId = Utility.getMetadataApplicationId(getBaseContext());

        AQUtility.debug("APPID", applicationId);
        mCurrentSession = mSessionTracker.getSession();

        // A closed session cannot be reopened, so it is dropped from the tracker and replaced with
        // one for the manifest's application id. Making it the active session lets
        // onActivityResult forward the login result to it.
        if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
            mSessionTracker.setSession(null);
            Session session = new Session.Builder(getBaseContext()).setApplicationId(applicationId)
                    .build();
            Session.setActiveSession(session);
            mCurrentSession = session;
        }

        if (!mCurrentSession.isOpened()) {
            // create a new request
            Session.OpenRequest openRequest = null;
            openRequest = new Session.OpenRequest(this);

            if (openRequest != null) {
                openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                openRequest.setPermissions(Arrays.asList(PERMISSIONS));
                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                // The login UI reports back through onActivityResult, and the progress dialog
                // stays up until then.
                mCurrentSession.openForRead(openRequest);
            }
        } else {
            Request.newMeRequest(mCurrentSession,
                    new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            doLogin(user);
                        }
                    }).executeAsync();

        }

    }

    /**
     * The result goes to the active session first, so its state is updated before
     * mCurrentSession.isOpened() is checked. An open session leads to a me request and then
     * doLogin. If the session is not open, for example because the user backed out, only the
     * dialog from signInWithFacebook is dismissed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Session.getActiveSession() != null)
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

        if (mCurrentSession == null) {
            Toast.makeText(this, "Sign up failed. Please try with email", Toast.LENGTH_SHORT)
                    .show();
        } else if (mCurrentSession.isOpened()) {

            Request.newMeRequest(mCurrentSession,
                    new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            doLogin(user);
                        }
                    }).executeAsync();

        }

        if (progress != null)
            progress.dismiss();

    }

    /**
     * Ends the sign-in flow. It unregisters first, so a later event cannot start MainActivity
     * again, then closes the dialogs. MainActivity starts with CLEAR_TOP and NEW_TASK, and this
     * screen finishes.
     */
    @Subscribe
    public void answerProfileSyncedEvent(ProfileSyncedEvent event) {

        try {
            BusProvider.getInstance().unregister(this);
        } catch (Exception ignore) {
        }
        new AQuery(this).dismiss();

        if (progress != null) {
            progress.dismiss();
        }

        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        // Registered only while resumed, so this screen does not receive events posted while it is
        // paused.
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Otto throws when unregistering an object that is not registered, which happens when
        // answerProfileSyncedEvent has already unregistered it.
        try {
            BusProvider.getInstance().unregister(this);
        } catch (Exception ignore) {
        }
        super.onPause();
    }

}
