/*
 * Rearms the app's reminder alarms when the device has booted, because alarms set through
 * AlarmManager do not survive a restart.
 */
package si.pelmetra.diet2go.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.androidquery.util.AQUtility;

import si.pelmetra.diet2go.alarm.ulla.UllaListener;

/**
 * A BroadcastReceiver that gets called when the OS boots
 *
 */
public class OnBootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		UllaListener.scheduleReminder(context);
		// Only the weekly offer is restored here; instant and debug offers are not set again after
		// boot.
		ProOfferListener.scheduleReminder(context, ProOfferListener.REASON_50OFF_WEEKLY);
		AQUtility.debug("OnBootReceiver");
	}
}
