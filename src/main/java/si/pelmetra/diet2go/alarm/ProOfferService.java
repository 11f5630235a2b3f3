/*
 * Runs when the PRO offer alarm fires and posts a promotional notification, but only for users not
 * marked premium. It reads the reason and delay extras set by ProOfferListener, records a metrics
 * event with them, and attaches them to a tap intent that opens MainActivity. Premium users get
 * nothing, and no alarm is rescheduled here.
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

import java.util.Random;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class ProOfferService extends WakefulIntentService
{

	/**
	 * A fixed ID, so a new offer notification replaces one that is still shown.
	 */
	public static int PRO_OFFER_NOTIFICATION_ID = 128371;

	public ProOfferService()
	{
		super("ProOfferService");
	}

	@Override
	protected void doWakefulWork(Intent intent)
	{
		AQUtility.debug("ProOfferService executed");
		// check if premium
		if (!LocalStorage.getInstance(this).getIsPremium())
		{
			// free user
			int delay = intent.getIntExtra("delay", -1);
			// This is null if the alarm intent carried no reason; it is passed on unchanged.
			String reason = intent.getStringExtra("reason");

			PendingIntent pending_intent = getPendingIntent(reason, delay);	

			String title = "New week, new opportunity";
			// A random count from 90000 to 189999, printed with grouping separators; for example,
			// 123456 shows as 123,456 in an English locale.
			int ppl = new Random().nextInt(100000) + 90000;
			String msg = String.format("%,d users will lose weight this week", ppl);
			
			// Any failure while building or tracking the event is swallowed, so the notification
			// is still posted.
			try
            {
	            JSONObject props = new JSONObject();
	            props.put("Reason", reason);
	            props.put("Delay", delay);
	            DPMetrics.getInstance(this).track("PRO Weekly Notification Sent", props);
            }
            catch (Exception e)
            {}
			

			// build the notification
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Maximum priority with vibration, lights and a bundled sound; auto-cancel removes the
			// notification once it is tapped.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			        .setSmallIcon(R.drawable.ic_logo)
			        .setContentTitle(title)
			        .setContentText(msg)
			        .setOngoing(false)
			        .setPriority(NotificationCompat.PRIORITY_MAX)
			        .setAutoCancel(true)
			        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
			        .setContentIntent(pending_intent)
			        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
			        .setSound(Uri.parse("android.resource://" + this.getApplicationContext().getPackageName() + "/" + R.raw.soundicon));

			// buzz!
			mNotificationManager.notify(PRO_OFFER_NOTIFICATION_ID, builder.build());

		}
	}

	/**
	 * Tapping opens MainActivity with the reason and delay, which it passes on to BillingActivity.
	 */
	private PendingIntent getPendingIntent(String reason, int delay)
	{
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("reason", reason);
		i.putExtra("delay", delay);

		// Request code 2009 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras with the latest reason and delay.
		return PendingIntent.getActivity(this, 2009, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
