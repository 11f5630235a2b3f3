/*
 * Shows another user's public profile, fetched from the API by the user id passed in the intent
 * extra. A loading spinner is shown first; a successful response stores the ProfileData in pd and
 * swaps to the full profile layout, while an error response or a failed request shows a toast and
 * closes the screen.
 * From the profile the user can open the avatar full-screen or, when chat is enabled, send a
 * private message. Analytics sessions are started and stopped with the activity.
 */
package si.pelmetra.diet2go.screen.profile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;

import si.pelmetra.diet2go.MyApplication;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.Empty;
import si.pelmetra.diet2go.http.entity.Photo;
import si.pelmetra.diet2go.http.entity.profile.Profile;
import si.pelmetra.diet2go.http.entity.profile.ProfileData;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;

public class ShowProfileActivity extends Activity {

	public static final String EXTRAS_USER_ID = "ShowActivityUserID";

	String userId;
	MyQuery aq;
	/**
	 * Stays null until the profile request succeeds; ensureUi, showAvatar and chatClicked all read
	 * it.
	 */
	ProfileData pd = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.include_loading_spinner);
		aq = new MyQuery(this);

		ActionBar ab = getActionBar();
		if (ab != null)
			ab.hide();

		// Without the user id there is nothing to load, so the activity finishes and returns
		// before any request is made.
		if (getIntent().hasExtra(EXTRAS_USER_ID)) {
			userId = getIntent().getExtras().getString(EXTRAS_USER_ID);
		} else {
			AQUtility.debug("Missing extras param");
			finish();
			return;
		}

		getUserProfileData(userId);
	}

	private void ensureUi() {
		// Replaces the spinner layout; aq was built on the activity, so the lookups below find
		// views in this new layout.
		setContentView(R.layout.profile_show_activity);
		aq.id(R.id.iv_avatar).clickable(true).clicked(this, "showAvatar");
		aq.id(R.id.tv_about_me).text(pd.bio);
		aq.id(R.id.tv_favourite_quote).text(pd.quote);
		aq.id(R.id.tv_interests).text(pd.interests);
		aq.id(R.id.tv_reasons).text(pd.reasons);
		aq.id(R.id.tv_inspirations).text(pd.inspirations);
		aq.id(R.id.tv_nickname).text(pd.nickname);

		// Only admin users see the profile's numeric id.
		if (LocalStorage.getInstance(this).getIsAdmin()) {
			aq.id(R.id.tv_user_id).text("ID: " + pd.id).visible();
		} else {
			aq.id(R.id.tv_user_id).gone();
		}

		if (!pd.is_premium)
			aq.id(R.id.tv_premium_badge).gone();
		if (pd.hasAvatar()) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The avatar is requested at screen width minus 40dp by 190dp; on a 1080-pixel-wide
			// screen where dip2px(this, 40) gives 120, the width is 960.
			int w = metrics.widthPixels - Converters.dip2px(this, 40);
			int h = Converters.dip2px(this, 190);
			String imgUrl = pd.getAvatarUrl(w, h, "crop");
			Picasso.with(this).load(imgUrl).into(aq.id(R.id.iv_avatar).getImageView());
		} else {
			aq.id(R.id.panel_avatar).gone();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				// Finishes but still falls through to super, so the result is whatever the base
				// class returns.
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// EVENT HANDLERS ////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////

	public void showAvatar() {
		Intent i = new Intent(this, PhotoPreviewActivity.class);
		// The preview is opened read-only with the profile's avatar.
		i.putExtra("dp:imageObj", new Photo(pd.avatar, false));
		i.putExtra("dp:readOnly", true);
		startActivity(i);
	}

	public void chatClicked(View target) {
		// Users without chat enabled are sent to the purchase screen instead of the message
		// dialog.
		if (!PremiumStorage.getInstance(this).isChatEnabled()) {
			Intent intent = new Intent(this, BillingActivity.class);
			startActivity(intent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Send message");

			LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_private_message, null);
			final AQuery aq = new AQuery(view);
			aq.id(R.id.recipient).text(String.format("To: %s", pd.nickname));

			builder.setView(view) // Add action buttons
					.setPositiveButton("Send", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String msg = aq.id(R.id.msg).getText().toString().trim();
							// Whitespace-only messages are dropped silently; a message counts once
							// the server takes it, and the toast tells whether it did.
							if (!TextUtils.isEmpty(msg)) {
								new ApiClient(ShowProfileActivity.this).newMessage(pd.id, msg, new AjaxCallback<Empty>() {
									@Override
									public void callback(String url, Empty obj, AjaxStatus status) {
										if (obj != null && !obj.hasError()) PremiumStorage.getInstance(ShowProfileActivity.this).registerMsgSent();
										Toast.makeText(MyApplication.getInstance(), obj == null ? getString(R.string.ign_network_failue) : obj.hasError() ? obj.getMeta().getErrorMessage() : "Message sent", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// // CLOUD ////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////

	private void getUserProfileData(String userId) {
		LocalStorage ls = LocalStorage.getInstance(this);
		// When the stored token equals "foobar" no request is made and the spinner layout stays.
		if (!"foobar".equals(ls.getAccesToken())) {
			new ApiClient(this).getProfile(ls.getAccesToken(), userId, new AjaxCallback<Profile>() {
				@Override
				public void callback(String url, Profile obj, AjaxStatus status) {
					// A failed request shows a network error and an error response its message;
					// both finish the screen.
					if (obj != null && !obj.hasError()) {
						pd = obj.getData();
						ensureUi();
					} else {
						Toast.makeText(MyApplication.getInstance(), obj != null ? obj.getMeta().getErrorMessage() : getString(R.string.ign_network_failue), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			});
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// // ACTIVITY LIFECYCLE
	// //////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onStart() {
		super.onStart();

		// Paired with the end calls in onStop so each visible period counts as one session.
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
