/*
 * Shows a two-wheel dialog for entering height, read from and written to LocalStorage in
 * centimetres. Depending on the stored unit flag, the height appears either as metres plus
 * centimetres or as feet plus inches. onCreate must run before onCreateDialog, because it loads
 * storage and the unit flag that the wheel ranges depend on. Pressing Set converts the wheels back
 * to centimetres, saves the result and posts ProfileUpdatedEvent. In wizard mode the negative
 * button instead flips the unit flag and posts the same event.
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

public class PickerHeight extends DialogFragment {
	private LocalStorage ls;
	boolean is_metric;
	private boolean is_wizard;

	/**
	 * Sets is_wizard directly on the new instance; this flag decides in onCreateDialog whether the
	 * negative button cancels or toggles units.
	 */
	public static PickerHeight newInstance(boolean is_wizard) {
		PickerHeight frag = new PickerHeight();
		frag.is_wizard = is_wizard;
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);

		ls = LocalStorage.getInstance(getActivity());
		is_metric = ls.getIsMetric();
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

		float curr_height = ls.getHeight();
		if (is_metric) {
			// The cast applies before the division, so both steps use integer arithmetic and
			// fractional centimetres are dropped; for example, 175 cm gives wheel 1 index 175 /
			// 100 - 1 = 0 (showing 1 m) and wheel 2 index 75.
			pt1.setCurrentItem((int) curr_height / 100 - getMinPt1());
			pt2.setCurrentItem((int) curr_height % 100 - getMinPt2());
		} else {
			// Wheel 1 takes the feet value from Converters.cm2feet, offset by the minimum of 3,
			// while wheel 2 takes the inch value directly, since that wheel starts at 0.
			pt1.setCurrentItem(Converters.cm2feet(curr_height) - getMinPt1());
			pt2.setCurrentItem(Converters.cm2inch(curr_height));
		}

		TextView label = (TextView) root.findViewById(R.id.label_pt1);
		label.setText(is_metric ? "m" : "'");

		TextView label1 = (TextView) root.findViewById(R.id.label_pt2);
		label1.setText(is_metric ? "cm" : "''");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(root);
		builder.setTitle("Height");
		builder.setCancelable(false);
		builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				float val;
				if (is_metric) {
					// For example, wheel indices 0 and 75 give (0 + 1) * 100 + (75 + 0) = 175 cm.
					val = ((pt1.getCurrentItem() + getMinPt1()) * 100) + (pt2.getCurrentItem() + getMinPt2());
				} else {
					// Adds the wheel minimums back to get feet and inches, then converts them, so
					// both branches hand setHeight a centimetre value.
					val = (Converters.feetAndInch2cm(pt1.getCurrentItem() + getMinPt1(), (pt2.getCurrentItem() + getMinPt2())));
				}
				ls.setHeight(val);
				// Posted only after the height is saved, so subscribers read the new value.
				BusProvider.getInstance().post(new ProfileUpdatedEvent());
				dialog.dismiss();
			}
		});

		// Negative button: cancel, or unit toggle in the wizard
		if (!is_wizard) {
			builder.setNegativeButton(android.R.string.cancel, null);
		} else {
			builder.setNegativeButton(is_metric ? "Imperial" : "Metric", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// Toggle the units between metric and imperial
					ls.setIsMetric(!ls.getIsMetric());
					BusProvider.getInstance().post(new ProfileUpdatedEvent());
					dialog.dismiss();
				}
			});
		}

		return builder.create();
	}

	/**
	 * Wheel ranges are 1 to 2 m and 0 to 99 cm in metric, or 3 to 8 feet and 0 to 11 inches in
	 * imperial; all four methods read is_metric, so they are only valid after onCreate.
	 */
	private int getMinPt1() {
		return is_metric ? 1 : 3;
	}

	private int getMaxPt1() {
		return is_metric ? 2 : 8;
	}

	private int getMinPt2() {
		return 0;
	}

	private int getMaxPt2() {
		return is_metric ? 99 : 11;
	}
}
