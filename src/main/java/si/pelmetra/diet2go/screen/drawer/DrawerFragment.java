/*
 * Builds the navigation drawer as one MergeAdapter of header rows and DrawerMenuAdapter sections,
 * chosen from premium state, the current diet subscription and install history. populateAdapter
 * rebuilds everything from scratch and puts it on the ListView; the onActivityCreated setup of the
 * inflater, storages and font has to run before it. Bus events for premium, diet subscription and
 * profile sync trigger a rebuild. A row click hands the item id to MainActivity.switchContent and
 * records it as selected, and the selected id switches rows to their highlighted icons.
 */
package si.pelmetra.diet2go.screen.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.DietSubscriptionChangedEvent;
import si.pelmetra.diet2go.bus.event.PremiumChangedEvent;
import si.pelmetra.diet2go.bus.event.ProfileSyncedEvent;
import si.pelmetra.diet2go.bus.event.YumPurchasedEvent;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.NotificationStorage;
import si.pelmetra.diet2go.util.MyQuery;

public class DrawerFragment extends ListFragment {

    /**
     * Replaced with a new instance on every rebuild; null until the first populateAdapter.
     */
    private MergeAdapter adapter = null;

    /**
     * Set in onActivityCreated and used for both menu rows and header rows.
     */
    public LayoutInflater inflater;

    private LocalStorage ls;
    private DietSubscriptionStorage dss;

    /**
     * Id of the highlighted entry; -1 matches no MenuItem, so every icon starts unselected.
     */
    private int selectedItemId = -1;

    private Typeface cached_font;

    /**
     * Item ids are passed to MainActivity.switchContent and picked up by the icon switch; several
     * ids share icons, such as the three profile ids.
     */
    public static final int ITEM_YUM = 1110;
    public static final int ITEM_ULLA_NOTIFICATION = 1402;
    public static final int ITEM_ULLA_PROLOGUE = 1401;
    public static final int ITEM_ULLA_SIDEBAR = 1400;
    public static final int ITEM_GIVEAWAY = 1500;
    public static final int ITEM_PREMIUM = 1000;
    public static final int ITEM_MY_DIET_PLAN = 200;
    public static final int ITEM_DIET_CUSTOM = 350;
    public static final int ITEM_DIET_PLANS = 300;
    public static final int ITEM_SHOPPING_LIST = 250;
    public static final int ITEM_WEIGHT_TRACKER = 100;
    public static final int ITEM_FEEDBACK = 2200;
    public static final int ITEM_INBOX = 1200;
    public static final int ITEM_FORUM = 400;
    public static final int ITEM_FAVORITES = 500;
    public static final int ITEM_PROFILE = 550;
    public static final int ITEM_PROFILE_PHYSICAL = 600;
    public static final int ITEM_PROFILE_ONLINE = 700;
    public static final int ITEM_SETTINGS = 800;
    public static final int ITEM_SHARE = 900;
    public static final int ITEM_QD = 930;
    public static final int ITEM_FB = 940;
    public static final int ITEM_TW = 960;
    public static final int ITEM_DEVELOP = 3200;

    /**
     * Pairs a drawer id with the caption shown for it.
     */
    private class MenuItem {
        public int id;
        public String caption;

        public MenuItem(int id, String caption) {
            this.id = id;
            this.caption = caption;
        }
    }

    private class DrawerMenuAdapter extends ArrayAdapter<MenuItem> {
        public DrawerMenuAdapter(Context context) {
            // Resource id 0 is passed because getView inflates drawer_row itself.
            super(context, 0);
        }


        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;

