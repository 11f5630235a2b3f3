/*
 * Placeholder screen shown when there is no shopping list. It sets the main activity's title and
 * action bar to plain navigation, and its button asks MainActivity to switch content.
 */
package si.pelmetra.diet2go.screen.dashboard.shopping;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.util.MyQuery;

public class ShoppingNoDietFragment extends Fragment {

	public static ShoppingNoDietFragment newInstance() {
		ShoppingNoDietFragment fragment = new ShoppingNoDietFragment();
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the fragment keeps this instance across activity recreation.
		setRetainInstance(true);

		((MainActivity) getActivity()).setCustomTitle(R.string.shopping_list);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		getActivity().getActionBar().removeAllTabs();
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is no view at all, and the click wiring below is skipped.
		View root = container == null ? null : inflater.inflate(
				R.layout.shopping_empty, container, false);
		
		if (root != null) {

			MyQuery aq = new MyQuery(root);
			aq.id(R.id.text).applyHeaderFont();
			// The button handler is bound by name, so myClickHandler must stay public with a View
			// parameter.
			aq.id(R.id.btn_next).clicked(this, "myClickHandler");
		}

		return root;
	}

	public void myClickHandler(View target) {
		Activity activity = getActivity();
		// The fragment may be detached when the click lands. In that case getActivity is null and
		// the click is ignored.
		if (activity != null) {
			((MainActivity)activity).switchContent(DrawerFragment.ITEM_DIET_PLANS);
		}
	}
}
