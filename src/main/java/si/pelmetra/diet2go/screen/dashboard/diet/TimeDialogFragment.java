/*
 * Dialog with a time picker for one meal position, which the caller must set with setMealPosition
 * before show. The position lives only in a field, not in arguments. onCreateDialog uses it for
 * the title via getTitle and for the picker's starting time read from DietSubscriptionStorage.
 * Pressing OK converts the picked hour and minute with Converters.time2long, stores the result
 * through the setter for that meal, and reschedules reminders.
 */
package si.pelmetra.diet2go.screen.dashboard.diet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TimePicker;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.util.Converters;

public class TimeDialogFragment extends DialogFragment {
    TimePicker tp;
    DietSubscriptionStorage dss;

    /**
     * One of MealTimesActivity's position constants 1 to 5; it stays 0 if setMealPosition is never
     * called.
     */
    int mealPosition;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitle());

        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.time_picker, null);
        tp = (TimePicker) view.findViewById(R.id.tp);

        dss = DietSubscriptionStorage.getInstance(getActivity());
        setupTimePicker();

        // Only the positive button saves; dismissing the dialog any other way leaves the stored
        // time unchanged.
        builder.setView(view)
                .setPositiveButton(R.string.ign_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetMealTime();
                    }
                });

        return builder.create();
    }

    public String getTitle() {
        // A position outside 1 to 5 leaves the id at 0; any exception from getString is swallowed
        // and the title is then empty.
        int title = 0;
        switch (mealPosition){
            case MealTimesActivity.BREAKFAST:
                title = R.string.meal_breakfast;
                break;
            case MealTimesActivity.MORNING_SNACK:
                title = R.string.meal_morning_snack;
                break;
            case MealTimesActivity.LUNCH:
                title = R.string.meal_lunch;
                break;
            case MealTimesActivity.AFTERNOON_SNACK:
                title = R.string.meal_afternoon_snack;
                break;
            case MealTimesActivity.DINNER:
                title = R.string.meal_dinner;
                break;
        };

        String s = "";
        try {
            s = getString(title);
        } catch(Exception e) {}

        return s;
    }

    private void resetMealTime() {
        // TimePicker reports the hour in 0 to 23 and the minute in 0 to 59, which time2long packs
        // into one long value.
        long mealTime = Converters.time2long(tp.getCurrentHour(), tp.getCurrentMinute());

        switch(mealPosition){
            case MealTimesActivity.BREAKFAST:
                dss.setBreakfastTime(mealTime);
                break;
            case MealTimesActivity.MORNING_SNACK:
                dss.setMorningSnackTime(mealTime);
                break;
            case MealTimesActivity.LUNCH:
                dss.setLunchTime(mealTime);
                break;
            case MealTimesActivity.AFTERNOON_SNACK:
                dss.setAfternoonSnackTime(mealTime);
                break;
            case MealTimesActivity.DINNER:
                dss.setDinnerTime(mealTime);
                break;
        };

        // Runs after the setter, so rescheduling sees the newly stored time.
        dss.scheduleReminders(this.getActivity());
    }

    private void setupTimePicker(){
        // The stored value is split back into hour and minute, the reverse of the time2long
        // packing in resetMealTime.
        long mealTime = dss.getTimeOfMealUTC(mealPosition);

        int hour = Converters.long2hour(mealTime);
        int minute = Converters.long2minute(mealTime);

        // Blocking descendant focus keeps the picker's inner fields from taking focus, so the time
        // is changed with the picker controls rather than typed.
        tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(minute);
    }

    public void setMealPosition(int mealPosition){
        this.mealPosition = mealPosition;
    }
}