            if (v == null) {
                v = inflater.inflate(R.layout.drawer_row, parent, false);
                holder = new ViewHolder();

                holder.caption = (TextView) v.findViewById(R.id.caption);


                holder.icon = (ImageView) v.findViewById(R.id.icon);


                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            MenuItem mi = getItem(position);
            // Selection is matched by id, not position, so it survives rebuilds that move items
            // around.
            boolean is_selected = selectedItemId == mi.id;

            // Text color is the same for every row; selection only changes the icon.
            int colorRes = R.color.drawer_font_color;
            int iconRes = 0;

            switch (mi.id) {
                case ITEM_YUM:
                    iconRes = R.drawable.logo;
                    break;
                case ITEM_FEEDBACK:
                    iconRes = R.drawable.sidebar_icon_settings;
                    break;
                case ITEM_ULLA_SIDEBAR:
                    iconRes = R.drawable.sidebar_icon_ulla;
                    break;
                case ITEM_GIVEAWAY:
                    iconRes = R.drawable.sidebar_icon_ulla;
                    break;
                case ITEM_SHOPPING_LIST:
                    if (is_selected) {
                        iconRes = R.drawable.shopping_list_selected;
                    } else {
                        iconRes = R.drawable.shopping_list;
                    }
                    break;
                case ITEM_PREMIUM:
                    iconRes = R.drawable.sidebar_icon_go_premium;
                    break;
                case ITEM_MY_DIET_PLAN:
                case ITEM_DIET_CUSTOM:
                    if (is_selected) {
                        iconRes = R.drawable.sidebar_icon_mydiet_selected;
                    } else {
                        iconRes = R.drawable.sidebar_icon_mydiet;
                    }
                    break;
                case ITEM_DIET_PLANS:
                    if (is_selected) {
                        iconRes = R.drawable.diet_plans_selected;
                    } else {
                        iconRes = R.drawable.diet_plans;
                    }
                    break;
                case ITEM_WEIGHT_TRACKER:
                    if (is_selected) {
                        iconRes = R.drawable.weight_tracker_selected;
                    } else {
                        iconRes = R.drawable.weight_tracker;
                    }
                    break;
                case ITEM_SETTINGS:
                    if (is_selected) {
                        iconRes = R.drawable.sidebar_icon_settings_selected;
                    } else {
                        iconRes = R.drawable.sidebar_icon_settings;
                    }
                    break;
                case ITEM_FORUM:
                    if (is_selected) {
                        iconRes = R.drawable.community_selected;
                    } else {
                        iconRes = R.drawable.community;
                    }
                    break;
                case ITEM_FAVORITES:
                    if (is_selected) {
                        iconRes = R.drawable.favorites_selected;
                    } else {
                        iconRes = R.drawable.favorites;
                    }
                    break;
                case ITEM_SHARE:
                    iconRes = R.drawable.share;
                    break;
                case ITEM_QD:
                    iconRes = R.drawable.qd;
                    break;
                case ITEM_FB:
                    iconRes = R.drawable.fb;
                    break;
                case ITEM_TW:
                    iconRes = R.drawable.tw;
                    break;
                case ITEM_PROFILE:
                case ITEM_PROFILE_PHYSICAL:
                case ITEM_PROFILE_ONLINE:
                    if (is_selected) {
                        iconRes = R.drawable.sidebar_icon_profile_selected;
                    } else {
                        iconRes = R.drawable.sidebar_icon_profile;
                    }
                    break;
                case ITEM_INBOX:
                    if (is_selected) {
                        iconRes = R.drawable.sidebar_icon_forum_selected;
                    } else {
                        iconRes = R.drawable.sidebar_icon_forum;
                    }
                    break;
            }

            Picasso.with(getActivity()).load(iconRes).into(holder.icon);

            // Captions are upper-cased, drawn in the cached header font, and given the drawer text
            // color.
            new MyQuery(holder.caption).text(mi.caption.toUpperCase()).textColor(getResources().getColor(colorRes)).applyFont(cached_font);

            return v;
        }
    }

    ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = null;

        // With no container no view is inflated, and null is returned.
        if (container != null)
            v = inflater.inflate(R.layout.drawer_list, null);

