/*
 * Adds nothing to LinearLayout beyond its three constructors, giving layouts a distinct view type
 * with unchanged behaviour.
 */
package si.pelmetra.diet2go.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ProPlanButton extends LinearLayout {

	public ProPlanButton (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProPlanButton(Context context) {
		super(context);
	}
	
	public ProPlanButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
