/*
 * Email sign-up screen: the user enters a nickname, email and password, myClickHandler checks that
 * none is empty, and doRegister sends them through ApiClient.register. The keyboard's Next and
 * Done actions move focus from nickname to email to password and then fire the submit button, so
 * typing and tapping both reach the same handler. The email field suggests addresses taken from
 * the device accounts. A successful response is posted on the bus as an AccessTokenSetEvent in
 * sign-up mode. Failures show a dialog, and a taken email offers to switch to LoginActivity with
 * the address filled in.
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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.AccessTokenSetEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.profile.AccessToken;
import si.pelmetra.diet2go.util.MixpanelHelper;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class RegisterActivity extends Activity {
	/**
	 * Shown while the register request runs; kept as a field so the failure callback and onDestroy
	 * can dismiss it.
	 */
	private ProgressDialog dialog;

	private MyQuery aq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_register);

		String title = getString(R.string.auth_register_title);
		getActionBar().setTitle(title);

		aq = new MyQuery(this);

		// Both buttons are bound by method name to myClickHandler, which switches on the view id,
		// so that method must stay public and take a single View.
		aq.id(R.id.btn_submit).clicked(this, "myClickHandler").enabled(true);
		aq.id(R.id.btn_login).clicked(this, "myClickHandler");

		aq.id(R.id.tv_nickname).getEditText().setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only IME_ACTION_NEXT is consumed; returning false for any other action leaves
				// the keyboard's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					handled = true;
					aq.id(R.id.tv_email).focus();
				}
				return handled;
			}
		});
		aq.id(R.id.tv_email).getEditText().setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					handled = true;
					aq.id(R.id.tv_password).focus();
				}
				return handled;
			}
		});
		aq.id(R.id.tv_password).getEditText().setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done on the password field goes through the same click path as tapping submit,
				// so the same empty-field check runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					handled = true;

					aq.id(R.id.btn_submit).click();
				}
				return handled;
			}
		});

		// Any exception while reading accounts or building the adapter is swallowed, which leaves
		// the email field without suggestions and without the Done listener below, but lets
		// onCreate finish.
		try{
			
			final AutoCompleteTextView emailField = (AutoCompleteTextView) findViewById(R.id.tv_email);
			 Account[] accounts = AccountManager.get(RegisterActivity.this).getAccounts();
			    // The set drops duplicate addresses, since several device accounts can share one
			    // name; only names matching EMAIL_PATTERN are offered.
			    Set<String> emailSet = new HashSet<String>();
			    for (Account account : accounts) {
			      if (EMAIL_PATTERN.matcher(account.name).matches()) {
			        emailSet.add(account.name);
			      }
			    }
			    emailField.setAdapter(new ArrayAdapter<String>(this,
			        android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(
			            emailSet)));
			    
			 // skrijemo
			 emailField.setOnEditorActionListener( new OnEditorActionListener(){

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Done hides the soft keyboard, and returning false still lets the default
					// action run. This replaces the Next-to-password listener set earlier on this
					// same field, because a TextView holds only one editor-action listener.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
					}
					return false;
				}
				 
				 
			 });
			    
		}catch(Exception e){
		}



		MixpanelHelper.getInstance(this).track("Sign Up Screen Viewed", null);
		MixpanelHelper.getInstance(this).flush();
	}







	
	
	
	

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$",
                      Pattern.CASE_INSENSITIVE);

	
	
	
	public void myClickHandler(View view) {
		switch (view.getId()) {

		case R.id.btn_login:

			// Finishing here keeps the back stack from holding both the register and login
			// screens.
			final Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
			startActivity(i);
			finish();

			break;
		case R.id.btn_submit:

			boolean is_nickname_valid;
			// Each field only has to be non-empty, and the email format is not checked. For
			// example, nickname "a", email "x" and password "1" pass and reach doRegister.
			if (TextUtils.isEmpty(aq.find(R.id.tv_nickname).getText())) {
				is_nickname_valid = false;
			} else {
				is_nickname_valid = true;
			}

			boolean is_email_valid;
			if (TextUtils.isEmpty(aq.find(R.id.tv_email).getText())) {
				is_email_valid = false;
			} else {
				is_email_valid = true;
			}

			boolean is_password_valid;
			if (TextUtils.isEmpty(aq.find(R.id.tv_password).getText())) {
				is_password_valid = false;
			} else {
				is_password_valid = true;
			}

			if (is_nickname_valid && is_email_valid && is_password_valid) {
				doRegister();
			} else {

				IgnitedDialogs.newMessageDialog(RegisterActivity.this, R.string.ign_error_form_missing_field).show();
			}

			break;
		}
	}

	private void doRegister() {
		// The values are read once into finals, so the callback uses what was submitted even if
		// the fields change while the request runs.
		dialog = IgnitedDialogs.newProgressDialog(RegisterActivity.this);
		final String email = aq.id(R.id.tv_email).getText().toString();
		final String password = aq.id(R.id.tv_password).getText().toString();
		final String nickname = aq.id(R.id.tv_nickname).getText().toString();
		
		// Submit stays disabled until the callback finishes, so a second tap cannot start another
		// request.
		aq.id(R.id.btn_submit).enabled(false);

		dialog.show();
		final Activity ctx = this;
		new ApiClient(this).register(email, password, nickname, new AjaxCallback<AccessToken>() {
			@Override
			public void callback(String url, AccessToken obj, AjaxStatus status) {
				// A null result shows the unknown-error dialog; otherwise the server's error type
				// selects the dialog.
				if (obj == null || obj.hasError()) {
					
					if(obj==null){
						IgnitedDialogs.newErrorUnknownDialog(ctx).show();
					}
					else if (obj.getMeta().getErrorType().equals("TAKEN_EMAIL")) {
						
						// For TAKEN_EMAIL, Yes opens LoginActivity with the typed email under
						// "dp:emailAddress" and finishes this screen; No only closes the dialog.
						final Activity activity = RegisterActivity.this;
						AlertDialog.Builder dialog = IgnitedDialogs.newYesNoDialog(ctx, R.string.ign_login_dialog_taken_email_msg, R.string.ign_decision_yes,
								R.string.ign_decision_no, android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int button) {
										if (button == DialogInterface.BUTTON_POSITIVE) {
											
											final Intent i = new Intent(activity, LoginActivity.class);
											i.putExtra("dp:emailAddress", email);
											RegisterActivity.this.startActivity(i);
											
											RegisterActivity.this.finish();
										}
										else{
											dialog.dismiss();
										}
									}
								});
						dialog.show();
					} else {
						IgnitedDialogs.newErrorDialog(ctx, obj.getException()).show();
					}
					
					// The progress dialog is dismissed only on the failure path; the empty catch
					// keeps any dismissal exception from escaping the callback.
					try{
						RegisterActivity.this.dialog.dismiss();
					}catch(Exception e){
						
					}

				} else {
					// Each tracker call has its own try, so a failure in one neither skips the
					// other nor stops the token post below.
					try {
						JSONObject params = new JSONObject();
						params.put("source", "email");
						DPMetrics.getInstance(RegisterActivity.this).track("Signed Up", params);
					} catch (Exception e) {
						
					}
					try {
						JSONObject params = new JSONObject();
						params.put("source", "email");
						MixpanelHelper.getInstance(RegisterActivity.this).track("Signed Up", params);
						MixpanelHelper.getInstance(RegisterActivity.this).flush();
					} catch (Exception e) {
						
					}
					// Posting the token with MODE_SIGNUP hands the signed-up session to bus
					// subscribers; this method does not finish the activity on success.
					BusProvider.getInstance().post(new AccessTokenSetEvent(obj.getAccessToken(), AccessTokenSetEvent.MODE_SIGNUP));
				}
				
				// This runs for every outcome, so the user can retry after any error.
				aq.id(R.id.btn_submit).enabled(true);
			}
		});
	}

	@Override
	public void onStart() {
		EasyTracker.getInstance(this).activityStart(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

	@Override
	public void onDestroy() {
		// This also dismisses a progress dialog still showing after a successful request. If
		// doRegister never ran, dialog is null, and the try catches the resulting exception.
		new AQuery(this).dismiss();
		try{
			RegisterActivity.this.dialog.dismiss();
		}catch(Exception e){
			
		}
		super.onDestroy();
	}
}