        return v;

    }

    void promoteYum() {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These fields must be set before populateAdapter, which uses the storages and, through
        // the header rows, the inflater.
        inflater = getActivity().getLayoutInflater();
        ls = LocalStorage.getInstance(getActivity());
        dss = DietSubscriptionStorage.getInstance(getActivity());

        MyQuery aq = new MyQuery(getView());
        cached_font = aq.getHeaderFont();

        promoteYum();

        populateAdapter();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Any failure in this block, including a row that is not a MenuItem, is caught and the
            // click is ignored.
            MenuItem mi = (MenuItem) adapter.getItem(position);
            ((MainActivity) getActivity()).switchContent(mi.id, true);
            setSelectedItemId(mi.id);
            NotificationStorage ns = NotificationStorage.getInstance(getActivity());
            // Any successful item click marks the sidebar as viewed in NotificationStorage.
            ns.setIsSidebarViewed(true);
        } catch (Exception e) {
        }
    }

    @Subscribe
    public void answerPremiumChangedEvent(PremiumChangedEvent event) {
        // The rebuild refreshes the LITE/PRO header badge and adds or drops the premium entry.
        populateAdapter();
        promoteYum();
    }

    public void answerPremiumChangedEvent(YumPurchasedEvent e) {
        populateAdapter();
        promoteYum();
    }

    @Subscribe
    public void answerDietRestartEvent(DietSubscriptionChangedEvent event) {
        // Rebuilt because the first section depends on whether the user is on a diet.
        populateAdapter();
    }

    @Subscribe
    public void answerProfileSyncedEvent(ProfileSyncedEvent event) {
        populateAdapter();
    }

    private void populateAdapter() {
        adapter = new MergeAdapter();

        // Top header shows PRO for premium users and LITE otherwise; see getHeaderView.
        adapter.addView(getHeaderView("DIETPOINT", ls.getIsPremium() ? 1 : 0, android.R.color.black));

        DrawerMenuAdapter da = new DrawerMenuAdapter(getActivity());

        // On a diet, My diet comes first, followed by Diet plans; otherwise Diet plans leads and
        // Custom plan may follow.
        if (dss.isOnDiet()) {
            da.add(new MenuItem(ITEM_MY_DIET_PLAN, getString(R.string.my_diet)));
            da.add(new MenuItem(ITEM_DIET_PLANS, getString(R.string.diet_plans)));
        } else {
            da.add(new MenuItem(ITEM_DIET_PLANS, getString(R.string.diet_plans)));

            // Custom plan appears only when the recorded install time, in milliseconds, is below
            // this fixed cutoff.
            if (AnalyticsStorage.getInstance(getActivity()).getDateOfInstall() < 1391025647000L)
                da.add(new MenuItem(ITEM_DIET_CUSTOM, "Custom plan"));
        }

        da.add(new MenuItem(ITEM_WEIGHT_TRACKER, "Weight tracker"));

        da.add(new MenuItem(ITEM_SETTINGS, getString(R.string.settings)));

        // Premium FTW
        if (!ls.getIsPremium()) {
            // Only non-premium users get the premium entry.
            da.add(new MenuItem(ITEM_PREMIUM, "WHY GO PREMIUM?"));
        }

        adapter.addAdapter(da);



        // Forums, Favorites and Profile get their own section only when AnalyticsStorage's install
        // check passes.
        if (AnalyticsStorage.getInstance(getActivity()).isInstalledBefore2016()) {
            adapter.addView(getHeaderView("MOTIVATION", -1, R.color.drawer_bg_dark));

            DrawerMenuAdapter da1 = new DrawerMenuAdapter(getActivity());

            da1.add(new MenuItem(ITEM_FORUM, "Forums"));
            da1.add(new MenuItem(ITEM_FAVORITES, "Favorites"));
            da1.add(new MenuItem(ITEM_PROFILE_ONLINE, "Profile"));

            adapter.addAdapter(da1);
        }



        adapter.addView(getHeaderView("MORE", -1, R.color.drawer_bg_dark));

        DrawerMenuAdapter da1 = new DrawerMenuAdapter(getActivity());

        da1.add(new MenuItem(ITEM_ULLA_SIDEBAR, "ULLA"));
        da1.add(new MenuItem(ITEM_SHARE, "SHARE DIETPOINT"));
        da1.add(new MenuItem(ITEM_FB, "Like us on FACEBOOK"));

        adapter.addAdapter(da1);


        // The adapter is set straight on the ListView, and onListItemClick reads items from the
        // same field, so both always see the latest rebuild.
        getListView().setAdapter(adapter);
    }

    public void setSelectedItemId(int id) {
        // Repeats cause no redraw, and settings and premium never become the highlighted entry, so
        // the previous highlight stays.
        if (id == selectedItemId || id == ITEM_SETTINGS || id == ITEM_PREMIUM)
            return;

        selectedItemId = id;

        // Before the first populateAdapter there is nothing to redraw.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * is_premium is a three-way flag: -1 hides the badge, 0 shows LITE and any other value shows
     * PRO.
     */
    private View getHeaderView(String caption, int is_premium, int border_color) {
        View v = inflater.inflate(R.layout.drawer_header_row, null);

        MyQuery aq = new MyQuery(v);

        // The header caption is made non-clickable.
        aq.id(R.id.header).text(caption).clickable(false);

        if (is_premium == -1) {
            aq.id(R.id.premium).gone();
        } else {
            if (is_premium == 0) {
                aq.id(R.id.premium).text("LITE").visible();
            } else {
                aq.id(R.id.premium).text("PRO").visible();
            }
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with the unregister in onDestroy, so the bus-driven rebuilds run
        // only between the two.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Caches a drawer row's caption and icon views in its tag, so recycled rows skip the view
     * lookups.
     */
    private static class ViewHolder {
        TextView caption;
        ImageView icon;
    }
}
