/*
 * Schedules the PRO offer alarm and receives it when it fires. scheduleReminder turns a reason
 * into a trigger time and a request code, stores the reason and delay as extras, and sets an
 * RTC_WAKEUP alarm that broadcasts back to this receiver. onReceive copies those extras into a
 * wakeful intent for ProOfferService, which decides whether to show the notification.
 */
package si.pelmetra.diet2go.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.androidquery.util.AQUtility;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.Calendar;

import si.pelmetra.diet2go.util.Utilities;

public class ProOfferListener extends BroadcastReceiver
{

	public static final String REASON_50OFF_DEBUG = "50off-debug";
	public static final String REASON_50OFF_INSTANT = "50off-instant";
	public static final String REASON_50OFF_WEEKLY = "pro-weekly";

	/**
	 * Shared static state that each scheduleReminder call overwrites: 1 for the instant and debug
	 * offers, 2 for the weekly one, so the two kinds use separate PendingIntents. An unknown
	 * reason leaves the previous value in place.
	 */
	public static int PRO_OFFER_REQUEST_CODE;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent i = new Intent(context, ProOfferService.class);
		// Passes the reason and delay extras on to the service.
		i.putExtras(intent);
		WakefulIntentService.sendWakefulWork(context, i);
		AQUtility.debug("ProOfferListener", "sendWakefulWork");
	}

	public static void scheduleReminder(Context context, String reason)
	{
		Calendar c = Calendar.getInstance();
		
		// -1 means no delay; it stays -1 for the debug and weekly reasons.
		int delay = -1;
		if (reason.equals(REASON_50OFF_DEBUG))
		{
			// Debug fires at once: the reason becomes instant, but the calendar stays at the
			// current time and the delay stays -1.
			reason = REASON_50OFF_INSTANT;
			PRO_OFFER_REQUEST_CODE = 1;
		}
		else if (reason.equals(REASON_50OFF_INSTANT))
		{
			// Fires delay minutes from now; for example, a delay of 3 adds 180 seconds.
			delay = Utilities.random(1, 5);
			c.add(Calendar.SECOND, 60 * delay);
			PRO_OFFER_REQUEST_CODE = 1;
		}
		else if (reason.equals(REASON_50OFF_WEEKLY))
		{
			long now = System.currentTimeMillis();
			// Moves the calendar to Sunday 17:00:00.000 within its current week.
			c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			c.set(Calendar.HOUR_OF_DAY, 17);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// A time equal to now also counts as passed, so the alarm is pushed exactly one week
			// ahead.
			if (c.getTimeInMillis() <= now)
			{
				c.add(Calendar.WEEK_OF_YEAR, 1);
				AQUtility.debug("Already passed for this week, scheduling for next");
			}
			PRO_OFFER_REQUEST_CODE = 2;
		}
		
		long when = c.getTimeInMillis();


		Intent intent = new Intent(context, ProOfferListener.class);
		intent.putExtra("reason", reason);
		intent.putExtra("delay", delay);
		try
		{
			// FLAG_UPDATE_CURRENT with the same request code replaces the extras of an existing
			// PendingIntent, and set replaces an earlier alarm for an equal PendingIntent, so each
			// request code keeps one alarm. Any exception here is swallowed, and then no alarm is
			// set.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PRO_OFFER_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
			
			AQUtility.debug("ProOfferListener", String.format("Scheduled for %s, now is %s", when,
			        System.currentTimeMillis()));
		}
		catch (Exception e)
		{
		}
	}
}
