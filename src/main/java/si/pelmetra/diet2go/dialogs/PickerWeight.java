/*
 * Shows a two-wheel dialog, with a whole-unit wheel and a tenths wheel, for one of three stored
 * weights (start, current or goal) chosen by type. Weights are read and saved through LocalStorage
 * in kilograms and shown in pounds when the metric flag is off. newInstance puts its values into
 * the fragment arguments, and onCreate reads them along with storage and the unit flag before
 * onCreateDialog builds the wheels. Set saves the chosen value back into the matching slot and
 * posts ProfileUpdatedEvent; in wizard mode the negative button flips the unit flag instead.
 */
package si.pelmetra.diet2go.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.antistatic.spinnerwheel.WheelVerticalView;
import com.antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.ProfileUpdatedEvent;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;

public class PickerWeight extends DialogFragment {
	/**
	 * Type codes that select which stored weight the dialog reads and writes; a code outside these
	 * matches no case, so the reading stays 0 and Set saves nothing.
	 */
	public static final int WEIGHT_START = 0, WEIGHT_CURRENT = 1, WEIGHT_GOAL = 2;

	private LocalStorage ls;
	boolean is_metric;
	/**
	 * Kept in the arguments, so each dialog keeps its own values, also when it is restored.
	 */
	private boolean is_wizard;
	private int type;

	public static PickerWeight newInstance(boolean is_wizard, int type) {
		PickerWeight frag = new PickerWeight();
		Bundle args = new Bundle();
		args.putBoolean("is_wizard", is_wizard);
		args.putInt("type", type);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);

		ls = LocalStorage.getInstance(getActivity());
		is_metric = ls.getIsMetric();
		// The arguments exist only when the dialog is created through newInstance; otherwise
		// getArguments returns null here.
		is_wizard = getArguments().getBoolean("is_wizard");
		type = getArguments().getInt("type");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout root = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_picker_double, null);

		final WheelVerticalView pt1 = (WheelVerticalView) root.findViewById(R.id.pt1);
		final WheelVerticalView pt2 = (WheelVerticalView) root.findViewById(R.id.pt2);

		NumericWheelAdapter nwa1 = new NumericWheelAdapter(getActivity(), getMinPt1(), getMaxPt1());
		pt1.setViewAdapter(nwa1);
		pt1.setVisibleItems(5);
		NumericWheelAdapter nwa2 = new NumericWheelAdapter(getActivity(), getMinPt2(), getMaxPt2());
		pt2.setViewAdapter(nwa2);
		pt2.setVisibleItems(5);

		// Retrieve weight saved in metric unit
		float weight = 0;
		switch (type) {
		case WEIGHT_START:
			weight = ls.getStartWeight();
			break;
		case WEIGHT_CURRENT:
			weight = ls.getCurrentWeight();
			break;
		case WEIGHT_GOAL:
			weight = ls.getGoalWeight();
			break;
		}

		if (!is_metric) {
			weight = Converters.kg2lbs(weight);
		}

		// Set current item on PT1 and PT2 from the weight rounded to whole tenths. For example,
		// 72.38 gives pt1 = 72 - 30 = 42 and pt2 = 4, and 70.1 (stored as 70.0999) gives pt2 = 1.
		int tenths = Math.round(weight * 10);
		// Rounding before the split carries over, so 72.96 becomes 730 tenths and the wheels show
		// 73 and 0 rather than 72 and 10; imperial uses the same split with a minimum of 50, so
		// 160.0 lbs gives index 110.
		pt1.setCurrentItem(tenths / 10 - getMinPt1());
		pt2.setCurrentItem(tenths % 10);

		// Unit label of the wheels
		TextView label = (TextView) root.findViewById(R.id.label_pt2);
		label.setText(is_metric ? "kg" : "lbs");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(root);
		builder.setTitle(getString(R.string.profile_label_weight));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {

			// Rebuilds the value from the wheel indices, with only the tenths wheel scaled because
			// getMinPt2 is 0; for example, metric indices 42 and 4 give 30 + 42 + 0 + 4 * 0.1 =
			// 72.4 kg.
			public void onClick(DialogInterface dialog, int whichButton) {
				// Weight in the displayed unit
				float val = getMinPt1() + pt1.getCurrentItem() + getMinPt2() + pt2.getCurrentItem() * 0.1f;
				// The conversion runs on the complete value, so the tenths are included in the
				// converted amount.
				if (!is_metric) {
					// Convert imperial weight to metric
					val = Converters.lbs2kg(val);
				}
				// Save weight value
				switch (type) {
				// Writes to the same slot that was read when the wheels were built, chosen by the
				// same type code.
				case WEIGHT_START:
					ls.setStartWeight(val);
					break;
				case WEIGHT_CURRENT:
					ls.setCurrentWeight(val);
					break;
				case WEIGHT_GOAL:
					ls.setGoalWeight(val);
					break;
				}
				// Posted after the save so subscribers see the new weight; it is also posted for
				// an unmatched type, where nothing was saved.
				BusProvider.getInstance().post(new ProfileUpdatedEvent());
				dialog.dismiss();
			}
		});

		// Negative button: cancel, or unit toggle in the wizard
		if (!is_wizard) {
			builder.setNegativeButton(android.R.string.cancel, null);
		} else {
			builder.setNegativeButton((is_metric ? "Imperial" : "Metric"), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// Toggle the units between metric and imperial
					ls.setIsMetric(!ls.getIsMetric());
					// The dialog closes instead of rebuilding, since its ranges and unit label
					// were fixed for the old unit.
					BusProvider.getInstance().post(new ProfileUpdatedEvent());
					dialog.dismiss();
				}
			});
		}

		return builder.create();
	}

	/**
	 * Wheel ranges are 30 to 500 kg in metric or 50 to 999 lbs in imperial, each with a 0 to 9
	 * tenths wheel; all of them read is_metric, so they are only valid after onCreate.
	 */
	private int getMinPt1() {
		return is_metric ? 30 : 50;
	}

	private int getMaxPt1() {
		return is_metric ? 500 : 999;
	}

	private int getMinPt2() {
		return 0;
	}

	private int getMaxPt2() {
		return 9;
	}
}
