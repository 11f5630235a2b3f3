/*
 * Shows a paged, endless list of forum threads for one group, or the user's favourite threads when
 * the group id is "favorite". Pages are fetched from the API starting at page 0; each non-empty
 * reply marks threads unread by comparing their modification time with the visit time stored
 * locally, marks the user's own threads, appends them and advances the page, while an empty reply
 * stops further paging. Scrolling near the end loads the next page, and the refresh item, becoming
 * visible again and a successful new-thread post all go through reload, which clears the rows and
 * restarts from page 0. Thread changes posted on the event bus update or remove single rows in
 * place.
 */
package si.pelmetra.diet2go.screen.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

import si.pelmetra.diet2go.MyApplication;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.adapters.EndlessListAdapter;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.ThreadUpdatedEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.forum.ForumThread;
import si.pelmetra.diet2go.http.entity.forum.ForumThreads;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.database.DatabaseHelper;
import si.pelmetra.diet2go.storage.database.TimestampDatabase;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.RoundedTransformationBuilder;
import si.pelmetra.diet2go.util.time.HumanTime;

/**
 * Acts as its own scroll listener, registered in onResume, so scrolling is what drives paging
 * after the first page.
 */
public class ThreadsFragment extends ListFragment implements AbsListView.OnScrollListener {

    /**
     * Argument key for the group id; the value "favorite", equal to MODE_FAVORITE, switches the
     * fragment to favourite mode.
     */
    public static final String GROUP_ID = "dp:groupID";
    public static final String MODE_FAVORITE = "favorite";

    static final int CONTEXT_MENU_NEW_THREAD = 1;
    static final int CONTEXT_MENU_REFRESH = 2;

    /**
     * Request code matched in onActivityResult to reload after NewThreadActivity reports a
     * successful post.
     */
    static final int REQUEST_CODE_NEW_THREAD = 1;

    ForumThreadListAdapter adapter;

    /**
     * Paging state: page is the next page to request, and hasMoreData turns false after an empty
     * page and blocks scroll loads until reload resets both.
     */
    boolean hasMoreData = true;
    int page = 0;
    /** Counts reloads, so a reply to a request made before the latest reload is dropped. */
    int reloads = 0;


