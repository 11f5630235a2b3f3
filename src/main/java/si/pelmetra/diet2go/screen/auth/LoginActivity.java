/*
 * Email and password sign-in screen. onCreate wires the submit and forgot-password buttons,
 * pre-fills the email from the TAG_EMAIL extra and chains keyboard actions from email to password
 * to submit. It also offers device account names that look like email addresses as completions.
 * doLogin sends the credentials through ApiClient.login and posts an AccessTokenSetEvent on
 * success; the server's error type picks a follow-up dialog that leads to password reset, profile
 * creation or back to the previous screen. The bus is listened to only between onResume and
 * onPause, and a ProfileSyncedEvent moves on to MainActivity.
 */
package si.pelmetra.diet2go.screen.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.AccessTokenSetEvent;
import si.pelmetra.diet2go.bus.event.ProfileSyncedEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.profile.AccessToken;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.wizard.profile.ProfileActivity;
import si.pelmetra.diet2go.util.MixpanelHelper;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

/**
 * The Login activity for the application.
 */
public class LoginActivity extends Activity {

	private MyQuery aq;

	/**
	 * Intent extra key for an email address used to pre-fill the email field.
	 */
	public static final String TAG_EMAIL = "dp:emailAddress";

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$",Pattern.CASE_INSENSITIVE);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_login);

		// get action bar title
		String title = getString(R.string.auth_login_title);
		getActionBar().setTitle(title);
		
		// Get AQuery
		aq = new MyQuery(this);

		// Setup handlers
		aq.id(R.id.btn_submit).clicked(this, "myClickHandler").enabled(true);
		aq.id(R.id.btn_password).clicked(this, "myClickHandler");

		// If email address is passed on to this screen, pre-fill the email
		// address field
		if (getIntent().hasExtra(TAG_EMAIL)) {
			String email = getIntent().getExtras().getString(TAG_EMAIL);
			aq.id(R.id.tv_email).text(email);
			// When the email is already known, focus goes straight to the password field.
			aq.id(R.id.tv_password).focus();
		}

