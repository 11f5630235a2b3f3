/*
 * Lets the user set a time for each meal of the current diet and switch reminders on or off.
 * ensureUI shows one row per meal position that DietSubscriptionStorage reports, fills it with the
 * stored time and tags it with its position. Tapping a row reads that tag and opens
 * TimeDialogFragment for the position. The checkbox stores the reminder choice, then schedules or
 * cancels reminders. While resumed the activity listens on the Otto bus for MealTimeSetEvent and
 * reruns ensureUI.
 */
package si.pelmetra.diet2go.screen.dashboard.diet;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.MealTimeSetEvent;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;

public class MealTimesActivity extends FragmentActivity {

    /**
     * Meal positions 1 to 5; TimeDialogFragment switches on the same constants, and each row's tag
     * carries one of them.
     */
    static final int BREAKFAST = 1;
    static final int MORNING_SNACK = 2;
    static final int LUNCH = 3;
    static final int AFTERNOON_SNACK = 4;
    static final int DINNER = 5;

    /**
     * Fixed order in which manageTimesVisibility walks the positions.
     */
    List<Integer> positions = Arrays.asList(BREAKFAST, MORNING_SNACK, LUNCH, AFTERNOON_SNACK, DINNER);

    AQuery aq;
    DietSubscriptionStorage dss;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meal_times_activity);

        getActionBar().setTitle(getString(R.string.meal_reminders));

        aq = new AQuery(this);
        dss  = DietSubscriptionStorage.getInstance(this);
        ensureUI();

        // AQuery binds the handler by method name, so checkBoxHandler (like clickHandler) must
        // stay public and take a single View.
        aq.id(R.id.cb_notifications).clicked(this, "checkBoxHandler");
    }

    @Subscribe
    public void answerMealTimeSetEvent(MealTimeSetEvent event) {
        ensureUI();
    }

    private void ensureUI() {
        manageTimesVisibility();
        updateCheckBox();
    }

    /**
     * Checked state and label both come from dss.hasReminders: the yes string with a tick,
     * otherwise the no string unticked.
     */
    private void updateCheckBox() {
        String reminders = getString(R.string.ign_decision_no);
        boolean checked = false;

        CheckBox cb = (CheckBox) findViewById(R.id.cb_notifications);
        if(dss.hasReminders()) {
            reminders = getString(R.string.ign_decision_yes);
            checked = true;
        }
        cb.setChecked(checked);

        aq.id(R.id.cb_notifications).text(reminders);
    }

    /**
     * Only makes rows visible; a position missing from storage keeps the layout's own visibility.
     * Example: available positions [1, 3, 5] show breakfast, lunch and dinner.
     */
    private void manageTimesVisibility(){
        List<Integer> availablePositions = dss.getDietMealsPositions();

        for(Integer position: positions) {
            // indexOf compares with equals, so boxed Integers match by value.
            if(availablePositions.indexOf(position) == -1) continue;

            switch(position){
                case MealTimesActivity.BREAKFAST:
                    aq.id(R.id.ll_breakfast).visible();
                    aq.id(R.id.tv_breakfast).clickable(true).clicked(this, "clickHandler").text(dss.getTimeForMeal(position));
                    // The tag is how clickHandler later learns which meal was tapped.
                    aq.id(R.id.tv_breakfast).tag(position);
                    break;
                case MealTimesActivity.MORNING_SNACK:
                    aq.id(R.id.ll_morning_snack).visible();
                    aq.id(R.id.tv_morning_snack).clickable(true).clicked(this, "clickHandler").text(dss.getTimeForMeal(position));
                    aq.id(R.id.tv_morning_snack).tag(position);
                    break;
                case MealTimesActivity.LUNCH:
                    aq.id(R.id.ll_lunch).visible();
                    aq.id(R.id.tv_lunch).clickable(true).clicked(this, "clickHandler").text(dss.getTimeForMeal(position));
                    aq.id(R.id.tv_lunch).tag(position);
                    break;
                case MealTimesActivity.AFTERNOON_SNACK:
                    aq.id(R.id.ll_afternoon_snack).visible();
                    aq.id(R.id.tv_afternoon_snack).clickable(true).clicked(this, "clickHandler").text(dss.getTimeForMeal(position));
                    aq.id(R.id.tv_afternoon_snack).tag(position);
                    break;
                case MealTimesActivity.DINNER:
                    aq.id(R.id.ll_dinner).visible();
                    aq.id(R.id.tv_dinner).clickable(true).clicked(this, "clickHandler").text(dss.getTimeForMeal(position));
                    aq.id(R.id.tv_dinner).tag(position);
                    break;
            };
        }
    }

    public void clickHandler(View target) {
        FragmentManager fm = getSupportFragmentManager();
        TimeDialogFragment tdf = new TimeDialogFragment();

        AQuery targetQuery = new AQuery(target);
        // The position is read back from the tag set in manageTimesVisibility.
        Integer tag = (Integer) targetQuery.invoke("getTag", null);

        // The position must be set before show, because onCreateDialog reads it for both the title
        // and the initial picker time.
        tdf.setMealPosition(tag);
        tdf.show(fm, "timeDialogFragment");
    }

    public void checkBoxHandler(View target) {
        CheckBox cb = (CheckBox) target;
        // The choice is stored first, so the updateCheckBox call at the end rereads the new value.
        dss.setReminders(cb.isChecked());

        if(cb.isChecked()) {
            dss.scheduleReminders(this);
        } else {
            dss.cancelReminders(this);
        }
        updateCheckBox();
    }

    // Analytics START
    @Override
    public void onStart() {
        super.onStart();

        // Analytics session start here is paired with the end call in onStop.
        AnalyticsStorage.onStartSession(this);

        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        AnalyticsStorage.onEndSession(this);

        EasyTracker.getInstance(this).activityStop(this);
    }
    // Analytics STOP

    @Override
    public void onResume(){
        super.onResume();
        // Subscribed only while resumed; unregistered in onPause.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause(){
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }
}
