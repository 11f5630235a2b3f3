/*
 * Text view that stays on one line with a trailing ellipsis and shrinks its font to fit. On each
 * changed layout it restores the size captured at construction. If the last line is ellipsized, it
 * lowers the size one pixel at a time until the measured text fits between the paddings, then runs
 * the normal layout.
 */
package si.pelmetra.diet2go.widget;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class SingleLineTextView extends TextView {
	
	/**
	 * Text size in pixels, read after the superclass constructor so it reflects any size set
	 * through XML attributes; zero or less disables shrinking.
	 */
	private float mDesiredTextSize;
	
	public SingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SingleLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SingleLineTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mDesiredTextSize = getTextSize();
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.END);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
	        int bottom) {

	    if (changed) {
	        final CharSequence text = getText();

	        if (mDesiredTextSize > 0 && text != null && text.length() > 0) {

	            // Resetting first lets the text grow back when the view becomes wider, instead of
	            // staying at a size shrunk for an earlier width.
	            setTextSize(TypedValue.COMPLEX_UNIT_PX, mDesiredTextSize);

	            final Layout layout = getLayout();

	            if (layout != null) {
	                final int lineCount = layout.getLineCount();

	                if (lineCount > 0) {
	                    int ellipsisCount = 
	                            layout.getEllipsisCount(lineCount - 1);
	                    if (ellipsisCount > 0) {
	                        // shrink the text one pixel at a time until it fits the width inside
	                        // the padding
	                        boolean textFits = false;
	                        // The loop ends only when the text is no wider than that; a width of 0
	                        // keeps shrinking the size with nothing to stop it.
	                        do {
	                            float textWidth = 
	                                    (getPaint().measureText(text.toString()));
	                            int viewWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
	                            if ( textWidth > viewWidth) {

	                                // getTextSize returns pixels, matching COMPLEX_UNIT_PX.
	                                // Example: at 40 px, text measuring 250 px in a 200 px content
	                                // area is shrunk step by step until measureText reports at
	                                // most 200.
	                                setTextSize(TypedValue.COMPLEX_UNIT_PX, 
	                                        getTextSize() - 1);
	                            } else {
	                                textFits = true;
	                            }
	                        } while (!textFits);
	                    }
	                }
	            }
	        }
	    }

	    // The superclass runs after the size is settled, so this pass lays out with the final
	    // size.
	    super.onLayout(changed, left, top, right, bottom);
	}

}
