/*
 * Builds the dashboard as two action-bar tabs backed by a ViewPager created in code: a meal-plan
 * tab and a weight-tracker tab. The meal-plan tab hosts DietPlannerFragment when storage says the
 * user is on a diet, and NoDietFragment otherwise.
 */
package si.pelmetra.diet2go.screen.dashboard;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import si.pelmetra.diet2go.adapters.TabsAdapter;
import si.pelmetra.diet2go.screen.dashboard.diet.DietPlannerFragment;
import si.pelmetra.diet2go.screen.dashboard.diet.NoDietFragment;
import si.pelmetra.diet2go.screen.dashboard.weight.WeightFragment;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;

public class DashboardHolderFragment extends Fragment {
    private ActionBar bar;
    TabsAdapter mTabsAdapter;
    ViewPager mViewPager;

    public static DashboardHolderFragment newInstance() {
        DashboardHolderFragment fragment = new DashboardHolderFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No container means no view will be attached, so the action bar is left untouched.
        if (container == null) {
            return null;
        }

        this.bar = getActivity().getActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Clears tabs left by an earlier view of this fragment, so rebuilding the view does not
        // duplicate them.
        bar.removeAllTabs();

        mViewPager = new ViewPager(getActivity());
        // A view created in code has no id, so a fixed one is assigned here for the pager.
        mViewPager.setId(872);

        mTabsAdapter = new TabsAdapter(this, mViewPager);
        if (DietSubscriptionStorage.getInstance(getActivity()).isOnDiet()) {
            mTabsAdapter.addTab(bar.newTab().setTag("X3").setText("Meal plan"), DietPlannerFragment.class, null);
        } else {
            mTabsAdapter.addTab(bar.newTab().setTag("X3").setText("Meal plan"), NoDietFragment.class, null);
        }
        mTabsAdapter.addTab(bar.newTab().setTag("Y3").setText("Weight tracker"), WeightFragment.class, null);


        return mViewPager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps the fragment instance across configuration changes. onCreateView still runs again,
        // so the tabs are rebuilt each time.
        setRetainInstance(true);
    }
}
