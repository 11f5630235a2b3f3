/*
 * Renders one meal page of the dashboard from the MealData and optional Tip that newInstance puts
 * into the fragment arguments. It shows the meal content (converted for the user's unit setting),
 * the meal name with its stored time from DietSubscriptionStorage, and the tip. Taps on the
 * current-meal button and the time panel are posted as MealItemEvent and OnTimeClickedEvent on the
 * shared Otto bus. While resumed, the fragment subscribes to MealTimeSetEvent to refresh its time
 * label. onCreateView, setupView and the handler all read the arguments, so the fragment must be
 * created through newInstance.
 */
package si.pelmetra.diet2go.screen.dashboard.diet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.util.AQUtility;
import com.squareup.otto.Subscribe;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.MealItemEvent;
import si.pelmetra.diet2go.bus.event.MealTimeSetEvent;
import si.pelmetra.diet2go.bus.event.OnTimeClickedEvent;
import si.pelmetra.diet2go.http.entity.diet.MealData;
import si.pelmetra.diet2go.http.entity.tip.Tip;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;

public class MealItemFragment extends Fragment {
    public boolean isLast = false;
    /**
     * Argument keys shared by newInstance and every reader of getArguments in this class.
     */
    private static final String ARG_MEAL_KEY = "meal";
    private static final String ARG_IS_CURRENT = "is_current";
    private static final String ARG_TIP = "tip";

    /**
     * Null until onCreateView gets past its early returns; answerMealTimeSetEvent checks it for
     * that reason.
     */
    MyQuery aq;

    /**
     * Factory method that instantiates a new {@link MealItemFragment} with
     * meal, isCurrent and tip as arguments.
     *
     * @param meal Meal instance.
     * @param isCurrent Boolean whether this meal is current meal or not.
     * @param tip Tip beloning to current meal
     * @return A new instance of {@link MealItemFragment}.
     */
    public static MealItemFragment newInstance(MealData meal, boolean isCurrent, Tip tip) {
        MealItemFragment fragment = new MealItemFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MEAL_KEY, meal);
        args.putBoolean(ARG_IS_CURRENT, isCurrent);
        args.putParcelable(ARG_TIP, tip);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is built and aq stays
        // null.
        if (container == null) {
            return null;
        }
        MealData meal = getArguments().getParcelable(ARG_MEAL_KEY);

        if(meal == null)
            return null;

        View view = inflater.inflate(R.layout.dashboard_meal_item, container, false);
        aq = new MyQuery(view);
        DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(getActivity());

        LocalStorage ls = LocalStorage.getInstance(getActivity());
        boolean isMetric = ls.getIsMetric();

        // Content is only filled for a complete meal; otherwise the layout's own text for
        // tv_meal_content stays.
        if(meal.isComplete()) {
            aq.id(R.id.tv_meal_content).text(Converters.unitize(meal.content, isMetric));
        }

        String time = dss.getTimeForMeal(meal.position);
        // The label joins the meal name and the stored time with " / ", the same format
        // answerMealTimeSetEvent rebuilds later.
        aq.id(R.id.tv_meal_time).text(String.format("%s / %s", meal.getName(getActivity()), time));

        Tip tip = getArguments().getParcelable(ARG_TIP);
        if(tip != null)
            aq.id(R.id.tv_hint).text(tip.content);

        // Both listeners post fresh events with no payload; what happens next is decided by
        // whoever subscribes on the bus.
        aq.id(R.id.btn_current).clickable(true).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MealItemEvent event = new MealItemEvent();
                BusProvider.getInstance().post(event);
            }
        });
        aq.id(R.id.time_panel).clickable(true).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getInstance().post(new OnTimeClickedEvent());
            }
        });

        // setupView uses aq, so it must run after aq is assigned above.
        setupView();

        return view;
    }

    @SuppressWarnings("deprecation")
    public void setupView() {
        // getBoolean yields false when the key is absent, which shows the button.
        Boolean isCurrent = getArguments().getBoolean(ARG_IS_CURRENT);

        if(isCurrent) {
            aq.id(R.id.btn_current).gone();
        } else {
            aq.id(R.id.btn_current).visible();
        }
    }

    @Subscribe
    public void answerMealTimeSetEvent(MealTimeSetEvent event) {
        // The event is only logged; onResume calls this with null, so nothing below may read it.
        AQUtility.debug("XXXXXXXXX", event);
        MealData meal = getArguments().getParcelable(ARG_MEAL_KEY);
        if (meal == null)
            return;
        DietSubscriptionStorage dss  = DietSubscriptionStorage.getInstance(getActivity());

        // aq is null when onCreateView returned early, so there is no label to update.
        if(dss == null || aq == null)
            return;

        String time = dss.getTimeForMeal(meal.position);
        aq.id(R.id.tv_meal_time).text(String.format("%s / %s", meal.getName(getActivity()), time));
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registered only while resumed; a time saved while paused (in MealTimesActivity) is
        // caught up here.
        BusProvider.getInstance().register(this);
        answerMealTimeSetEvent(null);
    }

    @Override
    public void onPause(){
        // Unregistering before super keeps the bus registration paired with the one in onResume.
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }
}
