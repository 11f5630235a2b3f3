/*
 * Handles the wakeful work started by UllaListener's alarm. It first schedules the following
 * reminder, then, for non-premium users, posts one rotating diet tip as a notification and
 * advances the stored tip counter. The tip text comes from an in-memory list rebuilt on every run
 * and indexed by the counter modulo its length. The notification carries two PendingIntents into
 * MainActivity, one for a tap and one for an action button. The counter is read for the text and
 * the title before increaseCount runs, and increaseCount runs only after notify returns.
 */
package si.pelmetra.diet2go.alarm.ulla;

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

import java.util.ArrayList;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.UllaStorage;

public class UllaService extends WakefulIntentService
{
    /**
     * Because this id is constant, each new tip replaces the previous notification if it is still
     * showing.
     */
    public static int ULLA_NOTIFICATION_ID = 2113313;

    public UllaService()
    {
        super("UllaService");
    }

    @Override
    protected void doWakefulWork(Intent intent)
    {
        AQUtility.debug("UllaService executed");

        // Rescheduling happens before the premium check and before anything that could throw, so
        // the reminder chain keeps running for premium users and even if a later step fails.
        UllaListener.scheduleReminder(this); // schedule the next one, dont care what happens next

        // Premium users get no tip and the counter does not advance, so a user who later loses
        // premium resumes at the same tip.
        if (LocalStorage.getInstance(this).getIsPremium())
        {
            AQUtility.debug("UllaListener", "user is premium, dont bother");
            return;
        }

        // The list is rebuilt on every run, and its order fixes which tip a given count shows.
        // With 47 entries, a count of 47 shows the first entry again.
        UllaNotificationManager unm = new UllaNotificationManager();
        unm.add("Eat as soon after you get up as possible. This gets your metabolism working at a higher rate sooner in the day.");
        unm.add("Drinking water helps your brain work better. A lack of water affects your brain tissue, making it harder for you to focus and stay productive.");
        unm.add("Never go food-shopping when hungry!");
        unm.add("Water helps improve your concentration, alertness, and short-term memory. Water is also a great remedy against common headaches.");
        unm.add("Healthy protein breakfast (eggs, dairy, soy milk or yogurt) will help you feel full longer.");
        unm.add("Regular hydration is one of the easiest ways to feel good.");
        unm.add("Did you know that you can burn up to 250 calories in one hour just by cleaning your house?");
        unm.add("Ulla by DietPoint is a smart water drinking reminder that attaches to your bottle and glows to make sure you drink water regularly.");
        unm.add("5 smaller meals a day are much better for your health and weight-loss success than a few larger meals.");
        unm.add("Water helps your blood transport oxygen and nutrients to your cells, giving you a much needed energy.");
        unm.add("While watching TV, do some crunches and push-ups during commercial breaks.");
        unm.add("Drinking water will boost your body\u2019s ability to burn fat.");
        unm.add("Chew your food thoroughly. You will enjoy your food longer and feel full sooner.");
        unm.add("People often confuse thirst with hunger. When you start feeling hungry, drink a glass of water first and determine what your body really needs.");
        unm.add("Even natural fruit juices contain a lot of sugar, so make sure to mix them with an equal amount of water.");
        unm.add("Drink two glasses of water about half an hour before each meal, in order to stay hydrated and feel fuller.");
        unm.add("Ginger helps your body burn calories faster. Have a cup of ginger tea every day!");
        unm.add("Plan your meals in advance and only purchase food you need for your diet.");
        unm.add("Drinking water increases your metabolism and fights the urge to binge on empty calories.");
        unm.add("Check the labels. Buy food that is low in calories, fat, and carbohydrates.");
        unm.add("Tell people around you what you're doing. This will keep you motivated to continue.");
        unm.add("Drinking water helps your brain work better. A lack of water affects your brain tissue, making it harder for you to focus and stay productive.");
        unm.add("Whenever possible, eat like the Europeans do, and have your biggest meal at lunchtime.");
        unm.add("Don't feel like working out? 15 minutes of Wii bowling will burn up to 77 calories!");
        unm.add("Water helps improve your concentration, alertness, and short-term memory. Water is also a great remedy against common headaches.");
        unm.add("You don't need equipment to exercise. A brisk walk around the block is good for you - and burns over 200 calories.");
        unm.add("If you're craving something sweet, and don't want fresh fruit, choose sorbet.");
        unm.add("Ulla by DietPoint is a smart water drinking reminder that attaches to your bottle and glows to make sure you drink water regularly.");
        unm.add("Don't have time to eat because of a business meeting? Grab an apple and a handful of trail mix.");
        unm.add("Avoid putting too much salt in your food, because salt can make you retain water. Remember, less is more");
        unm.add("People often confuse thirst with hunger. When you start feeling hungry, drink a glass of water first and determine what your body really needs.");
        unm.add("Olive Oil is excellent source of fat needed for the brain, skin, liver and nervous system.");
        unm.add("Cinnamon is a great weight-loss aide. Use cinnamon with your morning coffee or tea.");
        unm.add("Regular hydration is one of the easiest ways to feel good.");
        unm.add("Eat at least three meals a day in order to keep even energy levels.");
        unm.add("Fruits and vegetables should form the main part of your diet.");
        unm.add("Alkaline nature of green tea helps reduce the blood glucose level.");
        unm.add("How to lose 250 calories in 15 minutes? Run up and down the stairs!");
        unm.add("Whenever possible, choose whole grain products over simple carbohydrates.");
        unm.add("Set your goals. Buy a pair of jeans a size smaller than your current size. After one month of dieting, try them on.");
        unm.add("Snacking is one of the most common causes of weight problems - make sure to eat healthy meals so as to avoid the temptation!");
        unm.add("Spinach is a great source of iron, chlorophyll and vitamins.");
        unm.add("When cooking, select lean cuts of meat with minimal visible fat.");
        unm.add("Create a routine for what you eat - for a month, do not think of food as something to be enjoyed, think of it as fuel.");
        unm.add("The scientists have proven that those who eat more slowly, eat less food and receive more pleasure from it.");
        unm.add("Eating in front of the TV or computer often leads to mindless overeating.");
        unm.add("Choose brown rice over white rice (or french fries), whole grain breads and rolls over white.");


        // get wraps with modulo. For example, a count of 50 gives 50 % 47 = 3, the fourth entry.
        // The closing line is appended to every tip and also appears in the expanded big-text
        // style.
        String msg = unm.get(UllaStorage.getInstance(this).getCount());
        msg += "\n\nDrink water regularly, get healthy and lose weight. Let Ulla help!";

        // This intent backs the action button. setAction and request code 99213 keep it apart from
        // the tap intent that getPendingIntent builds with code 99212, so the two PendingIntents
        // do not overwrite each other's extras.
        Intent actionIntent = new Intent(this, MainActivity.class);
        actionIntent.setAction(UllaListener.REASON_ULLA);
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        actionIntent.putExtra("reason", UllaListener.REASON_ULLA);
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with this code and creates a new
        // one, so an action button left over from an older notification no longer fires.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 99213, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The title number is count + 1, so a counter of 0 shows tip #1. Vibration and lights come
        // from the defaults, while the sound comes from the raw resource URI because DEFAULT_SOUND
        // is not included. Auto-cancel clears the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_logo)
                .setColor(getResources().getColor(R.color.action_solid))
                .setContentTitle(String.format("DietPoint Easy Tip #%s", UllaStorage.getInstance(this).getCount() + 1))
                .setContentText(msg)
                .setOngoing(false)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentIntent(getPendingIntent())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .addAction(R.drawable.ic_local_drink_black_36dp, "Get Ulla (by dietpoint)", pendingIntent)
                .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.soundicon));
        mNotificationManager.notify(ULLA_NOTIFICATION_ID, builder.build());

        // The counter is incremented only after notify returns, so if building or posting throws,
        // the same tip is shown on the next alarm.
        UllaStorage.getInstance(this).increaseCount();
    }


    private PendingIntent getPendingIntent()
    {
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TOP brings
        // an existing MainActivity forward and clears the activities above it.
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("reason", UllaListener.REASON_ULLA);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for code 99212 and refreshes its extras.
        return PendingIntent.getActivity(this, 99212, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * An inner, non-static holder of the tip texts: add appends them in order, and get maps any
     * non-negative count onto a position in the list.
     */
    class UllaNotificationManager
    {
        ArrayList<String> items;

        UllaNotificationManager()
        {
            items = new ArrayList<String>();
        }

        public void add(String msg)
        {
            items.add(msg);
        }

        public String get(int idx)
        {
            // The modulo keeps the index in range once the counter passes the list length. On an
            // empty list it divides by zero and throws ArithmeticException.
            return items.get(idx % items.size());
        }

        public int count()
        {
            return items.size();
        }
    }
}
