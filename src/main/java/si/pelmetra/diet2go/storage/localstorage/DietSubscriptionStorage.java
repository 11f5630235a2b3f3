/*
 * Keeps the user's diet subscription state in one private SharedPreferences namespace and exposes
 * it through a lazily created process-wide instance. The chosen plan is stored as Gson JSON and
 * mirrored in a static cache, and the calendar queries (current day, next meal, last meal, diet
 * over) combine that plan with the stored first-day timestamp and per-meal times of day. Meal
 * times are millisecond offsets within a day; unset ones fall back to a breakfast default plus
 * fixed offsets. Setters for the start date, meal times and reminders commit at once and then post
 * an event on the shared bus. Shopping purchases and shared diet or shopping ids are kept as
 * delimited strings.
 */
package si.pelmetra.diet2go.storage.localstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.androidquery.util.AQUtility;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import si.pelmetra.diet2go.alarm.mealreminder.MealReminderListener;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.DietStartDateSetEvent;
import si.pelmetra.diet2go.bus.event.MealTimeSetEvent;
import si.pelmetra.diet2go.bus.event.RemindersSetEvent;
import si.pelmetra.diet2go.http.entity.diet.DietData;
import si.pelmetra.diet2go.http.entity.diet.MealData;
import si.pelmetra.diet2go.http.entity.tip.Tip;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.Utilities;

public class DietSubscriptionStorage {
    /**
     * Public and static; setDiet sets it to null after a plan is stored, and nothing else in this
     * class reads it.
     */
    public static DietData choosen_diet;
    public final static String TAG_NAMESPACE = "dietsubscription";
    public final static String TAG_FIRST_DAY = "fd";
    public final static String TAG_DIET_ID = "did";
    public final static String TAG_MEAL_TIME_BREAKFAST = "mt_b";
    public final static String TAG_MEAL_TIME_MORNING_SNACK = "mt_ms";
    public final static String TAG_MEAL_TIME_LUNCH = "mt_l";
    public final static String TAG_MEAL_TIME_AFTERNOON_SNACK = "mt_as";
    public final static String TAG_MEAL_TIME_DINNER = "mt_d";
    public final static String TAG_DIET_SERIALIZED = "dietser";
    public final static String TAG_REMINDERS = "rmnd";
    public final static String TAG_CURRENT_MEAL_POSITION = "currPos";
    public final static String TAG_SYNCED = "synced";
    public final static String TAG_DIET_TIPS = "dTips";
    public final static String TAG_SHOPPING_PURCHASED = "shop";
    public final static String TAG_SHARED_DIET_IDS = "sdd";
    public final static String TAG_SHARED_SHOPPING_IDS = "ssd";
    /**
     * Used to step from the first-day timestamp to a given 1-based diet day: day n starts (n - 1)
     * * 86,400,000 ms after it.
     */
    public final static long DAY_IN_MILLISECONDS = 86400000;
    /**
     * Meal times are offsets from the start of a day; 8 * 60 * 60 * 1000 = 28,800,000 ms, which
     * getTimeForMeal prints as 08:00.
     */
    public static final long DEFAULT_TIME_BREAKFAST = 8 * 60 * 60 * 1000;
    /**
     * With the default breakfast these offsets give 11:00, 13:00, 15:00 and 18:00 for the later
     * meals.
     */
    public final static long BREAKFAST_OFFSET_MORNING_SNACK = 3 * 60 * 60 * 1000;
    public final static long BREAKFAST_OFFSET_LUNCH = 5 * 60 * 60 * 1000;
    public final static long BREAKFAST_OFFSET_AFTERNOON_SNACK = 7 * 60 * 60 * 1000;
    public final static long BREAKFAST_OFFSET_DINNER = 10 * 60 * 60 * 1000;
    /**
     * Maps meal positions 1 to 5 to their preference keys; filled once in the static block below.
     */
    private static Map<Integer, String> mealPosition2Key = new HashMap<Integer, String>();


    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DietSubscriptionStorage singletonObject;
    private SharedPreferences settings;
    /**
     * One editor is shared by every setter, and each setter commits, so a value is written by the
     * time the setter returns.
     */
    private SharedPreferences.Editor editor;
    private Context mContext;
    /**
     * Static cache of the plan, shared by all callers; set by setDiet and by the first successful
     * getDiet, cleared by cancelDiet.
     */
    private static DietData cached_plan;

