/*
 * Shows the diet category list as the only tab, "Diet plans", inside a pager built in code while
 * the action bar is in tab mode. The fragment is on the bus from onCreate to onDestroy, and when
 * premium turns on it asks MainActivity to switch to the diet plans drawer item.
 */
package si.pelmetra.diet2go.screen.diet;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.adapters.TabsAdapter;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.PremiumChangedEvent;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.widget.CustomViewPager;

public class DietHolderFragment extends Fragment {
	TabsAdapter mTabsAdapter;
	CustomViewPager mViewPager;
	private ActionBar bar;
	TextView tabText;
	TextView tabCenter;

	public static DietHolderFragment newInstance() {
		DietHolderFragment fragment = new DietHolderFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) return null;

		bar = getActivity().getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Removes tabs left by a previous screen before this screen's single tab is added.
		bar.removeAllTabs();

		mViewPager = new CustomViewPager(getActivity());
		// A view built in code has no id, so the pager gets a fixed one.
		mViewPager.setId(2212);
		mViewPager.setPagingEnabled(false);

		mTabsAdapter = new TabsAdapter(this, mViewPager);
		mTabsAdapter.addTab(bar.newTab().setTag("r1").setText("Diet plans"), CategoryListFragment.class, null);

		return mViewPager;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((MainActivity) this.getActivity()).setCustomTitle(R.string.dashboard_pick_diet);
		this.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Subscribe
	public void answerPremiumChangedEvent(PremiumChangedEvent event) {
		// Only a change to premium switches content; losing premium leaves the screen as it is.
		if (event.isPremium) {
			((MainActivity) this.getActivity()).switchContent(DrawerFragment.ITEM_DIET_PLANS, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}
}
