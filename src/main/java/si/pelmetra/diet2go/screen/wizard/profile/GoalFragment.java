/*
 * Shows the weight-goal wizard step, where the user sets a target weight and, optionally, a
 * deadline date, both kept in LocalStorage. Taps open a weight picker or the nested date-picker
 * dialog. The date dialog writes the date and posts a ProfileUpdatedEvent on the bus, and the
 * subscriber here redraws the fields through ensureUi. The fragment registers with the bus in
 * onCreate and unregisters in onDestroy. ensureUi relies on ls, which is first set in
 * onActivityCreated, so it must not run before that.
 */
package si.pelmetra.diet2go.screen.wizard.profile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.ProfileUpdatedEvent;
import si.pelmetra.diet2go.dialogs.PickerWeight;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetricsUtilities;

public class GoalFragment extends Fragment {
	
	private LocalStorage ls;
	/**
	 * Starts false, so the deadline panel is hidden until the switch is tapped, and it flips on
	 * each tap. It is not written to saved state; it lasts across configuration changes only
	 * because the instance is retained.
	 */
	private boolean hasDeadLine = false;

	public static GoalFragment newInstance() {
	    GoalFragment fragment = new GoalFragment();
	    return fragment;
	}
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    BusProvider.getInstance().register(this);
	}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    if (container == null) {
	        return null;
	    }
	    View view = inflater.inflate(R.layout.wizard_goal, container, false);
	    
		MyQuery aq = new MyQuery(view);
		aq.id(R.id.tv_title).applyHeaderFont();
		aq.id(R.id.et_weight_goal).clickable(true).clicked(this, "myHandler");
		aq.id(R.id.sw_deadline).clickable(true).clicked(this, "myHandler");
		aq.id(R.id.et_weight_deadline).clickable(true).clicked(this, "myHandler");

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Keeps this instance, with hasDeadLine and its bus registration, across configuration
	    // changes instead of destroying and recreating it.
	    setRetainInstance(true);
	    
	    ls = LocalStorage.getInstance(getActivity());
	    
	    ensureUi();
	}
	
	/**
	 * Update UI components to reflect values in LocalStorage.
	 */
	public void ensureUi() {
		MyQuery aq = new MyQuery(getView());
		aq.id(R.id.tv_title).applyHeaderFont();
		aq.id(R.id.panel_deadline).visibility(hasDeadLine ? View.VISIBLE : View.GONE);
		
		if(ls.hasGoalDate()) {
			Date date = new Date(ls.getGoalDate());
			// getGoalDate is a millisecond timestamp, shown in the device's short date format.
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());	
			aq.id(R.id.et_weight_deadline).text(dateFormat.format(date));
		}
		else {
			aq.id(R.id.et_weight_deadline).text("").hint(getString(R.string.profile_tap_to_set));
		}
		
		if(ls.hasGoalWeight()) {
			String weight;
			if(ls.getIsMetric()) {
				// Weight is stored in kilograms and converted with kg2lbs only for display, with
				// one decimal, e.g. 70 shows as "70.0 kg". String.format uses the default locale,
				// so the separator may be a comma.
				weight = String.format("%.1f kg", ls.getGoalWeight());
			}
			else {
				weight = String.format("%.1f lbs", Converters.kg2lbs(ls.getGoalWeight()));
			}
			aq.id(R.id.et_weight_goal).text(weight);
		}
		else {
			aq.id(R.id.et_weight_goal).hint(getString(R.string.profile_tap_to_set));
		}
	}
	
	public void myHandler(View target) {
		switch(target.getId()) {
		case R.id.et_weight_goal:
			// WEIGHT_GOAL tells the shared weight picker to edit the goal weight rather than
			// another weight.
			PickerWeight pwf = PickerWeight.newInstance(true, PickerWeight.WEIGHT_GOAL);
			pwf.show(this.getActivity().getSupportFragmentManager(), "weightDialog");
			break;

		case R.id.sw_deadline:
			hasDeadLine = hasDeadLine ? false : true;
			// Turning the deadline off clears the stored date, so hiding the panel also drops any
			// date already chosen.
			if(!hasDeadLine) ls.resetGoalDate();
			ensureUi();
			break;
			
		case R.id.et_weight_deadline:
			GoalDeadlinePickerFragment picker = new GoalDeadlinePickerFragment();
		    picker.show(getActivity().getSupportFragmentManager(), "birthPicker");
			break;	
		}
	}
	
	/**
	 * Static, so the framework can recreate it; it writes the goal date to LocalStorage.
	 */
	public static class GoalDeadlinePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
		    Calendar c = Calendar.getInstance();
		    int year = c.get(Calendar.YEAR);
		    int month = c.get(Calendar.MONTH);
		    int day = c.get(Calendar.DAY_OF_MONTH);

		    // Create a new instance of DatePickerDialog and return it
		    DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year, month, day);
		    // Blocks focus from the picker's child views, so its fields cannot be typed into and
		    // the date is picked only through the picker controls.
		    dpd.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		    return dpd;
		}
		
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// month arrives zero-based, the same as Calendar's, and is passed on unchanged.
			LocalStorage.getInstance(getActivity()).setGoalDate(Converters.date2long(year, month, day));
			
            // Posting the event lets GoalFragment's subscriber refresh the deadline text after the
            // dialog closes.
            BusProvider.getInstance().post(new ProfileUpdatedEvent());
		}
	}
	
	/**
	 * Refreshes the metrics super properties and the UI when the profile changes.
	 * 
	 * @param event ProfileUpdatedEvent
	 * 
	 * @see BusProvider
	 */
	@Subscribe
	public void answerOnProfileUpdatedEvent(ProfileUpdatedEvent event) {
		DPMetricsUtilities.setSuperProperties(getActivity());
      
        // ensureUi needs an attached fragment for getView, getString and the date format, so the
        // redraw is skipped when the event arrives while detached.
        if(getActivity() != null) {        	
        	ensureUi();
        }
	}
	
    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }
}