    public static ThreadsFragment newInstance(String group_id) {
        ThreadsFragment fragment = new ThreadsFragment();

        Bundle args = new Bundle();
        args.putString(GROUP_ID, group_id);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;

        // With no container there is nothing to attach to, so null is returned and no adapter or
        // load is set up.
        if (container == null) {
            return view;
        }

        view = inflater.inflate(R.layout.list_layout_threads, container, false);

        // The adapter is created once per retained instance and reused when the view is
        // re-created; the first page is requested only while it holds no rows, so a re-created
        // view keeps the threads already loaded.
        if (adapter == null) {
            adapter = new ForumThreadListAdapter(this, R.layout.forum_thread_list_item,
                R.layout.list_loading_item);
        }

        setListAdapter(adapter);

        if (adapter.getCount() == 0) {
            loadNextPage();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retaining keeps adapter and paging state across activity re-creation; the options menu
        // supplies the new-thread and refresh items.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The title depends only on whether the group id is the favourite marker.
        if (isInFavoriteMode()) {
            ((MainActivity) getActivity()).setCustomTitle(R.string.community_second_tab_title);
        } else {
            ((MainActivity) getActivity()).setCustomTitle(R.string.community_first_tab_title);
        }
    }

    @Subscribe
    public void answerThreadUpdatedEvent(ThreadUpdatedEvent event) {
        ForumThread thread = event.thread;

        // State 1 replaces the row with the same id, state 2 removes it, and any other value is
        // ignored; a thread not in the list changes nothing.
        switch (event.threadState) {
            case ThreadUpdatedEvent.THREAD_UPDATE:
                adapter.updateThread(thread);
                break;

            case ThreadUpdatedEvent.THREAD_DELETE:
                adapter.removeThread(thread);
                break;

        }
    }


    private String getGroupId() {
        return getArguments().getString(GROUP_ID);
    }

    private boolean isInFavoriteMode() {
        // A plain comparison of the group id argument with the literal "favorite".
        return getGroupId().equals("favorite");
    }

    /**
     * Page and hasMoreData are reset and the rows cleared before loading, so the reply is appended
     * to an empty adapter as page 0.
     */
    private void reload() {
        hasMoreData = true;
        page = 0;
        reloads++;
        adapter.clear();
        loadNextPage();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        final ForumThread selectedThread = adapter.getItem(position);

        Intent intent = new Intent(getActivity(), CommentsListActivity.class);
        // The whole thread object is handed to the comments screen as an extra under this key.
        intent.putExtra("dp:CommentsListActivityThread", selectedThread);

        startActivity(intent);

        // marks selected thread as visited (delay color removal)
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after the tap, so the row keeps its unread styling while the
                // comments screen opens; the thread object held by the adapter is changed directly
                // and the list is then redrawn.
                selectedThread.is_unread = false;
                adapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Favourite mode offers no new-thread item; the refresh item is added in both modes.
        if (!isInFavoriteMode()) {
            menu.add(Menu.NONE, CONTEXT_MENU_NEW_THREAD, 0, getString(R.string.forum_new_thread))
                .setIcon(R.drawable.ic_content_new)
                .setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        menu.add(Menu.NONE, CONTEXT_MENU_REFRESH, Menu.FIRST, getString(R.string.reload))
            .setIcon(R.drawable.ic_navigation_refresh).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case CONTEXT_MENU_NEW_THREAD:
                Intent intent = new Intent(getActivity(), NewThreadActivity.class);
                intent.putExtra(NewThreadActivity.EXTRAS_GROUP_ID, getGroupId());

                // Started for a result so that a successful post can trigger a reload in
                // onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_NEW_THREAD);
                break;

            case CONTEXT_MENU_REFRESH:
                reload();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        // Becoming visible always reloads from page 0; becoming hidden, with an activity attached,
        // pops the "threadsfromgroup" entry added by GroupsFragment, inclusively, which removes
        // this fragment when it was opened from a group.
        if (visible) {
            reload();
        } else if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack("threadsfromgroup", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the new-thread screen triggers a reload; any other result changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_NEW_THREAD:
                    reload();
                    break;
            }
        }
    }

    public void myClickHandler(View target) {
        target.getId();
    }

    private void loadNextPage() {
        // The adapter is flagged as loading only when rows already exist; with 0 rows it gets
        // false, with 20 rows true. The callback clears the flag at its end whether the request
        // failed or not; a reply dropped after a reload leaves that to the newer request.
        adapter.setIsLoadingData(adapter.getCount() > 0);

        String lc = LocalStorage.getInstance(getActivity()).getForumLanguageCode();
        final int reload = reloads;

        new ApiClient(getActivity())
            .setLanguage(lc)
            .getForumThreads(getGroupId(), page, new AjaxCallback<ForumThreads>() {
                @Override
                public void callback(String url, ForumThreads obj, AjaxStatus status) {
                    if (reload != reloads) {
                        return;
                    }

                    if (obj == null || obj.hasError()) {
                        // An error dialog is shown only while attached to an activity and only
                        // when a reply entity exists; a null reply leaves the list unchanged
                        // without a message.
                        if (getActivity() != null && obj != null) {
                            IgnitedDialogs.newErrorDialog(getActivity(), obj).show();
                        }
                    } else {
                        List<ForumThread> items = obj.getForumThreads();
                        AQuery aq = new AQuery(getView());

                        // An empty page ends paging, so onScroll stops requesting until reload
                        // sets hasMoreData again.
                        hasMoreData = !items.isEmpty();

                        if (hasMoreData) {
                            String my_id = LocalStorage.getInstance(MyApplication.getInstance()).getUserId();

                            // we need a database handler to get timestamp for unread counter
                            // The application context: the fragment may be detached, e.g. by a rotation.
                            SQLiteDatabase dbh = new DatabaseHelper(MyApplication.getInstance()).getWritableDatabase();

                            // A thread is unread when its modified_at is greater than the visit
                            // time stored for its id, e.g. modified at 1500 against visited at
                            // 1200 is unread while equal values count as read; is_mine is true
                            // only for a non-empty author id equal to the stored user id.
                            for (ForumThread ft : items) {
                                // unread badge
                                ft.is_unread = ft.modified_at > TimestampDatabase.getThreadVisitedAt(dbh, ft.id);

                                // if nickname should be highlighted as own
                                ft.is_mine = !TextUtils.isEmpty(ft.user.id) && ft.user.id.equals(my_id);

                                // Rows are appended without clearing, so pages accumulate in the
                                // order they were requested.
                                adapter.add(ft);
                            }

                            // The database is opened once per page and closed after the loop has
                            // read every visit time.
                            dbh.close();
                            adapter.notifyDataSetChanged();
                            // The page counter advances only after a non-empty page, so a failed
                            // request asks for the same page again on the next attempt.
                            page++;

                            aq.id(R.id.tv_noThreads).gone();
                        } else {
                            // On an empty page the empty-state progress view is hidden; the
                            // no-threads text appears only if the list has no rows at all, e.g.
                            // when page 0 comes back empty.
                            aq.id(R.id.emptyProgress).gone();

                            if (adapter.getCount() == 0) {
                                aq.id(R.id.tv_noThreads).visible();
                            }
                        }
                    }

                    adapter.setIsLoadingData(false);
                }
            });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Another page is requested only while more data is expected and the adapter judges the
        // visible range close enough to the end.
        if (hasMoreData && adapter.shouldRequestNextPage(firstVisibleItem, visibleItemCount, totalItemCount)) {
            loadNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is registered as the list's scroll listener on every resume.
        new AQuery(getListView()).scrolled(this);
    }

    class ForumThreadListAdapter extends EndlessListAdapter<ForumThread> {

        private LayoutInflater inflater;
        private ImageOptions options;
        private int item_tmpl;

        private int w;

        private int is_mine_color;
        private int is_not_mine_color;

        /**
         * The row layout is kept for inflating here and the pending layout goes to
         * EndlessListAdapter; the avatar size and both nickname colours are resolved once instead
         * of per row.
         */
        public ForumThreadListAdapter(ListFragment fragment, int rowResourceId, int pendingResourceId) {
            super(fragment, pendingResourceId);

            item_tmpl = rowResourceId;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            options = MyQuery.getDefaultImageOptions(getActivity());

            // w is 50 dp in pixels, used both as the requested avatar size and as the resize
            // target.
            w = Converters.dip2px(getActivity(), 50);

            is_mine_color = getResources().getColor(R.color.time_dark_solid);
            is_not_mine_color = getResources().getColor(R.color.font_color);
        }

        @Override
        public View doGetView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;

            if (view == null) {
                view = inflater.inflate(item_tmpl, parent, false);

                holder = new ViewHolder();
                holder.layout = (RelativeLayout) view.findViewById(R.id.rl_layout);
                holder.panel_favorite = view.findViewById(R.id.panel_favorite);
                holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
                holder.tv_comments_count = (TextView) view.findViewById(R.id.tv_comments_count);
                holder.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
                holder.tv_time_ago = (TextView) view.findViewById(R.id.tv_time_ago);
                holder.img_avatar = (ImageView) view.findViewById(R.id.img_avatar);
                holder.panel_premium = view.findViewById(R.id.panel_premium);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ForumThread ft = getItem(position);

            holder.tv_title.setText(ft.title);
            holder.tv_comments_count.setText(String.valueOf(ft.comments_count));
            // With zero comments the count is made INVISIBLE rather than GONE, so the view keeps
            // its space in the row.
            holder.tv_comments_count.setVisibility(ft.comments_count > 0 ? View.VISIBLE : View.INVISIBLE);

            holder.tv_nickname.setText(ft.user.nickname);
            // modified_at is in seconds and is turned into milliseconds before subtracting from
            // the current time, e.g. a thread modified 120 seconds ago gives a difference of
            // 120000 ms; the L suffix makes the product a long.
            holder.tv_time_ago.setText(HumanTime.humanReadableString(getActivity(), System.currentTimeMillis() - (ft.modified_at * 1000L)));
            holder.panel_favorite.setVisibility(ft.is_favorite ? View.VISIBLE : View.INVISIBLE);

            // The premium panel is GONE for other users, so it takes no space in their rows.
            holder.panel_premium.setVisibility(ft.user.is_premium ? View.VISIBLE : View.GONE);

            // Colour, typeface and background are set in both branches because a recycled row
            // would otherwise keep the previous thread's look.
            if (ft.is_mine) {
                holder.tv_nickname.setTextColor(is_mine_color);
            } else {
                holder.tv_nickname.setTextColor(is_not_mine_color);
            }

            if (ft.is_unread) {
                holder.tv_title.setTypeface(Typeface.DEFAULT_BOLD);
                holder.tv_nickname.setTypeface(Typeface.DEFAULT_BOLD);
                holder.tv_time_ago.setTypeface(Typeface.DEFAULT_BOLD);

                holder.layout.setBackgroundResource(R.drawable.listitem_background_darker);
            } else {
                holder.tv_title.setTypeface(Typeface.DEFAULT);
                holder.tv_nickname.setTypeface(Typeface.DEFAULT);
                holder.tv_time_ago.setTypeface(Typeface.DEFAULT);

                holder.layout.setBackgroundResource(R.drawable.listitem_background);
            }

            // Premium authors get a time_solid border and others a transparent one, both 3 dp
            // wide, so every avatar has the same drawn size.
            Transformation trans = new RoundedTransformationBuilder()
                .borderColor(getActivity().getResources().getColor(ft.user.is_premium ? R.color.time_solid : R.color.transparent))
                .borderWidth(Converters.dip2px(getActivity(), 3))
                .cornerRadiusDp(w * 2)
                .oval(false)
                .build();

            // Both branches apply the same transformation and resize to w by w; for a remote image
            // the URL also asks for that size through getImageUrl.
            if (ft.user.hasImage()) {
                String imgUrl = ft.user.getImageUrl(w, w);

                Picasso.with(getActivity()).load(imgUrl).transform(trans).resize(w, w).into(holder.img_avatar);
            } else {
                Picasso.with(getActivity()).load(R.drawable.no_profile_image).resize(w, w).transform(trans).into(holder.img_avatar);
            }

            return view;
        }

        /**
         * The adapter field used here is the outer fragment's, which holds this same instance; the
         * row is replaced by position and nothing happens when no row has that id.
         */
        public void updateThread(ForumThread thread) {
            int position = getThreadPosition(thread);

            if (position != -1) {
                adapter.getData().set(position, thread);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Removes by position and redraws; a thread whose id is not in the list is ignored.
         */
        public void removeThread(ForumThread thread) {
            int position = getThreadPosition(thread);

            if (position != -1) {
                adapter.remove(position);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Linear search by id; returns the first matching index, or -1 when none matches or the
         * list is empty.
         */
        private int getThreadPosition(ForumThread thread) {
            int index = -1;

            for (int i = 0; i < adapter.getCount(); i++) {
                ForumThread item = adapter.getItem(i);

                if (item.id.equals(thread.id)) {
                    index = i;
                    break;
                }
            }

            return index;
        }
    }

    private static class ViewHolder {
        public RelativeLayout layout;
        public View panel_favorite;
        public TextView tv_title;
        public TextView tv_comments_count;
        public TextView tv_nickname;
        public TextView tv_time_ago;
        public ImageView img_avatar;
        public View panel_premium;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bus registration happens once per instance, which the retained instance keeps across
        // re-creation; it pairs with the unregister in onDestroy.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy means no bus event reaches the fragment while it is
        // being torn down.
        BusProvider.getInstance().unregister(this);

        setHasOptionsMenu(false);

        super.onDestroy();
    }
}
