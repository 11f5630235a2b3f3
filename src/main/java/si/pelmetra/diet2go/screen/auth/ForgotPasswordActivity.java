/*
 * Lets the user request a password reset for an email address, which can arrive pre-filled through
 * the TAG_EMAIL extra. The submit handler only checks that the field is not empty before
 * doResetPassword calls ApiClient.forgotPassword. On success a dialog that cannot be cancelled
 * leads to LoginActivity with the same email; on failure an error dialog is shown.
 */
package si.pelmetra.diet2go.screen.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.Empty;
import si.pelmetra.diet2go.util.MyQuery;

/**
 * Forgot password view.
 * <p>
 * Displays a simple form where the user enters an email address to request a
 * password reset.
 */
public class ForgotPasswordActivity extends Activity {

    private MyQuery aq;

    /**
     * Same key string as LoginActivity.TAG_EMAIL, so each of the two activities can read the email
     * the other puts in its intent.
     */
    public static final String TAG_EMAIL = "dp:emailAddress";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_forgot_password);

        // get action bar title
        String title = getString(R.string.auth_reset_password);
        getActionBar().setTitle(title);

        // Stays null when no extra is given, which leaves the email field empty.
        String email = null;
        if (getIntent().hasExtra(TAG_EMAIL)) {
            email = getIntent().getExtras().getString(TAG_EMAIL);
        }

        // Get AQuery
        aq = new MyQuery(this);

        // Setup handlers
        aq.id(R.id.btn_submit).clicked(this, "myClickHandler");

        aq.id(R.id.tv_email).text(email);
    }

    public void myClickHandler(View src) {
        switch (src.getId()) {
            case R.id.btn_submit:
                // Only emptiness is checked here; the address format is not validated before
                // sending.
                boolean is_email_valid = !TextUtils.isEmpty(aq.find(R.id.tv_email).getText());
                if (!is_email_valid) {
                    IgnitedDialogs.newMessageDialog(this,
                            R.string.ign_error_form_missing_field).show();
                    return;
                }
                doResetPassword();
                break;
        }
    }

    private void doResetPassword() {
        // The progress dialog is passed to ApiClient and is neither shown nor dismissed in this
        // class.
        final ProgressDialog dialog = IgnitedDialogs.newProgressDialog(this);
        final String email = aq.id(R.id.tv_email).getText().toString();
        ApiClient client = new ApiClient(this, dialog);
        client.forgotPassword(email, new AjaxCallback<Empty>() {

            @Override
            public void callback(String url, Empty obj, AjaxStatus status) {
                Activity ctx = ForgotPasswordActivity.this;
                // A null result shows the unknown-error dialog, and a result carrying an error
                // shows its exception.
                if ((obj != null) && !obj.hasError()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                    builder.setTitle(null);
                    builder.setMessage(R.string.ign_dialog_password_reset);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    // Cannot be cancelled, so the Sign In button is the only way past this dialog.
                    builder.setCancelable(false);

                    final Activity activity = ForgotPasswordActivity.this;
                    DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the submitted email on so LoginActivity pre-fills it, and
                            // finishes this screen so Back does not return to the reset form.
                            Intent i = new Intent(activity, LoginActivity.class);
                            i.putExtra(TAG_EMAIL, email);
                            startActivity(i);
                            finish();
                            dialog.dismiss();
                        }
                    };

                    builder.setPositiveButton("Sign In", click);
                    builder.show();
                } else if (obj == null) {
                    IgnitedDialogs.newErrorUnknownDialog(ctx).show();
                } else {
                    IgnitedDialogs
                            .newErrorDialog(ctx, obj.getException()).show();
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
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

}
