/*
 * Hosts the two-page diet setup wizard in a ViewPager and drives it from a single Next button.
 * Each press asks the page on screen to save its state; the first page then advances. On the
 * breakfast page the handler also enables reminders, stores the chosen diet and schedules
 * reminders. It then posts a subscription-changed event, records a metric, opens the main screen
 * on the diet plan and shows a sample meal notification. Back moves one page left, or closes the
 * wizard from the first page.
 */
package si.pelmetra.diet2go.screen.wizard.diet;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.jakewharton.notificationcompat2.NotificationCompat2;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.DietSubscriptionChangedEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class DietWizardHolderActivity extends FragmentActivity {

    private WizardPagerAdapter adapter;

    private ViewPager pager;

    private MyQuery aq;

    /**
     * Set only when the wizard completes; onDestroy dismisses it inside a try, so a dialog that
     * was never created is tolerated.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.wizard_holder);

        ActionBar ab = getActionBar();
        if (ab != null) ab.hide();

        // Page order matters: the click handler treats the breakfast page, second here, as the
        // final step.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(new FirstDayOfDietActivity());
        fragments.add(new BreakfastTimeActivity());

        if (adapter == null) adapter = new WizardPagerAdapter(getSupportFragmentManager(), fragments);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(adapter);

        aq = new MyQuery(this);
        aq.id(R.id.btn_next).clicked(this, "myClickHandler");
    }

    public void myClickHandler(View target) {
        // The pager's own page, which after a rotation is the restored fragment, not the list's.
        Fragment fragment = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
        if (fragment != null) {
            // The first page only saves its state; the breakfast page saves and then completes the
            // whole setup before the page advance below.
            if (fragment instanceof FirstDayOfDietActivity) ((FirstDayOfDietActivity) fragment).saveState(); else if (fragment instanceof BreakfastTimeActivity) {
                dialog = IgnitedDialogs.newProgressDialog(this);
                dialog.show();
                ((BreakfastTimeActivity) fragment).saveState();
                // Reminders are switched on without asking, and the diet stored is the static
                // DietSubscriptionStorage.choosen_diet, both before scheduleReminders runs.
                DietSubscriptionStorage.getInstance(this).setReminders(true);
                DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(this);
                dss.setDiet(DietSubscriptionStorage.choosen_diet);
                dss.scheduleReminders(this);
                BusProvider.getInstance().post(new DietSubscriptionChangedEvent());

                // Any failure building the properties or tracking is swallowed so navigation to
                // the main screen still happens.
                try {
                    JSONObject props = new JSONObject();
                    props.put("starts_in_days", DietSubscriptionStorage.getInstance(this).getDaysTillDietStarts());
                    DPMetrics.getInstance(getApplicationContext()).track("Followed Diet Plan", props);
                } catch (Exception e) {}

                Intent i = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TOP removes activities above an existing MainActivity, and
                // the destination extra selects the diet plan drawer item.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("destination", DrawerFragment.ITEM_MY_DIET_PLAN);
                startActivity(i);

                NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The fixed id 9928 means a repeated completion replaces the earlier sample
                // notification instead of adding a second one.
                mgr.notify(9928, getNewNotification("Breakfast time!", "This is how DietPoint will remind you of your upcoming meals.").build());
            }
            // Runs on every page; ViewPager clamps an index past the last page, so after the
            // breakfast step this does not move the pager.
            pager.setCurrentItem(pager.getCurrentItem() + 1);

        }
    }

    /**
     * Builds an auto-cancelling, maximum-priority notification with a bundled sound and a big-text
     * style so the full content shows when expanded; the caller calls build() on the returned
     * style.
     */
    private NotificationCompat2.BigTextStyle getNewNotification(String title, String content) {
        NotificationCompat2.Builder n = new NotificationCompat2.Builder(this);

        n.setAutoCancel(true);
        n.setSmallIcon(R.drawable.ic_notification);

        n.setTicker(title);

        n.setPriority(NotificationCompat2.PRIORITY_MAX);

        n.setContentTitle(title);
        n.setContentText(content);

        n.setContentIntent(getPendingIntent());

        // The android.resource URI form, package name plus raw resource id, lets the platform
        // resolve the bundled sound file.
        n.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.soundicon));

        NotificationCompat2.BigTextStyle textStyle = new NotificationCompat2.BigTextStyle(n).bigText(content);
        return textStyle;
    }

    /**
     * Opens MainActivity on the diet plan item with the same flags as the direct start;
     * FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its extras.
     */
    private PendingIntent getPendingIntent() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("destination", DrawerFragment.ITEM_MY_DIET_PLAN);
        return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onBackPressed() {
        // On page 0 the index becomes -1, so the wizard closes instead of moving.
        int prev_page = pager.getCurrentItem() - 1;
        if (prev_page < 0) finish(); else pager.setCurrentItem(prev_page);
    }

    @Override
    public void onDestroy() {
        try {
            dialog.dismiss();
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsStorage.onStartSession(this);
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsStorage.onEndSession(this);
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Serves pages from the fixed list by position, with the count equal to the list size, two in
     * this activity.
     */
    class WizardPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        public WizardPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
