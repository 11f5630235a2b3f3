/*
 * Builds the physical-profile form (age, gender, activity level, height, start/current/goal
 * weight) and re-renders it from LocalStorage whenever the profile or settings change. Taps open
 * picker dialogs or write gender directly, and every change posts a ProfileUpdatedEvent on the
 * shared bus. This fragment subscribes to that event, tracks metrics, and calls ensureUi, so all
 * edits return to the screen through the bus rather than by direct view updates. The same fragment
 * serves a standard screen and a wizard step, chosen by the mode argument.
 */
package si.pelmetra.diet2go.screen.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.ProfileSyncedEvent;
import si.pelmetra.diet2go.bus.event.ProfileUpdatedEvent;
import si.pelmetra.diet2go.bus.event.SettingsChangedEvent;
import si.pelmetra.diet2go.dialogs.PickerHeight;
import si.pelmetra.diet2go.dialogs.PickerWeight;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.Utilities;
import si.pelmetra.diet2go.util.metrics.DPMetrics;
import si.pelmetra.diet2go.util.metrics.DPMetricsUtilities;

public class ProfilePhysicalFragment extends Fragment {

	/**
	 * Argument key read by getMode; only MODE_STANDARD and MODE_WIZARD are checked against its
	 * value.
	 */
	public static final String TAG_MODE = "dp:ModeTag";

	public static final int MODE_STANDARD = 1;
	public static final int MODE_WIZARD = 2;

	private LocalStorage ls;
	/**
	 * Filled once in onCreate from the activity_types resource; its positions are the indexes
	 * ensureUi reads through getActivityIdx.
	 */
	private ArrayList<ActivityType> activityList = new ArrayList<ActivityType>();
	/**
	 * Snapshot of the stored current weight taken in onActivityCreated and after each tracked
	 * change, so weight-change tracking compares against the last tracked value.
	 */
	private float current_weight;

	public class ActivityType {
		public String caption;
		public String hint;

		public ActivityType(String caption, String hint) {
			this.caption = caption;
			this.hint = hint;
		}

		@Override
		public String toString() {
			return caption;
		}
	}

	public static ProfilePhysicalFragment newInstance() {
		return new ProfilePhysicalFragment();
	}

	/**
	 * Without this overload no arguments are set and getMode falls back to MODE_STANDARD.
	 */
	public static ProfilePhysicalFragment newInstance(int mode) {
		ProfilePhysicalFragment f = new ProfilePhysicalFragment();
		Bundle args = new Bundle();
		args.putInt(TAG_MODE, mode);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] sArray = getResources().getStringArray(R.array.activity_types);
		for (String s : sArray) {
			// Each entry is split at the first pipe only, so "A|B|C" gives caption "A" and hint
			// "B|C"; an entry with no pipe has no parts[1] and throws.
			String[] parts = s.split("\\|", 2);
			activityList.add(new ActivityType(parts[0], parts[1]));
		}

		// Registered here and unregistered in onDestroy; with setRetainInstance(true) neither runs
		// on a configuration change, so the subscription survives rotation.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		if (getActivity().getActionBar() != null)
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		// An argument bundle without TAG_MODE yields 0, which matches neither mode, so no title is
		// set and pickers get the non-wizard flag.
		if (getMode() == MODE_STANDARD) {
			((MainActivity) getActivity()).setCustomTitle(R.string.profile_physical);
		}

		ls = LocalStorage.getInstance(getActivity());
		// Must run before the first ProfileUpdatedEvent, which compares against this value.
		current_weight = ls.getCurrentWeight();
		ensureUi();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		boolean is_wizard = (getMode() == MODE_WIZARD);
		// Wizard mode inflates a different layout, but both must contain every id wired below and
		// read by ensureUi.
		int main_layout = (is_wizard) ? R.layout.wizard_profile : R.layout.profile_physical;
		View v = inflater.inflate(main_layout, container, false);

