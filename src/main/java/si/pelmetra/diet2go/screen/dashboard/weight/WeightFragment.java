/*
 * Shows the weight-tracker dashboard from values in LocalStorage. It displays start, goal and
 * current weight in the user's unit, the amount lost or gained, what is left to go, a progress
 * bar, and BMI and daily energy once the profile is complete. ensureUi draws all of it, on first
 * setup and again whenever the bus delivers a profile or settings change. The fragment listens on
 * the bus only between onResume and onPause.
 */
package si.pelmetra.diet2go.screen.dashboard.weight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.ProfileUpdatedEvent;
import si.pelmetra.diet2go.bus.event.SettingsChangedEvent;
import si.pelmetra.diet2go.dialogs.PickerWeight;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.MixpanelHelper;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;
import si.pelmetra.diet2go.util.metrics.DPMetricsUtilities;

public class WeightFragment extends Fragment {

	/**
	 * Non-localized current weight, read when the activity is created and after each change;
	 * answerProfileUpdated compares the stored weight against it to decide whether to send
	 * weight-change events.
	 */
	private float current_weight;
	private LocalStorage ls;

	public static WeightFragment newInstance() {
		WeightFragment fragment = new WeightFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
	
		View view = inflater.inflate(R.layout.dashboard_weight, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Keeps this instance, and so current_weight and ls, across configuration changes.
		this.setRetainInstance(true);
		this.setHasOptionsMenu(false);
		
		((MainActivity)getActivity()).setCustomTitle("Weight tracker");
		
		// ls must be set here, before onResume registers on the bus, because answerProfileUpdated
		// reads it.
		ls = LocalStorage.getInstance(getActivity());
		current_weight = ls.getCurrentWeight();
		
		ensureUi();
		
	}
	
	/**
	 * Reads every value fresh from storage on each call, so calling it again is how the screen
	 * refreshes; it needs getView() to exist.
	 */
	private void ensureUi() {
		LocalStorage ls = LocalStorage.getInstance(getActivity());
		
		float startWeight = ls.getLocalizedStartWeight();
		float currentWeight = ls.getLocalizedCurrentWeight();
		float goalWeight = ls.getLocalizedGoalWeight();
		
			
		String unit = "lbs";
		
		if (ls.getIsMetric()) {
			unit = "kg";
		}
		
		
		MyQuery query = new MyQuery(getView());
		
		// Both buttons name mch by string as their click handler, so renaming mch means changing
		// these strings too.
		query.id(R.id.btn_weightin).clicked(this, "mch");
		query.id(R.id.btn_edit).clicked(this, "mch");

		query.id(R.id.tv_weight_start_header).text(String.format("%.1f %s", startWeight, unit));
		query.id(R.id.tv_weight_goal_header).text(String.format("%.1f %s", goalWeight, unit));
		query.id(R.id.tv_weight_current).text(String.format("%.1f", currentWeight)).applyHeaderFont();

		// Shows the size of the change in either direction: start 80.0 and current 82.0 give 2.0,
		// labelled GAINED below.
		query.id(R.id.tv_weight_lost).text(String.format("%.1f", Math.abs(startWeight - currentWeight))).applyHeaderFont();
		// Never negative: current 68.0 against goal 70.0 shows 0.0 rather than -2.0.
		query.id(R.id.tv_weight_goal).text(String.format("%.1f", Math.max(0, currentWeight - goalWeight))).applyHeaderFont();
		
		ProgressBar progressBar = (ProgressBar) query.id(R.id.progress_horizontal).getView();
		// Both casts truncate and add 1: start 80.0, goal 70.0 and current 75.4 give max 11 and
		// progress 5. A gain of a whole unit or more gives progress of zero or less, which
		// ProgressBar clamps to an empty bar.
		progressBar.setMax((int) (startWeight - goalWeight) + 1);
		progressBar.setProgress((int) (startWeight - currentWeight) + 1);
		
		
		
		
		// No change counts as losing, so equal start and current weights show 0.0 with LOST.
		boolean isLosing = startWeight - currentWeight >= 0;
		if (isLosing) {
			query.id(R.id.tv_lost_gained).text(String.format("%s LOST", unit).toUpperCase());
		} else {
			query.id(R.id.tv_lost_gained).text(String.format("%s GAINED", unit).toUpperCase());
		}
		query.id(R.id.tv_weight_to_go).text(String.format("%s TO GO", unit).toUpperCase());

		
		
		// check if profile is ready
		if (ls.isProfileComplete()) {
	
			// Filled only once the profile is complete; otherwise these views keep their layout
			// text.
			String bmi = String.format("%.1f", ls.getBmi());
			query.id(R.id.tv_bmi).text(bmi);
			query.id(R.id.tv_bmi_in_word).text(ls.getBmiInWord());
			
			String kcal = String.format("%d", ls.getDailyEnergyExpenditure());
			query.id(R.id.tv_kcal).text(kcal);
		
		}
		
	}

	/**
	 * btn_weightin opens the PickerWeight dialog and btn_edit switches MainActivity to content
	 * 600; the null check covers a click after the fragment has left its activity.
	 */
	public void mch(View target) {
		switch (target.getId()) {
			case R.id.btn_weightin:
				PickerWeight picker_weight = PickerWeight.newInstance(false, PickerWeight.WEIGHT_CURRENT);
				picker_weight.show(getActivity().getSupportFragmentManager(), "weightDialog");
				break;
			case R.id.btn_edit: {
				MainActivity a = ((MainActivity) getActivity());
				if (a != null) {
					a.switchContent(DrawerFragment.ITEM_PROFILE_PHYSICAL, true, true);
				}
			}
			break;
		}

	}

	@Subscribe
	public void answerProfileUpdated(ProfileUpdatedEvent e) {
		// Redraws first and always sends the profile event; the weight-change events follow only
		// when the stored weight differs from current_weight.
		ensureUi();

		DPMetricsUtilities.setSuperProperties(getActivity());
		DPMetrics.getInstance(getActivity()).track("Physical Profile Set", null);

		if (current_weight != ls.getCurrentWeight()) {
			// make sure weight actually changed

			try {
				// A failure while building props skips only this event; the Mixpanel event below
				// still fires.
				JSONObject props = new JSONObject();
				props.put("start_weight", current_weight);
				props.put("weight", ls.getCurrentWeight());
				DPMetrics.getInstance(getActivity()).track("Weight Changed", props);
			} catch (Exception ex) {}

			MixpanelHelper.getInstance(getActivity()).track("Weight Changed", null);
			current_weight = ls.getCurrentWeight();
		}

	}
	
	@Subscribe
	public void answerSettingsUpdated(SettingsChangedEvent e) {
		ensureUi();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the unregister in onPause, so bus events reach this fragment only while it is
		// resumed.
		BusProvider.getInstance().register(this);

	}

	@Override
	public void onPause() {

		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

}
