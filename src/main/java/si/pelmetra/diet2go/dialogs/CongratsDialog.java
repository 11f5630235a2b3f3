/*
 * Dialog fragment over MainActivity whose close button and cancel path both lead to endDiet, which
 * clears the diet subscription and its reminders, posts DietSubscriptionChangedEvent, and sends
 * the host back to the diet plans item with an empty history.
 */
package si.pelmetra.diet2go.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.DietSubscriptionChangedEvent;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.util.MyQuery;

/**
 * Congratulates the user who ends a diet whose days are over. Closing it (button or Back) ends
 * the diet and shows the diet categories.
 */
public class CongratsDialog extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.congrats_activity, container, false);
		MyQuery aq = new MyQuery(view);
		aq.id(R.id.title).applyHeaderFont();
		aq.id(R.id.close).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// endDiet runs before dismiss so getActivity() still returns the host; dismiss
				// does not call onCancel, so one close ends the diet once.
				endDiet();
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel never passes through the close button, so the diet is ended here as well.
		endDiet();
	}

	private void endDiet() {
		// Storage is cleared before the event is posted, so subscribers that read
		// DietSubscriptionStorage see the ended diet.
		DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(getActivity());
		dss.cancelDiet();
		dss.cancelReminders(getActivity());
		BusProvider.getInstance().post(new DietSubscriptionChangedEvent());
		MainActivity ma = (MainActivity) getActivity();
		// A detached fragment gets null here; storage is still updated, only the navigation is
		// skipped.
		if (ma != null) {
			ma.clearHistory();
			ma.switchContent(DrawerFragment.ITEM_DIET_PLANS, true, true);
		}
	}
}
