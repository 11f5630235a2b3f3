/*
 * Shows the active diet as a pager: page 0 is a prologue, and pages 1 to n are the diet's meals,
 * with page p showing meal p-1. onCreate loads the diet and its tips from DietSubscriptionStorage.
 * onResume works out which page to show, may open the feedback and congratulations screens, then
 * calls ensureUi to move the pager and refresh the progress bar and day label. Bus events are
 * handled only between onResume and onPause. The options menu offers the shopping list, meal
 * reminders and ending the diet, which either congratulates the user or asks for confirmation
 * before cancelling.
 */
package si.pelmetra.diet2go.screen.dashboard.diet;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.DietSubscriptionChangedEvent;
import si.pelmetra.diet2go.bus.event.MealItemEvent;
import si.pelmetra.diet2go.bus.event.MealTimeSetEvent;
import si.pelmetra.diet2go.bus.event.OnTimeClickedEvent;
import si.pelmetra.diet2go.dialogs.CongratsDialog;
import si.pelmetra.diet2go.http.entity.diet.DietData;
import si.pelmetra.diet2go.http.entity.diet.MealData;
import si.pelmetra.diet2go.http.entity.tip.Tip;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.IntentSupport;
import si.pelmetra.diet2go.util.Utilities;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class DietPlannerFragment extends Fragment {

    /**
     * Item ids of the options menu; onOptionsItemSelected switches on them.
     */
    private static final int CONTEXT_MENU_FEEDBACK = 1;
    private static final int CONTEXT_MENU_SHOPPING = 2;
    private static final int CONTEXT_MENU_OPTIONS = 4;
    private static final int CONTEXT_MENU_END_DIET = 5;

    /**
     * Static, so it is shared by every instance for the life of the process: the congratulations
     * screen opens at most once per process.
     */
    private static boolean seenOffer = false;

    private ViewPager mealPager;

    private boolean seen_yum = false;
    private MealFragmentAdapter adapter = null;
    private DietData diet;
    private ProgressBar progressBar;
    /**
     * Pager position to show. It stays -1 until onResume sets it, and the adapter compares each
     * page with it to mark the current meal.
     */
    private int currentItem = -1;
    private DietSubscriptionStorage dss;
    private LocalStorage ls;
    private ArrayList<Tip> tips;

    public static DietPlannerFragment newInstance() {
        DietPlannerFragment fragment = new DietPlannerFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        dss = DietSubscriptionStorage.getInstance(getActivity());
        diet = dss.getDiet();
        tips = dss.getDietTips();
        AQUtility.debug("name", diet.name);
        AQUtility.debug("day_count", diet.day_count);
        AQUtility.debug("meal_positions", diet.meal_positions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.dashboard_diet, container, false);
        AQuery aq = new AQuery(view);
        progressBar = (ProgressBar)aq.id(R.id.progress_horizontal).getView();
        mealPager = (ViewPager) aq.id(R.id.mealpager).getView();
        mealPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateProgressBar(position);
                updateDayOfDietView();
                View alert = new AQuery(getView()).id(R.id.swipe_alert).getView();
                // Once the user swipes past the prologue, the swipe hint fades out and is removed
                // from the layout.
                if (alert.getVisibility() == View.VISIBLE && position > 0) {
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(200);
                    anim.setFillAfter(true);
                    alert.startAnimation(anim);
                    alert.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        ((MainActivity)getActivity()).setCustomTitle(R.string.my_diet);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().removeAllTabs();
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ls = LocalStorage.getInstance(getActivity());
        // The adapter survives view recreation and is created once, but each new pager gets it.
        if (adapter == null) {
            adapter = new MealFragmentAdapter(this);
        }
        mealPager.setAdapter(adapter);
        // Non-premium users see a banner that opens an upsell screen tagged with this placement.
        if (!ls.getIsPremium()) {
            View ullaBanner = getView().findViewById(R.id.ullabanner);
            ullaBanner.setVisibility(View.VISIBLE);
            ullaBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(IntentSupport.newUllaIntent(getActivity(), "banner-mealplan"));
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem _m;

        _m = menu.add(Menu.NONE, CONTEXT_MENU_SHOPPING, 1, getString(R.string.shopping_list));
        _m.setIcon(R.drawable.ab_cart);
        _m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        _m = menu.add(Menu.NONE, CONTEXT_MENU_OPTIONS, 2, getString(R.string.meal_reminders));
        _m.setIcon(R.drawable.ab_reminder);
        _m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        _m = menu.add(Menu.NONE, CONTEXT_MENU_END_DIET, 4, getString(R.string.diet_end_diet));
        _m.setIcon(R.drawable.ab_cancel);
        _m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() != null) {
            switch (item.getItemId()) {
                case CONTEXT_MENU_FEEDBACK:
                    feedback();
                    break;
                case CONTEXT_MENU_SHOPPING: {
                    MainActivity ma = (MainActivity)getActivity();
                    if (ma != null) {
                        ma.switchContent(DrawerFragment.ITEM_SHOPPING_LIST, true, true);
                    }
                    break;
                }
                case CONTEXT_MENU_OPTIONS: {
                    Intent mealTimesIntent = new Intent(getActivity(), MealTimesActivity.class);
                    startActivity(mealTimesIntent);
                    break;
                }
                case CONTEXT_MENU_END_DIET:
                    // The diet counts as finished once the days elapsed reach day_count. For
                    // example, with day_count 7, seven days elapsed shows the congratulations
                    // dialog, while three days elapsed asks for confirmation first.
                    if (dss.getDaysAfterDietStarted() >= dss.getDiet().day_count) {
                        FragmentManager fragmentManager = getFragmentManager();
                        CongratsDialog cd = new CongratsDialog();
                        cd.show(fragmentManager, "congrats");
                    } else {
                        alertCancelingDiet();
                    }
                    break;
            }
        }

        // Returns true for any item, including ids this switch does not handle.
        return true;
    }

    /**
     * Refreshes the diet name, progress and day label. With move true, it first jumps the pager to
     * currentItem. The swipe hint shows only while the diet has not started.
     */
    private void ensureUi(boolean move) {

        AQuery aq = new AQuery(getView());

        aq.id(R.id.tv_diet_name).text(diet.name);
        if (move) {
            mealPager.setCurrentItem(currentItem);
        }
        // Uses the pager's actual position after the optional move, not currentItem itself.
        updateProgressBar(mealPager.getCurrentItem());
        updateDayOfDietView();
        if (!dss.getIsDietStarted()) {
            aq.id(R.id.swipe_alert).visible();
        } else {
            aq.id(R.id.swipe_alert).gone();
        }
    }

    private void updateDayOfDietView() {
        AQuery aq = new AQuery(getView());
        int pos = mealPager.getCurrentItem();
        // Page 0 is the prologue and has no day, so the label is hidden. Otherwise, the meal at
        // pos-1 supplies its day, for example "day 3 of 14".
        if (pos == 0) {
            aq.id(R.id.tv_day_progress).gone();
        } else {
            MealData meal = diet.getMeals().get(pos - 1);
            String format = getString(R.string.diet_day_progress);
            aq.id(R.id.tv_day_progress).text(String.format(format, meal.day, diet.day_count)).visible();
        }
    }

    private void updateProgressBar(int currentPosition)
    {
        int total = adapter.getCount();
        // (position + 1) / total as a percentage, truncated. With 10 meals, total is 11, and
        // position 4 gives 5/11*100 = 45.45, shown as 45. The last page gives 100.
        float progress = (float)(currentPosition + 1) / total * 100f;
        progressBar.setProgress((int) progress);
    }

    private void feedback () {
        Intent i = new Intent (getActivity(), RateUsActivity.class);
        startActivity(i);
    }

    private void alertCancelingDiet() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        alertbox.setTitle(R.string.ign_warning);
        alertbox.setMessage(R.string.ign_warning_end_diet);
        alertbox.setPositiveButton("Stop following",
                new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                        endDiet();
                    }
                });

        alertbox.setNegativeButton(R.string.ign_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertbox.show();
    }

    public void endDiet() {
        try {
            JSONObject props = new JSONObject();
            // Logs the current diet day minus one as the day of cancelling.
            props.put("canceled_on_day", dss.getDietCurrentDay() - 1);
            DPMetrics.getInstance(getActivity()).track("Canceled Diet Plan", props);
        } catch (Exception e) {}

        // Storage is cleared and reminders are cancelled before the change event is posted, so
        // subscribers see the diet as already ended.
        dss.cancelDiet();
        dss.cancelReminders(getActivity());
        BusProvider.getInstance().post(new DietSubscriptionChangedEvent());
        MainActivity ma = (MainActivity)getActivity();
        if (ma != null) {
            // Drops the back history so the user cannot return to this ended plan, then opens the
            // diet plans list.
            ma.clearHistory();
            ma.switchContent(DrawerFragment.ITEM_DIET_PLANS, true, true);
        }

    }

    /**
     * Uses the child fragment manager so the meal pages belong to this fragment. As a state pager
     * adapter it destroys pages that leave the pager, and getItem then rebuilds them, each time
     * with a fresh random tip.
     */
    private class MealFragmentAdapter extends FragmentStatePagerAdapter {

        public MealFragmentAdapter(Fragment fragment) {
            super(fragment.getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            if (position == 0) {
                fragment = PrologueFragment.newInstance();
            } else {

                // A page counts as current when it is the target page, or on every page while the
                // diet has not started.
                boolean current = (currentItem == position || !dss.getIsDietStarted());
                MealData meal = diet.getMeals().get(position - 1);
                Tip tip = getRandomTip();
                MealItemFragment m = MealItemFragment.newInstance(meal, current, tip);
                // Marks the final page.
                m.isLast = position == getCount() - 1;
                fragment = m;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // One page per meal plus the prologue page.
            int count = diet.getMeals().size() + 1;
            return count;
        }

        private Tip getRandomTip() {
            Tip tip = null;
            // With no tips loaded, the page gets a null tip.
            if (tips != null && tips.size() > 0) {
                int rand = Utilities.random(0, tips.size() - 1);
                tip = tips.get(rand);
            }
            return tip;
        }
    }

    @Subscribe
    public void answerMealItemEvent(MealItemEvent event) {
        ensureUi(true);
    }

    @Subscribe
    public void answerMealTimeSetEvent(MealTimeSetEvent event) {
        adapter.notifyDataSetChanged();
        ensureUi(false);
    }

    @Subscribe
    public void answerDietRestartEvent(DietSubscriptionChangedEvent event) {
        // Acts only while a diet is still active; restarting then reloads the pages and jumps to
        // currentItem.
        if (dss.isOnDiet()) {
            dss.restartDiet(getActivity());
            adapter.notifyDataSetChanged();
            ensureUi(true);
        }
    }

    @Subscribe
    public void answerOnTimeClickedEvent(OnTimeClickedEvent event) {
        startActivity(new Intent(getActivity(), MealTimesActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            JSONObject props = new JSONObject();
            props.put("on_day", dss.getDietCurrentDay() - 1);
            DPMetrics.getInstance(getActivity()).track("Diet Plan Screen Viewed", props);
        } catch (Exception e) {}

        // Opens the feedback screen once, after at least one day on the diet, and only if feedback
        // was neither seen nor left before.
        if (dss.getDaysAfterDietStarted() >= 1 && !ls.hasSeenFeedback() && !ls.hasLeftFeedback()) {
            feedback();
            ls.hasSeenFeedback(true);
        }

        if (dss.getDaysAfterDietStarted() >= diet.day_count) {
            // Set to the page count, one past the last index; ViewPager clamps this to the last
            // page when ensureUi moves there.
            currentItem = adapter.getCount();
            if (!seenOffer) {
                seenOffer = true;
                startActivity(new Intent(getActivity(), CongratsActivity.class));
            }
        } else {
            // Adds one to skip the prologue. For example, a next meal index of 2 selects page 3.
            currentItem = dss.nextMealItemFromNow() + 1;
        }


        // Page meals.size() is the last meal page, so reaching it also triggers the one-time
        // congratulations screen.
        if (!seenOffer && currentItem == diet.getMeals().size()) {
            seenOffer = true;
            Intent i = new Intent(getActivity(), CongratsActivity.class);
            startActivity(i);
        }
        ensureUi(true);
        // Registers only after the UI is set, and onPause unregisters, so events never reach a
        // paused fragment.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }
}
