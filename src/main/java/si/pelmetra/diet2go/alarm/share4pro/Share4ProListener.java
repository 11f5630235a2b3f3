/*
 * Schedules a one-off wake-up alarm 69 hours after the stored install time and, when it fires,
 * hands the broadcast on to Share4ProService as wakeful work. scheduleReminder arms the alarm, and
 * the system later delivers it to onReceive, which copies the broadcast's extras into the service
 * intent. If that moment has already passed, no alarm is set.
 */
package si.pelmetra.diet2go.alarm.share4pro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.androidquery.util.AQUtility;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.Calendar;

import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;

public class Share4ProListener extends BroadcastReceiver
{
    public static final String REASON_SHARE_4_PRO = "share4pro";
    public static int PRO_OFFER_REQUEST_CODE = 1237;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent i = new Intent(context, Share4ProService.class);
        i.putExtras(intent);
        // sendWakefulWork holds a wake lock until the service's work finishes, so the device
        // cannot sleep between the broadcast and the notification.
        WakefulIntentService.sendWakefulWork(context, i);
        AQUtility.debug("Share4ProListener", "sendWakefulWork");
    }

    public static void scheduleReminder(Context context)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(AnalyticsStorage.getInstance(context).getDateOfInstall());
        // 69 * 3600 = 248400 seconds, so an install on Monday at 10:00 gives Thursday at 07:00.
        c.add(Calendar.SECOND, 69 * 3600); // schedule for 69h after install

        long when = c.getTimeInMillis();

        if (when < System.currentTimeMillis())
        {
            AQUtility.debug("Share4ProListener", "Alarm time already in past");
            return;
        }
        Intent intent = new Intent(context, Share4ProListener.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code, so an
        // alarm armed by an earlier call can no longer deliver and only the new one fires.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PRO_OFFER_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alm.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);

        AQUtility.debug("Share4ProListener", String.format("Scheduled for %s, now is %s", String.valueOf(when), System.currentTimeMillis()));

    }
}
