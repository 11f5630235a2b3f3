/*
 * ViewPager that keeps horizontal swipes for itself when nested inside another touch-handling
 * view. For each gesture it sums absolute x and y movement. Once x exceeds y, it asks its
 * grandparent view to stop intercepting. On up or outside events it lifts that request and returns
 * false without passing the event to the pager.
 */
package si.pelmetra.diet2go.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HorizontalNestedViewPager extends ViewPager {

	// the x and y distance of the movement
	private float xDistance, yDistance;
	// the x and y coordinates of the last event
	private float lastX, lastY;

	public HorizontalNestedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDistance = yDistance = 0f;
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();
			xDistance += Math.abs(curX - lastX);
			yDistance += Math.abs(curY - lastY);
			lastX = curX;
			lastY = curY;
			if (xDistance > yDistance) {
				// This is called again on every later move once the gesture is horizontal. It
				// needs at least two ancestor levels above this view.
				getParent().getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
			getParent().getParent().requestDisallowInterceptTouchEvent(false);
			return false;
		case MotionEvent.ACTION_UP:
			getParent().getParent().requestDisallowInterceptTouchEvent(false);
			return false;
		}

		return super.onInterceptTouchEvent(ev);
	}
}
