/*
 * Extends AndroidQuery's fluent view wrapper with app-specific helpers for text, focus, list
 * scrolling and fonts. Every method returns this so calls can be chained. Most of them do nothing
 * when the wrapped view is null or of the wrong type.
 */
package si.pelmetra.diet2go.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.AbstractAQuery;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;

import si.pelmetra.diet2go.R;

public class MyQuery extends AbstractAQuery<MyQuery> {

	public MyQuery(View view) {
		super(view);
	}

	public MyQuery(Activity act) {
		super(act);
	}

	public MyQuery(Activity act, View root) {
		super(act, root);
	}


	@Override
	public MyQuery text(CharSequence text) {
		// Non-empty text is trimmed before it is set; null or empty text passes through unchanged.
		if (!TextUtils.isEmpty(text))
			text = text.toString().trim();

		return super.text(text);
	}

	public MyQuery strike(){
		if(view != null && view instanceof TextView){
			getTextView().setPaintFlags(getTextView().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		return this;
	}

	public MyQuery hint(CharSequence hint) {
		if (view != null && view instanceof TextView) {
			((TextView) view).setHint(hint);
		}
		return this;
	}

	public MyQuery textWithDefault(CharSequence text){
		// Null or empty text is shown as "/".
		text = TextUtils.isEmpty(text) ? "/" : text;

		return super.text(text);
	}

	public MyQuery focus() {
		if (view != null) {
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();
		}
		return this;
	}

	public MyQuery scrollListViewTo(final int position) {
		if(view instanceof ListView) {
			view.clearFocus();
			// Posting defers setSelection until the view's message queue runs, after pending
			// layout work.
			view.post(new Runnable() {

				@Override
				public void run() {
					((ListView) view).setSelection(position);
				}
			});
		}
		return this;
	}

	public Typeface getFont(String font) {
		Typeface tf = null;
		// Fonts are loaded from assets on every call. Any failure is logged and yields null, so
		// callers can skip applying the font.
		try {
			tf = Typeface.createFromAsset(view.getContext()
					.getAssets(), font);
		} catch (Exception e) {
			AQUtility.debug("Could not get typeface", e.getMessage());
		}
		return tf;
	}

	public MyQuery applyFont(String font) {
		if (view != null && view instanceof TextView) {
			Typeface tf = getFont(font);
			if (tf != null) {
				((TextView) view).setTypeface(tf);
			}
		}
		return this;
	}

	public MyQuery applySpecialFont() {
		return applyFont("BebasNeue.otf");
	}

	public MyQuery applyHeaderFont() {
		return applyFont("AndesCondensedBook.otf");
	}

	public Typeface getHeaderFont() {
		return getFont("AndesCondensedBook.otf");
	}

	public MyQuery applyFont(Typeface tf) {
		// Unlike applyFont(String), this casts without a type check, so the wrapped view must be a
		// non-null TextView.
		if (tf != null) {
			((TextView) view).setTypeface(tf);
		}
		return this;
	}

	public static ImageOptions getDefaultImageOptions(Context ctx){
		// Images are cached on disk and in memory and fade in when loaded from the network. They
		// fall back to the placeholder drawable on failure and get rounded corners.
		ImageOptions options = new ImageOptions();
		options.fileCache = true;
		options.memCache = true;
		options.animation = AQuery.FADE_IN_NETWORK;
		options.fallback = R.drawable.no_profile_image;
		options.round = 5;
		return options;
	}
}
