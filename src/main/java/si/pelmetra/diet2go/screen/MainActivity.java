/*
 * Runs the app's main screen: a sliding left drawer plus one root content container that shows a
 * top-level fragment or launches another activity for each drawer item id. onCreate routes each
 * launch. An "ulla" reason forwards and finishes, and a logged-out user goes to the splash screen.
 * Otherwise it forwards any other launch reason, builds the drawer, shows the saved or default
 * screen, fetches tips while none are stored, and registers on the event bus. switchContent is the
 * hub for drawer picks, launch reasons and back-key replay, and it keeps currFragmentId and
 * menu_history, which onSaveInstanceState and onKeyUp read. onKeyUp walks menu_history backwards
 * and uses back_count to require a second press before finishing.
 */
package si.pelmetra.diet2go.screen;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.alarm.ProOfferListener;
import si.pelmetra.diet2go.alarm.ulla.UllaListener;
import si.pelmetra.diet2go.alarm.ulla.UllaService;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.NewUserSessionEvent;
import si.pelmetra.diet2go.bus.event.PremiumChangedEvent;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.tip.Tip;
import si.pelmetra.diet2go.http.entity.tip.Tips;
import si.pelmetra.diet2go.screen.auth.AuthActivity;
import si.pelmetra.diet2go.screen.auth2.Auth2SplashActivity;
import si.pelmetra.diet2go.screen.dashboard.diet.DietPlannerFragment;
import si.pelmetra.diet2go.screen.dashboard.diet.NoDietFragment;
import si.pelmetra.diet2go.screen.dashboard.shopping.ShoppingFragment;
import si.pelmetra.diet2go.screen.dashboard.weight.WeightFragment;
import si.pelmetra.diet2go.screen.diet.CategoryListFragment;
import si.pelmetra.diet2go.screen.diet.DietListFragment;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.screen.forum.GroupsFragment;
import si.pelmetra.diet2go.screen.forum.ThreadsFragment;
import si.pelmetra.diet2go.screen.giveaway.GiveawayFragment;
import si.pelmetra.diet2go.screen.profile.ProfileHolderFragment;
import si.pelmetra.diet2go.screen.profile.ProfileOnlineFragment;
import si.pelmetra.diet2go.screen.profile.ProfilePhysicalFragment;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.screen.purchase.ProExpiredActivity;
import si.pelmetra.diet2go.screen.rateme.RateMeDialog;
import si.pelmetra.diet2go.screen.rateme.RateMeDialogTimer;
import si.pelmetra.diet2go.screen.settings.SettingsActivity;
import si.pelmetra.diet2go.screen.various.FetchingProfileActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.IntentSupport;
import si.pelmetra.diet2go.util.MixpanelHelper;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.Utilities;

public class MainActivity extends SlidingFragmentActivity {
    /**
     * Bundle key under which currFragmentId survives recreation; it is read back both in onCreate
     * and in onRestoreInstanceState.
     */
    private final static String SELECTED_FRAGMENT_ID = "dp:selectedFragId";
    private SlidingMenu sm;
    private DrawerFragment menuFrag;
    /**
     * Drawer item id of the content in the root container; -1 means nothing chosen yet, which
     * makes onCreate pick a default screen.
     */
    public int currFragmentId = -1;
    /**
     * Back presses since the last switchContent call, which resets it to 0, so the exit toast must
     * be followed by a second press with no navigation in between.
     */
    private int back_count = 0;
    /**
     * Drawer ids pushed by switchContent when its history flag is true and a replacement happened;
     * onKeyUp pops it on back to replay the previous screen.
     */
    private ArrayList<Integer> menu_history = new ArrayList<Integer>();
    private LocalStorage ls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ls = LocalStorage.getInstance(MainActivity.this);

        if (savedInstanceState != null) {
            // A restored id replaces -1, so the default choice further down is skipped and the
            // previous screen is requested again.
            currFragmentId = savedInstanceState.getInt(SELECTED_FRAGMENT_ID, currFragmentId);
        }

