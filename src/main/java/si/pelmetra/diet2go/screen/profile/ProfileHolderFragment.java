/*
 * Builds a tabbed profile screen: onCreateView creates a ViewPager, hands it to TabsAdapter with
 * action-bar tabs and returns the pager as the fragment's view. The physical tab is always added
 * and the community tab only for a logged-in user, who also gets tab navigation mode.
 */
package si.pelmetra.diet2go.screen.profile;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.adapters.TabsAdapter;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;

public class ProfileHolderFragment extends Fragment {
    private ActionBar bar;
    TabsAdapter mTabsAdapter;
    ViewPager mViewPager;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No container means no view is built, so no tabs are added either.
        if (container == null) {
            return null;
        }
        this.bar = getActivity().getActionBar();
        if (LocalStorage.getInstance(getActivity()).isLoggedIn()) {
            // Old tabs are removed first so tabs are not duplicated when the view is rebuilt.
            this.bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            this.bar.removeAllTabs();
        }
        this.mViewPager = new ViewPager(getActivity());
        // the pager needs an id so its fragments can be restored
        this.mViewPager.setId(193);
        this.mTabsAdapter = new TabsAdapter(this, this.mViewPager);
        // Each addTab pairs an action-bar tab with the fragment class the pager shows for it,
        // passing no arguments.
        this.mTabsAdapter.addTab(this.bar.newTab().setTag("Xa").setText(getString(R.string.profile_physical)), ProfilePhysicalFragment.class, null);
        if (LocalStorage.getInstance(getActivity()).isLoggedIn()) {
            this.mTabsAdapter.addTab(this.bar.newTab().setTag("Ya").setText(getString(R.string.profile_community)), ProfileOnlineFragment.class, null);
        }
        return this.mViewPager;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, and no options menu is
        // contributed.
        setRetainInstance(true);
        setHasOptionsMenu(false);
        ((MainActivity) getActivity()).setCustomTitle(R.string.profile);
    }

    public static ProfileHolderFragment newInstance() {
        return new ProfileHolderFragment();
    }
}
