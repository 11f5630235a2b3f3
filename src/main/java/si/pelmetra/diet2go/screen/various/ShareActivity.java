/*
 * Shows a dimmed share panel whose title and message depend on an optional diet_name extra. Share
 * targets come from the package manager's list of activities that accept plain-text ACTION_SEND.
 * Only those whose label contains one of the ACCEPTABLE_APPS words are kept, and createTrack turns
 * each into a row item. Tapping an item sends the message straight to that app's activity and logs
 * a share event to two metrics helpers. The apps field is filled once and then shared with every
 * click listener, which looks items up by index.
 */
package si.pelmetra.diet2go.screen.various;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.util.MixpanelHelper;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class ShareActivity extends Activity {

	/**
	 * Pipe-separated words, matched case-insensitively against app labels rather than package
	 * names.
	 */
	public static final String ACCEPTABLE_APPS = "facebook|twitter|gmail|google+";

	private MyQuery aq;
	private LayoutInflater mInflater;

	private String diet_name = null;

	private ArrayList<ResolveInfo> apps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * PREPARE THE DIMMING
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// 0.7 is the dim level behind the window, on a scale where 0 leaves it undimmed and 1
		// makes it fully dark.
		lp.dimAmount = 0.7f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		setContentView(R.layout.share_activity);

		/*
		 * GRAB DIET NAME
		 */
		if (getIntent().hasExtra("diet_name")) {
			diet_name = getIntent().getStringExtra("diet_name");
		}

		/*
		 * SETUP MORE
		 */
		aq = new MyQuery(this);

		// A diet_name extra switches the title to the diet-plan wording; without it the general
		// wording is shown.
		if (diet_name != null) {
			aq.id(R.id.share_title).applyHeaderFont().text("SHARE DIET PLAN");
		} else {
			aq.id(R.id.share_title).applyHeaderFont().text("SHARING IS CARING");
		}
		aq.id(R.id.root).clicked(this, "mch");
		// subroot is routed to mch but matches no case there. Taps inside the panel are therefore
		// consumed without closing it, and only taps on root outside it close the activity.
		aq.id(R.id.subroot).clicked(this, "mch");

		/*
		 * FILL THE SHARE TARGETS
		 */
		// Get pointers
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTrack = ((ViewGroup) findViewById(R.id.tracks));

		Handler handler = new Handler();
		// Posting to the handler defers the package query until onCreate has returned, still on
		// the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				apps = getShareApps(ShareActivity.this);

				// When getShareApps returns null, the track is left as laid out. Otherwise it is
				// cleared and refilled, and index i ties each item to apps.get(i).
				if (apps != null) {
					mTrack.removeAllViews();

					for (int i = 0; i < apps.size(); i++) {
						ResolveInfo app = apps.get(i);
						String name = app.loadLabel(getPackageManager())
								.toString();
						mTrack.addView(createTrack(i, name,
								app.loadIcon(getPackageManager())));
					}
				}
			};
		});
	}

	private ViewGroup mTrack;

	/**
	 * Create a View for the share target at the given index
	 * 
	 * @param idx
	 *            position in the list of share apps
	 * @param title
	 *            text-view label
	 * @param icon
	 *            image-view drawable
	 */
	private View createTrack(final int idx, String title, Drawable icon) {
		View container = mInflater
				.inflate(R.layout.action_item_horizontal, null);

		// Equal weight within the track
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		container.setLayoutParams(param);

		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);

		if (icon != null) {
			img.setImageDrawable(icon);
		} else {
			img.setVisibility(View.GONE);
		}

		if (title != null) {
			text.setText(Html.fromHtml(String.format("Share via <b>%s</b>",
					title)));
		} else {
			text.setVisibility(View.GONE);
		}

		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String def_subject = "DietPoint";
				
				/*
				 * SETUP THE MESSAGE
				 */
				String message = "";

				if (diet_name != null) {
					message = String.format(
							"%s diet plan on DietPoint. You can get it from %s",
							diet_name, "http://bit.ly/dpappand");
				} else {
					message = String.format(
							"I \u2764 DietPoint, get it %s",
							"http://bit.ly/dpappand");
				}

				// idx is the item's position when it was built, so apps must not be reordered or
				// replaced while the items are shown.
				ResolveInfo app = apps.get(idx);
				AQUtility.debug(app.activityInfo.packageName.toString());

				Intent share = new Intent(Intent.ACTION_SEND);
				// Package names ending in .gm also get a subject line. Names containing twitter
				// get a different message. Names containing .plus get the general message even
				// when a diet name is set.
				if (app.activityInfo.packageName.toString().endsWith(".gm")) {
					share.putExtra(Intent.EXTRA_SUBJECT, def_subject);
				} else if (app.activityInfo.packageName.toString().contains(
						"twitter")) {
					message = String.format(
							"I \u2764 @SampleMealApp, get it %s",
							"http://bit.ly/dpappand");
				} else if (app.activityInfo.packageName.toString().contains(
						".plus")) {
					message = String.format("I \u2764 DietPoint, get it %s",
							"http://bit.ly/dpappand");
				}

				share.putExtra(Intent.EXTRA_TEXT, message);
				share.setType("text/plain");
				// Naming the exact package and activity delivers the intent to that app directly,
				// with no chooser.
				share.setClassName(app.activityInfo.packageName,
						app.activityInfo.name);
				startActivity(share);
				
				DPMetrics.getInstance(ShareActivity.this).track("Shared App", null);
				MixpanelHelper.getInstance(ShareActivity.this).track("Shared App", null);
			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		return container;

	}

	public ArrayList<ResolveInfo> getShareApps(Context context) {
		try {
			final Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");

			List<ResolveInfo> apps = context.getPackageManager()
					.queryIntentActivities(send, 0);
			PackageManager mngr = context.getPackageManager();

			// The pipe is escaped because split takes a regex, and a bare | would split between
			// every character.
			String[] accapps = ACCEPTABLE_APPS.split("\\|");
			ArrayList<ResolveInfo> ret = new ArrayList<ResolveInfo>();

			for (int i = 0; i < apps.size(); i++) {
				ResolveInfo app = apps.get(i);
				String check = app.loadLabel(mngr).toString().toLowerCase();
				for (String acc : accapps) {
					// For example, the label Gmail lowercases to gmail and matches. A label
					// containing two of the words is added once for each word it contains.
					if (check.indexOf(acc.toLowerCase()) != -1) {
						ret.add(app);
					}
				}
			}
			return ret;
		} catch (Exception e) {
			// Any failure in the query returns null instead of an empty list, and the caller
			// checks for null before filling the track.
			return null;
		}
	}

	/*
	 * CLICK LISTENER
	 */
	public void mch(View target) {
		switch (target.getId()) {
		case R.id.root:
			this.finish();
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(ShareActivity.this).activityStart(
				ShareActivity.this);
		AnalyticsStorage.onStartSession(ShareActivity.this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(ShareActivity.this).activityStop(
				ShareActivity.this);
		AnalyticsStorage.onEndSession(ShareActivity.this);
	}
}
