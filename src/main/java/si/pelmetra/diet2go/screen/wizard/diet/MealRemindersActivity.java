/*
 * Wizard page with a yes/no choice for meal reminders that applies the whole diet subscription
 * when saveState is called. saveState stores the reminder flag from the checked radio button and
 * stores the static chosen diet. It then schedules reminders and posts a subscription-changed
 * event, the same sequence the holder activity runs itself after the breakfast page.
 */
package si.pelmetra.diet2go.screen.wizard.diet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.google.analytics.tracking.android.EasyTracker;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.DietSubscriptionChangedEvent;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.util.MyQuery;

public class MealRemindersActivity extends Fragment {

	private MyQuery aq;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		if(container == null) {
			view = null;
		} else {
			view =  inflater.inflate(R.layout.wizard_diet_meal_reminders, container, false);
			aq = new MyQuery(view);
			aq.id(R.id.tv_title).applyHeaderFont();
		}
		return view;
	}
	
	public void saveState() {
		// aq is set only in onCreateView, so this must run after the view has been inflated into a
		// container.
		RadioGroup reminders_selector = (RadioGroup) aq.id(R.id.rb_meal_reminders).getView();
		// With neither option checked the id is -1, no case matches, and the stored reminder flag
		// keeps its previous value while the diet is still saved and scheduled.
		switch(reminders_selector.getCheckedRadioButtonId()) {
			case R.id.rb_option_yes:
				DietSubscriptionStorage.getInstance(getActivity()).setReminders(true);
				break;
			case R.id.rb_option_no:
				DietSubscriptionStorage.getInstance(getActivity()).setReminders(false);
				break;
		}
		DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(getActivity());
		dss.setDiet(DietSubscriptionStorage.choosen_diet);
		dss.scheduleReminders(getActivity());
		BusProvider.getInstance().post(new DietSubscriptionChangedEvent());
		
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
