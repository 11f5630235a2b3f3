/*
 * Placeholder dashboard page shown when there is no diet: a header and a button that asks the host
 * MainActivity to switch to the diet plans item. Once the activity exists it resets the action bar
 * to standard navigation with the app title and no tabs. It shows a sidebar hint image until
 * NotificationStorage reports that the sidebar was viewed. The host activity is cast to
 * MainActivity in two places, so this fragment only works inside that activity.
 */
package si.pelmetra.diet2go.screen.dashboard.diet;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.storage.localstorage.NotificationStorage;
import si.pelmetra.diet2go.util.MyQuery;

public class NoDietFragment extends Fragment {

    /**
     * Factory method that instantiates a new {@link NoDietFragment}.
     *
     * @return A new instance of {@link NoDietFragment}.
     */
    public static NoDietFragment newInstance() {
        NoDietFragment fragment = new NoDietFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes instead of being recreated.
        setRetainInstance(true);

        ((MainActivity) getActivity()).setCustomTitle(R.string.app_name);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().removeAllTabs();
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // When seen is true the hint is hidden, otherwise it is shown.
        boolean seen = NotificationStorage.getInstance(getActivity()).getIsSidebarViewed();
        AQUtility.debug("XXX", seen);
        AQuery aq = new AQuery(getView());
        aq.id(R.id.img_sidebar_hint).visibility(seen ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.dashboard_empty, container, false);
        MyQuery aq = new MyQuery(view);
        aq.id(R.id.text).applyHeaderFont();
        // AQuery binds myClickHandler by name, so it must stay public with a single View
        // parameter.
        aq.id(R.id.btn_next).clicked(this, "myClickHandler");

        return view;
    }

    public void myClickHandler(View target) {
        Activity activity = getActivity();
        // A detached fragment has no activity, and the click is ignored.
        if( activity != null) {
            ((MainActivity) activity).switchContent(DrawerFragment.ITEM_DIET_PLANS);
        }
    }
}
