package si.pelmetra.diet2go.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.androidquery.util.AQUtility;

/**
 * ScrollView that gives way to horizontal drags inside it.
 */
public class VerticalScrollView extends ScrollView {

	// the x and y distance of the movement
	private float xDistance, yDistance;
	// the x and y coordinates of the last event
	private float lastX, lastY;
	// set once a move is horizontal enough; while set, every event is intercepted until the next
	// gesture starts
	private boolean locked;

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		AQUtility.debug("LOCKED", locked);
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			locked = false;
		}
		if (locked) {
			return true;
			
		} else {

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
				// A move counts as horizontal unless the vertical travel is more than five times
				// the horizontal.
				if (xDistance*5 > yDistance) {
					locked = true;
					return false;
				}	
				
			// A move with no lock falls through, so locked stays false and super handles the
			// event.
			case MotionEvent.ACTION_UP:
				locked = false;
			case MotionEvent.ACTION_OUTSIDE:
				locked = false;
			}

			return super.onInterceptTouchEvent(ev);
		}
	}
}
