/*
 * Shows a meal reminder when the meal alarm fires. It reads the meal position stored by
 * MealReminderListener and picks a random text from the string array for that meal. It then posts
 * a notification that opens the diet plan screen and asks DietSubscriptionStorage to schedule the
 * following reminder.
 */
package si.pelmetra.diet2go.alarm.mealreminder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.androidquery.util.AQUtility;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.jakewharton.notificationcompat2.NotificationCompat2;

import java.util.Random;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;

public class MealReminderService extends WakefulIntentService
{
	/**
	 * A fixed ID, so each reminder replaces the previous one.
	 */
	private static final int NOTIF_ID = 33;

	public MealReminderService()
	{
		super("MealReminderService");
	}

	@Override
	protected void doWakefulWork(Intent intent)
	{
		AQUtility.debug("Meal reminder Service executed");
		DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(this);
		// pick the reminder texts for the current meal position
		String[] quotes;
		// Positions 1 to 5 map to breakfast, morning snack, lunch, afternoon snack and dinner.
		switch (dss.getCurrentMealPosition())
		{
		case 1:
			quotes = getResources().getStringArray(R.array.breakfast);
			break;
		case 2:
			quotes = getResources().getStringArray(R.array.morningsnack);
			break;
		case 3:
			quotes = getResources().getStringArray(R.array.lunch);
			break;
		case 4:
			quotes = getResources().getStringArray(R.array.afternoonsnack);
			break;
		case 5:
			quotes = getResources().getStringArray(R.array.dinner);
			break;
		default:
			// An unknown position returns before rescheduling, so no further reminder is set from
			// here.
			return;
		}
		Random r = new Random();
		// Picks one entry at random, which needs a non-empty array; each "|" in the resource text
		// becomes a line break.
		String quote = quotes[r.nextInt(quotes.length)].replace("|", "\n");

		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.notify(NOTIF_ID, getNewNotification("Meal reminder", quote).build());

		// Runs after posting, so the next meal's alarm is set only once this reminder has been
		// shown.
		dss.scheduleReminders(this);

	}

	private NotificationCompat2.BigTextStyle getNewNotification(String title, String content)
	{

		NotificationCompat2.Builder n = new NotificationCompat2.Builder(this);
		n.setAutoCancel(true);
		n.setSmallIcon(R.drawable.ic_notification);
		n.setTicker(title);
		n.setPriority(NotificationCompat2.PRIORITY_MAX);
		n.setContentTitle(title);
		n.setContentText(content);
		n.setContentIntent(getPendingIntent());
		n.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.soundicon));
		
		// Returns the style that wraps the builder; callers call build() on it to get a
		// notification with expandable big text.
		return new NotificationCompat2.BigTextStyle(n).bigText(content);
	}

	private PendingIntent getPendingIntent()
	{
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The extra names the user's diet plan as the screen to open.
		i.putExtra("destination", DrawerFragment.ITEM_MY_DIET_PLAN);

		// Request code 0 with FLAG_UPDATE_CURRENT keeps one shared PendingIntent for every
		// reminder.
		return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
