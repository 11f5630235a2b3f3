/*
 * Shows the forum groups as a list and opens the threads of a tapped group. On first activity
 * creation it builds a reusable row adapter and, while no groups have been loaded, requests them
 * from the API in the stored forum language. The callback sorts the groups, fills the adapter and
 * only then attaches it to the list. Because the instance is retained, the adapter and loaded
 * items survive activity re-creation, so the request runs again only if the earlier one failed.
 * Tapping a row replaces the root fragment container with a ThreadsFragment for that group on a
 * named back-stack entry.
 */
package si.pelmetra.diet2go.screen.forum;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.Collections;
import java.util.List;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.forum.ForumGroups;
import si.pelmetra.diet2go.http.entity.forum.ForumGroups.ForumGroup;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;

public class GroupsFragment extends ListFragment {

    public static final String TAG_FRAGMENT_THREADS = "threads_fragment";

    private ForumGroupListAdapter adapter;
    /**
     * Stays null until a load succeeds; onActivityCreated uses that null to decide whether to
     * fetch again.
     */
    private List<ForumGroup> items;

    public static GroupsFragment newInstance() {
        return new GroupsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps adapter and items across activity re-creation, which is
        // what lets the null checks below skip a second request.
        setRetainInstance(true);
        ((MainActivity) getActivity()).setCustomTitle(R.string.community_first_tab_title);


        if (adapter == null) {
            adapter = new ForumGroupListAdapter(getActivity(),
                R.layout.forum_group_list_item);
        }

        if (items == null) {
            doLoad();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container the fragment is not placed in a layout, so no view is inflated and
        // null is returned.
        return container == null ? null : inflater.inflate(R.layout.list_layout, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item is read from the list's own adapter by position, which is the filled
        // ForumGroupListAdapter set in doLoad.
        final ForumGroup group = (ForumGroup) l.getAdapter().getItem(position);
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final ThreadsFragment fragment = ThreadsFragment.newInstance(group.id);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.root_fragment_stack, fragment);
        // The entry name "threadsfromgroup" is the one ThreadsFragment pops, inclusively, when its
        // menu is hidden, which brings this list back.
        ft.addToBackStack("threadsfromgroup");
        ft.commit();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Forwards the visibility to whatever fragment currently occupies root_fragment_stack; for
        // a ThreadsFragment placed there, true makes it reload and false makes it pop its
        // back-stack entry.
        if (getActivity() != null) {
            Fragment fragment = getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.root_fragment_stack);

            if (fragment != null) {
                fragment.setMenuVisibility(menuVisible);
            }
        }
    }

    private void doLoad() {
        String lc = LocalStorage.getInstance(getActivity()).getForumLanguageCode();

        new ApiClient(getActivity())
            .setLanguage(lc)
            .getForumGroups(new AjaxCallback<ForumGroups>() {
                @Override
                public void callback(String url, ForumGroups obj, AjaxStatus status) {
                    // On failure items stays null and the adapter stays unattached, so the next
                    // onActivityCreated retries the request.
                    if (obj == null || obj.hasError()) {
                        IgnitedDialogs.newErrorDialog(getActivity(), obj).show();
                        return;
                    }

                    items = obj.getForumGroups();

                    // Sorts in place by ForumGroup's natural ordering before any row is added, so
                    // the shown order does not follow the server's order.
                    Collections.sort(items);

                    for (ForumGroup group : items) {
                        adapter.add(group);
                    }

                    // The adapter is attached only after it is filled; until then the list has no
                    // adapter at all.
                    setListAdapter(adapter);
                }
            });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AQUtility.debug("GROUPS FRAGMENT", "ON DESTROY");
    }

    /**
     * Inflates the layout id passed in for each row and fills its title and description from the
     * group at that position.
     */
    class ForumGroupListAdapter extends ArrayAdapter<ForumGroup> {

        private int item_tmpl;
        private LayoutInflater inflater;

        public ForumGroupListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

            item_tmpl = textViewResourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;

            // A row is inflated only when no recycled view is offered; recycled views carry their
            // ViewHolder in the tag, which saves the findViewById lookups.
            if (view == null) {
                view = inflater.inflate(item_tmpl, parent, false);

                holder = new ViewHolder();
                holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
                holder.tv_description = (TextView) view.findViewById(R.id.tv_description);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ForumGroup group = getItem(position);

            holder.tv_title.setText(group.title);
            holder.tv_description.setText(group.description);

            return view;
        }
    }

    private static class ViewHolder {
        public TextView tv_title;
        public TextView tv_description;
    }
}
