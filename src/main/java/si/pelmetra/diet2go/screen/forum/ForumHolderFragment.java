/*
 * Builds the community screen as two swipeable tabs. The host activity's action bar is switched to
 * tab navigation and its old tabs are cleared. A ViewPager is created in code, and a TabsAdapter
 * pairs one tab with GroupsFragment and one with ThreadsFragment, which receives "favorite" as its
 * group id.
 */
package si.pelmetra.diet2go.screen.forum;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.adapters.TabsAdapter;
import si.pelmetra.diet2go.screen.MainActivity;

public class ForumHolderFragment extends Fragment {

	ViewPager mViewPager;
	TabsAdapter mTabsAdapter;

	TextView         tabText;
	TextView         tabCenter;
	
	private ActionBar bar;

	public static ForumHolderFragment newInstance() {
		return new ForumHolderFragment();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no container there is nothing to attach to, so no view, pager or tabs are created.
		if (container == null) {
			return null;
		}

		bar = getActivity().getActionBar();
    	bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    	// Clears tabs left over from another screen before this fragment adds its own two.
    	bar.removeAllTabs();
		mViewPager = new ViewPager(getActivity());
		// The pager is built in code rather than inflated, so it is given an id explicitly here.
		mViewPager.setId(R.id.mainpager);
		mTabsAdapter = new TabsAdapter(this,mViewPager);
		   mTabsAdapter.addTab(
		    		  bar.newTab().setTag("X1").setText(getString(R.string.community_first_tab_title)), GroupsFragment.class,null);
					// The bundle for the second tab passes "favorite" under the dp:groupID key to
					// ThreadsFragment.
					Bundle b = new Bundle();
					b.putString("dp:groupID", "favorite");
		   mTabsAdapter.addTab(
		    		  bar.newTab().setTag("X2").setText(getString(R.string.community_second_tab_title)), ThreadsFragment.class, b);
		  

		return mViewPager;
	}
    
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment is retained across configuration changes. The cast that follows requires
		// the host activity to be a MainActivity.
		setRetainInstance(true);
		((MainActivity) getActivity()).setCustomTitle(R.string.community);
	}
}
