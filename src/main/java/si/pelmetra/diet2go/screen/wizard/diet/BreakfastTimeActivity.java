/*
 * Wizard page that lets the user pick a breakfast time, preloading the picker from the stored
 * breakfast time and writing the choice back when the holder activity calls saveState. The stored
 * value is split into hour and minute through Converters on the way in, and rebuilt with time2long
 * on the way out before being passed to setTimesRelativeToBreakfast. Page views are sent to
 * metrics whenever the pager makes this page visible, and analytics sessions follow onStart and
 * onStop.
 */
package si.pelmetra.diet2go.screen.wizard.diet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.google.analytics.tracking.android.EasyTracker;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class BreakfastTimeActivity extends Fragment {

	private MyQuery aq;

	private DietSubscriptionStorage dss;

	private TimePicker tp;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// A ViewPager calls setMenuVisibility(true) on the page it is showing, so this fires each
		// time the page becomes current, not once per creation.
		if (menuVisible) {
			DPMetrics.getInstance(getActivity()).track("Breakfast Time Screen Viewed", null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// With no container nothing is inflated and aq, dss and tp stay unset, so saveState
		// depends on a view having been created first.
		if (container == null) {
			view = null;
		} else {
			view = inflater.inflate(R.layout.wizard_diet_breakfast_time, container, false);
			aq = new MyQuery(view);
			aq.id(R.id.tv_title).applyHeaderFont();
			dss = DietSubscriptionStorage.getInstance(getActivity());
			long breakfastTime = dss.getBreakfastTime();
			int hour = Converters.long2hour(breakfastTime);
			int minute = Converters.long2minute(breakfastTime);
			tp = (TimePicker) view.findViewById(R.id.picker_time);
			// Blocking descendant focus keeps the picker's text fields from taking focus and
			// opening the keyboard.
			tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
			tp.setCurrentHour(hour);
			tp.setCurrentMinute(minute);
		}
		return view;
	}

	public void saveState() {
		// Reads whatever the picker shows at the moment of the call, so the holder must call this
		// while the page's view exists.
		long breakfast_time = Converters.time2long(tp.getCurrentHour(), tp.getCurrentMinute());
		dss.setTimesRelativeToBreakfast(breakfast_time);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(getActivity()).activityStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());
	}

}
