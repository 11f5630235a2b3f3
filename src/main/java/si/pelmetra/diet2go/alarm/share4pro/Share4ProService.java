/*
 * Runs as the wakeful work started by Share4ProListener's alarm and posts one notification
 * offering PRO for sharing, unless local storage already marks the user as premium. The
 * notification uses a fixed id, so posting again replaces one still shown. Tapping it opens
 * MainActivity with the share4pro reason extra, through the PendingIntent that getPendingIntent
 * builds.
 */
package si.pelmetra.diet2go.alarm.share4pro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.androidquery.util.AQUtility;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;

public class Share4ProService extends WakefulIntentService
{
    public static int PRO_OFFER_NOTIFICATION_ID = 2273;

    public Share4ProService()
    {
        super("Share4ProService");
    }

    @Override
    protected void doWakefulWork(Intent intent)
    {
        AQUtility.debug("Share4ProService executed");

        // Premium status is read when the alarm is delivered, not when it was set, so upgrading in
        // between suppresses the offer.
        if (LocalStorage.getInstance(this).getIsPremium())
        {
            AQUtility.debug("User is already PRO - skipping");
            return;
        }
        else
        {
            String title = "Share & Get Pro";
            String msg = String.format("Tap to see how you can get PRO for Free");

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The defaults cover only vibration and lights, and leaving out DEFAULT_SOUND lets the
            // setSound URI, built from the package name and the raw resource id, take effect.
            // Auto-cancel removes the notification once it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setOngoing(false)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setContentIntent(getPendingIntent())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.soundicon));
            mNotificationManager.notify(PRO_OFFER_NOTIFICATION_ID, builder.build());
        }
    }

    private PendingIntent getPendingIntent()
    {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP reuses an
        // existing MainActivity in the task and removes the activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("reason", Share4ProListener.REASON_SHARE_4_PRO);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 2881 and refreshes its
        // extras, so the reason extra set here is the one delivered.
        return PendingIntent.getActivity(this, 2881, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