		MyQuery aq = new MyQuery(v);
		// Handlers are bound by the method name "myHandler", so that public method and its View
		// parameter must keep this signature.
		aq.id(R.id.et_age).clickable(true).clicked(this, "myHandler");
		aq.id(R.id.rb_option_male).clicked(this, "myHandler");
		aq.id(R.id.rb_option_female).clicked(this, "myHandler");
		aq.id(R.id.et_activity).clickable(true).clicked(this, "myHandler");
		aq.id(R.id.et_weight_start).clickable(true).clicked(this, "myHandler");
		aq.id(R.id.et_weight_current).clickable(true).clicked(this, "myHandler");
		aq.id(R.id.et_weight_goal).clickable(true).clicked(this, "myHandler");
		aq.id(R.id.et_height).clickable(true).clicked(this, "myHandler");
		aq.id(R.id.btn_submit).clickable(true).clicked(this, "myHandler");

		aq.id(R.id.tv_age).applyHeaderFont();
		aq.id(R.id.tv_activity).applyHeaderFont();
		aq.id(R.id.tv_gender).applyHeaderFont();
		aq.id(R.id.tv_weight_start).applyHeaderFont();
		aq.id(R.id.tv_weight_current).applyHeaderFont();
		aq.id(R.id.tv_weight_goal).applyHeaderFont();
		aq.id(R.id.tv_height).applyHeaderFont();

