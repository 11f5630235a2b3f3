/*
 * Rating dialog configured through Builder, which collects the package, app name, colours, icon
 * and feedback address into a Bundle that becomes the fragment's arguments. onCreateView reads
 * that Bundle back to style the header, body, message and rate button. Changing the stars shows
 * and relabels the rate button; pressing it opens the store page or a mail chooser, and both it
 * and the close button record the opt-out through RateMeDialogTimer before dismissing.
 */
package si.pelmetra.diet2go.screen.rateme;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import si.pelmetra.diet2go.R;

/**
 * Asks for a star rating. Four stars or more offer the store page, fewer offer a feedback e-mail;
 * either choice or the close button opts out of later prompts. The configuration lives in the
 * arguments, so it survives recreation.
 */
public class RateMeDialog extends DialogFragment {

	/**
	 * Keys shared by Builder, which writes them, and onCreateView, which reads them.
	 */
	private static final String
		ARG_PACKAGE = "package",
		ARG_APP_NAME = "app_name",
		ARG_HEADER_BG = "header_bg",
		ARG_BODY_BG = "body_bg",
		ARG_BODY_TEXT = "body_text",
		ARG_EMAIL = "email",
		ARG_ICON = "icon",
		ARG_RATE_BG = "rate_bg",
		ARG_RATE_PRESSED_BG = "rate_pressed_bg";

	/**
	 * Only package and app name are required; any setter left uncalled reads as 0 from getInt,
	 * which for a colour means fully transparent.
	 */
	public static class Builder {
		private Bundle args = new Bundle();

		public Builder(String appPackageName, String appName) {
			args.putString(ARG_PACKAGE, appPackageName);
			args.putString(ARG_APP_NAME, appName);
		}

		public Builder setHeaderBackgroundColor(int color) {
			args.putInt(ARG_HEADER_BG, color);
			return this;
		}

		public Builder setBodyBackgroundColor(int color) {
			args.putInt(ARG_BODY_BG, color);
			return this;
		}

		public Builder setBodyTextColor(int color) {
			args.putInt(ARG_BODY_TEXT, color);
			return this;
		}

		public Builder enableFeedbackByEmail(String email) {
			args.putString(ARG_EMAIL, email);
			return this;
		}

		public Builder showAppIcon(int drawableRes) {
			args.putInt(ARG_ICON, drawableRes);
			return this;
		}

		// The dialog has no share button; the only caller passes false.
		public Builder setShowShareButton(boolean show) {
			return this;
		}

		public Builder setRateButtonBackgroundColor(int color) {
			args.putInt(ARG_RATE_BG, color);
			return this;
		}

		public Builder setRateButtonPressedBackgroundColor(int color) {
			args.putInt(ARG_RATE_PRESSED_BG, color);
			return this;
		}

		/**
		 * Arguments must be set before the fragment is attached, and the system restores them when
		 * it recreates the fragment.
		 */
		public RateMeDialog build() {
			RateMeDialog dialog = new RateMeDialog();
			dialog.setArguments(args);
			return dialog;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before the dialog's content is installed, which happens after onCreateView
		// returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Bundle args = getArguments();
		View view = inflater.inflate(R.layout.rateme_dialog, container, false);

		view.findViewById(R.id.rateme_header).setBackgroundColor(args.getInt(ARG_HEADER_BG));
		view.findViewById(R.id.rateme_body).setBackgroundColor(args.getInt(ARG_BODY_BG));
		((TextView) view.findViewById(R.id.rateme_title)).setText(args.getString(ARG_APP_NAME));
		((ImageView) view.findViewById(R.id.rateme_icon)).setImageResource(args.getInt(ARG_ICON));
		TextView message = (TextView) view.findViewById(R.id.rateme_message);
		message.setTextColor(args.getInt(ARG_BODY_TEXT));
		message.setText(getString(R.string.rateme_message, args.getString(ARG_APP_NAME)));

		final Button rate = (Button) view.findViewById(R.id.rateme_rate);
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first state set that matches; the empty set matches every
		// state, so it is added last or the pressed colour would never show.
		background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(args.getInt(ARG_RATE_PRESSED_BG)));
		background.addState(new int[] {}, new ColorDrawable(args.getInt(ARG_RATE_BG)));
		rate.setBackgroundDrawable(background);

		final RatingBar stars = (RatingBar) view.findViewById(R.id.rateme_stars);
		// Fires on each rating change; e.g. 3.5 stars labels the button for feedback, 4 labels it
		// for rating.
		stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				rate.setVisibility(View.VISIBLE);
				// The 4-star threshold here must match the one in the click handler, or the label
				// and the action disagree.
				rate.setText(rating >= 4 ? R.string.rateme_rate : R.string.rateme_feedback);
			}
		});

		rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rating is read again at click time rather than kept from the listener.
				if (stars.getRating() >= 4) {
					// The market: scheme opens the store app; when no activity handles it, the
					// store's web page is opened instead.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + args.getString(ARG_PACKAGE))));
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + args.getString(ARG_PACKAGE))));
					}
				} else {
					// mailto: addressed to ARG_EMAIL with a subject naming the app; the chooser
					// lets the user pick the mail client.
					Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + args.getString(ARG_EMAIL)));
					mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.rateme_feedback_subject, args.getString(ARG_APP_NAME)));
					startActivity(Intent.createChooser(mail, getString(R.string.rateme_feedback)));
				}
				// Either choice opts the user out of later prompts.
				RateMeDialogTimer.setOptOut(getActivity(), true);
				dismiss();
			}
		});

		view.findViewById(R.id.rateme_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing without rating also opts out of later prompts.
				RateMeDialogTimer.setOptOut(getActivity(), true);
				dismiss();
			}
		});
		return view;
	}
}
