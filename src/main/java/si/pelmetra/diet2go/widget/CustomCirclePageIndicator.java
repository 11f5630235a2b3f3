/*
 * Circle page indicator that wraps the selected page index onto a fixed number of circles, so a
 * pager with more pages than circles still lights a circle in range.
 */
package si.pelmetra.diet2go.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.CirclePageIndicator;

import si.pelmetra.diet2go.R;

public class CustomCirclePageIndicator extends CirclePageIndicator {
	
	public int count = 5;
	
	public CustomCirclePageIndicator(Context context) {
		super(context);
	}

	public CustomCirclePageIndicator(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
	}

	@Override
	public void onPageSelected(int position) {
		// With count 5, page 7 lights circle 2; a count of 0 throws ArithmeticException.
		super.onPageSelected(position % count);
	}
}
