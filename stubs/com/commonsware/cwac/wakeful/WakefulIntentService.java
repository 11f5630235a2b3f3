/*
 * Stand-in for CommonsWare's cwac-wakeful WakefulIntentService (com.commonsware.cwac.wakeful),
 * with only the members the app calls: an IntentService whose work runs under a partial wake
 * lock taken by sendWakefulWork and let go when doWakefulWork returns, and the scheduling of one
 * AlarmListener's alarm, which goes to AlarmReceiver.
 */
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService
{
	private static PowerManager.WakeLock lock;

	public interface AlarmListener
	{
		void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt);

		void sendWakefulWork(Context ctxt);

		long getMaxAge();
	}

	public WakefulIntentService(String name)
	{
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context ctxt)
	{
		if (lock == null)
		{
			PowerManager pm = (PowerManager) ctxt.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cwac:WakefulIntentService");
		}
		return lock;
	}

	/** Holds the wake lock (once per call) and starts the service with this intent. */
	public static void sendWakefulWork(Context ctxt, Intent i)
	{
		getLock(ctxt).acquire();
		ctxt.startService(i);
	}

	public static void sendWakefulWork(Context ctxt, Class<?> clsService)
	{
		sendWakefulWork(ctxt, new Intent(ctxt, clsService));
	}

	/**
	 * Lets the listener set its alarm now. The stand-in keeps no record of past alarms, so it
	 * always schedules and the force flag changes nothing.
	 */
	public static void scheduleAlarms(AlarmListener listener, Context ctxt, boolean force)
	{
		AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
		listener.scheduleAlarms(mgr, getAlarmIntent(ctxt), ctxt);
	}

	public static void cancelAlarms(Context ctxt)
	{
		AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(getAlarmIntent(ctxt));
	}

	private static PendingIntent getAlarmIntent(Context ctxt)
	{
		Intent i = new Intent(ctxt, AlarmReceiver.class);
		return PendingIntent.getBroadcast(ctxt, 0, i, PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		try
		{
			doWakefulWork(intent);
		}
		finally
		{
			// A service restarted by the system after its process died has no lock held for it.
			PowerManager.WakeLock l = getLock(this);
			if (l.isHeld())
				l.release();
		}
	}
}