    static {
        mealPosition2Key.put(1, TAG_MEAL_TIME_BREAKFAST);
        mealPosition2Key.put(2, TAG_MEAL_TIME_MORNING_SNACK);
        mealPosition2Key.put(3, TAG_MEAL_TIME_LUNCH);
        mealPosition2Key.put(4, TAG_MEAL_TIME_AFTERNOON_SNACK);
        mealPosition2Key.put(5, TAG_MEAL_TIME_DINNER);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context passed on
     * later calls is ignored.
     */
    public static synchronized DietSubscriptionStorage getInstance(Context context) {
        if (singletonObject == null)
            singletonObject = new DietSubscriptionStorage(context);
        return singletonObject;
    }


    private DietSubscriptionStorage(Context context) {
        // The application context is kept, so the long-lived instance holds no activity.
        mContext = context.getApplicationContext();
        settings = mContext.getSharedPreferences(TAG_NAMESPACE, Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    public void setSynced(boolean val) {
        editor.putBoolean(TAG_SYNCED, val);
        editor.commit();

    }

    public boolean isSynced() {
        return settings.getBoolean(TAG_SYNCED, false);
    }

    public void setDietId(String val) {
        editor.putString(TAG_DIET_ID, val);
        editor.commit();
    }

    public String getDietId() {
        return settings.getString(TAG_DIET_ID, null);
    }


    /**
     * Only the presence of the key counts, not its value; setDiet writes it and cancelDiet removes
     * it.
     */
    public boolean isOnDiet() {
        return settings.contains(TAG_DIET_ID);
    }

    /**
     * Only the plan and its id are removed; tips, meal times, the first day, shopping marks and
     * shared ids stay stored.
     */
    public void cancelDiet() {
        editor.remove(TAG_DIET_ID);
        editor.remove(TAG_DIET_SERIALIZED);
        editor.commit();
        cached_plan = null;
    }

    public boolean isDietArchived() {
        return settings.contains(TAG_DIET_SERIALIZED);
    }

    public boolean isDietOver() {
        // Example: with first day T and day_count 7 the diet is over once the current time passes
        // T + 7 * 86,400,000.
        return getFirstDayUTC() + ((getDiet().day_count) * DAY_IN_MILLISECONDS) < System.currentTimeMillis();
    }

    public boolean setDiet(DietData diet) {
        boolean result = false;
        // The cache is set before serializing, so readers see the new plan even while it is being
        // written.
        cached_plan = diet;
        try {
            Gson gson = new Gson();
            String json = gson.toJson(diet);
            editor.putString(TAG_DIET_SERIALIZED, json);
            // Purchase marks are cleared so marks made for the previous plan are not counted for
            // the new one.
            editor.remove(TAG_SHOPPING_PURCHASED);
            // setDietId and setSynced commit through the shared editor, so the JSON and the
            // cleared marks are written with them.
            setDietId(diet.id); // contains is used for status
            setSynced(false);
            editor.commit();
            choosen_diet = null;
            result = true;
        } catch (Exception e) {
            // If serialization fails, the diet id, the stored diet and the cached plan are
            // removed, so isOnDiet becomes false.
            cancelDiet();
        }
        return result;
    }

    public DietData getDiet() {

        // The cached object is returned as is, so every caller shares the same instance.
        if (cached_plan != null)
            return cached_plan;

        try {
            // With nothing stored, json is null and Gson returns null, so the result is null
            // without cancelling anything.
            String json = settings.getString(TAG_DIET_SERIALIZED, null);
            Gson gson = new Gson();
            DietData diet = gson.fromJson(json, DietData.class);
            cached_plan = diet;
        } catch (Exception e) {
            // stored diet could not be read, drop it
            cancelDiet();
            cached_plan = null;
        }
        return cached_plan;
    }

    /**
     * Stores the list as JSON under the tips key; on failure only a debug line is logged and the
     * earlier value stays.
     */
    public void setDietTips(List<Tip> tips) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(tips);

            editor.putString(TAG_DIET_TIPS, json);
            editor.commit();
            AQUtility.debug("Tips stored to PREF: ", tips.size());
        } catch (Exception e) {
            AQUtility.debug("Could not set diet tips. Exception:\n" + e.getLocalizedMessage());
        }
    }

    public ArrayList<Tip> getDietTips() {
        ArrayList<Tip> result;
        try {
            String json = settings.getString(TAG_DIET_TIPS, null);
            Gson gson = new Gson();
            // The TypeToken keeps the ArrayList<Tip> element type for Gson. With nothing stored
            // the result is null, not empty; only an exception gives an empty list.
            result = gson.fromJson(json, new TypeToken<ArrayList<Tip>>() {
            }.getType());
        } catch (Exception e) {
            AQUtility.debug("Could not retrieve diet tips. Exception:\n" + e.getLocalizedMessage());
            result = new ArrayList<Tip>();
        }
        return result;
    }

    public boolean getTipsPresent() {

        return settings.contains(TAG_DIET_TIPS);
    }

    /**
     * The event is posted after the commit, so listeners that read the start date back see the new
     * value.
     */
    public void setFirstDayUTC(long val) {
        editor.putLong(TAG_FIRST_DAY, val);
        editor.commit();
        BusProvider.getInstance().post(new DietStartDateSetEvent(val));
    }

    public long getFirstDayUTC() {
        // -1 means no start date has been stored.
        return settings.getLong(TAG_FIRST_DAY, -1);
    }

    /**
     * Reached only through the named meal setters; the posted event carries both the key and the
     * new time.
     */
    private void setTimeOfMealUTC(String k, long v) {
        editor.putLong(k, v);
        editor.commit();
        BusProvider.getInstance().post(new MealTimeSetEvent(k, v));
    }

    public long getTimeOfMealUTC(String k) {
        return settings.getLong(k, -1);
    }

    public long getTimeOfMealUTC(int position) {
        // Positions 1 to 5 map to breakfast through dinner, with the getters' defaults when unset.
        // Any other position gives a null key.
        switch (position) {
            case 1: return getBreakfastTime();
            case 2: return getMorningSnackTime();
            case 3: return getLunchTime();
            case 4: return getAfternoonSnackTime();
            case 5: return getDinnerTime();
        }
        return settings.getLong(mealPosition2Key.get(position), -1);
    }

    public void setBreakfastTime(long val) {
        setTimeOfMealUTC(TAG_MEAL_TIME_BREAKFAST, val);
    }

    public void setMorningSnackTime(long val) {
        setTimeOfMealUTC(TAG_MEAL_TIME_MORNING_SNACK, val);
    }

    public void setLunchTime(long val) {
        setTimeOfMealUTC(TAG_MEAL_TIME_LUNCH, val);
    }

    public void setAfternoonSnackTime(long val) {
        setTimeOfMealUTC(TAG_MEAL_TIME_AFTERNOON_SNACK, val);
    }

    public void setDinnerTime(long val) {
        setTimeOfMealUTC(TAG_MEAL_TIME_DINNER, val);
    }

    /**
     * Example: a value of 7:00 (25,200,000 ms) stores 10:00, 12:00, 14:00 and 17:00 for the later
     * meals, with five commits and five events.
     */
    public void setTimesRelativeToBreakfast(long val) {
        setBreakfastTime(val);
        setMorningSnackTime(val + BREAKFAST_OFFSET_MORNING_SNACK);
        setLunchTime(val + BREAKFAST_OFFSET_LUNCH);
        setAfternoonSnackTime(val + BREAKFAST_OFFSET_AFTERNOON_SNACK);
        setDinnerTime(val + BREAKFAST_OFFSET_DINNER);
    }

    public long getBreakfastTime() {
        long time = getTimeOfMealUTC(TAG_MEAL_TIME_BREAKFAST);
        // -1 marks an unset time and is replaced by 08:00.
        if (time == -1) {
            time = DEFAULT_TIME_BREAKFAST;
        }
        return time;
    }

    public long getMorningSnackTime() {
        long time = getTimeOfMealUTC(TAG_MEAL_TIME_MORNING_SNACK);
        if (time == -1) {
            // The fallback follows the current breakfast, so with breakfast set to 9:00 and no
            // stored snack time this gives 12:00.
            time = getBreakfastTime() + BREAKFAST_OFFSET_MORNING_SNACK;
        }
        return time;

    }

    public long getLunchTime() {
        long time = getTimeOfMealUTC(TAG_MEAL_TIME_LUNCH);
        if (time == -1) {
            time = getBreakfastTime() + BREAKFAST_OFFSET_LUNCH;
        }
        return time;
    }

    public long getAfternoonSnackTime() {
        long time = getTimeOfMealUTC(TAG_MEAL_TIME_AFTERNOON_SNACK);
        if (time == -1) {
            time = getBreakfastTime() + BREAKFAST_OFFSET_AFTERNOON_SNACK;
        }
        return time;
    }

    public long getDinnerTime() {
        long time = getTimeOfMealUTC(TAG_MEAL_TIME_DINNER);
        if (time == -1) {
            time = getBreakfastTime() + BREAKFAST_OFFSET_DINNER;
        }
        return time;
    }

    /**
     * Walks the meals in plan order and finds the index of the first one whose absolute time is
     * still ahead, then returns that index minus one, the latest meal already due. If the fourth
     * meal (index 3) is the first one ahead, 2 is returned. If no meal is ahead, item stays 0 and
     * becomes meals.size() only when the current day passes getDietIsLastDay, giving the last
     * index; otherwise, or when the first meal is still ahead, -1 is returned.
     */
    public int nextMealItemFromNow() {
        int item = 0;
        long now = System.currentTimeMillis();
        List<MealData> meals = this.getDiet().getMeals();
        for (int i = 0; i < meals.size(); i++) {
            MealData md = meals.get(i);
            long time = this.getTimeOfMealUTC(md.position);
            // day is 1-based, so a day-1 meal sits at the first day plus its time of day.
            long mealTime = this.getFirstDayUTC() + (((md.day - 1) * DAY_IN_MILLISECONDS) + time);

            if (mealTime > now) {
                item = i;
                break;
            }

        }
        if (item == 0 && getDietIsLastDay(getDietCurrentDay())) {
            item = meals.size();
        }
        return item - 1;
    }

    public int getDietCurrentDay() {
        // Before the start date no time has passed, so a diet starting in the future reports day 1.
        long passedMillis = Math.max(0, System.currentTimeMillis() - getFirstDayUTC()); // time since start in milliseconds

        // Example: 36 hours after the start gives 1.5, floored to 1, reported as day 2.
        double currentDay = passedMillis / (float) DAY_IN_MILLISECONDS;
        currentDay = Math.floor(currentDay); // Math.floor gets round number of current day

        // The day is capped at the last day, so after the diet ends the last day keeps being
        // reported.
        if (currentDay > getDiet().day_count - 1)
            currentDay = getDiet().day_count - 1;

        return ((int) currentDay) + 1; // in real life, first day  = day#1 but in
        // computer it's day#0

    }

    /**
     * True when meals per day times day equals the total meal count; with 5 meals a day over 7
     * days (35 meals) only day 7 matches.
     */
    public boolean getDietIsLastDay(int day) {
        return (getDiet().getMealsPerDayCount() * day == getDiet().getMeals().size());
    }

    public void setReminders(boolean val) {
        editor.putBoolean(TAG_REMINDERS, val);
        editor.commit();
        BusProvider.getInstance().post(new RemindersSetEvent(val));
    }

    public boolean hasReminders() {
        // Reminders count as on when the flag was never written.
        return settings.getBoolean(TAG_REMINDERS, true);
    }

    public void cancelReminders(Context ctx) {
        try {
            // Any exception from cancelling is ignored.
            WakefulIntentService.cancelAlarms(ctx);
        } catch (Exception ex) {
        }
    }

    public void scheduleReminders(Context ctx) {
        WakefulIntentService.scheduleAlarms(
                new MealReminderListener(), ctx.getApplicationContext(), false);
        AQUtility.debug("ALARMS SCHEDULED");
    }

    public void setCurrentMealPosition(int val) {
        editor.putInt(TAG_CURRENT_MEAL_POSITION, val);
        editor.commit();
    }

    public int getCurrentMealPosition() {
        // -1 when no position has been stored.
        return settings.getInt(TAG_CURRENT_MEAL_POSITION, -1);
    }

    public int getDaysTillDietStarts() {

        return Converters.long2day(getFirstDayUTC() - System.currentTimeMillis()) + 1;
        // we have to include start day also
        // EXAMPLE: day's difference between start day and next day = 24h / ms
        // but day's difference between start day and current day + start day
        // = 48 h / ms
        // that's why we add +1
    }

    public int getDaysAfterDietStarted() {
        return Converters.long2day(System.currentTimeMillis() - getFirstDayUTC());
    }

    // Returns true if diet has started, false otherwise
    public boolean getIsDietStarted() {
        // An unset first day is stored as -1, which is below the current time, so this returns
        // true.
        return getFirstDayUTC() < System.currentTimeMillis();
    }

    /**
     * Example: day 3 at position 3 with the default lunch gives the first day + 2 * 86,400,000 +
     * 46,800,000.
     */
    public long getAbsoluteTimeOfMealUTC(int day, int position) {
        long dayStart = (day - 1) * DAY_IN_MILLISECONDS + getFirstDayUTC();
        return getTimeOfMealUTC(position) + dayStart;
    }


    /**
     * Purchased ids are stored as concatenated "|id|" tokens, for example "|4||12|" for ids 4 and
     * 12; toggling an id adds its token or removes it.
     */
    public void toggleShoppingItemPurchased(int id) {
        String purchased_ids = settings.getString(TAG_SHOPPING_PURCHASED, "");
        String key_val = "|" + Integer.toString(id) + "|";
        if (!isShoppingItemPurchased(id)) {
            purchased_ids += key_val;
        } else {
            purchased_ids = purchased_ids.replace(key_val, "");
        }
        editor.putString(TAG_SHOPPING_PURCHASED, purchased_ids);
        editor.commit();
    }

    public boolean isShoppingItemPurchased(int id) {
        boolean result = false;
        String purchased_ids = settings.getString(TAG_SHOPPING_PURCHASED, "");
        String key_val = "|" + Integer.toString(id) + "|";
        // Bars on both sides keep id 1 from matching inside "|12|".
        result = purchased_ids.indexOf(key_val) > -1;
        return result;
    }

    public boolean isShoppingListComplete() {
        int shopping_items = getDiet().getShoppings().size();
        // Each purchased id adds two bars, so half the bar count is the number of purchased items,
        // compared with the size of the plan's shopping list.
        int charCount = settings.getString(TAG_SHOPPING_PURCHASED, "").replaceAll("[^\\|]", "").length(); // count of the char "|" in the string
        return ((charCount / 2) == shopping_items);
    }

    /**
     * Moving the start to tomorrow also posts a DietStartDateSetEvent before the reminders are
     * scheduled.
     */
    public void restartDiet(Context ctx) {
        long tomorrow = Utilities.getTomorrowInMillis();
        setFirstDayUTC(tomorrow);
        scheduleReminders(ctx);
    }

    public boolean isDietLastMeal() {
        boolean last = false;
        int currentDietDay = getDietCurrentDay();
        int currentMealItem = this.nextMealItemFromNow() + 1;

        // Example: in a 7-day plan with 5 meals a day this holds on day 7 when nextMealItemFromNow
        // returns 34, the last meal index.
        if (currentDietDay == getDiet().day_count && currentMealItem == (getDiet().getMealsPerDayCount() * currentDietDay)) {
            last = true;
        }
        return last;
    }

    public ArrayList<Integer> getDietMealsPositions() {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        List<MealData> meals = getDiet().getMeals();
        // Positions are read from the first getMealsPerDayCount meals in plan order.
        for (int i = 0; i < getDiet().getMealsPerDayCount(); i++) {
            MealData md = meals.get(i);
            positions.add(new Integer(md.position));
        }


        return positions;
    }


    public String getTimeForMeal(int position) {

        long mealTime = this.getTimeOfMealUTC(position);
        // The time of day is treated as milliseconds from the epoch and formatted in GMT, so
        // 28,800,000 prints as 08:00 whatever the device time zone.
        Date date = new Date(mealTime);
        SimpleDateFormat sdf = new SimpleDateFormat(getHourFormat(mContext), Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date).toString();


    }

    // 24-hour or 12-hour time pattern, following the system setting
    public static String getHourFormat(Context context) {
        return is24Hour(context) ? "HH:mm" : "h:mm a";
    }

    public static boolean is24Hour(Context context) {
        // The setting holds "12", "24" or nothing; null or "12" selects the 12-hour pattern.
        String value = android.provider.Settings.System.getString(context.getContentResolver(),
                android.provider.Settings.System.TIME_12_24);
        return (value == null || value.equals("12")) ? false : true;
    }

    public boolean isDietShared(String id) {
        // The stored list is comma-joined with a trailing comma, so a whole id is matched between
        // commas and an id that is only part of a longer stored id does not count.
        return ("," + settings.getString(TAG_SHARED_DIET_IDS, "")).contains("," + id + ",");
    }

    public void dietShared(String id) {
        if (!isDietShared(id)) {
            // Appends the id with a trailing comma, so sharing "a" and then "b" stores "a,b,".
            editor.putString(TAG_SHARED_DIET_IDS, settings.getString(TAG_SHARED_DIET_IDS, "").concat(id + ","));
            editor.commit();
        }
    }

    public boolean hasSharedDiet() {
        // True once any diet id has been recorded.
        return settings.getString(TAG_SHARED_DIET_IDS, null) != null;
    }

    public boolean isShoppingShared(String id) {
        // Matches whole ids between commas in the same way as isDietShared.
        return ("," + settings.getString(TAG_SHARED_SHOPPING_IDS, "")).contains("," + id + ",");
    }

    public void shoppingShared(String id) {
        if (!isShoppingShared(id)) {
            // Same trailing-comma append as dietShared, under the shopping key.
            editor.putString(TAG_SHARED_SHOPPING_IDS, settings.getString(TAG_SHARED_SHOPPING_IDS, "").concat(id + ","));
            editor.commit();
        }
    }
}