		// Move focus to the password field on "next"
		aq.id(R.id.tv_email).getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean handled = false;
			    // Only the Next action is consumed; returning false leaves every other action to
			    // default handling.
			    if (actionId == EditorInfo.IME_ACTION_NEXT) {
			        handled = true;
			        aq.id(R.id.tv_password).focus();
			    }
			    return handled;
			}
			
		});		
		
		aq.id(R.id.tv_password).getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					handled = true;
					// Done on the password field goes through the same click handler as tapping
					// submit, so the empty-field check still applies.
					aq.id(R.id.btn_submit).click();
				}
				return handled;
			}
		});
			
		// If anything here throws, for example the cast or reading the accounts, the field simply
		// gets no suggestions and the screen still works.
		try {
			final AutoCompleteTextView emailField = (AutoCompleteTextView) findViewById(R.id.tv_email);
			
			//AutoComplete Email
			Account[] accounts = AccountManager.get(this).getAccounts();
			// A set drops duplicate names when several accounts share one address; the resulting
			// list order is not fixed.
			Set<String> emailSet = new HashSet<String>();
			for (Account account : accounts) {
			    if (EMAIL_PATTERN.matcher(account.name).matches()) {
			        emailSet.add(account.name);
			    }
			}
			emailField.setAdapter(new ArrayAdapter<String>(this,
	            android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet)));

			// Done on this field only hides the keyboard; returning false leaves the action to
			// default handling.
			emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
					
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
					}
					return false;
				}
			});
			
		} catch(Exception ignore) {}
		
		// track page views with new metrics
		MixpanelHelper.getInstance(this).track("Sign In Screen Viewed", null);
		MixpanelHelper.getInstance(this).flush();
	}

	public void myClickHandler(View src) {
		switch (src.getId()) {
		case R.id.btn_submit:
			// Both fields must be non-empty; the email format is not checked here.
			boolean is_email_valid = !TextUtils.isEmpty(aq.find(R.id.tv_email).getText());
			boolean is_password_valid = !TextUtils.isEmpty(aq.find(R.id.tv_password).getText());
			if (!is_email_valid || !is_password_valid) {
				IgnitedDialogs.newMessageDialog(this, R.string.ign_error_form_missing_field).show();
				return;
			}
			doLogin();
			break;

		case R.id.btn_password:
			Intent i = new Intent(this, ForgotPasswordActivity.class);
			startActivity(i);
			// This screen is finished so Back from the reset form does not return to it; the reset
			// success dialog opens a new LoginActivity instead.
			finish();
			break;
		}
	}

	/**
	 * Submit is disabled and a progress dialog is shown before the request, so repeated taps
	 * cannot send duplicate logins. The callback dismisses the dialog and re-enables the button on
	 * every outcome.
	 */
	private void doLogin() {
		final ProgressDialog dialog = IgnitedDialogs.newProgressDialog(this);
		final String email = aq.id(R.id.tv_email).getText().toString();
		final String password = aq.id(R.id.tv_password).getText().toString();
		aq.id(R.id.btn_submit).enabled(false);
		dialog.show();

		// start sign-in request
		ApiClient client = new ApiClient(this);
		client.login(email, password, new AjaxCallback<AccessToken>() {

			@Override
			public void callback(String url, AccessToken obj, AjaxStatus status) {
				Activity ctx = LoginActivity.this;
				
				if ((obj != null) && !obj.hasError()) {

					// fire off event
					
					try {
						JSONObject properties = new JSONObject();
						properties.put("source", "email");
						DPMetrics.getInstance(LoginActivity.this).track("Signed In", properties);
	                } catch (Exception ignore) {}

					try {
						JSONObject properties = new JSONObject();
						properties.put("source", "email");
						MixpanelHelper.getInstance(LoginActivity.this).track("Signed In", properties);
						MixpanelHelper.getInstance(LoginActivity.this).flush();
	                } catch (Exception ignore) {}
					
					// The posted token drives the rest of sign-in; navigation waits for
					// ProfileSyncedEvent.
					BusProvider.getInstance().post(
							new AccessTokenSetEvent(obj.getAccessToken(), AccessTokenSetEvent.MODE_SIGNIN));
				} else if (obj == null) {
					AQUtility.debug("C");
					IgnitedDialogs.newErrorUnknownDialog(ctx).show();
				} else {
					AQUtility.debug("D");
					// The error type in the response meta picks the follow-up dialog; any other
					// type falls through to a generic error dialog built from the exception.
					if (obj.getMeta().getErrorType().equals("INVALID_PASSWORD")) {
						// password is invalid, ask if the user wants to try again or reset password
						final Activity activity = LoginActivity.this;
						AlertDialog.Builder dialog = IgnitedDialogs.newYesNoDialog(ctx, R.string.ign_login_dialog_invalid_password_msg, 
								R.string.ign_decision_try_again, R.string.auth_reset_password, 
								android.R.drawable.ic_dialog_alert, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The negative button is labelled as reset password, so it
										// opens ForgotPasswordActivity with the typed email. The
										// positive button clears the password and puts focus back
										// on it.
										if (which == DialogInterface.BUTTON_NEGATIVE) {
											Intent i = new Intent(activity, ForgotPasswordActivity.class);
											i.putExtra(TAG_EMAIL, email);
											startActivity(i);
											finish();
										} else {
											aq.id(R.id.tv_password).text(null).focus();
											dialog.dismiss();
										}
									}

								});
						dialog.show();
					} else if (obj.getMeta().getErrorType().equals("INVALID_ACCOUNT")) {
						// account is invalid, ask if the user wants to register
						final Activity activity = LoginActivity.this;
						AlertDialog.Builder dialog = IgnitedDialogs.newYesNoDialog(ctx, R.string.ign_login_dialog_invalid_email_msg, 
								R.string.ign_decision_yes, R.string.ign_decision_no, 
								android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Yes opens ProfileActivity to create an account and closes this
								// screen; No only closes the dialog.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									Intent i = new Intent(activity, ProfileActivity.class);
									startActivity(i);
									finish();
								} else {
									dialog.dismiss();
								}
							}
						});
						dialog.show();
					} else if (obj.getMeta().getErrorType().equals("TRY_FACEBOOK")) {
						// account uses Facebook, offer to go back to the Facebook sign-in
						AlertDialog.Builder dialog = IgnitedDialogs.newYesNoDialog(ctx, R.string.ign_login_dialog_facebook_msg, 
								R.string.ign_decision_yes, R.string.ign_decision_no, 
								android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// Finishing returns to whichever screen is below this one in
									// the back stack.
									finish();
								} else {
									dialog.dismiss();
								}
							}
						});
						dialog.show();						
					} else {
						IgnitedDialogs
								.newErrorDialog(ctx, obj.getException()).show();
					}
				}
				try {
					// This is the progress dialog from doLogin; the follow-up dialogs above are
					// separate locals in their own branches. Errors from dismissing after the
					// window is gone are ignored.
					dialog.dismiss();
				} catch (Exception e) {}
				aq.id(R.id.btn_submit).enabled(true);
			}

		});
	}

	/**
	 * Unregisters before navigating so a later event cannot repeat the move, then opens
	 * MainActivity with CLEAR_TOP and NEW_TASK and finishes this screen.
	 */
	@Subscribe
	public void answerProfileSyncedEvent(ProfileSyncedEvent event) {

		try {
			BusProvider.getInstance().unregister(this);
		} catch (Exception ignore) {
		}
		new AQuery(this).dismiss();

		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button only closes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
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
		// Registration covers only the resumed state and is matched by the unregister in onPause.
		BusProvider.getInstance().register(this);
		super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

	@Override
	public void onPause() {
		// Wrapped because answerProfileSyncedEvent may already have unregistered this object, and
		// Otto throws on a second unregister.
		try {
			BusProvider.getInstance().unregister(this);
		} catch (Exception ignore) {
		}
		super.onPause();
	}

}
