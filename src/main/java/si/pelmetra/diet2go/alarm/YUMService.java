/*
 * Posts a cooking-ideas notification when woken by YUMListener, unless local storage marks the
 * user as already YUM. The tap intent opens MainActivity with the weekly YUM reason. The incoming
 * intent is not read, and nothing is rescheduled here.
 */
package si.pelmetra.diet2go.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.androidquery.util.AQUtility;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;

public class YUMService extends WakefulIntentService
{
	/**
	 * A fixed ID, so a repeat notification replaces the previous one instead of stacking.
	 */
	final static int notif_id = 19292;

	public YUMService()
	{
		super("YUMService");
	}

	@Override
	protected void doWakefulWork(Intent intent)
	{
		AQUtility.debug("YUMService executed");

		if (LocalStorage.getInstance(this).getIsYUM())
		{
			AQUtility.debug("User is already YUM - skipping");
		}
		else
		{
			// Always the weekly reason, however the service was started.
			String reason = YUMListener.REASON_YUM_WEEKLY;
			String title = "Wondering what to cook?";
			String msg = "Tap here to get healthy cooking ideas.";
			PendingIntent pending_intent = getPendingIntent(reason);

			// build the notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			        .setSmallIcon(R.drawable.ic_logo)
			        .setContentTitle(title)
			        .setContentText(msg)
			        .setOngoing(false)
			        .setAutoCancel(true)
			        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
			        .setContentIntent(pending_intent)
			        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
			        .setSound(Uri.parse("android.resource://" + this.getApplicationContext().getPackageName() + "/" + R.raw.soundicon));

			// buzz!
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Posted with default priority, unlike the PRO offer notification.
			mNotificationManager.notify(notif_id, builder.build());
		}
	}

	private PendingIntent getPendingIntent(String reason)
	{
		// NEW_TASK is required to start an activity from a service context; CLEAR_TOP reuses an
		// existing MainActivity by clearing the activities above it.
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("reason", reason);

		// Request code 229 with FLAG_UPDATE_CURRENT keeps one shared PendingIntent whose reason
		// extra is refreshed on each call.
		return PendingIntent.getActivity(this, 229, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