		return v;
	}

	// /////////////////////////////////////////////
	// // ANSWER BUS /////////////////////////////
	// ///////////////////////////////////////////

	@Subscribe
	public void answerSettingsChangedEvent(SettingsChangedEvent event) {
		// Re-renders so unit-dependent text (metric or imperial) follows a settings change.
		ensureUi();
	}

	// /////////////////////////////////////////////////////////////////////
	// // HELPERS //////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////

	private int getMode() {
		// Missing arguments count as standard mode.
		return (getArguments() != null) ? getArguments().getInt(TAG_MODE) : MODE_STANDARD;
	}

	// /////////////////////////////////////////////////////////////////////
	// // EVENT HANDLERS ///////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////

	public void myHandler(View target) {
		switch (target.getId()) {
			case R.id.et_age: {
				BirthDayPickerFragment picker = new BirthDayPickerFragment();
				picker.show(getActivity().getSupportFragmentManager(), "birthPicker");
				break;
			}

			case R.id.et_height: {
				PickerHeight phf = PickerHeight.newInstance(getMode() == MODE_WIZARD);
				phf.show(getActivity().getSupportFragmentManager(), "heightDialog");
				break;
			}

			case R.id.et_weight_start: {
				PickerWeight pwf = PickerWeight.newInstance(getMode() == MODE_WIZARD, PickerWeight.WEIGHT_START);
				pwf.show(getActivity().getSupportFragmentManager(), "weightDialog");
				break;
			}

			case R.id.et_weight_current: {
				PickerWeight pwf = PickerWeight.newInstance(getMode() == MODE_WIZARD, PickerWeight.WEIGHT_CURRENT);
				pwf.show(getActivity().getSupportFragmentManager(), "weightDialog");
				break;
			}

			case R.id.et_weight_goal: {
				PickerWeight pwf = PickerWeight.newInstance(getMode() == MODE_WIZARD, PickerWeight.WEIGHT_GOAL);
				pwf.show(getActivity().getSupportFragmentManager(), "weightDialog");
				break;
			}

			case R.id.rb_option_male: {
				// Stores the gender directly, then posts the update so this fragment's own
				// subscriber re-renders and tracks it.
				ls.setGender("male");
				BusProvider.getInstance().post(new ProfileUpdatedEvent());
				break;
			}

			case R.id.rb_option_female: {
				ls.setGender("female");
				BusProvider.getInstance().post(new ProfileUpdatedEvent());
				break;
			}

			case R.id.et_activity: {
				ProfilePhysicalFragment.ActivityDialog dialog = new ProfilePhysicalFragment.ActivityDialog();
				dialog.setTargetFragment(this, 0);
				dialog.show(getActivity().getSupportFragmentManager(), "activityDialog");
				break;
			}

			case R.id.btn_submit: {
				// Complete profiles post ProfileSyncedEvent; otherwise the form scrolls to the
				// bottom and a toast asks the user to finish it.
				if (ls.isProfileComplete()) {
					BusProvider.getInstance().post(new ProfileSyncedEvent());
				} else {
					ScrollView v = (ScrollView) new MyQuery(getView()).id(R.id.scrollv).getView();
					v.fullScroll(View.FOCUS_DOWN);
					Toast.makeText(getActivity(), "Complete your profile first", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	@Subscribe
	public void answerOnProfileUpdatedEvent(ProfileUpdatedEvent event) {
		// Every profile change is tracked as "Physical Profile Set", whatever field was edited.
		DPMetricsUtilities.setSuperProperties(getActivity());
		DPMetrics.getInstance(getActivity()).track("Physical Profile Set", null);

		// check if weight has changed and then track the change
		if (current_weight != ls.getCurrentWeight()) {
			try {
				JSONObject properties = new JSONObject();
				properties.put("start_weight", current_weight);
				properties.put("weight", ls.getCurrentWeight());
				DPMetrics.getInstance(getActivity()).track("Weight Changed", properties);
			} catch (Exception e) {
			}
			current_weight = ls.getCurrentWeight();
		}

		// Skips rendering when the fragment is detached, since getString and getView need an
		// activity.
		if (getActivity() != null)
			ensureUi();
	}

	// /////////////////////////////////////////////
	// // UI DATA RENDERING //////////////////////
	// ///////////////////////////////////////////

	public void ensureUi() {
		// With the view destroyed (or never made) there is nothing to update; the next view is
		// filled in onActivityCreated.
		if (getView() == null) return;
		// setup labels
		MyQuery aq = new MyQuery(getView());
		aq.id(R.id.tv_title).applyHeaderFont();

		// age
		if (ls.hasBirthDate()) {
			String format = getString(R.string.profile_years);
			String age = String.format(format, ls.getAge());
			aq.id(R.id.et_age).text(age);
		} else {
			aq.id(R.id.et_age).hint(getString(R.string.profile_tap_to_set));
		}

		// height
		if (ls.hasHeight()) {
			String height;
			if (ls.getIsMetric()) {
				// Metric height has no decimals, e.g. 175.4 cm is shown as "175 cm".
				height = String.format("%.0f cm", ls.getHeight());
			} else {
				// Both converters' results go into %d, so they must return integral types, or the
				// format throws.
				height = String.format("%d' %d''", Converters.cm2feet(ls.getHeight()), Converters.cm2inch(ls.getHeight()));
			}
			aq.id(R.id.et_height).text(height);
		} else {
			aq.id(R.id.et_height).hint(getString(R.string.profile_tap_to_set));
		}

		// weight start
		if (ls.hasStartWeight()) {
			String weight;
			if (ls.getIsMetric()) {
				// Weights are stored in kilograms and converted only for display; 72.36 kg shows
				// as "72.4 kg".
				weight = String.format("%.1f kg", ls.getStartWeight());
			} else {
				weight = String.format("%.1f lbs", Converters.kg2lbs(ls.getStartWeight()));
			}
			aq.id(R.id.et_weight_start).text(weight);
		} else {
			aq.id(R.id.et_weight_start).hint(getString(R.string.profile_tap_to_set));
		}

		// weight current
		if (ls.hasCurrentWeight()) {
			String weight;
			if (ls.getIsMetric()) {
				weight = String.format("%.1f kg", ls.getCurrentWeight());
			} else {
				weight = String.format("%.1f lbs", Converters.kg2lbs(ls.getCurrentWeight()));
			}
			aq.id(R.id.et_weight_current).text(weight);
		} else {
			aq.id(R.id.et_weight_current).hint(getString(R.string.profile_tap_to_set));
		}

		// weight goal
		if (ls.hasGoalWeight()) {
			String weight;
			if (ls.getIsMetric()) {
				weight = String.format("%.1f kg", ls.getGoalWeight());
			} else {
				weight = String.format("%.1f lbs", Converters.kg2lbs(ls.getGoalWeight()));
			}
			aq.id(R.id.et_weight_goal).text(weight);
		} else {
			aq.id(R.id.et_weight_goal).hint(getString(R.string.profile_tap_to_set));
		}

		// gender
		if (ls.hasGender()) {
			// Any stored value other than "male" checks the female button.
			if (ls.getGender().equals("male")) {
				aq.id(R.id.rb_option_male).checked(true);
			} else {
				aq.id(R.id.rb_option_female).checked(true);
			}
		} else {
			// make sure the RG is untoggled
			RadioGroup rg = (RadioGroup) aq.id(R.id.rg_gender).getView();
			// Clearing is needed because a reused view may still show a previous selection.
			rg.clearCheck();
		}

		// activity type
		if (ls.hasActivity()) {
			// getActivityIdx must lie within activityList, or get throws.
			ActivityType at = activityList.get(ls.getActivityIdx());
			aq.id(R.id.et_activity).text(at.caption);
		} else {
			aq.id(R.id.et_activity).hint(getString(R.string.profile_tap_to_set));
		}
	}

	@Override
	public void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	/////////////////////////////////////////////
	////// DIALOGS ////////////////////////////
	///////////////////////////////////////////

	// The dialogs are static, so the framework can recreate them; the list comes from the target
	// fragment that myHandler sets.
	public static class ActivityDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final LocalStorage ls = LocalStorage.getInstance(getActivity());
			ArrayList<ActivityType> activityList = ((ProfilePhysicalFragment) getTargetFragment()).activityList;
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setAdapter(new ActivityAdapter(getActivity(), R.layout.profile_activity_item, activityList), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The clicked row position is turned into a storage key through
					// activityLevel2Key, while ensureUi indexes activityList with getActivityIdx,
					// so resource order and the key mapping must line up.
					ls.setActivityLevel(LocalStorage.activityLevel2Key.get(which));
					BusProvider.getInstance().post(new ProfileUpdatedEvent());
				}
			});

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	private static class ActivityAdapter extends ArrayAdapter<ActivityType> {

		private LayoutInflater inflater;

		public ActivityAdapter(Context context, int textViewResourceId, ArrayList<ActivityType> items) {
			super(context, textViewResourceId, items);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View old, ViewGroup parent) {
			View v = old;
			if (v == null) {
				v = inflater.inflate(R.layout.profile_activity_item, null);
			}
			ActivityType at = getItem(position);
			if (at != null) {
				AQuery aq = new AQuery(v);
				aq.id(R.id.title).text(at.caption);
				aq.id(R.id.description).text(at.hint);
			}
			return v;
		}

	}

	@SuppressLint ("ValidFragment")
	public static class BirthDayPickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			LocalStorage ls = LocalStorage.getInstance(getActivity());
			// Use the stored birth date, or a fixed default date, in the picker
			final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			if (ls.hasBirthDate()) {
				c.setTimeInMillis(ls.getBirthDate());
			} else {
				// With no stored birth date the picker opens on this fixed default instant.
				c.setTimeInMillis(312163200000l);
			}
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year, month, day);
			if (Utilities.ANDROID_API_LEVEL > Build.VERSION_CODES.GINGERBREAD_MR1) {
				// Blocking descendant focus keeps the picker's child fields from taking focus, so
				// values change only through the picker controls.
				dpd.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
			}
			return dpd;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			long birthDate = Converters.date2long(year, month, day);
			LocalStorage.getInstance(getActivity()).setBirthDate(birthDate);

			BusProvider.getInstance().post(new ProfileUpdatedEvent());
		}

	}

}