        // The "ulla" reason means the activity was started only to forward to Ulla. It finishes
        // here, so nothing after this branch (drawer, bus registration) runs for that launch.
        // Other reasons go on to the reason block below.
        if ("ulla".equals(getIntent().getStringExtra("reason"))) {
            // Extras are non-null here because getStringExtra has just returned "ulla".
            String reason = getIntent().getExtras().getString("reason");
            if (!TextUtils.isEmpty(reason) && reason.equals("ulla")) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Dismisses the notification posted under UllaService's id before forwarding to
                // the Ulla intent with the "drip-notification" source.
                notificationManager.cancel(UllaService.ULLA_NOTIFICATION_ID);

                Intent i = IntentSupport.newUllaIntent(MainActivity.this, "drip-notification");
                startActivity(i);
            }
            // Removing the extra keeps later reads of this intent from seeing the reason again.
            getIntent().removeExtra("reason");
            finish();
        } else {
            // Logged-out users go to the splash screen and this instance finishes, so the drawer
            // is never built and the bus is never registered.
            if (!ls.isLoggedIn()) {
                Intent i = new Intent(MainActivity.this, Auth2SplashActivity.class);
                startActivity(i);
                finish();
            } else {
                // The profile-fetching screen is started without finishing, so this activity still
                // builds its drawer and content underneath it.
                if (!ls.isProfileComplete()) {
                    AQUtility.debug("PROFILE NOT COMPLETE");
                    Intent i = new Intent(MainActivity.this, FetchingProfileActivity.class);
                    startActivity(i);
                }

                // Every reason but "ulla" (taken by the branch above) is handled here.
                if (getIntent().hasExtra("reason")) {
                    String reason = getIntent().getExtras().getString("reason");
                    // delay is -1 when the extra is absent and is forwarded unchanged with the
                    // reason.
                    int delay = getIntent().getExtras().getInt("delay", -1);
                    AQUtility.debug("App started with a reason", reason);

                    Intent i = null;
                    // "pro-weekly", "50off-instant" and "congrats" all open BillingActivity
                    // carrying the reason and delay; an unknown reason leaves i null, so nothing
                    // is started, though the extras are still cleared.
                    if (reason.equals("pro-weekly")) {
                        i = new Intent(MainActivity.this, BillingActivity.class);
                    } else if (reason.equals("50off-instant")) {
                        i = new Intent(MainActivity.this, BillingActivity.class);
                    } else if (reason.equals("congrats")) {
                        i = new Intent(MainActivity.this, BillingActivity.class);
                    } else if (reason.equals("ulla")) {
                        switchContent(DrawerFragment.ITEM_ULLA_NOTIFICATION);
                    }

                    if (i != null) {
                        i.putExtra("reason", reason);
                        i.putExtra("delay", delay);
                        startActivity(i);
                    }

                    // With both extras gone, onResume, which skips the purchase nag while a reason
                    // is present, treats this intent as a plain launch.
                    getIntent().removeExtra("reason");
                    getIntent().removeExtra("delay");
                }

                sm = getSlidingMenu();
                sm.setShadowWidthRes(R.dimen.shadow_width);
                sm.setShadowDrawable(R.drawable.shadow);
                // When open, the drawer leaves 100dp of content visible, converted to pixels for
                // this screen's density.
                sm.setBehindOffset(Converters.dip2px(this, 100));
                // A scroll scale of 0 keeps the drawer view still while the content slides over
                // it.
                sm.setBehindScrollScale(0f);
                sm.setFadeEnabled(true);
                sm.setFadeDegree(0.5f);
                sm.setMode(SlidingMenu.LEFT);
                setContentView(R.layout.fragment_stack);

                setSlidingActionBarEnabled(true);
                // Must run before the transaction below, which places the drawer fragment into
                // R.id.drawer_frame from this layout.
                setBehindContentView(R.layout.drawer_frame);

                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                menuFrag = new DrawerFragment();
                t.replace(R.id.drawer_frame, menuFrag, "drawer");
                // commitAllowingStateLoss does not throw if state has already been saved.
                t.commitAllowingStateLoss();

                // Default screen: users on a diet get their plan, others the plan catalogue.
                if (currFragmentId == -1) {
                    if (DietSubscriptionStorage.getInstance(this).isOnDiet()) {
                        currFragmentId = DrawerFragment.ITEM_MY_DIET_PLAN;
                    } else {
                        currFragmentId = DrawerFragment.ITEM_DIET_PLANS;
                    }
                }

                // Uses force false and history true, so the first screen becomes the bottom entry
                // of menu_history. After recreation the restored fragment already carries the same
                // tag, so switchContent toggles the drawer instead of replacing it.
                switchContent(currFragmentId, true);

                final DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(this);
                // Runs only while storage reports no tips present; a failed or empty fetch leaves
                // storage untouched, so the next launch tries again.
                if (!dss.getTipsPresent()) {
                    AQUtility.debug("--- FETCHING TIPS ---");

                    // Opens the drawer half a second after launch, and only on launches that take
                    // this branch.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getSlidingMenu().showMenu();
                        }
                    }, 500);

                    ApiClient client = new ApiClient(this);
                    client.getTips(new AjaxCallback<Tips>() {
                        @Override
                        public void callback(String url, Tips obj, AjaxStatus status) {
                            if (obj == null || obj.hasError()) {
                                AQUtility.debug("Failed to import tips! ");
                            } else {
                                ArrayList<Tip> tips = new ArrayList<>();
                                for (Tip t : obj.getTips()) {
                                    // Keeps tips shorter than 140 characters: a 139-character tip
                                    // is kept, a 140-character one dropped. If none pass, nothing
                                    // is stored.
                                    if (t.content.length() < 140) {
                                        tips.add(t);
                                    }
                                }
                                if (tips.size() > 0) {
                                    dss.setDietTips(tips);
                                }
                            }
                        }
                    });
                }

                // Registered only on this path; the try/catch in onDestroy absorbs the exception
                // Otto throws when unregistering an object never registered, as on the ulla and
                // logged-out paths.
                BusProvider.getInstance().register(this);
            }
        }
    }

    /**
     * Shorthand for force false and history false; the two-argument form sets history only.
     */
    public void switchContent(int id) {
        switchContent(id, false, false);
    }

    public void switchContent(int id, boolean history) {
        switchContent(id, false, history);
    }

    public void switchContent(int id, boolean force, boolean history) {
        // Every call resets back_count, including calls that launch an activity or return early.
        back_count = 0;
        AQUtility.debug("SwitchContent", id);

        // Tag like "root.3" for id 3, letting the check below tell whether that screen is already
        // in the container.
        String ftag = "root." + String.valueOf(id);
        final FragmentManager fm = getSupportFragmentManager();
        // find out where to switch
        Fragment fragment;
        switch (id) {
            case DrawerFragment.ITEM_MY_DIET_PLAN:
                // Chosen from the subscription state at call time, not the state onCreate saw.
                if (DietSubscriptionStorage.getInstance(this).isOnDiet()) {
                    fragment = DietPlannerFragment.newInstance();
                } else {
                    fragment = NoDietFragment.newInstance();
                }
                break;
            case DrawerFragment.ITEM_WEIGHT_TRACKER:
                fragment = WeightFragment.newInstance();
                break;
            case DrawerFragment.ITEM_SHOPPING_LIST:
                fragment = ShoppingFragment.newInstance();
                break;
            case DrawerFragment.ITEM_DIET_PLANS:
                fragment = CategoryListFragment.newInstance();
                break;
            case DrawerFragment.ITEM_FORUM:
                fragment = GroupsFragment.newInstance();
                break;
            case DrawerFragment.ITEM_FAVORITES:
                // Favourites and the online profile need a login; without one AuthActivity starts
                // and nothing here changes.
                if (!ls.isLoggedIn()) {
                    startActivity(new Intent(this, AuthActivity.class));
                    return;
                }
                fragment = ThreadsFragment.newInstance("favorite");
                break;
            case DrawerFragment.ITEM_PROFILE:
                fragment = ProfileHolderFragment.newInstance();
                break;
            case DrawerFragment.ITEM_PROFILE_PHYSICAL:
                fragment = ProfilePhysicalFragment.newInstance();
                break;
            case DrawerFragment.ITEM_PROFILE_ONLINE:
                if (!ls.isLoggedIn()) {
                    startActivity(new Intent(this, AuthActivity.class));
                    return;
                }
                fragment = ProfileOnlineFragment.newInstance();
                break;
            // Settings and Premium close the drawer after launching; the other external-link items
            // return with the drawer left as it is.
            case DrawerFragment.ITEM_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                closeDrawer();
                return;
            case DrawerFragment.ITEM_SHARE:
                Intent shareIntent = IntentSupport.newShareIntent(this, "FitMenu",
                        String.format("Check out FitMenu with more than 130 diet plans: %s", "http://share.example/app"),
                        "Share via");
                startActivity(shareIntent);
                return;
            // Each link item starts its intent only if some app can handle it, and otherwise does
            // nothing.
            case DrawerFragment.ITEM_QD:
                Intent i = IntentSupport.newWebIntent(this, "market://search?q=pub:Example+Publisher");
                if (IntentSupport.isIntentAvailable(this, i)) {
                    startActivity(i);
                }
                return;
            case DrawerFragment.ITEM_FB:
                Intent intent = Utilities.getOpenFacebookIntent(this);
                if (IntentSupport.isIntentAvailable(this, intent)) {
                    startActivity(intent);
                }
                return;
            case DrawerFragment.ITEM_TW:
                Intent twitterIntent = IntentSupport.newWebIntent(this, "https://twitter.com/exampleapp");
                if (IntentSupport.isIntentAvailable(this, twitterIntent)) {
                    startActivity(twitterIntent);
                }
                return;
            case DrawerFragment.ITEM_PREMIUM:
                Intent buyIntent = new Intent(this, BillingActivity.class);
                buyIntent.putExtra("reason", "regular-sidebar");
                startActivity(buyIntent);
                closeDrawer();
                return;
            case DrawerFragment.ITEM_ULLA_SIDEBAR:
                Intent ullaIntent = IntentSupport.newUllaIntent(this, "sidebar");
                if (IntentSupport.isIntentAvailable(this, ullaIntent)) {
                    startActivity(ullaIntent);
                }
                return;
            case DrawerFragment.ITEM_ULLA_PROLOGUE:
                Intent ullaNotifIntent = IntentSupport.newUllaIntent(this, "prologue");
                if (IntentSupport.isIntentAvailable(this, ullaNotifIntent)) {
                    startActivity(ullaNotifIntent);
                }
                return;
            case DrawerFragment.ITEM_ULLA_NOTIFICATION:
                Intent ullaNotifDelayIntent = IntentSupport.newUllaIntent(this, "notification-coupon");
                if (IntentSupport.isIntentAvailable(this, ullaNotifDelayIntent)) {
                    startActivity(ullaNotifDelayIntent);
                }
                return;
            case DrawerFragment.ITEM_GIVEAWAY:
                fragment = GiveawayFragment.newInstance();
                break;
            case DrawerFragment.ITEM_FEEDBACK:
                Intent emailIntent = IntentSupport.newEmailIntent(this, "support@app.example", "FitMenu for Android", "FitMenu Ver:" + Utilities.getVersionCode(this) + "\n\n\n");
                if (IntentSupport.isIntentAvailable(this, emailIntent)) {
                    startActivity(emailIntent);
                }
                return;
            // -1 fills the container with an empty fragment.
            case -1:
                fragment = new Fragment(); // default
                break;
            // Unknown ids return with no state change.
            default:
                return;
        }

        // Replaces when no fragment with this tag exists or force is set; onKeyUp forces so a
        // replayed screen is rebuilt.
        if (fm.findFragmentByTag(ftag) == null || force) {
            // Pops every back-stack entry so screens pushed on top of the old root are discarded
            // before the root changes.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.root_fragment_stack, fragment, ftag);
            ft.commitAllowingStateLoss();

            // Clears tabs and navigation mode that the previous screen may have set on the shared
            // action bar.
            getActionBar().removeAllTabs();
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getActionBar().setDisplayHomeAsUpEnabled(true);

            // Rebuilds the options menu for the new fragment.
            supportInvalidateOptionsMenu();

            // record the currently shown fragment/submodule
            currFragmentId = id;

            if (history) {
                menu_history.add(id);
                AQUtility.debug("ADD TO HISTORY", menu_history);
            }

            if (menuFrag != null) {
                menuFrag.setSelectedItemId(id);
            }
            closeDrawer();
        } else {
            // Picking the item already shown toggles the drawer instead of reloading it.
            toggle(); // no need to change
        }
    }

    /**
     * Posting showContent defers closing until the current message finishes; nothing happens when
     * the drawer is already closed.
     */
    void closeDrawer() {
        if (getSlidingMenu().isMenuShowing()) {
            Handler h = new Handler();
            h.post(new Runnable() {
                public void run() {
                    getSlidingMenu().showContent();
                }
            });
        }
    }

    public void setCustomTitle(int resId) {
        setCustomTitle(getString(resId));
    }

    /**
     * Inflates the custom title view on first use and reuses it after, showing the title
     * upper-cased in the header font in place of the standard title.
     */
    public void setCustomTitle(String title) {
        View v = getActionBar().getCustomView();
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.actionbar_title, null);
            getActionBar().setCustomView(v);
        }
        new MyQuery(v).id(R.id.title)
                .applyHeaderFont()
                .text(title.toUpperCase());
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shouldCallSuper = true;
        // Home toggles the drawer, except when the root container holds a DietListFragment; then
        // super is skipped and false reports the item as not consumed here.
        switch (item.getItemId()) {
            case android.R.id.home:
                Fragment root = getSupportFragmentManager().findFragmentById(R.id.root_fragment_stack);
                if (root != null) {
                    if (root instanceof DietListFragment) {
                        shouldCallSuper = false;
                        break;
                    }
                }
                toggle();
                break;
        }
        return shouldCallSuper ? super.onOptionsItemSelected(item) : false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the current screen id so onCreate can show it again after recreation.
        savedInstanceState.putInt(SELECTED_FRAGMENT_ID, currFragmentId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // No default is given because onSaveInstanceState always writes this key.
        currFragmentId = savedInstanceState.getInt(SELECTED_FRAGMENT_ID);
    }

    @Override
    protected void onDestroy() {
        // Flushes analytics before the activity is torn down.
        MixpanelHelper.getInstance(this).flush();
        super.onDestroy();

        // Cache cleanup runs only when this activity is the task root: once the cache passes
        // 40,000,000 bytes, it is trimmed toward 35,000,000.
        if (isTaskRoot()) {
            long triggerSize = 40000000L;
            long targetSize = 35000000L;
            AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
        }
        try {
            BusProvider.getInstance().unregister(this);
        } catch (Exception ex) {
        }
    }

    /**
     * With history empty, the next back press with no fragment back stack opens the drawer or
     * starts the exit prompt.
     */
    public void clearHistory() {
        menu_history.clear();
        AQUtility.debug("--CLEAR HISTORY");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean shouldCallSuper = true;
        // The hardware menu key toggles the drawer and is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggle();
            shouldCallSuper = false;

        } else if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (menu_history.size() > 0) {
                menu_history.remove(menu_history.size() - 1);
                AQUtility.debug("--REM FROM HISTORY", menu_history);
            }

            if (menu_history.size() > 0) {
                int last_item = menu_history.get(menu_history.size() - 1);
                switchContent(last_item, true, false);
            } else {
                if (!getSlidingMenu().isMenuShowing()) {
                    getSlidingMenu().showMenu();
                } else {
                    if (back_count == 0) {
                        Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
                        back_count = 1;
                    } else {
                        finish();
                    }
                }
            }

            shouldCallSuper = false;
        }
        // Returns true whenever the key was handled here.
        return shouldCallSuper ? super.onKeyUp(keyCode, event) : true;
    }

    @Subscribe
    public void onPremiumChangedEvent(PremiumChangedEvent event) {
        // Shows the expired screen when a premium change leaves storage reporting the user as not
        // premium.
        if (!ls.getIsPremium()) {
            startActivity(new Intent(this, ProExpiredActivity.class));
        }
    }

    @Subscribe
    public void onNewUserSessionEvent(NewUserSessionEvent event) {
        try {
            // Errors from the timer or the dialog are swallowed, so a failure skips the prompt
            // instead of ending the session event.
            RateMeDialogTimer.onStart(this);
            if (RateMeDialogTimer.shouldShowRateDialog(this, 3, 3)) {
                showPlainRateMeDialog();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop so analytics sessions open and close with visibility.
        EasyTracker.getInstance(this).activityStart(this);
        AnalyticsStorage.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        AnalyticsStorage.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nags only when storage allows and the intent carries no reason, then calls
        // setNextNagTime right after starting the billing screen.
        if (ls.canNag() && !getIntent().hasExtra("reason")) {
            Intent i = new Intent(MainActivity.this, BillingActivity.class);
            i.putExtra("reason", "regular-nag");
            startActivity(i);
            ls.setNextNagTime();
        }
        // schedule PRO notifications
        ProOfferListener.scheduleReminder(this, "pro-weekly");
        UllaListener.scheduleReminder(this);
    }

    private void showPlainRateMeDialog() {
        RateMeDialog rateMeDialog = new RateMeDialog.Builder(getPackageName(), getString(R.string.app_name))
                .setHeaderBackgroundColor(getResources().getColor(R.color.action_solid))
                .setBodyBackgroundColor(getResources().getColor(R.color.white))
                .setBodyTextColor(getResources().getColor(R.color.font_color))
                .enableFeedbackByEmail("support@app.example")
                .showAppIcon(R.drawable.premium_icon)
                .setShowShareButton(false)
                .setRateButtonBackgroundColor(getResources().getColor(R.color.info_solid))
                .setRateButtonPressedBackgroundColor(getResources().getColor(R.color.time_solid))
                .build();

        // Shown through the platform fragment manager, not the support one used for the content
        // fragments.
        rateMeDialog.show(getFragmentManager(), "custom-dialog");
    }
}
