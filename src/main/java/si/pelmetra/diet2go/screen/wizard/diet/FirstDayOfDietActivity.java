/*
 * Builds the start-day page of the diet wizard around a DatePicker. When the host calls saveState,
 * the picked year, month and day go through Converters.date2long and are stored in
 * DietSubscriptionStorage. saveState needs onCreateView to have run with a container first,
 * because dp is assigned only there.
 */
package si.pelmetra.diet2go.screen.wizard.diet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Calendar;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;

/**
 * First wizard page: the user picks the day the diet starts (today or later, tomorrow preset).
 * saveState stores local midnight of that day as the diet's first day.
 */
public class FirstDayOfDietActivity extends Fragment {

	private DatePicker dp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// With no container the fragment has no view, and dp stays null.
		if (container == null) {
			view = null;
		} else {
			view = inflater.inflate(R.layout.wizard_diet_first_day, container, false);
			new MyQuery(view).id(R.id.tv_title).applyHeaderFont();
			Calendar tomorrow = Calendar.getInstance();
			// The preset is tomorrow, and Calendar.add rolls over month and year: on 31 December
			// it gives 1 January of the next year.
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			dp = (DatePicker) view.findViewById(R.id.picker_date);
			dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
			// One second before now is the minimum, so today itself can still be picked while
			// earlier days cannot.
			dp.setMinDate(System.currentTimeMillis() - 1000);
			dp.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		}
		return view;
	}

	public void saveState() {
		long first_day = Converters.date2long(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
		DietSubscriptionStorage.getInstance(getActivity()).setFirstDayUTC(first_day);
	}
}
