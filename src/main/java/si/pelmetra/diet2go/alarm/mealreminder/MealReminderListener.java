/*
 * Finds the next meal reminder for WakefulIntentService's alarm scheduling. scheduleAlarms
 * searches the stored diet for the first meal time after now. It records that meal's position in
 * DietSubscriptionStorage for MealReminderService to read, then sets a one-shot RTC_WAKEUP alarm
 * with the given PendingIntent. sendWakefulWork starts that service when the alarm fires.
 */
package si.pelmetra.diet2go.alarm.mealreminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.androidquery.util.AQUtility;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.Calendar;
import java.util.TimeZone;

import si.pelmetra.diet2go.http.entity.diet.DietData;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;

public class MealReminderListener implements WakefulIntentService.AlarmListener
{

	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt)
	{
		AQUtility.debug("Meal reminder Listener executed");
		DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(ctxt);
		// No alarm is set unless reminders are on, a diet is active and it is not over; in those
		// cases any earlier alarm is left as it was.
		if (!dss.hasReminders() || !dss.isOnDiet() || dss.isDietOver())
			return;
		
		DietData diet = dss.getDiet();
		Calendar now_cal = Calendar.getInstance(TimeZone.getDefault());
		Calendar diet_cal = Calendar.getInstance(TimeZone.getDefault());
		// -1 means no later meal was found, for example when every meal of the last day has
		// passed, and then nothing is scheduled.
		long next_meal_time = -1;
		outer_loop: for (int day = 1; day <= diet.day_count; day++)
		{
			
			// check the meal times
			for (int position = 1; position <= 5; position++)
			{
				// Days are counted from 1 to day_count, and only the diet's own meal positions get a
				// reminder; the first time after now wins.
				if (!dss.getDietMealsPositions().contains(position))
					continue;
				// Absolute UTC milliseconds of this meal on that diet day; after() compares
				// instants, so the calendars' time zone does not change the result.
				long meal_time = dss.getAbsoluteTimeOfMealUTC(day, position);
				diet_cal.setTimeInMillis(meal_time);
				if (diet_cal.after(now_cal))
				{
					// this is the next meal
					dss.setCurrentMealPosition(position);
					next_meal_time = diet_cal.getTimeInMillis();
					break outer_loop;
					
				}
			}
			
		}
		
		if (next_meal_time != -1)
		{
			// A one-shot alarm; MealReminderService calls dss.scheduleReminders after each
			// reminder it shows.
			mgr.set(AlarmManager.RTC_WAKEUP, next_meal_time, pi);
			AQUtility.debug("MealReminderListener",
			        String.format("Next meal scheduled for %s", next_meal_time));
		}

	}

	@Override
	public void sendWakefulWork(Context ctxt)
	{
		WakefulIntentService.sendWakefulWork(ctxt, MealReminderService.class);

	}

	@Override
	public long getMaxAge()
	{
		return 0;
	}

}
