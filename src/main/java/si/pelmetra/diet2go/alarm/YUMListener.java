/*
 * Receives the cooking-ideas alarm and hands the work to YUMService through a wakeful intent.
 */
package si.pelmetra.diet2go.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.androidquery.util.AQUtility;
import com.commonsware.cwac.wakeful.WakefulIntentService;

public class YUMListener extends BroadcastReceiver
{

	public static final String REASON_YUM_WEEKLY = "yum-weekly";
	public static final String REASON_YUM_UPSELL = "yum-upsell";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The class-based overload starts the service with a plain intent, so no extras from the
		// broadcast reach it.
		WakefulIntentService.sendWakefulWork(context, YUMService.class);
		AQUtility.debug("YUMListener", "sendWakefulWork");
	}

	public static void scheduleReminder(Context context)
	{
	}
}
