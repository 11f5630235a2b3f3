/*
 * Keeps a recurring tip reminder going. scheduleReminder either re-arms the alarm for the time
 * UllaStorage holds, or picks a new time about two days after it, stores it and arms an RTC_WAKEUP
 * alarm. When the alarm fires, onReceive forwards the broadcast as wakeful work to UllaService,
 * which calls scheduleReminder again so the chain continues.
 */
package si.pelmetra.diet2go.alarm.ulla;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.androidquery.util.AQUtility;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.Calendar;

import si.pelmetra.diet2go.storage.localstorage.UllaStorage;
import si.pelmetra.diet2go.util.Utilities;

public class UllaListener extends BroadcastReceiver
{
    public static final String REASON_ULLA = "ulla";
    public static int ULLA_REQ_CODE = 3772122;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent i = new Intent(context, UllaService.class);
        i.putExtras(intent);
        WakefulIntentService.sendWakefulWork(context, i);
        AQUtility.debug("UllaListener", "sendWakefulWork");
    }

    public static void scheduleReminder(Context context)
    {
        // While a reminder is pending, its alarm is only set again for the stored time: alarms do
        // not survive a reboot, and the same PendingIntent replaces an earlier alarm instead of
        // adding another one.
        if (UllaStorage.getInstance(context).isScheduled())
        {
            AQUtility.debug("UllaListener", "reminder already scheduled");
            setAlarm(context, UllaStorage.getInstance(context).getScheduledTime());
            return;
        }

        // Starts from the previously stored time, so the next reminder is measured from the last
        // one rather than from now.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(UllaStorage.getInstance(context).getScheduledTime());
        // Each pass moves two calendar days ahead and sets the hour from randInt(8, 20) and the
        // minute from randInt(5, 50), keeping the stored seconds. It repeats while the result is
        // still in the past. Example: with a stored time of Monday 09:30 and now Friday 12:00,
        // Wednesday fails, Friday is accepted only if the drawn time is after noon, and otherwise
        // Sunday is used.
        do
        {
            calendar.add(Calendar.DATE, 2);
            calendar.set(Calendar.HOUR_OF_DAY, Utilities.randInt(8, 20));
            calendar.set(Calendar.MINUTE, Utilities.randInt(5, 50));
        } while (calendar.getTimeInMillis() < System.currentTimeMillis());
        UllaStorage.getInstance(context).setIsScheduledFor(calendar.getTimeInMillis());
        setAlarm(context, calendar.getTimeInMillis());
    }

    private static void setAlarm(Context context, long when)
    {
        Intent intent = new Intent(context, UllaListener.class);
        // The target class and request code are the same on every call, so FLAG_UPDATE_CURRENT
        // hands back the same PendingIntent each time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ULLA_REQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alm.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);

        AQUtility.debug("UllaListener", String.format("Scheduled for %s, now is %s", String.valueOf(when), System.currentTimeMillis()));
    }
}
